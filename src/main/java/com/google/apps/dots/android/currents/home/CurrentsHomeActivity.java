/*
 * Runs the Currents home screen, where a sliding panel holds a category menu over a story pager
 * and the action bar shows the current edition's title or a section spinner. Every view is driven
 * by one static CurrentsHomeState. Callers, intent extras and saved preferences place a pending
 * desiredState, which checkState applies through changeState only once the category menu has
 * finished setup. changeState fills in the category and summaries, picks an edition sync,
 * refreshes the menu, pager, action bar and options menu, and logs an analytics view event.
 * Lifecycle callbacks register sync and audio listeners and schedule a repeating bounce animation
 * that hints the pager can be swiped.
 */
package com.google.apps.dots.android.currents.home;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.util.ActionBarFixinOnActionExpandListener;
import com.google.apps.dots.android.currents.util.CurrentsSubscriptionUtil;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.DotsAnimationListener;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.widget.AudioButton;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.SlidingPanelLayout;
import com.google.apps.dots.android.dotslib.widget.TranslateHandler;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Main activity for Currents that contains the StoryViewer and the Category
 * Menu. Animation handled by SlidingPanelLayout. ActionBar shows the app title, and when reading a
 * Magazine, shows a dropdown to control the section.
 */
public class CurrentsHomeActivity extends DotsActivity
    implements ActionBar.OnNavigationListener, CurrentsHomeCategoryMenu.EventHandler,
        com.google.apps.dots.android.currents.home.CurrentsHomeStoryFragment.EventHandler,
        SyncManager.GlobalUpdateListener, SlidingPanelLayout.HasSlidingPanelView,
        SlidingPanelLayout.OnSlidingPanelStateChange {

  private static final Logd LOGD = Logd.get(CurrentsHomeActivity.class);

  /**
   * Section id and name given to analytics view events when no real edition section is shown.
   */
  private static final String FALLBACK_SECTION_ID = "homepage",
      FALLBACK_SECTION_NAME = "Homepage";
  /**
   * Category that was current when the panel last closed; onPanelOpened compares it with the
   * current category to build the menu's third setDesiredState argument.
   */
  private DotsCategory categoryOnClose;
  /**
   * True while the panel is closed; getActionBarDisplayOptions drops DISPLAY_HOME_AS_UP whenever
   * this is false.
   */
  private boolean showActionBarUp = true;

  /**
   * Public extras keys that other screens put on the launch intent; handleExtras reads them in
   * onCreate and onNewIntent.
   */
  public static final String EXTRAS_STATE_KEY = "state";
  public static final String EXTRAS_SIDEBAR_OPEN_KEY = "sidebarOpen";
  public static final String BOUNCE_PAGER_KEY = "bouncePager";
  /**
   * Written by onSaveInstanceState; on re-creation onCreate hands the saved bundle to
   * handleExtras, which reads these keys back.
   */
  private static final String EXTRA_AUDIO_BAR_SHOWING = "audioBarShowing";
  private static final String EXTRA_AUDIO_BAR_AUTOHIDE = "audioBarAutohide";

  private SyncManager syncManager;
  private DotsUris uris;

  private AppActionBarSpinnerAdapter currentAppSpinnerAdapter;

  private ShareParams currentShareParams = null;
  private TranslateHandler translateHandler;
  private ActionBarFixinOnActionExpandListener bugFixActionExpandListener;

  /**
   * Static, so the static setDesiredPost and setDesiredSectionAndPost can copy it without an
   * instance; onCreate replaces it with an empty state.
   */
  private static CurrentsHomeState state = new CurrentsHomeState();

  private SlidingPanelLayout editionContainer;
  private CurrentsHomeCategoryMenu categoryMenu;
  private CurrentsHomeStoryFragment storyFragment;
  private AudioControlBar audioControlBar;
  private AudioReceiver audioReceiver;
  private boolean showAudioMenuOption = false;
  private ProgressBar syncProgressBar;
  private boolean startWithPanelOpen;

  /**
   * One hour (3600 * 1000 ms); an edition already synced is synced again on switch only when its
   * last client update is older than this.
   */
  private static final long EDITION_SYNC_CHECK_INTERVAL_MS = 3600 * 1000;
  /**
   * Delay in milliseconds before an automatic pager bounce, counted from each schedule call.
   */
  private static final long AUTO_BOUNCE_INTERVAL_MS = 3000;
  /**
   * Set for the body of changeState so nested calls made while views update return without effect.
   */
  private boolean isChangingState;

  /**
   * Pending state not yet applied; static so it can be set before the activity exists, and cleared
   * by checkState after use.
   */
  private static CurrentsHomeState desiredState;

  /**
   * Kept apart from the general asyncHelper so cancelAll drops only bounce tasks.
   */
  private AsyncHelper autoBounceAsyncHelper = new AsyncHelper();
  /**
   * True from the start of a bounce animation until its end listener runs, so a second bounce
   * cannot start on top of it.
   */
  private boolean isBouncingPager;

  /**
   * Resets the desired state from preferences, falling back to an empty state.
   */
  public static void clearState() {
    // fromPreferences can yield null, which leaves desiredState null; the check below turns that
    // into an empty state.
    CurrentsHomeActivity.extractFromPreferences(DotsDepend.prefs());
    if (desiredState == null) {
      desiredState = new CurrentsHomeState();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    syncManager = DotsDepend.syncManager();
    uris = DotsDepend.dotsUris();
    bugFixActionExpandListener = new ActionBarFixinOnActionExpandListener(this);

    // The layout must be set before the view and fragment lookups below, which read from it.
    setContentView(R.layout.currents_home_activity);

    categoryMenu = DotsDepend.getView(this, R.id.category_menu);
    editionContainer = DotsDepend.getView(this, R.id.edition_container);
    editionContainer.setOnSlidingPanelStateChange(this);
    storyFragment = DotsDepend.getFragment(this, R.id.home_fragment);
    // The audio bar belongs to the story fragment, so it is fetched only after the fragment has
    // been found in the new layout.
    audioControlBar = storyFragment.getAudioControlBar();
    syncProgressBar = DotsDepend.getView(this, R.id.sync_progress_bar);
    categoryMenu.setEventHandler(this);
    categoryMenu.setOnScrollListener(new JankBustinOnScrollListener());

    // Long presses on menu entries reach onCreateContextMenu.
    registerForContextMenu(categoryMenu);

    translateHandler = new TranslateHandler(this);
    // Player status broadcasts feed evaluateAudioState; the receiver is registered in onResume and
    // unregistered in onPause.
    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle data) {
        evaluateAudioState(data);
      }
    };

    // Init state
    state = new CurrentsHomeState();
    // Loads the last saved state as the pending desiredState; handleExtras then overwrites it if
    // the extras carry a state parcel.
    CurrentsHomeActivity.extractFromPreferences(prefs);

    // Handle any incoming state accordingly
    // save instance state occurs, for example, when the screen is put to sleep and restored.
    // that should take precedence over any extras embedded in the intent.
    handleExtras(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the audio bar's visibility and auto-hide flag so handleExtras can restore them when
    // the activity is re-created.
    super.onSaveInstanceState(outState);
    outState.putBoolean(EXTRA_AUDIO_BAR_SHOWING, audioControlBar.isShowing());
    outState.putBoolean(EXTRA_AUDIO_BAR_AUTOHIDE, audioControlBar.getAutoHide());
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // handleExtras only records the request to open the panel; the opening waits until the window
    // has focus, and the flag is cleared so later focus changes do not reopen it.
    if (hasFocus && startWithPanelOpen) {
      openPanel();
      startWithPanelOpen = false;
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes an open panel first and leaves the activity only when the panel is already
    // closed.
    if (editionContainer.isOpen()) {
      editionContainer.close();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Shows the bar only during the two user-content sync phases and passes progressPermille
   * straight to setProgress; in any other phase the bar is hidden but still keeps its space.
   */
  private void updateFromSyncSummary(SyncManager.GlobalSyncState summary) {
    if (syncProgressBar != null) {
      if (summary.phase == SyncManager.SyncPhase.SYNCING_USER_CONTENT
          || summary.phase == SyncManager.SyncPhase.SYNCING_USER_IMAGES) {
        syncProgressBar.setVisibility(View.VISIBLE);
        syncProgressBar.setProgress(summary.progressPermille);
      } else {
        syncProgressBar.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Called from onDestroy so the next onCreate can restore the state through
   * extractFromPreferences. The category is stored as its ordinal, with -1 for no category;
   * sectionPage is not stored.
   */
  private void saveStateToPreferences() {
    prefs.setInt("currentsHomeCurrentCategory",
        state.category == null ? -1 : state.category.ordinal(), false);
    prefs.setString("currentsHomeCurrentAppId", state.appId, false);
    prefs.setInt("currentsHomeCurrentAppPage", state.appPage, false);
    prefs.setString("currentsHomeCurrentSectionId", state.sectionId, false);
    prefs.setString("currentsHomeCurrentPostId", state.postId, false);
    LOGD.i("state to prefs: %s", state);
  }

  /**
   * desiredState becomes null when the preferences hold no usable state; it is logged only when
   * present.
   */
  private static void extractFromPreferences(LocalPreferences prefs) {
    desiredState = CurrentsHomeState.fromPreferences(prefs);
    if (desiredState != null) {
      LOGD.i("state from prefs: %s", desiredState);
    }
  }

  /**
   * Keeps the current category, edition, section and page and changes only the post; the result
   * waits for the next checkState in onResume or after a menu collection update.
   */
  public static void setDesiredPost(String desiredPostId) {
    desiredState = new CurrentsHomeState(state.category, state.appId, state.appPage,
        state.sectionId, state.sectionPage, desiredPostId);
  }

  /**
   * Like setDesiredPost, but it also switches the section and resets the section page to 0.
   */
  public static void setDesiredSectionAndPost(String desiredSectionId, String desiredPostId) {
    desiredState = new CurrentsHomeState(state.category, state.appId, state.appPage,
        desiredSectionId, 0, desiredPostId);
  }

  /**
   * Builds a state from the parts and defers to changeState(CurrentsHomeState).
   */
  public void changeState(DotsCategory category, String appId, int appPage, String sectionId,
      int sectionPage, String postId) {
    final CurrentsHomeState newState =
        new CurrentsHomeState(category, appId, appPage, sectionId, sectionPage, postId);
    changeState(newState);
  }

  /**
   * Does nothing while a change is already running or when the new state equals the current one. A
   * state coming from the pager carries an app id but no category. The menu supplies the category;
   * for example, an edition that is in no collection yields null and the change is dropped.
   */
  public void changeState(CurrentsHomeState newState) {
    if (!isChangingState && !Objects.equal(state, newState)) {
      if (newState.category == null && newState.appId != null) {
        // newState originated from the pager; fill in the category to be consistent.
        DotsCategory appCategory = categoryMenu.getAppCategory(newState.appId);
        if (appCategory == null) {
          return; // Edition isn't in current state's collections
        }
        newState = newState.setCategory(appCategory);
      }
      isChangingState = true;
      final CurrentsHomeState oldState = state;
      state = newState;
      // Also copies the id into the inherited appId field, which updateOptionsMenu and
      // onOptionsItemSelected read.
      appId = state.appId;
      // Look up the summaries only by (category, appId); don't trust the ones in desiredState
      final AppInfo appInfo = categoryMenu.getAppInfo(state.category, state.appId);
      if (appInfo != null) {
        state.appSummary = appInfo.appSummary;
        state.appFamilySummary = appInfo.appFamilySummary;
      } else {
        state.appSummary = null;
        state.appFamilySummary = null;
      }
      // Null and fake app ids skip edition syncing, and the Saved category then syncs its posts
      // instead.
      if (!ObjectId.isNullOrFakeAppId(state.appId)) {
        SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
        SyncManager.PendingSync pendingSync = syncManager.getGlobalState().pendingSync;
        // When a full sync is pending and this edition has never been synced, the full sync is
        // re-ordered to start here. Otherwise the edition syncs alone if it was never synced or
        // was last updated over an hour ago; for example, an update 2 hours ago gives 7,200,000 ms
        // > 3,600,000 ms, so a sync is requested.
        if (!appSyncState.isAppSyncedOnce
            && (pendingSync == SyncManager.PendingSync.FULL_BACKGROUND
                || pendingSync == SyncManager.PendingSync.FULL_USER)) {
          // Initial sync. This takes priority over normal sync logic below.
          // TODO: If for some reason the user scrolls backward in their list,
          // we prioritize that edition regardless of whether it is synced first. This is far from
          // optimal. This would be better handled by just backing up the pending syncs and
          // backgrounding them.
          LOGD.i("Requesting full sync starting at edition %s", state.appId);
          // Edition ids the menu lists from the selected edition onward in this category; they are
          // handed to the full sync.
          List<String> appIds =
              categoryMenu.getRemainingAppIdsFrom(state.category, state.appId);
          // Edition summaries are fetched in a pre-ordered list that prioritizes the first app but
          // naive sync would fetch them all in order. This causes waste if the user is trying to
          // view something specific.
          syncUtil.requestFullSync(pendingSync == SyncManager.PendingSync.FULL_USER,
              true, appIds, makeDefaultResultReceiver());
        } else if (!appSyncState.isAppSyncedOnce || System.currentTimeMillis()
                - appSyncState.lastClientUpdateTime > EDITION_SYNC_CHECK_INTERVAL_MS) {
          // Sync the edition when switching to it if it was never synced or its last update is
          // older than the check interval.
          LOGD.i("Requesting edition sync of edition %s", state.appId);
          syncUtil.requestEditionContentSync(state.appId, true, makeDefaultResultReceiver());
        }
      } else if (state.category == DotsCategory.SAVED) {
        // Reopening the Saved category syncs any pending saved posts.
        LOGD.i("Requesting saved post sync");
        syncUtil.requestSavedPostsSync();
      }
      LOGD.i("changeState: %s", state);
      // updateViews needs the previous state to tell whether the edition or category changed.
      updateViews(oldState);
      registerAnalyticsEvent(oldState, newState);
      EditionActivity.warmupEditionAdapter(this, state.appId);
      // Cleared only after views and analytics are updated, so callbacks raised during the update
      // cannot start a nested change.
      isChangingState = false;
    }
  }

  /**
   * A real edition (or a breaking story) with a known summary and a chosen section logs a view
   * with the section's name, or "Homepage" if the current design lacks that section; such an
   * edition without a section logs nothing. Any other edition logs a summary built from the
   * category, e.g. family from the category's toString and app id of category, "_" and the edition
   * id. A state with no edition logs the category alone.
   */
  private void registerAnalyticsEvent(CurrentsHomeState oldState, final CurrentsHomeState newState) {
    if (!Strings.isNullOrEmpty(newState.appId)) {
      // Edition is selected
      final DotsShared.ApplicationSummary appSummary = newState.appSummary;
      if (appSummary != null
          && (!ObjectId.isNullOrFakeAppId(newState.appId)
              || LiveContentUtil.isBreakingStory(newState.appId))) {
        if (newState.sectionId != null) { //Section is selected
          DotsShared.Section section =
              ApplicationDesignUtil.getSection(storyFragment.getCurrentAppDesign(), newState.sectionId);
          final String sectionName = section == null ? "Homepage" : section.getName();
          track(appSummary.getAppFamilyId(),
              new AnalyticsEventBuilder.AnalyticsEventProvider() {
                @Override
                public DotsShared.AnalyticsEvent get() {
                  return AnalyticsEventBuilder.newViewEvent(appSummary, newState.sectionId,
                      sectionName, null, newState.sectionPage).build();
                }
              });
        }
      } else { // Real edition isn't selected
        track(null,
            new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.newViewEvent(
                    DotsShared.ApplicationSummary.newBuilder()
                        .setAppFamilyId(newState.category.toString())
                        .setAppId(newState.category.toString() + "_" + newState.appId)
                        .setTitle(newState.category.toString() + " " + newState.appId).build(),
                    FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null, newState.sectionPage)
                        .build();
              }
            });
      }
    } else { // Category is selected; no app
      track(null,
          new AnalyticsEventBuilder.AnalyticsEventProvider() {
            @Override
            public DotsShared.AnalyticsEvent get() {
              return AnalyticsEventBuilder.newViewEvent(DotsShared.ApplicationSummary.newBuilder()
                  .setAppFamilyId(newState.category.toString()).setAppId(newState.category.toString())
                  .setTitle(newState.category.toString()).build(),
                  FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null, newState.sectionPage).build();
            }
          });
    }
  }

  /**
   * Title priority: the edition's title, then the category's title resource, then the long app
   * name.
   */
  private String getStateTitle() {
    return state.appSummary != null ? state.appSummary.getTitle() : state.category != null
        ? getResources().getString(state.category.titleResource) : getResources().getString(
        R.string.long_app_name);
  }

  /**
   * Editions with a summary get their own icon; anything else gets the Currents icon.
   */
  private IconId getStateIcon() {
    return state.appSummary != null ? IconId.getAppIconId(state.appId, state.category,
        state.appSummary.getIconAttachmentId()) : IconId.CURRENTS_ICON;
  }

  private void updateViews(CurrentsHomeState oldState) {
    // The third argument is true only when the menu is hidden and the category differs from the
    // old state's.
    categoryMenu.setDesiredState(state.category, state.appId,
        categoryMenu.getVisibility() != View.VISIBLE && oldState.category != state.category);
    storyFragment.setDesiredState(state);
    ActionBar actionBar = getSupportActionBar();
    setActionBarIcon(getStateIcon());

    // Counts as a change when there is no old state or when either the edition id or the category
    // differs.
    boolean appHasChanged =
        oldState == null || !Objects.equal(state.appId, oldState.appId)
            || !Objects.equal(state.category, oldState.category);
    DotsShared.ApplicationDesign appDesign = storyFragment.getCurrentAppDesign();
    // The section spinner appears only for an edition with a summary and a design with more than
    // one section. For example, three sections switch to list navigation, while one section keeps
    // the standard title.
    final boolean updateActionBar = state.appSummary != null && appDesign != null
        && appDesign.getSectionCount() > 1;

    if (updateActionBar) {
      // The adapter is rebuilt only on an edition change, closing the old one first; within the
      // same edition only the spinner position moves.
      if (currentAppSpinnerAdapter == null || appHasChanged) {
        if (currentAppSpinnerAdapter != null) {
          currentAppSpinnerAdapter.close();
        }
        currentAppSpinnerAdapter = new AppActionBarSpinnerAdapter(this,
            new CategoryAndApp(state.category, state.appSummary), appDesign);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bugFixActionExpandListener.updateDesiredNavigationMode();
        actionBar.setListNavigationCallbacks(currentAppSpinnerAdapter, this);
        // The spinner takes the title's place, so the plain title is cleared.
        actionBar.setTitle(null);
      }
      updateActionBarPosition();
    } else {
      // Without a spinner, the adapter is released and standard navigation shows the state title.
      closeAppSpinnerAdapterIfNeeded();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      bugFixActionExpandListener.updateDesiredNavigationMode();
      actionBar.setListNavigationCallbacks(null, null);
      actionBar.setTitle(getStateTitle());
    }

    // Translation target and menu item visibility depend only on the edition, so they are
    // refreshed only when it changes.
    if (appHasChanged) {
      if (state.category == DotsCategory.PICK_OF_WEEK) {
        // Translations are disallowed for Pick Of Weeks.
        translateHandler.setAppId(null);
      } else {
        translateHandler.setAppId(state.appId);
      }
      updateOptionsMenu();
    }
  }

  /**
   * Called on resume or when a new desired state has been set. If there is a desired state that
   * cannot be fulfilled (i.e. missing edition) attempt to provide a fallback.
   */
  private void checkState() {
    // Until the menu is set up it cannot place an edition, so desiredState is left in place;
    // onCategoryMenuCollectionUpdated calls this method again later.
    if (!categoryMenu.isSetupComplete()) {
      return; // Kept for onCategoryMenuCollectionUpdated, once the menu can place an edition.
    }
    // Prefer the desired state, falling back to the current one.
    String appId = MoreObjects.firstNonNull(desiredState, state).appId;
    DotsCategory category = MoreObjects.firstNonNull(desiredState, state).category;
    if (appId != null && categoryMenu.isSetupComplete()) {
      // A state from the pager may lack a category; the menu looks up the one that holds the
      // edition.
      if (category == null) {
        category = categoryMenu.getAppCategory(appId);
      }
      if (category != null) {
        // Only check on the edition existence if we have a category
        AppInfo appInfo = categoryMenu.getAppInfo(category, appId);
        // If the category does not hold the edition, for example after it was removed, the pending
        // state falls back to that category with no edition.
        if (appInfo == null && categoryMenu.isSetupComplete()) {
          desiredState = new CurrentsHomeState(category, null, 0);
        }
      }
    }
    // changeState may ignore a state equal to the current one; either way the pending state is
    // consumed.
    if (desiredState != null) {
      LOGD.d("Setting desiredState: %s", desiredState);
      changeState(desiredState);
      desiredState = null;
    }
  }

  /**
   * Closes and drops the spinner adapter so the next updateViews builds a fresh one.
   */
  private void closeAppSpinnerAdapterIfNeeded() {
    if (currentAppSpinnerAdapter != null) {
      currentAppSpinnerAdapter.close();
      currentAppSpinnerAdapter = null;
    }
  }

  /**
   * getSelectedIndex returns -1 when the section is not in the spinner, and then nothing moves.
   * Before a programmatic move the adapter is told to ignore the selection callback it will
   * trigger, so onNavigationItemSelected does not treat it as a user choice.
   */
  private void updateActionBarPosition() {
    if (currentAppSpinnerAdapter != null) {
      ActionBar actionBar = getSupportActionBar();
      int newPosition = currentAppSpinnerAdapter.getSelectedIndex(state.sectionId);
      if (newPosition != -1 && newPosition != actionBar.getSelectedNavigationIndex()) {
        // change the selection position in the spinner
        currentAppSpinnerAdapter.ignoreNextSelectionEvent();
        actionBar.setSelectedNavigationItem(newPosition);
      }
    }
  }

  /**
   * Once an item in the ActionBar spinner is selected, load that section in the reading view's
   * viewpager and update the current state. If the customize item is selected, show the
   * preferred sections dialog.
   */
  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    // Returns false only when no spinner adapter exists; ignored programmatic selections and every
    // user selection count as handled.
    boolean handled = false;
    LOGD.i("onNavigationItemSelected - position: %d, id: %d", position, id);
    if (currentAppSpinnerAdapter != null) {
      if (currentAppSpinnerAdapter.ignoreSelectionEvent(id)) {
        // Notification of the selection event is ignored if we set the item programmatically.
        handled = true;
      } else {
        switch (currentAppSpinnerAdapter.getItemViewType(position)) {
          // Any other view type changes nothing but still closes the panel and counts as handled.
          case AppActionBarSpinnerAdapter.VIEW_TYPE_SECTION:
            String sectionId = currentAppSpinnerAdapter.getSection(position).getSectionId();
            // Choosing a section restarts at its first page with no post selected.
            changeState(state.category, state.appId, state.appPage, sectionId, 0, null);
            currentAppSpinnerAdapter.setSelectedId(id);
            break;
          case AppActionBarSpinnerAdapter.VIEW_TYPE_CUSTOMIZE:
            // Keep the current selection
            int selectedIndex = currentAppSpinnerAdapter.getSelectedIndex(state.sectionId);
            getSupportActionBar().setSelectedNavigationItem(selectedIndex);
            FragmentManager fm = getSupportFragmentManager();
            PreferredSectionsDialog preferredSectionsDialog =
                PreferredSectionsDialog.newInstance(state.appId,
                    storyFragment.getCurrentPageTitle());
            preferredSectionsDialog.show(fm, "preferred_sections_dialog");
            break;
        }
        if (editionContainer.isOpen()) {
          closePanel();
        }
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Share is shown only for real edition ids. Unsubscribe is hidden when there is no edition, for
   * the saved posts edition and for Pick of the Week. Does nothing until the options menu exists.
   */
  private void updateOptionsMenu() {
    Menu menu = getOptionsMenu();
    if (menu != null) {
      boolean showShare = !ObjectId.isNullOrFakeAppId(state.appId);
      menu.findItem(R.id.menu_share).setVisible(showShare);
      if (showShare) {
        updateShareMenu(menu);
      }
      boolean showUnsubscribe = appId != null
          && !"SavedPostEditionApp".equals(appId)
          && state.category != DotsCategory.PICK_OF_WEEK;
      menu.findItem(R.id.menu_unsubscribe).setVisible(showUnsubscribe);
      translateHandler.updateMenu(menu);
    }
  }

  /**
   * Update visibility (and also active state) of the Audio Menu Option.
   */
  private void updateAudioMenuItem() {
    // The menu item shows only while the player has audio. It looks activated only while the bar
    // is pinned, meaning shown with auto-hide off.
    Menu menu = getOptionsMenu();
    if (menu != null) {
      MenuItem audioMenuItem = menu.findItem(R.id.menu_audio);
      audioMenuItem.setVisible(showAudioMenuOption);
      // Simulate an activated state on the action view by swapping its background.
      if (!audioControlBar.getAutoHide() && audioControlBar.isShowing()) {
        audioMenuItem.getActionView().setBackgroundResource(R.drawable.tab_indicator);
      } else {
        audioMenuItem.getActionView().setBackgroundResource(
            R.drawable.abs__item_background_holo_light);
      }
    }
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Matches the menu's visibility to the panel, since the panel may have changed while paused.
    categoryMenu.setVisibility(editionContainer.isOpen() ? View.VISIBLE : View.INVISIBLE);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The listener is paired with the unregister in onPause. The current sync state is applied at
    // once instead of waiting for the next update.
    syncManager.registerGlobalUpdateListener(this);
    updateFromSyncSummary(syncManager.getGlobalState());
    categoryMenu.onResume();

    translateHandler.refresh(false);

    EditionActivity.resumeEditionAdapter();
    // updateShareMenu returns early when the options menu has not been created yet.
    updateShareMenu(getOptionsMenu());

    // When the last-activity flag is set and the last activity was an edition, that edition is
    // reopened. The flag is then cleared so this happens only once.
    if (prefs.shouldLoadLastActivity()) {
      String lastActivity = prefs.getString("currentsLastActivity");
      if (EditionActivity.class.getName().equals(lastActivity)) {
        navigator.showLastViewedEditionActivity(this);
      }

      // Reset activity flag to current
      prefs.setLoadLastActivity(false);
    }

    prefs.makeLastActivity(this);

    // Applies any pending state only after the menu has resumed, then arms the auto bounce.
    checkState();
    scheduleAutoBounceIfNeeded();

    audioReceiver.register(this);
  }

  @Override
  public void onPause() {
    // Undoes onResume's registrations and stops any running or pending bounce.
    super.onPause();

    categoryMenu.onPause();
    syncManager.unregisterGlobalUpdateListener(this);
    translateHandler.cancelAll();

    EditionActivity.pauseEditionAdapter();

    stopAutoBounce();
    audioReceiver.unregister(this);
  }

  @Override
  protected void onStop() {
    // Remember when the app was last used.
    prefs.setLong("lastUsedTime", System.currentTimeMillis());
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Persists the state before teardown so the next launch restores it.
    saveStateToPreferences();
    closeAppSpinnerAdapterIfNeeded();
    // Prevent ExpandableListView from leaking activities.
    categoryMenu.setAdapter((ExpandableListAdapter) null);
    // Prevent the ActionBar from leaking activities.
    getSupportActionBar().setListNavigationCallbacks(null, null);
    super.onDestroy();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    // Home-as-up is dropped while the panel is open; for example, showActionBarUp false clears
    // that one flag and keeps logo, home and title.
    int options =
        ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
            | ActionBar.DISPLAY_SHOW_TITLE;
    if (!showActionBarUp) {
      options &= ~ActionBar.DISPLAY_HOME_AS_UP;
    }
    return options;
  }

  @Override
  public int getActivityTheme() {
    return DotsDepend.util().getTheme(prefs, false);
  }

  @Override
  public void hideChromeBar() {
    // Currents activity does not hide the chrome bar ever.
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.currents_home_menu, menu);
    // The superclass sees the menu after Currents items are inflated; its return value is passed
    // back unchanged.
    boolean toReturn = super.onCreateOptionsMenu(menu);
    translateHandler.setupMenu(menu);
    setupAudioMenuItem(menu);
    // Applies the current state's share, unsubscribe and translate visibility to the newly
    // inflated items.
    updateOptionsMenu();

    MenuItem searchItem = menu.findItem(R.id.menu_search);
    // The expand listener is attached only when the search item has an action view.
    if (searchItem.getActionView() != null) {
      searchItem.setOnActionExpandListener(bugFixActionExpandListener);
    }

    return toReturn;
  }

  /**
   * Setup audio menu-item - this deserves a very ugly hack since an action-view with setActivated
   * does not work. (eh, the bg of the action item get's replaces when set as actionView - well at
   * least i found no easy way to override it) (also the custom actionView keeps the bg of the
   * layout when setActionView is applied).
   */
  private void setupAudioMenuItem(Menu menu) {
    // A background-free audio button is centred, at icon size, in a square frame as tall as the
    // action bar. The frame carries the item background, which updateAudioMenuItem swaps to show
    // the pinned state.
    AudioButton button = new AudioButton(this);
    button.setBackgroundResource(0);

    int imageSize = getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_size);
    int height = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);

    FrameLayout container = new FrameLayout(this);
    container.setLayoutParams(new FrameLayout.LayoutParams(height, height));

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
    params.gravity = Gravity.CENTER;
    container.addView(button, params);

    container.setBackgroundResource(R.drawable.abs__item_background_holo_light);
    // Clicks land on the frame rather than reaching onOptionsItemSelected, which ignores the audio
    // item.
    container.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        toggleAudioControlBar();
        updateAudioMenuItem();
      }
    });

    menu.findItem(R.id.menu_audio).setActionView(container);
    menu.findItem(R.id.menu_audio).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Show or hide the AudioControlBar according to current visibility state. Also disables the
   * auto-hide behaviour of the audio-control-bar
   */
  private void toggleAudioControlBar() {
    // A manual toggle turns auto-hide off so the user's choice sticks until evaluateAudioState
    // turns it back on when playback ends.
    AudioControlBar bar = storyFragment.getAudioControlBar();
    bar.setAutoHide(false);
    if (bar.isShowing()) {
      bar.hide();
    } else {
      // Only shows the bar if audio data is available.
      bar.showIfAudioDataAvailable();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // A relaunch delivers its extras here; the pending state they carry is applied on the
    // following onResume.
    LOGD.d("onNewIntent");
    super.onNewIntent(intent);
    handleExtras(intent.getExtras());
  }

  /**
   * React to any incoming desired state from intent extras.
   */
  private void handleExtras(Bundle extras) {
    // Null extras change nothing. Missing audio keys fall back to a hidden bar with auto-hide on,
    // so an intent without them hides the bar.
    if (extras != null) {
      startWithPanelOpen = extras.getBoolean(EXTRAS_SIDEBAR_OPEN_KEY, false);
      if (extras.containsKey(EXTRAS_STATE_KEY)) {
        // The state parcel becomes the pending desiredState and is removed from the bundle so a
        // later re-creation does not apply it again.
        desiredState = extras.getParcelable(EXTRAS_STATE_KEY);
        // deliberately remove state incase the activity gets re-created
        // (like after a memory-restart or something)
        extras.remove(EXTRAS_STATE_KEY);
      }
      // The key's presence alone starts a manual bounce, which uses canBounce and ignores the
      // auto-bounce preference.
      if (extras.containsKey(BOUNCE_PAGER_KEY)) {
        bouncePager(/* fromAutoBounce = */ false);
      }
      // Do not restore panel-open-status again
      getIntent().putExtra(EXTRAS_SIDEBAR_OPEN_KEY, false);

      boolean audioShowing = extras.getBoolean(EXTRA_AUDIO_BAR_SHOWING, false);
      boolean autoHide = extras.getBoolean(EXTRA_AUDIO_BAR_AUTOHIDE, true);
      audioControlBar.setAutoHide(autoHide);
      if (audioShowing) {
        audioControlBar.show();
      } else {
        audioControlBar.hide();
      }

      // Only a bar that is pinned and showing needs the activated background at once;
      // evaluateAudioState covers the other cases.
      if (!autoHide && audioShowing) {
        updateAudioMenuItem();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Share, home, unsubscribe and audio are handled here; audio needs nothing because its action
    // view handles clicks. Other items go to the superclass.
    boolean handled = true;
    if (item.getItemId() == R.id.menu_share) {
      handled = handleShareItemClicked(item);
    } else if (item.getItemId() == android.R.id.home) {
      toggleNavPanel();
    } else if (item.getItemId() == R.id.menu_unsubscribe) {
      DotsShared.ApplicationSummary appSummary = getCurrentAppSummary();
      // For a breaking story, the summary for the state's category replaces the current app
      // summary in the unsubscribe dialog.
      if (LiveContentUtil.isBreakingStory(appId)) {
        // Override for currently playing breaking story
        appSummary = DotsDepend.liveContentUtil().getApplicationSummary(state.category);
      }
      CurrentsSubscriptionUtil.showUnsubscribeDialog(this, appSummary);
    } else if (item.getItemId() == R.id.menu_audio) {
      // deliberately ignore it
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds a new share intent only when the share parameters changed since the last build. The
   * menu item is configured in a task posted on asyncHelper instead of inside this call.
   */
  private void updateShareMenu(final Menu menu) {
    LOGD.d("updateShareMenu");
    if (menu == null) {
      return;
    }

    final MenuItem actionItem = menu.findItem(R.id.menu_share);
    if (actionItem == null) {
      return;
    }

    final ShareCompat.IntentBuilder intentBuilder = getUpdatedShareIntentBuilder(false);
    if (intentBuilder != null) {
      // Intent has changed; re-inflate the menu item's share intent
      LOGD.d("share params have changed; rebuilding menu");
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          ActionBarSherlockShareCompat
              .configureMenuItem(actionItem, intentBuilder, CurrentsHomeActivity.this);
        }
      });
    } else {
      LOGD.d("Share intent unchanged; nothing to update");
    }
  }

  /**
   * Needs both summaries, so it returns null when either is missing. The same share URL is built
   * twice, with true for the short form and false for the long form.
   */
  private ShareParams getShareParams(DotsShared.AppFamilySummary appFamilySummary,
      DotsShared.ApplicationSummary appSummary) {
    ShareParams params = null;
    if (appSummary != null && appFamilySummary != null) {
      params = ShareParams.forEdition(this)
          .setShortUrl(uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary,
              appSummary.getTitle(), true))
          .setLongUrl(uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary,
              appSummary.getTitle(), false))
          .setEditionName(appSummary.getTitle())
          .setEditionDescription(appSummary.getDescription());
    }
    return params;
  }

  /**
   * Returns null when there is nothing to share, when the parameters equal the last ones (unless
   * force is true), or during a monkey test run. A returned builder also records its parameters,
   * so a second call with the same state returns null.
   */
  private ShareCompat.IntentBuilder getUpdatedShareIntentBuilder(boolean force) {
    ShareCompat.IntentBuilder shareIntentBuilder = null;
    ShareParams shareParams = getShareParams(state.appFamilySummary, state.appSummary);
    if (shareParams != null && (force || !Objects.equal(shareParams, currentShareParams))
        && !ActivityManager.isUserAMonkey()) {
      currentShareParams = shareParams;
      ShareMessage shareMessage = ShareMessage.forParams(this, shareParams);
      LOGD.d("setting share intent = %s", shareMessage.getUrl());
      shareIntentBuilder = ShareCompat.IntentBuilder.from(this)
          .setType("text/plain")
          .setText(shareMessage.getShort())
          .setHtmlText(shareMessage.getHtml())
          .setSubject(shareMessage.getSubject());
    }
    return shareIntentBuilder;
  }

  /**
   * Uses the intent already set on the item; otherwise it forces a chooser intent from the current
   * state. It returns false when neither exists.
   */
  private boolean handleShareItemClicked(MenuItem item) {
    boolean handled = true;
    Intent shareIntent = item.getIntent();
    if (shareIntent == null) {
      ShareCompat.IntentBuilder builder = getUpdatedShareIntentBuilder(/* force = */ true);
      if (builder != null) {
        shareIntent = builder.createChooserIntent();
      }
    }
    if (shareIntent != null) {
      startActivity(shareIntent);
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

  /**
   * Queued background tasks are paused briefly during each slide step.
   */
  @Override
  public void onPanelScrolled() {
    LOGD.v("onPanelScrolled");
    // Pause any deferred tasks while the panel is sliding to increase perceived responsiveness.
    DotsAsyncTask.pauseQueuesTemporarily();
  }

  /**
   * Sizes the menu to the panel's navigation width and removes home-as-up. A hidden menu is shown
   * and told whether the category changed since the panel last closed.
   */
  @Override
  public void onPanelOpened() {
    LOGD.v("onPanelOpened");
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(editionContainer.getNavigationBarWidth(),
            ViewGroup.LayoutParams.MATCH_PARENT);
    categoryMenu.setLayoutParams(params);
    showActionBarUp = false;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());

    if (categoryMenu.getVisibility() == View.INVISIBLE) {
      categoryMenu.setVisibility(View.VISIBLE);
      categoryMenu.setDesiredState(state.category, state.appId,
          categoryOnClose != state.category);
    }

    categoryMenu.setAnimateExpandCollapse(true);
  }

  /**
   * Hides the menu and remembers the category so onPanelOpened can compare against it. canBounce
   * is false while the panel is open, so the auto bounce is scheduled again here.
   */
  @Override
  public void onPanelClosed() {
    LOGD.v("onPanelClosed");
    showActionBarUp = true;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    categoryMenu.setVisibility(View.INVISIBLE);
    categoryOnClose = state.category;
    scheduleAutoBounceIfNeeded();
    categoryMenu.setAnimateExpandCollapse(false);
  }

  private void openPanel() {
    editionContainer.open();
  }

  private void closePanel() {
    editionContainer.close();
  }

  /**
   * The pager's state may lack a category; changeState fills it in or drops the change.
   */
  @Override
  public void onStoryPageViewed(CurrentsHomeState newState) {
    LOGD.d("onStoryPageViewed");
    changeState(newState);
  }

  @Override
  public void onCategoryMenuSelectionUpdated(DotsCategory category, String appId) {
    LOGD.d("onCategoryMenuSelectionUpdated: %s : %s", category.toString(), appId);
    // Picking from the menu starts at the edition's first page with no section or post.
    changeState(category, appId, 0, null, 0, null);
  }

  @Override
  public void onCategoryMenuCollectionUpdated(List<CategoryAndApp> categoryAndApps) {
    // A new collection lets checkState place a pending edition; the fragment then gets the
    // collection together with the possibly updated state.
    checkState();
    storyFragment.updateEditionCollection(categoryAndApps, state);
  }

  @Override
  public void onRequestMenuClose() {
    closePanel();
  }

  @Override
  public void onCategoryMenuCustomizeSelected(DotsCategory category) {
    CurrentsDepend.currentsNavigator().showManageContent(this, category);
  }

  @Override
  public void onCategoryMenuAddSelected() {
    CurrentsDepend.currentsNavigator().showAddEditionsOverview(this);
  }

  /**
   * Menu entries give a packed list position; other views registered for context menus must carry
   * an ApplicationSummary as their tag.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Context menus are shown only for edition entries, excluding the saved posts edition.
    DotsShared.ApplicationSummary appSummary = null;
    if (v.getId() == R.id.category_menu) {
      ExpandableListView.ExpandableListContextMenuInfo info =
          (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
      appSummary = categoryMenu.getAppSummary(info.packedPosition);
    } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      appSummary = ((DotsShared.ApplicationSummary) info.targetView.getTag());
    }
    if (appSummary != null && !SavedPostCache.isSavedPostEdition(appSummary.getAppId())) {
      EditionMenuClickListener.showContextMenuForApp(this, appSummary, menu);
    }
  }

  @Override
  public void globalStateUpdated(final SyncManager.GlobalSyncState summary) {
    // The progress bar is updated in a task handed to post rather than inside the sync listener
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
    return storyFragment.shouldForceSlidePanel();
  }

  /**
   * Auto bounces also require the user preference; manual bounces only need canBounce.
   */
  public boolean canAutoBounce() {
    return prefs.autoBounceIsEnabled() && canBounce();
  }

  /**
   * Bouncing needs a closed panel and at least one edition to page to.
   */
  public boolean canBounce() {
    return !editionContainer.isOpen() && categoryMenu.getEditionCount() > 0;
  }

  /**
   * Cancels any pending bounce first, so at most one is queued. For example, closing the panel
   * twice within 3 s leaves only the later bounce, which fires 3 s after that close.
   */
  public void scheduleAutoBounceIfNeeded() {
    autoBounceAsyncHelper.cancelAll();
    if (canAutoBounce()) {
      // Posted on a dedicated helper so it can be cancelled later.
      autoBounceAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          bouncePager(/* fromAutoBounce = */ true);
        }
      }, AUTO_BOUNCE_INTERVAL_MS);
    }
  }

  /**
   * Also clears the container's animation so a bounce in progress stops.
   */
  private void stopAutoBounce() {
    autoBounceAsyncHelper.cancelAll();
    editionContainer.clearAnimation();
  }

  /**
   * Returns null when a bounce is running or the check fails. The auto-bounce preference is
   * checked again when the delayed task fires, not only when it was scheduled.
   */
  private Animation bouncePager(boolean fromAutoBounce) {
    Animation animation = null;
    if (!isBouncingPager) {
      if (fromAutoBounce ? canAutoBounce() : canBounce()) {
        isBouncingPager = true;
        editionContainer.clearAnimation();
        animation = new BouncePagerAnimation();
        editionContainer.startAnimation(animation);
      }
    }
    return animation;
  }

  /**
   * The four player states that have audio show the menu option. Each change of
   * showAudioMenuOption redraws the menu item once.
   */
  private void evaluateAudioState(Bundle extras) {
    // A status not listed below, including a missing one, hides the audio menu option and
    // restores auto-hide.
    switch (extras.getInt(AudioPlayerService.EXTRA_STATUS, AudioPlayerService.STATUS_EMPTY)) {
      case AudioPlayerService.STATUS_UNPREPARED:
      case AudioPlayerService.STATUS_PREPARED:
      case AudioPlayerService.STATUS_PLAYING:
      case AudioPlayerService.STATUS_PAUSED:
        if (!showAudioMenuOption) {
          showAudioMenuOption = true;
          updateAudioMenuItem();
        }
        break;
      default:
        audioControlBar.setAutoHide(true);
        if (showAudioMenuOption) {
          showAudioMenuOption = false;
          updateAudioMenuItem();
        }
        break;
    }
  }

  /**
   * Bounce the page view to the next page and restore it again. The animation should automatically
   * be cancelled if the user engages with the pager. If the user opens the panel or scrolls the
   * content pane, {@link #stopAutoBounce()} should be called to ensure the UI is properly reset.
   */
  private class BouncePagerAnimation extends AnimationSet {
    /**
     * Timeline: opening runs 0 to 300 ms with deceleration, closing 300 to 900 ms with a bounce,
     * and the hold 1000 to 1300 ms, so the set ends at 1300 ms.
     */
    private static final int OPEN_DURATION = 300;
    private static final int CLOSE_DURATON = 600;

    public BouncePagerAnimation() {
      super(/* shareInterpolator = */ false);
      // Force the scroll to stop, then actually do the animation.
      storyFragment.startScrollFractionAnimation(0.0f);
      final PagerScrollAnimation openAnimation = new PagerScrollAnimation(0.0f, 1.0f);
      openAnimation.setDuration(OPEN_DURATION);
      openAnimation.setInterpolator(new DecelerateInterpolator());
      addAnimation(openAnimation);
      final PagerScrollAnimation closeAnimation = new PagerScrollAnimation(1.0f, 0.0f);
      closeAnimation.setDuration(CLOSE_DURATON);
      closeAnimation.setInterpolator(new BounceInterpolator());
      closeAnimation.setStartOffset(OPEN_DURATION);
      addAnimation(closeAnimation);
      // Holds the fraction at 0 and stretches the set past the bounce, so the end listener runs
      // later.
      final PagerScrollAnimation stayAnimation = new PagerScrollAnimation(0.0f, 0.0f);
      stayAnimation.setDuration(CLOSE_DURATON - OPEN_DURATION);
      stayAnimation.setStartOffset(1000);
      addAnimation(stayAnimation);
      setAnimationListener(new DotsAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          // The done flags stop further fraction updates before the reset. Scheduling again makes
          // bounces repeat every 3 s after each one ends, as long as canAutoBounce holds.
          openAnimation.done();
          closeAnimation.done();
          stayAnimation.done();
          storyFragment.resetScrollFraction();
          isBouncingPager = false;
          scheduleAutoBounceIfNeeded();
        }
      });
    }
  }

  /**
   * Drives the story fragment's scroll fraction as a side effect instead of transforming the view.
   */
  private class PagerScrollAnimation extends Animation {
    private boolean done;
    private final float startFraction, endFraction;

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
      // The fraction is a linear blend; for example, from 1.0 to 0.0 at interpolated time 0.25 it
      // gives 0.75. Exact start and end times are skipped, and the set's end listener resets the
      // fraction.
      if (!done && !(interpolatedTime <= 0) && !(interpolatedTime >= 1)) {
        float scrollFraction =
            startFraction + (endFraction - startFraction) * interpolatedTime;
        storyFragment.setScrollFraction(scrollFraction);
      }
    }

    /**
     * Neither bounds nor matrix change, since the only effect is the scroll fraction.
     */
    @Override
    public boolean willChangeBounds() {
      return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
      return false;
    }
  }

  /**
   * Starts or relaunches this activity with the bounce key, which handleExtras turns into a manual
   * bounce in onCreate or onNewIntent.
   */
  public static void bouncePager(Context context) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    intent.putExtra(BOUNCE_PAGER_KEY, true);
    context.startActivity(intent);
  }
}
