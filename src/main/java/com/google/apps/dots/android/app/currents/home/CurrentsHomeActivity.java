/*
 * Runs the home screen, where a story pager sits inside a sliding panel whose side holds a
 * category and edition menu. Every navigation source (menu selection, pager swipe, action bar
 * section spinner, intent extras and saved preferences) ends in changeState. changeState swaps the
 * static current state, requests syncs, refreshes the menu, pager, action bar and options menu,
 * and records an analytics view. A static desiredState holds a pending target that the next
 * onResume applies once. The current state is written back to preferences in onDestroy. A timed
 * bounce animation scrolls the pager a little and back while the panel is closed, blocking touches
 * until it ends.
 */
package com.google.apps.dots.android.app.currents.home;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.EditionActivity;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.share.ShareMessage;
import com.google.apps.dots.android.app.share.ShareParams;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.DotsAnimationListener;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.apps.dots.android.app.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.app.widget.SlidingPanelLayout;
import com.google.apps.dots.android.app.widget.TranslateHandler;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Activity for showing the user's subscribed content in a pager and navigation panel.
 */
public class CurrentsHomeActivity extends
    DotsActivity
    implements
      ActionBar.OnNavigationListener,
      CurrentsHomeCategoryMenu.EventHandler,
      CurrentsHomeStoryFragment.EventHandler,
      SyncManager.GlobalUpdateListener,
      SlidingPanelLayout.HasSlidingPanelView,
      SlidingPanelLayout.OnSlidingPanelStateChange {

  /**
   * Intent extra key for a parcelable CurrentsHomeState; handleExtras copies it into desiredState,
   * so it wins over the state loaded from preferences in onCreate.
   */
  public static final String EXTRAS_STATE_KEY = "state";
  /**
   * Boolean extra; when true the panel opens on the next window focus gain, and handleExtras then
   * rewrites it to false so the request is used only once.
   */
  public static final String EXTRAS_SIDEBAR_OPEN_KEY = "sidebarOpen";
  /**
   * Only the key's presence is tested, never its value: any intent carrying it triggers one bounce
   * that ignores the auto-bounce preference.
   */
  public static final String BOUNCE_PAGER_KEY = "bouncePager";
  private static final Logd LOGD = Logd.get(CurrentsHomeActivity.class);

  // Amount of time between new edition checks
  private static final long EDITION_SYNC_CHECK_INTERVAL_MS = 1000 * 60 * 60; // One hr

  /**
   * Static, so every instance shares it; it is the state last applied by changeState and is
   * replaced with an empty state in each onCreate.
   */
  private static CurrentsHomeState state = new CurrentsHomeState();
  /**
   * Pending state applied by the next onResume and then set back to null; null means there is
   * nothing to apply.
   */
  private static CurrentsHomeState desiredState;

  private CurrentsHomeCategoryMenu categoryMenu;
  private SlidingPanelLayout editionContainer;
  private CurrentsHomeStoryFragment storyFragment;
  private SyncManager syncManager;
  private ProgressBar syncProgressBar;
  private TranslateHandler translateHandler;
  private DotsUris uris;

  /**
   * The last share params used with the share menu. If the share params change, the menu is
   * recreated.
   */
  private ShareParams currentShareParams = null;

  /**
   * Re-entry guard: while one changeState call is running, any other call is dropped, not queued.
   */
  private boolean isChangingState;
  /**
   * Category shown when the panel last closed; onPanelOpened compares it with the current category
   * to decide the last argument of categoryMenu.setDesiredState.
   */
  private DotsCategory categoryOnClose;
  /**
   * Set from the sidebar extra and used once, on the first focused onWindowFocusChanged.
   */
  private boolean startWithPanelOpen;
  /**
   * False while the panel is open, which removes DISPLAY_HOME_AS_UP from
   * getActionBarDisplayOptions.
   */
  private boolean showActionBarUp = true;
  /**
   * Non-null only while the action bar is in list navigation mode for an edition with several
   * sections.
   */
  private AppActionBarSpinnerAdapter currentAppSpinnerAdapter;
  /**
   * One-shot flag: the next onNavigationItemSelected call is swallowed. It is set before every
   * selection change made in code, so that change is not taken for a user choice.
   */
  private boolean ignoreNextActionBarSelection = false;
  /**
   * Keeps the spinner selection in step with state.sectionId whenever the adapter's data changes
   * or is invalidated.
   */
  private DataSetObserver appSpinnerObserver;

  // Used for auto-bouncing of the carousel.
  private AsyncHelper autoBounceAsyncHelper = new AsyncHelper();
  /**
   * True from the start of a bounce until its end listener runs, so bounces never overlap.
   */
  private boolean isBouncingPager;

  /**
   * View to disable user interaction when the pager is bouncing.
   */
  private View disableEventsView;


  /**
   * Reloads the pending state from preferences. When none is stored, it falls back to an empty
   * state so the next onResume still applies a blank state. The shared current state is left as it
   * is.
   */
  public static void clearState() {
    extractFromPreferences(DotsDepend.getInstance(LocalPreferences.class));
    if (desiredState == null) {
      desiredState = new CurrentsHomeState();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    syncManager = DotsDepend.getInstance(SyncManager.class);
    uris = DotsDepend.getInstance(DotsUris.class);
    setContentView(R.layout.currents_home_activity);
    categoryMenu = (CurrentsHomeCategoryMenu) DotsDepend.getView(this, R.id.category_menu);
    editionContainer = (SlidingPanelLayout) DotsDepend.getView(this, R.id.edition_container);
    editionContainer.setOnSlidingPanelStateChange(this);
    storyFragment = (CurrentsHomeStoryFragment) DotsDepend.getFragment(this, R.id.home_fragment);
    syncProgressBar = (ProgressBar) DotsDepend.getView(this, R.id.sync_progress_bar);
    disableEventsView = (View) DotsDepend.getView(this, R.id.disable_events);
    // Consumes every touch, so the pager under this overlay gets no input while disableEvents
    // keeps it visible.
    disableEventsView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    categoryMenu.setEventHandler(this);
    categoryMenu.setOnScrollListener(new JankBustinOnScrollListener());
    // Long presses on category menu rows reach onCreateContextMenu.
    registerForContextMenu(categoryMenu);
    translateHandler = new TranslateHandler(this);
    // onInvalidated goes through onChanged, so both kinds of adapter change just re-sync the
    // selected spinner item.
    appSpinnerObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        updateActionBarPosition();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };

    // Reset the state and load the desired state from prefs
    state = new CurrentsHomeState();
    // Order matters: state was just reset, so a stored state differs from it and gets applied in
    // onResume. handleExtras runs after the preferences load, so an intent's state extra overrides
    // the stored one.
    extractFromPreferences(prefs);
    handleExtras();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The flag is cleared after opening, so later focus changes do not reopen the panel.
    if (hasFocus && startWithPanelOpen) {
      openPanel();
      startWithPanelOpen = false;
    }
  }

  /**
   * Update sync progress bar based on current status
   */
  private void updateFromSyncSummary(SyncManager.GlobalSyncState summary) {
    if (syncProgressBar != null) {
      // The bar shows only in the two user sync phases. INVISIBLE rather than GONE keeps its
      // layout space in every other phase.
      if (summary.phase == SyncManager.SyncPhase.SYNCING_USER_CONTENT
          || summary.phase == SyncManager.SyncPhase.SYNCING_USER_IMAGES) {
        syncProgressBar.setVisibility(View.VISIBLE);
        syncProgressBar.setProgress(summary.progressPermille);
      } else {
        syncProgressBar.setVisibility(View.INVISIBLE);
      }
    }
  }

  private void saveStateToPreferences() {
    // Category is stored by enum ordinal, with -1 for null. Reordering DotsCategory would
    // therefore change what stored values mean.
    prefs.setInt("currentsHomeCurrentCategory",
        state.category == null ? -1 : state.category.ordinal(), false);
    prefs.setString("currentsHomeCurrentAppId", state.appId, false);
    prefs.setInt("currentsHomeCurrentAppPage", state.appPage, false);
    prefs.setString("currentsHomeCurrentSectionId", state.sectionId, false);
    prefs.setString("currentsHomeCurrentPostId", state.postId, false);
    LOGD.i("state to prefs: %s", state);
  }

  private static void extractFromPreferences(LocalPreferences prefs) {
    // fromPreferences may return null, and the result overwrites any state already pending.
    desiredState = CurrentsHomeState.fromPreferences(prefs);
    if (desiredState != null) {
      LOGD.i("state from prefs: %s", desiredState);
    }
  }

  /** Sets the desired post and its ancestor edition. Does not set the desired section. */
  public static void setDesiredPost(String postId) {
    // Copies every field of the current state, sectionPage included, and changes only the post. It
    // takes effect at the next onResume.
    desiredState = new CurrentsHomeState(state.category, state.appId, state.appPage, state.sectionId, state.sectionPage, postId);
  }
  
  /** Sets the desired section and edition and post. */
  public static void setDesiredSectionAndPost(String sectionId, String postId) {
    // Keeps the current category, edition and page, sets section and post, and resets sectionPage
    // to 0.
    desiredState = new CurrentsHomeState(state.category, state.appId, state.appPage, sectionId, 0, postId);
  }

  public void changeState(DotsCategory category, String appId, int appPage, String sectionId,
      int sectionPage, String postId) {
    changeState(new CurrentsHomeState(
        category, appId, appPage, sectionId, sectionPage, postId));
  }

  public void changeState(CurrentsHomeState newState) {
    // Nothing happens when a change is already running or the new state equals the current one.
    if (!isChangingState && !Objects.equal(state, newState)) {
      // An edition with no category takes its category from the menu. If the menu does not know
      // the edition, the whole change is dropped and the state stays as it was.
      if (newState.category == null && newState.appId != null) {
        DotsCategory category = categoryMenu.getAppCategory(newState.appId);
        if (category == null) {
          return;
        }
        newState = newState.setCategory(category);
      }
      isChangingState = true;
      final CurrentsHomeState oldState = state;
      state = newState;
      // Mirrors the new edition into the inherited appId field, which updateOptionsMenu reads.
      appId = state.appId;
      // Fill in the summaries from what the category menu knows.
      AppInfo info = categoryMenu.getAppInfo(state.category, state.appId);
      if (info != null) {
        state.appSummary = info.appSummary;
        state.appFamilySummary = info.appFamilySummary;
      } else {
        state.appSummary = null;
        state.appFamilySummary = null;
      }

      // Real editions: if it has never synced and a full sync is pending, the full sync starts
      // from this edition and continues over the menu's remaining editions. Otherwise it requests
      // an edition sync when the edition has never synced or its last client update is over an
      // hour old. For example, 90 minutes gives 5,400,000 ms, which is more than 3,600,000, so it
      // syncs; 30 minutes does not.
      if (!ObjectId.isNullOrFakeAppId(state.appId)) {
        SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
        SyncManager.PendingSync pendingSync = syncManager.getGlobalState().pendingSync;
        if (!appSyncState.isAppSyncedOnce && (pendingSync == SyncManager.PendingSync.FULL_BACKGROUND
            || pendingSync == SyncManager.PendingSync.FULL_USER)) {
          // A full sync is pending and this edition hasn't synced yet; start it from this edition.
          LOGD.i("Requesting full sync starting at edition %s", state.appId);
          // The first argument is true only when the pending full sync is FULL_USER.
          syncUtil.requestFullSync(pendingSync == SyncManager.PendingSync.FULL_USER, true,
              categoryMenu.getRemainingAppIdsFrom(state.category, state.appId),
              makeDefaultResultReceiver());
        } else if (!appSyncState.isAppSyncedOnce || System.currentTimeMillis()
            - appSyncState.lastClientUpdateTime > EDITION_SYNC_CHECK_INTERVAL_MS) {
          LOGD.i("Requesting edition sync of edition %s", state.appId);
          syncUtil.requestEditionContentSync(state.appId, true, makeDefaultResultReceiver());
        }
      } else {
        // Null or fake edition ids sync nothing, except under the SAVED category, which requests a
        // saved posts sync.
        if (state.category == DotsCategory.SAVED) {
          LOGD.i("Requesting saved post sync");
          syncUtil.requestSavedPostsSync();
        }
      }

      LOGD.i("changeState: %s", state);
      // updateViews needs the previous state to tell whether the edition or category changed.
      updateViews(oldState);
      registerAnalyticsEvent(oldState, newState);

      // Prepare the edition adapter for the selected edition.
      EditionActivity.warmupEditionAdapter(this, state.appId);
      isChangingState = false;
    }
  }

  private void registerAnalyticsEvent(CurrentsHomeState oldState, final CurrentsHomeState newState) {
    // Three cases. An edition with a summary and a real or breaking-story id logs a section view,
    // but only when a section is set. An edition without that logs a view built from its category
    // and id. No edition at all logs a category-only view. Each event is built inside a provider,
    // so building waits for track.
    if (!Strings.isNullOrEmpty(newState.appId)) {
      final DotsShared.ApplicationSummary appSummary = newState.appSummary;
      if (appSummary != null
          && (!ObjectId.isNullOrFakeAppId(newState.appId) || LiveContentUtil.isBreakingStory(newState.appId))) {
        if (newState.sectionId != null) {
          // Register a view of the edition section.
          DotsShared.Section section = ApplicationDesignUtil.getSection(storyFragment.getCurrentAppDesign(), newState.sectionId);
          // A section missing from the loaded design is reported under the fallback name.
          final String sectionName = section == null ? FALLBACK_SECTION_NAME : section.getName();
          track(appSummary.getAppFamilyId(), new AnalyticsEventBuilder.AnalyticsEventProvider() {
            @Override
            public DotsShared.AnalyticsEvent get() {
              return AnalyticsEventBuilder.newViewEvent(
                  appSummary, newState.sectionId, sectionName, null, newState.sectionPage)
                  .build();
            }
          });
        }
      } else {
        // No real edition summary; report the category and app id instead.
        track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
          @Override
          public DotsShared.AnalyticsEvent get() {
            return AnalyticsEventBuilder.newViewEvent(DotsShared.ApplicationSummary.newBuilder()
                .setAppFamilyId(newState.category.toString())
                .setAppId(newState.category.toString() + "_" + newState.appId)
                .setTitle(newState.category.toString() + " " + newState.appId).build(),
                FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null, newState.sectionPage).build();
          }
        });
      }
    } else {
      // category is showing only.
      // Use app family to differentiate between categories.
      track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
        @Override
        public DotsShared.AnalyticsEvent get() {
          return AnalyticsEventBuilder.newViewEvent(DotsShared.ApplicationSummary.newBuilder()
              .setAppFamilyId(newState.category.toString())
              .setAppId(newState.category.toString())
              .setTitle(newState.category.toString()).build(),
              FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null, newState.sectionPage).build();
        }
      });
    }
  }

  private String getStateTitle() {
    // Title priority: edition title, then category title, then the long app name.
    return state.appSummary != null ? state.appSummary.getTitle()
        : state.category != null ? getResources().getString(state.category.titleResource)
            : getResources().getString(R.string.long_app_name);
  }

  private IconId getStateIcon() {
    // The edition icon needs a summary; without one the default icon is used.
    return state
        .appSummary != null ? IconId
            .getAppIconId(state.appId, state.category, state.appSummary.getIconAttachmentId())
        : IconId.CURRENTS_ICON;
  }

  /**
   * Section id and name reported to analytics when no real section applies.
   */
  private static final String FALLBACK_SECTION_ID = "homepage";
  private static final String FALLBACK_SECTION_NAME = "Homepage";

  public static void bouncePager(Context context) {
    // Sends the activity an intent with the bounce key; handleExtras, which runs from both
    // onCreate and onNewIntent, then starts one bounce.
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    intent.putExtra(CurrentsHomeActivity.BOUNCE_PAGER_KEY, true);
    context.startActivity(intent);
  }

  private void updateViews(CurrentsHomeState oldState) {
    // The last argument is true only when the menu is hidden and the category changed.
    categoryMenu.setDesiredState(state.category, state.appId,
        categoryMenu.getVisibility() != View.VISIBLE && oldState.category != state.category);
    storyFragment.setDesiredState(state);
    ActionBar actionBar = getSupportActionBar();

    setActionBarIcon(getStateIcon());

    // Edition or category change; it decides whether the spinner adapter is rebuilt and the
    // translation and menu state refreshed.
    boolean appHasChanged = oldState == null
        || !Objects.equal(state.appId, oldState.appId)
        || !Objects.equal(state.category, oldState.category);
    DotsShared.ApplicationDesign appDesign = storyFragment.getCurrentAppDesign();
    // The section spinner appears only for an edition with a summary and a loaded design with more
    // than one section. Otherwise the bar shows a plain title.
    final boolean hasSpinner = state.appSummary != null
        && appDesign != null
        && appDesign.getSectionCount() > 1;
    if (!hasSpinner) {
      closeAppSpinnerAdapterIfNeeded();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      actionBar.setListNavigationCallbacks(null, null);
      actionBar.setTitle(getStateTitle());
    } else {
      // The adapter is rebuilt only when there is none or the edition changed. Section-only
      // changes reuse it and just move the selection below.
      if (currentAppSpinnerAdapter == null || appHasChanged) {
        if (currentAppSpinnerAdapter != null) {
          currentAppSpinnerAdapter.close();
        }
        // Set before the callbacks are installed, so a selection reported by the new adapter is
        // not taken as a user pick.
        ignoreNextActionBarSelection = true;
        currentAppSpinnerAdapter = new AppActionBarSpinnerAdapter(this,
            new CategoryAndApp(state.category, state.appSummary), appDesign);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(currentAppSpinnerAdapter, this);
        actionBar.setTitle(null);
        currentAppSpinnerAdapter.registerDataSetObserver(appSpinnerObserver);
      }
      updateActionBarPosition();
    }

    if (appHasChanged) {
      // PICK_OF_WEEK clears the translation app id; every other category passes the current
      // edition.
      if (state.category == DotsCategory.PICK_OF_WEEK) {
        translateHandler.setAppId(null); // No translations for Pick of the Week
      } else {
        translateHandler.setAppId(state.appId);
      }
      // Refreshes share and unsubscribe visibility for the new edition, then asks for the menu to
      // be rebuilt.
      updateOptionsMenu(); // update Unsubscribe option
      invalidateOptionsMenu();
    }
  }

  private void closeAppSpinnerAdapterIfNeeded() {
    // Unregisters the observer before closing and dropping the adapter, so a late change cannot
    // call back into updateActionBarPosition.
    if (currentAppSpinnerAdapter != null) {
      currentAppSpinnerAdapter.unregisterDataSetObserver(appSpinnerObserver);
      currentAppSpinnerAdapter.close();
      currentAppSpinnerAdapter = null;
    }
  }

  private void updateActionBarPosition() {
    if (currentAppSpinnerAdapter != null) {
      ActionBar actionBar = getSupportActionBar();
      // getSelectedIndex gives -1 for a section not in the list, and then nothing moves. For
      // example, a section at index 2 while the bar shows 0 sets the bar to 2 and arms the ignore
      // flag, so the callback this triggers does not call changeState again.
      int newPosition = currentAppSpinnerAdapter.getSelectedIndex(state.sectionId);
      if (newPosition != -1 && newPosition != actionBar.getSelectedNavigationIndex()) {
        ignoreNextActionBarSelection = true;
        actionBar.setSelectedNavigationItem(newPosition);
      }
    }
  }

  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    boolean handled = false;
    // A selection made in code is consumed here and clears the flag.
    if (ignoreNextActionBarSelection) {
      ignoreNextActionBarSelection = false;
      handled = true;
    } else {
      if (currentAppSpinnerAdapter != null) {
        // View type 1 is a section row: it switches section, resetting sectionPage and clearing
        // the post. Any other type opens the preferred sections dialog and puts the bar back on
        // the current section.
        switch (currentAppSpinnerAdapter.getItemViewType(position)) {
          case 1: // section item
            String sectionId = currentAppSpinnerAdapter.getSection(position).getSectionId();
            changeState(state.category, state.appId, state.appPage, sectionId, 0, null);
            break;

          default:
            PreferredSectionsDialog dialog = PreferredSectionsDialog
                .newInstance(state.appId, storyFragment.getCurrentPageTitle());
            dialog.show(getSupportFragmentManager(), "preferred_sections_dialog");

            // Set back to previously selected index.
            ignoreNextActionBarSelection = true;
            getSupportActionBar()
                .setSelectedNavigationItem(currentAppSpinnerAdapter.getSelectedIndex(state.sectionId));
            break;
        }
        // Any user pick in the spinner also closes an open panel.
        if (editionContainer.isOpen()) {
          closePanel();
        }
        handled = true;
      }
    }
    // False only when there is no spinner adapter and no pending ignore.
    return handled;
  }

  private void updateOptionsMenu() {
    Menu menu = getOptionsMenu();
    if (menu != null) {
      // Share shows only for real edition ids. Unsubscribe is hidden for no edition, the
      // saved-posts id and PICK_OF_WEEK.
      boolean showSharing = !ObjectId.isNullOrFakeAppId(state.appId);
      menu.findItem(R.id.menu_share).setVisible(showSharing);
      // Don't let this menu item pile up too much work, only update when visible.
      if (showSharing) {
        updateShareMenu(menu);
      }
      boolean showUnsubscribe = appId != null && !"SavedPostEditionApp".equals(appId)
          && state.category != DotsCategory.PICK_OF_WEEK;
      menu.findItem(R.id.menu_unsubscribe).setVisible(showUnsubscribe);
      translateHandler.updateMenu(menu);
    }
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The menu is visible only while the panel is open, matching onPanelOpened and onPanelClosed.
    categoryMenu.setVisibility(editionContainer.isOpen() ? View.VISIBLE : View.INVISIBLE);
    // Forces the window out of fullscreen each time the screen resumes.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // After registering, the current global state is read at once, so the bar is right before the
    // first update arrives.
    syncManager.registerGlobalUpdateListener(this);
    updateFromSyncSummary(syncManager.getGlobalState());
    categoryMenu.onResume();
    translateHandler.refresh(false);
    EditionActivity.resumeEditionAdapter();
    updateShareMenu(getOptionsMenu());
    // Reopen the last viewed edition once if requested.
    if (prefs.shouldLoadLastActivity()) {
      String lastActivity = prefs.getString("currentsLastActivity");
      if (EditionActivity.class.getName().equals(lastActivity)) {
        navigator.showLastViewedEditionActivity(this);
      }
      prefs.setLoadLastActivity(false);
    }
    prefs.makeLastActivity(this);
    // Applies and clears the pending state. changeState ignores it if it equals the current state.
    if (desiredState != null) {
      LOGD.d("Setting desiredState: %s", desiredState);
      changeState(desiredState);
      desiredState = null;
    }
    scheduleAutoBounceIfNeeded();
  }

  @Override
  public void onPause() {
    // Undoes onResume's registrations: menu, sync listener, translation work, edition adapter and
    // any pending or running bounce.
    super.onPause();
    categoryMenu.onPause();
    syncManager.unregisterGlobalUpdateListener(this);
    translateHandler.cancelAll();
    EditionActivity.pauseEditionAdapter();
    stopAutoBounce();
  }

  @Override
  protected void onStop() {
    // Saves the time the screen was last used before the base class stops.
    prefs.setLong("lastUsedTime", System.currentTimeMillis());
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Saves the state first, then detaches the spinner adapter, menu adapter and navigation
    // callbacks before the base class tears down.
    saveStateToPreferences();
    closeAppSpinnerAdapterIfNeeded();
    categoryMenu.setAdapter((ExpandableListAdapter) null);
    getSupportActionBar().setListNavigationCallbacks(null, null);
    super.onDestroy();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    // Up is shown while the panel is closed and removed while it is open.
    int options = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
        | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME;
    if (!showActionBarUp) {
      options &= ~ActionBar.DISPLAY_HOME_AS_UP;
    }
    return options;
  }

  @Override
  public int getActivityTheme() {
    AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    return androidUtil.getTheme(prefs, false);
  }

  @Override
  public void hideChromeBar() {
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    // Inflates before the base class runs, then sets up translation items, then sets visibility of
    // share, unsubscribe and translation items.
    menuInflater.inflate(R.menu.currents_home_menu, menu);

    boolean toReturn = super.onCreateOptionsMenu(menu);
    translateHandler.setupMenu(menu);
    updateOptionsMenu();
    return toReturn;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    LOGD.d("onNewIntent");
    super.onNewIntent(intent);
    // Re-reads extras for a new intent, such as one from the static bouncePager.
    handleExtras();
  }

  private void handleExtras() {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Defaults to false when the extra is absent.
      startWithPanelOpen = extras.getBoolean(EXTRAS_SIDEBAR_OPEN_KEY, false);
      if (extras.containsKey(EXTRAS_STATE_KEY)) {
        desiredState = extras.getParcelable(EXTRAS_STATE_KEY);
      }
      if (extras.containsKey(BOUNCE_PAGER_KEY)) {
        // A manual bounce: it uses canBounce, so it ignores the auto-bounce preference.
        bouncePager(false);
      }
      // Clear the sidebar flag to avoid reopening.
      getIntent().putExtra(EXTRAS_SIDEBAR_OPEN_KEY, false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Returns true for items handled here, including search on API 11 and above, which needs no
    // action.
    boolean handled = true;
    if (item.getItemId() == R.id.menu_share) {
      handled = handleShareItemClicked(item);
    } else if (item.getItemId() == android.R.id.home) {
      // The home button toggles the navigation panel.
      toggleNavPanel();
    } else if (item.getItemId() == R.id.menu_search && Build.VERSION.SDK_INT >= 11) {
      // Nothing to do for search on API 11 and up.
    } else if (item.getItemId() == R.id.menu_unsubscribe) {
      SubscriptionUtil.showUnsubscribeDialog(this, getCurrentAppSummary(), state.category,
          new Runnable() {

            @Override
            public void run() {
              // When the dialog runs this callback, it navigates to the current category with no
              // edition, except under ALL.
              if (!DotsCategory.ALL.equals(state.category)) {
                CurrentsHomeState categoryState =
                    new CurrentsHomeState(state.category, null, 0);
                CurrentsHomeActivity.this.navigator.showCurrentsHome(CurrentsHomeActivity.this, categoryState);
              }
            }

          });
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }


  private void updateShareMenu(Menu menu) {
    LOGD.d("updateShareMenu");
    // getUpdatedShareIntentBuilder returns null unless the share data changed, so the menu item is
    // reconfigured only on change. That reconfiguration is posted through asyncHelper, not done
    // inline.
    if (menu != null) {
      final MenuItem actionItem = menu.findItem(R.id.menu_share);
      if (actionItem != null) {
        final ShareCompat.IntentBuilder intentBuilder = getUpdatedShareIntentBuilder(false);
        if (intentBuilder != null) {
          LOGD.d("share params have changed; rebuilding menu");
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              ActionBarSherlockShareCompat.configureMenuItem(actionItem, intentBuilder,
                  CurrentsHomeActivity.this);
            }
          });
        } else {
          LOGD.d("Share intent unchanged; nothing to update");
        }
      }
    }
  }
  
  private ShareParams getShareParams(DotsShared.AppFamilySummary appFamilySummary,
      DotsShared.ApplicationSummary summary) {
    // Null when either summary is missing. Otherwise it builds short and long share URLs from the
    // edition family plus the edition title and description.
    return summary == null || appFamilySummary == null ? null : ShareParams
        .forEdition(this)
        .setShortUrl(
            uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary,
                summary.getTitle(), true))
        .setLongUrl(
            uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary,
                summary.getTitle(), false))
        .setEditionName(summary.getTitle())
        .setEditionDescription(summary.getDescription());
  }

  private ShareCompat.IntentBuilder getUpdatedShareIntentBuilder(boolean forceUpdate) {
    ShareParams shareParams = getShareParams(state.appFamilySummary, state.appSummary);
    // Returns null for an edition without share data, for unchanged data unless forced, and under
    // a monkey test. Only in the remaining case are the new params recorded as current.
    if (shareParams == null) {
      return null;
    }
    if (!forceUpdate && Objects.equal(shareParams, currentShareParams)) {
      return null;
    }
    if (ActivityManager.isUserAMonkey()) {
      // Skip sharing setup during monkey tests.
      return null;
    }
    // Recorded before the menu item is configured, so a second call with the same data returns
    // null even while that configuration is still queued.
    currentShareParams = shareParams;
    ShareMessage shareMessage = ShareMessage.forParams(this, shareParams);
    LOGD.d("setting share intent = %s", shareMessage.getUrl());

    return ShareCompat.IntentBuilder.from(this)
        .setType("text/plain")
        .setText(shareMessage.getShort())
        .setHtmlText(shareMessage.getHtml())
        .setSubject(shareMessage.getSubject());
  }

  private boolean handleShareItemClicked(MenuItem shareItem) {
    boolean handled = true;
    Intent intent = shareItem.getIntent();
    // When the item carries no intent yet, a forced rebuild makes a chooser. With nothing to
    // share, false is returned.
    if (intent == null) {
      ShareCompat.IntentBuilder intentBuilder = getUpdatedShareIntentBuilder(true);
      if (intentBuilder != null) {
        intent = intentBuilder.createChooserIntent();
      }
    }
    if (intent != null) {
      startActivity(intent);
    } else {
      handled = false;
    }
    return handled;
  }

  private void toggleNavPanel() {
    if (editionContainer.isOpen()) {
      closePanel();
    } else {
      openPanel();
    }
  }

  @Override
  public void onPanelScrolled() {
    LOGD.v("onPanelScrolled");
    // Pauses background task queues for a while as the panel is dragged.
    DotsAsyncTask.pauseQueuesTemporarily();
  }

  @Override
  public void onPanelOpened() {
    LOGD.v("onPanelOpened");

    int width = editionContainer.getNavigationBarWidth();
    // Sizes the menu to the panel's navigation bar width each time it opens.
    categoryMenu.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
    showActionBarUp = false;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    // Only a menu that was hidden is re-shown and re-positioned. The last argument is true when
    // the category changed since the panel closed.
    if (categoryMenu.getVisibility() == View.INVISIBLE) {
      categoryMenu.setVisibility(View.VISIBLE);
      categoryMenu.setDesiredState(state.category, state.appId,
          categoryOnClose != state.category);
    }
    // Allow expands/collapses to animate while the panel is open.
    categoryMenu.setAnimateExpandCollapse(true);
  }

  @Override
  public void onPanelClosed() {
    LOGD.v("onPanelClosed");
    showActionBarUp = true;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    categoryMenu.setVisibility(View.INVISIBLE);
    // Remembers the category for the next onPanelOpened, and reschedules bouncing now that
    // canBounce can pass again.
    categoryOnClose = state.category;
    scheduleAutoBounceIfNeeded();
    // Stop auto animations of the category menu when not on screen.
    categoryMenu.setAnimateExpandCollapse(false);
  }

  private void openPanel() {
    editionContainer.open();
  }

  private void closePanel() {
    editionContainer.close();
  }

  // ===============================================================================================
  // Story fragment event handling
  // ===============================================================================================

  @Override
  public void onStoryPageViewed(CurrentsHomeState state) {
    LOGD.d("onStoryPageViewed");
    // The parameter shadows the state field; the pager's new state goes straight to changeState.
    changeState(state);
  }

  // ===============================================================================================
  // CategoryMenu event handling
  // ===============================================================================================

  @Override
  public void onCategoryMenuSelectionUpdated(DotsCategory category, String appId) {
    LOGD.d("onCategoryMenuSelectionUpdated: %s : %s", category.toString(), appId);
    // A menu pick starts the edition from page 0 with no section or post.
    changeState(category, appId, 0, null, 0, null);
  }

  @Override
  public void onCategoryMenuCollectionUpdated(List<CategoryAndApp> collection) {
    // Forwards the menu's new edition list together with the current state to the pager.
    storyFragment.updateEditionCollection(collection, state);
  }

  @Override
  public void onRequestMenuClose() {
    closePanel();
  }

  @Override
  public void onCategoryMenuCustomizeSelected(DotsCategory category) {
    navigator.showManageContent(this, category);
  }

  @Override
  public void onCategoryMenuAddSelected() {
    navigator.showAddEditionsOverview(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    DotsShared.ApplicationSummary appSummary = null;
    // Rows of the category menu are found by packed position. Rows of other adapter views carry
    // their ApplicationSummary as the row view's tag. The menu is shown only for real edition ids.
    if (v.getId() == R.id.category_menu) {
      ExpandableListView.ExpandableListContextMenuInfo info =
          (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
      appSummary = categoryMenu.getAppSummary(info.packedPosition);
    } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      appSummary = (DotsShared.ApplicationSummary) info.targetView.getTag();
    }
    if (appSummary != null && !ObjectId.isNullOrFakeAppId(appSummary.getAppId())) {
      EditionMenuClickListener.showContextMenuForApp(this, appSummary, menu, true, state.category);
    }
  }

  // ===============================================================================================
  // SyncManager event handling
  // ===============================================================================================

  @Override
  public void globalStateUpdated(final SyncManager.GlobalSyncState summary) {
    // The progress bar update is deferred through post instead of being made inside the listener
    // call.
    post(true, new Runnable() {
      @Override
      public void run() {
        updateFromSyncSummary(summary);
      }
    });
  }

  @Override
  public boolean shouldForceSlidePanel() {
    // Whether the panel must slide is decided by the story fragment.
    return storyFragment.shouldForceSlidePanel();
  }

  // ===============================================================================================
  // Bouncing view pager
  // ===============================================================================================

  /**
   * Returns {@code true} if auto-bouncing is enabled and the pager may bounce now.
   */
  public boolean canAutoBounce() {
    // Auto bounces also need the preference on; manual bounces check only canBounce.
    return prefs.autoBounceIsEnabled() && canBounce();
  }

  /**
   * Returns {@code true} if we are currently allowed to bounce the pager, regardless of whether we
   * actually do or not.
   */
  public boolean canBounce() {
    // Requires a closed panel and at least one edition in the menu.
    return !editionContainer.isOpen() && categoryMenu.getEditionCount() > 0;
  }

  //-----------------scheduleAutoBounceIfNeeded----------------------------------/

  /** Time interval in milliseconds between auto bounces during periods of inactivity. */
  private static final long AUTO_BOUNCE_INTERVAL_MS = 3 * 1000;

  /**
   * Schedules an auto-bounce if the conditions are right.
   */
  public void scheduleAutoBounceIfNeeded() {
    // Cancels anything already queued first, so each call restarts the 3 second wait and at most
    // one auto bounce is pending.
    autoBounceAsyncHelper.cancelAll();
    if (canAutoBounce()) {
      autoBounceAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          bouncePager(true);
        }
      }, AUTO_BOUNCE_INTERVAL_MS);
    }
  }

  /**
   * Stops auto bouncing the pager until the next resume.
   */
  private void stopAutoBounce() {
    // Drops the pending bounce and clears any animation on the container.
    autoBounceAsyncHelper.cancelAll();
    editionContainer.clearAnimation();
  }

  /**
   * Bounces the pager once.
   * @param fromAutoBounce whether this animation was automatically started
   */
  private Animation bouncePager(boolean fromAutoBounce) {
    Animation result = null;
    // Returns null when a bounce is already running or not allowed; auto bounces re-check the
    // preference at fire time.
    if (!isBouncingPager && (fromAutoBounce ? canAutoBounce() : canBounce())) {
      isBouncingPager = true;
      // Cancel any animation still running on the container.
      editionContainer.clearAnimation();
      disableEvents();
      result = new BouncePagerAnimation();
      editionContainer.startAnimation(result);
    }
    return result;
  }

  /**
   * Disables user interaction with the pager.
   */
  private void disableEvents() {
    disableEventsView.setVisibility(View.VISIBLE);
  }

  /**
   * Enables user interaction with the pager.
   */
  private void enableEvents() {
    disableEventsView.setVisibility(View.INVISIBLE);
  }

  /**
   * Timeline, assuming zero-based fractions: 0 to 300 ms scrolls from 0 to 1 with deceleration;
   * 300 to 900 ms returns from 1 to 0 with a bounce; 1000 to 1300 ms holds at 0. The hold starts
   * at 300 + 600 + 100. Passing false to the superclass lets each child keep its own interpolator.
   */
  private class BouncePagerAnimation extends AnimationSet {

    private static final int OPEN_DURATION = 300;
    private static final int CLOSE_DURATON = 600;

    public BouncePagerAnimation() {
      super(false);
      // Puts the pager in fraction mode at 0 before any child writes a fraction.
      storyFragment.startScrollFractionAnimation(0);

      // The open yank goes from 0 to 1.
      final PagerScrollAnimation openAnimation = new PagerScrollAnimation(0, 1);
      openAnimation.setDuration(OPEN_DURATION);
      openAnimation.setInterpolator(new DecelerateInterpolator());
      addAnimation(openAnimation);

      // The close yank goes from 1 to 0.
      final PagerScrollAnimation closeAnimation = new PagerScrollAnimation(1, 0);
      closeAnimation.setDuration(CLOSE_DURATON);
      closeAnimation.setInterpolator(new BounceInterpolator());
      closeAnimation.setStartOffset(OPEN_DURATION);
      addAnimation(closeAnimation);

      // Stay closed for a while.
      final PagerScrollAnimation stayAnimation = new PagerScrollAnimation(0, 0);
      stayAnimation.setDuration(OPEN_DURATION);
      stayAnimation.setStartOffset(OPEN_DURATION + CLOSE_DURATON + 100);
      addAnimation(stayAnimation);

      // At the end, every child is marked done so late frames cannot move the pager. The fraction
      // is reset, touches re-enabled, the flag cleared and the next auto bounce scheduled. While
      // conditions hold, this chains bounces about every 3 s plus the 1.3 s run.
      setAnimationListener(new DotsAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          openAnimation.done();
          closeAnimation.done();
          stayAnimation.done();
          storyFragment.resetScrollFraction();
          enableEvents();
          isBouncingPager = false;
          scheduleAutoBounceIfNeeded();
        }
      });
    }

  }

  /**
   * Scrolls the pager from one fraction to another over a single animation period.
   */
  private class PagerScrollAnimation extends Animation {
    private final float startFraction;
    private final float endFraction;
    /**
     * Set by the end listener; once true, no more fractions are written.
     */
    private boolean done;

    public PagerScrollAnimation(float startFraction, float endFraction) {
      this.startFraction = startFraction;
      this.endFraction = endFraction;
    }

    public void done() {
      done = true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      // Interpolated times at or below 0 and at or above 1 are skipped. A child outside its own
      // window therefore cannot write its start or end fraction over the child that is running,
      // and the exact end value comes from resetScrollFraction. For example, at time 0.25 the open
      // child gives 0 + (1 - 0) * 0.25 = 0.25, while the close child gives 1 + (0 - 1) * 0.25 =
      // 0.75.
      if (!done && !(interpolatedTime <= 0) && !(interpolatedTime >= 1)) {
        float fraction = startFraction + (endFraction - startFraction) * interpolatedTime;
        storyFragment.setScrollFraction(fraction);
      }
    }

    @Override
    public boolean willChangeBounds() {
      // The effect goes only through the pager's scroll fraction: no bounds or matrix change is
      // applied to the container.
      return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
      return false;
    }
  }

}
