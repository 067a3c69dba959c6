/*
 * Shows one edition's sections and entries as pages in a PagedWidgetList, with all counts, ids and
 * views drawn from a shared static EditionTreeAdapter. Intent extras, saved instance state or a
 * stored reading position fill pendingLocation; jumpToPendingEntry and the adapter's data-set
 * observer then turn it into group and child indexes once data arrives. Each time the list shows a
 * view, the list delegate rewrites currentLocation, then refreshes menus, the reading position,
 * the read state and per-post display options. Around this the activity runs a delayed chrome-hide
 * timer, a six-minute keep-screen-on timer, a sync progress listener and a back stack of Location
 * copies. onCreate parses the bundle before building views and adapters, onResume decides where to
 * jump, and onPause saves the position and preferences.
 */
package com.google.apps.dots.android.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.app.async.AsyncHelperCallback;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.content.SubscriptionCache;
import com.google.apps.dots.android.app.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.app.edition.EditionTreeAdapter;
import com.google.apps.dots.android.app.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.app.edition.SavedPostEditionSectionEntryAdapterProvider;
import com.google.apps.dots.android.app.edition.SectionEntryAdapterProvider;
import com.google.apps.dots.android.app.edition.TreeAdapter;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.service.MagazinesUserContentService;
import com.google.apps.dots.android.app.share.ShareMessage;
import com.google.apps.dots.android.app.share.ShareParams;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.sync.Notifications;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.ReadingActivityTracker;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.util.SyncManager.AppSyncState;
import com.google.apps.dots.android.app.util.SyncManager.AppSyncStateUpdate;
import com.google.apps.dots.android.app.util.SyncManager.ApplicationUpdateListener;
import com.google.apps.dots.android.app.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.app.widget.ChromeBarBase;
import com.google.apps.dots.android.app.widget.ChromeBarLightsOn;
import com.google.apps.dots.android.app.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.app.widget.DataCollectionDialog;
import com.google.apps.dots.android.app.widget.DataCollectionDialog.Choice;
import com.google.apps.dots.android.app.widget.DataCollectionDialog.Result;
import com.google.apps.dots.android.app.widget.DotsWebView;
import com.google.apps.dots.android.app.widget.DotsWidget;
import com.google.apps.dots.android.app.widget.EventSupport;
import com.google.apps.dots.android.app.widget.FullScreenSupport;
import com.google.apps.dots.android.app.widget.GotoMenu;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.apps.dots.android.app.widget.LoadingView;
import com.google.apps.dots.android.app.widget.PagedWidgetList;
import com.google.apps.dots.android.app.widget.TranslateHandler;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AnalyticsEvent.NameValuePair;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An activity that loads, parses, and displays articles from an edition.
 */
public class EditionActivity extends DotsActivity implements ApplicationUpdateListener,
    FullScreenSupport {
  private static final Logd LOGD = Logd.get(EditionActivity.class);
  /**
   * Extra keys read by extractFromBundle. onSaveInstanceState writes the app, post, section, entry
   * type, page location, post format and chrome-bar keys back under the same names, so a recreated
   * activity goes down the same parsing path as a fresh launch.
   */
  public static final String EDITION_KEY_APP_ID = "appId";
  public static final String EDITION_KEY_SECTION_ID = "sectionId";
  public static final String EDITION_KEY_POST_ID = "postId";
  public static final String EDITION_KEY_PAGE_LOCATION = "pageLocation";
  public static final String EDITION_KEY_ENTRY_TYPE = "entryType";
  public static final String EDITION_KEY_SYNC_IF_STALE = "syncIfStale";
  public static final String EDITION_KEY_BACK_FILL_BACK_STACK = "backFillBackStack";
  public static final String EDITION_KEY_POST_FORMAT = "postFormat";

  public static final String EDITION_KEY_CHROME_BAR_VISIBLE = "chromeBarVisible";
  /**
   * Private key for the parcelled Location array. Only onSaveInstanceState writes it, so a bundle
   * without it leaves the in-memory back stack as it is.
   */
  private static final String EDITION_KEY_BACK_STACK = "backStack";

  // Keep the screen on for 6 minutes after the last interaction.
  private static final long WAKE_LOCK_DURATION_MILLIS = 6 * 60 * 1000;
  /**
   * Delay before a sync for an edition that has synced at least once offers a skip button on the
   * loading view (see CancelableReceiver.run).
   */
  public static final int EDITION_SYNC_GIVEUP_MS = 2000;
  /**
   * Compared with the time since the app's last client update in loadOrSyncApplicationIfStale. At
   * 0, no positive staleness is below it, so that method loads directly only when offline and
   * otherwise requests a sync.
   */
  public static final int STALE_EDITION_SYNC_THRESHOLD_MS = 0;

  protected AttachmentUtil attachmentUtil;
  private SyncManager syncManager;
  private SavedPostCache savedPostCache;
  protected ChromeBarLightsOut chromeBarLightsOut;
  protected ChromeBarLightsOn chromeBarLightsOn;
  protected PagedWidgetList pagedWidgetList;

  protected DotsUris uris;
  private GotoMenu gotoMenu;
  /**
   * Read from the bundle in extractFromBundle. Only onCreate passes it to refresh; onNewIntent
   * always passes false.
   */
  private boolean syncIfStale;
  /**
   * Gate for saveReadingPosition(). While it is false, didShowView cannot overwrite the stored
   * position that loadReadingPosition still has to read. onResume or the end of that load sets it
   * to true, and onPause sets it back to false after its final save.
   */
  private boolean saveReadingPosition = false;

  private View editionView;
  private ProgressBar syncProgressBar;
  /**
   * App whose sync progress the bar listens to. setupChrome swaps listeners only when appId
   * differs, and onPause and onResume unregister and re-register this same id so the calls stay
   * paired.
   */
  private String syncProgressAppId;

  /**
   * Options reported per post id through setPostDisplayOptions. didShowView applies the entry for
   * the post it lands on; a post with no entry gets defaults.
   */
  private final Map<String, PostDisplayOptions> postDisplayOptions = Maps.newHashMap();
  private PostDisplayOptions currentPostDisplayOptions = new PostDisplayOptions();
  private ReadingActivityTracker readingActivityTracker;
  private View altFormatButtonContainer;
  private Button altFormatButton;
  /**
   * Recomputed by updateAltFormatMenu each time the menu is prepared. It gates the floating button
   * in maybeShowAltFormatButton, so the button follows the latest menu state.
   */
  private boolean altFormatAvailable;
  /**
   * Reset by didShowView on every new view, so the alt-format button slides in at most once per
   * shown entry.
   */
  private boolean hasShownCurrentAltFormatButton;

  /**
   * What is on screen. Only the delegate's didShowView fills its ids, indexes and version; other
   * code reads it to save state, share, track and navigate back.
   */
  protected Location currentLocation = new Location();
  /**
   * Target requested by an intent, saved state or the stored reading position. It stays set until
   * a jump resolves it to indexes and calls clear(), so later data changes can still finish the
   * jump.
   */
  protected Location pendingLocation = new Location();
  /**
   * Static, so it outlives one activity instance: warmupEditionAdapter can create it and point it
   * at an app before this screen starts, and later instances reuse it. Each instance registers its
   * own observer in onCreate and removes it in onDestroy.
   */
  private static EditionTreeAdapter editionAdapter;
  /**
   * Goto-menu adapter owned by this instance. showGoto creates it on first use, loadApplication
   * retargets it, and onDestroy closes it.
   */
  private EditionTreeAdapter gotoMenuEditionAdapter;
  /**
   * Visited locations with the newest on top. Entries are copies made by Location.from,
   * updateBackStack trims it past 30 entries, and onSaveInstanceState parcels it.
   */
  private final Stack<Location> backStack = new Stack<Location>();
  /**
   * Set by onBackPressed just before it navigates back, so the updateBackStack call that follows
   * the resulting intent does not push again and only clears the flag.
   */
  private boolean backStackIgnoreNext = false;
  private boolean backFillBackStack = false;
  private TreeAdapter.TreeDataSetObserver treeDataSetObserver;

  /**
   * Last params a share intent was built from. Fresh params are compared against it so the share
   * provider is rebuilt only when the post or edition changed.
   */
  private ShareParams currentShareParams = null;
  private final TranslateHandler translateHandler = new TranslateHandler(this);
  /**
   * Holds "postId:pageIndex" of the last page view sent. Repeated subpage callbacks for the same
   * page then send one event: "p1:0" twice tracks once, and "p1:1" after it tracks again.
   */
  private String lastTrackedPageviewSignature = "";

  /**
   * Group and child index of the shown entry, set by didShowView. They start at -2, and
   * getCurrentPostSummary returns null while either index is negative.
   */
  private int editionGroupIndex = -2;
  private int editionPositionIndex = -2;

  protected boolean isFullScreen;
  protected boolean startWithShownChromeBar;
  protected boolean showChromeBarOnResume;
  private boolean enableMagazinesOutlineMode = false;

  /**
   * Recomputed by updateScrubberView; the options menu is invalidated only when this value
   * changes.
   */
  private boolean showMagazineOutlineViewMenuItem = false;

  private Dialog dataCollectionDialog;

  /**
   * Resolves shared services through DotsDepend and binds the view fields. It must run before any
   * method touches pagedWidgetList, the chrome bars or the progress bar. With a sliding status
   * bar, the progress bar's top margin grows by the status bar height so the bar sits below it.
   */
  private void populateViews(View view) {
    uris = DotsDepend.getInstance(DotsUris.class);
    syncManager = DotsDepend.getInstance(SyncManager.class);
    attachmentUtil = DotsDepend.getInstance(AttachmentUtil.class);
    savedPostCache = DotsDepend.getInstance(SavedPostCache.class);
    readingActivityTracker = DotsDepend.getInstance(ReadingActivityTracker.class);
    pagedWidgetList = (PagedWidgetList) view.findViewById(R.id.pagedWidgetList);
    chromeBarLightsOn = (ChromeBarLightsOn) view.findViewById(R.id.chrome_bar_lights_on);
    chromeBarLightsOut = (ChromeBarLightsOut) view.findViewById(R.id.chrome_bar_lights_out);
    syncProgressBar = (ProgressBar) view.findViewById(R.id.sync_progress_bar);
    syncProgressBar.setBackgroundColor(getResources().getColor(
        util.isMagazines() ? R.color.navbar_gray : R.color.currents_home_background));
    if (util.useSlidingStatusBar()) {
      ViewGroup.MarginLayoutParams params =
          (ViewGroup.MarginLayoutParams) syncProgressBar.getLayoutParams();
      params.topMargin += util.getStatusBarHeight();
    }
  }

  /**
   * Order matters here. The bundle is parsed first so appId and pendingLocation exist, views are
   * bound before the chrome and adapter are set up, and the adapter filter is set before refresh
   * loads the app. Saved state takes priority over the launch intent so a recreated activity
   * returns to the entry it showed.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onCreate(Bundle savedInstanceState) {
    LOGD.d("onCreate");
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      extractFromBundle(savedInstanceState);
    } else {
      Bundle b = getIntent().getExtras();
      extractFromBundle(b);
    }
    editionView = getLayoutInflater().inflate(R.layout.edition, null);
    enableMagazinesOutlineMode = getResources().getBoolean(R.bool.enable_magazines_outline_mode);
    populateViews(editionView);
    setContentView(editionView);
    // While an action bar menu is open, the chrome stays up; closing the menu starts the normal
    // hide delay.
    getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
      @Override
      public void onMenuVisibilityChanged(boolean isVisible) {
        if (isVisible) {
          cancelHideChrome();
        } else {
          hideChromeSoon();
        }
      }
    });
    setupActivity();
    if (util.isMagazines()) {
      Notifications.clearNotification(this);
    }
    setupChrome();
    setupEditionAdapter();
    setupPagedWidgetList();
    // Loads the edition or syncs it first, using the syncIfStale flag just parsed; changedEdition
    // is true because this is the first load for this instance.
    refresh(true, syncIfStale);
    editionAdapter.registerDataSetObserver(treeDataSetObserver);
    updateBackStack();
    recordAppVisit();
    gotoMenu = (GotoMenu) findViewById(R.id.goto_menu);
    gotoMenu.setVisibility(View.INVISIBLE);
    // Closing the goto menu brings the top chrome back with no hide timer, by calling the
    // superclass directly instead of the posted show. Opening the menu hides all chrome at once.
    gotoMenu.setOnVisibilityChangedRunnable(new Runnable() {
      @Override
      public void run() {
        if (gotoMenu.getVisibility() != View.VISIBLE) {
          cancelHideChrome();
          EditionActivity.super.showChromeBar();
        } else {
          hideChromeBarNow();
        }
      }
    });
    altFormatButtonContainer = findViewById(R.id.alt_format_button_container);
    altFormatButton = (Button) altFormatButtonContainer.findViewById(R.id.alt_format_button);
    // setFilter receives the opposite of the format to show (see setupEditionAdapter), so REPLICA
    // here keeps text entries for blind-accessibility users in magazines. If the edition has no
    // text section and touch exploration is on, a spoken notice says the magazine is images only.
    if (util.isBlindAccessibilityEnabled() && util.isMagazines()) {
      editionAdapter.setFilter(PostFormat.REPLICA);
      if (!editionAdapter.hasTextSection()) {
        if (util.isTouchExplorationEnabled()) {
          speak(getResources().getText(R.string.images_only_magazine_notification));
        }
      }
    }
  }

  /**
   * Resets display options to defaults; the next didShowView applies per-post ones. Then it
   * restarts the wake lock, sync listener, translation state and share provider, settles the
   * chrome, and chooses where to jump.
   */
  @Override
  public void onResume() {
    super.onResume();
    configureForPostDisplayOptions(null);
    renewWakeLock();
    registerProgressBar();
    translateHandler.refresh(false);
    updateShareMenu(getOptionsMenu());
    hideAltFormatButton();
    // An open goto menu keeps the top chrome showing with no pending hide.
    if (gotoMenu.getVisibility() == View.VISIBLE) {
      cancelHideChrome();
      super.showChromeBar();
    }
    // showChromeBarOnResume is one-shot: when set, this resume keeps the chrome and clears the
    // flag; otherwise the OS and app chrome hide immediately.
    if (!showChromeBarOnResume) {
      // Hide other bars (both the OS and Dots chrome)
      hideChromeBarNow();
    } else {
      showChromeBarOnResume = false;
    }
    // A magazine opened with no post or section in its extras resumes at the stored reading
    // position; that load enables saving and jumps when it finishes. Anything else enables saving
    // now and jumps straight to pendingLocation.
    if (util.isMagazines() &&
        getIntent().getExtras() != null && !getIntent().getExtras().keySet().contains("postId")
        && !getIntent().getExtras().keySet().contains("sectionId")) {
      loadReadingPosition(appId);
    } else {
      saveReadingPosition = true;
      jumpToPendingEntry();
    }

    prefs.makeLastActivity(this);
  }

  /**
   * Stores options even for posts not on screen, so didShowView can apply them when the user
   * reaches the post; if the id is the shown post, they apply at once.
   */
  public void setPostDisplayOptions(String postId, PostDisplayOptions options) {
    postDisplayOptions.put(postId, options);
    if (Objects.equal(postId, currentLocation.postId)) {
      configureForPostDisplayOptions(options);
    }
  }

  /**
   * Null means defaults built from this Context, which suppress text-size controls in magazines.
   * The menu is invalidated so the text-size item and alt-format entries follow the new options.
   */
  private void configureForPostDisplayOptions(PostDisplayOptions options) {
    if (options == null) {
      options = new PostDisplayOptions(this);
    }
    currentPostDisplayOptions = options;
    configureOrientationPreference(options.hasLandscape, options.hasPortrait);
    supportInvalidateOptionsMenu();
  }

  @Override
  public void applicationUpdated(final AppSyncState appSyncState, GlobalSyncState globalSyncState) {
    // The state is applied in a runnable handed to post(true, ...) rather than inside the listener
    // call itself.
    post(true, new Runnable() {
      @Override
      public void run() {
        updateFromAppSyncState(appSyncState);
      }
    });
  }

  private void updateFromAppSyncState(AppSyncState appSyncState) {
    // Progress shows only while the app is syncing and the chrome is visible; in every other case
    // the bar is made invisible.
    if (appSyncState.isSyncing && getChromeVisibility()) {
      syncProgressBar.setVisibility(View.VISIBLE);
      syncProgressBar.setProgress(appSyncState.progressPermille);
    } else {
      syncProgressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Must mirror registerProgressBar for the same syncProgressAppId. The bar is hidden even when no
   * app was registered.
   */
  private void unregisterProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.unregisterApplicationUpdateListener(syncProgressAppId, this);
    }
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Besides registering, it pulls the current sync state once so the bar is correct before the
   * next listener callback.
   */
  private void registerProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.registerApplicationUpdateListener(syncProgressAppId, this);
      updateFromAppSyncState(syncManager.getAppSyncState(syncProgressAppId));
    }
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return 15;
  }

  /**
   * Inflates the full menu, then trims it by mode. Magazines hide or remove translate, settings,
   * share, search, sync and save-for-later. Other editions hide the text-view and outline items
   * and tie search expansion to the hide timer. Share and save-for-later are removed after their
   * setup ran, so later updates find no item and return early.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    LOGD.d("onCreateOptionsMenu");
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.edition_menu, menu);
    setupShareMenu(menu);
    translateHandler.setupMenu(menu);
    setupSaveForLaterMenu(menu);
    if (util.isMagazines()) {
      menu.findItem(R.id.menu_translate).setVisible(false);
      menu.findItem(R.id.menu_settings).setVisible(false);
      menu.removeItem(R.id.menu_share);
      menu.removeItem(R.id.menu_search);
      menu.findItem(R.id.menu_sync).setVisible(false);
      menu.removeItem(R.id.menu_save_for_later);

      menu.findItem(R.id.menu_magazine_outline_view).setVisible(showMagazineOutlineViewMenuItem);
    } else {
      menu.findItem(R.id.menu_text_view).setVisible(false);
      menu.findItem(R.id.menu_magazine_outline_view).setVisible(false);
      MenuItem searchItem = menu.findItem(R.id.menu_search);
      // On Honeycomb and later, expanding search cancels the hide timer in a posted runnable, and
      // collapsing restarts it unless the goto menu is open.
      if (searchItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            post(true, new Runnable() {
              @Override
              public void run() {
                cancelHideChrome();
              }
            });
            return true;
          }

          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
            if (gotoMenu.getVisibility() != View.VISIBLE) {
              hideChromeSoon();
            }
            return true;
          }
        });
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    LOGD.d("onPrepareOptionsMenu");
    updateOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Every item handled here restarts the hide timer and the wake lock. Search is reported as
   * unhandled on Honeycomb and later, so that restart is skipped and the search expand listener
   * alone governs the timer.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.menu_text_view) {
      jumpToAltFormats();
      handled = true;
    } else if (itemId == R.id.menu_magazine_outline_view) {
      showMagazineOutlineMode();
      handled = true;
    } else if (itemId == R.id.menu_text_size) {
      showTextSizeDialog();
      handled = true;
    } else if (itemId == R.id.menu_translate) {
      handled = translateHandler.handleClick(item);
    } else if (itemId == R.id.menu_share) {
      handled = handleShareItemClicked(item);
    } else if (itemId == R.id.menu_save_for_later) {
      handled = handleSaveForLaterItemClicked(item);
    } else {
      handled = super.onOptionsItemSelected(item);
      // Bypass restartHideChrome for the SearchView
      if (item.getItemId() == R.id.menu_search && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        handled = false;
      }
    }
    if (handled) {
      restartHideChrome();
    }
    return handled;
  }

  /**
   * Runs on menu preparation and after every new view. A null menu means it has not been created
   * yet, so there is nothing to update.
   */
  private void updateOptionsMenu(Menu menu) {
    LOGD.d("updateOptionsMenu %s", menu);
    if (menu != null) {
      updateShareMenu(menu);
      translateHandler.updateMenu(menu);
      updateAltFormatMenu(menu);
      updateSaveForLaterMenu(menu);
      // Text size is offered unless the current post's options suppress it, which the default
      // options do in magazines.
      menu.findItem(R.id.menu_text_size).setVisible(
          currentPostDisplayOptions.suppressTextSizeControls ? false : true);

      menu.findItem(R.id.menu_magazine_outline_view).setVisible(showMagazineOutlineViewMenuItem);

    }
  }

  /**
   * Clearing currentShareParams makes the next updateShareMenu treat the params as changed and
   * configure a provider on this freshly inflated item.
   */
  @TargetApi(14)
  private void setupShareMenu(Menu menu) {
    LOGD.d("setupShareMenu");
    final MenuItem actionItem = menu.findItem(R.id.menu_share);
    if (actionItem != null) {
      actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      currentShareParams = null;
    }
  }

  /**
   * A null builder means the params are unchanged or unavailable, and the item keeps the provider
   * it has. Otherwise the provider is configured in a separately posted runnable, and its sub-UI
   * visibility drives the hide timer the same way the other menus do.
   */
  private void updateShareMenu(Menu menu) {
    LOGD.d("updateShareMenu");
    if (menu != null) {
      final MenuItem actionItem = menu.findItem(R.id.menu_share);
      if (actionItem != null) {
        final ShareCompat.IntentBuilder intentBuilder = getUpdatedShareIntentBuilder(false);
        if (intentBuilder != null) {
          LOGD.d("share params have changed; rebuilding menu");
          // Configure the share action provider in a separately posted task.
          asyncHelper.post(new Runnable() {

            @Override
            public void run() {
              ShareActionProvider provider =
                  ActionBarSherlockShareCompat.configureMenuItem(actionItem, intentBuilder,
                      EditionActivity.this);
              if (provider != null) {
                provider.setSubUiVisibilityListener(new ActionProvider.SubUiVisibilityListener() {
                  @Override
                  public void onSubUiVisibilityChanged(boolean isVisible) {
                    if (isVisible) {
                      cancelHideChrome();
                    } else if (gotoMenu.getVisibility() != View.VISIBLE) {
                      hideChromeSoon();
                    }
                  }
                });
              }

            }
          });
        } else {
          LOGD.d("Share intent unchanged; nothing to update");
        }
      }
    }
  }

  /**
   * Used when no provider intent is attached yet. A chooser intent is then built with
   * forceRebuild, so it is produced even when the params equal the last ones. Returns false when
   * there is nothing to share.
   */
  private boolean handleShareItemClicked(MenuItem item) {
    // Handle the case where the menu was clicked before the ShareActionProvider was set.
    boolean started = true;
    Intent intent = item.getIntent();
    if (intent == null) {
      ShareCompat.IntentBuilder intentBuilder = getUpdatedShareIntentBuilder(true);
      if (intentBuilder != null) {
        intent = intentBuilder.createChooserIntent();
      }
    }
    if (intent != null) {
      startActivity(intent);
    } else {
      started = false;
    }
    return started;
  }

  /**
   * Magazines only; availability is recomputed on every call. A section linked to an image section
   * offers the original pages, and one linked to a text section offers flowing text. Both cases
   * need at least one alt format in the current options. The floating button gets the same label
   * as the menu item.
   */
  private void updateAltFormatMenu(Menu menu) {
    if (util.isMagazines()) {
      MenuItem textView = menu.findItem(R.id.menu_text_view);
      altFormatAvailable = false;
      String sectionId = getCurrentSectionId();
      Section section =
          sectionId == null ? null : ApplicationDesignCache.getSingleton().getSection(appId,
              sectionId);
      if (section != null && currentPostDisplayOptions.altFormats.size() > 0) {
        if (section.hasCorrespondingImageSectionId()) {
          textView.setTitle(R.string.magazines_view_original_pages);
          altFormatButton.setText(R.string.magazines_view_original_pages);
          altFormatAvailable = true;
        } else if (section.hasCorrespondingTextSectionId()) {
          textView.setTitle(R.string.magazines_view_flowing_text);
          altFormatButton.setText(R.string.magazines_view_flowing_text);
          altFormatAvailable = true;
        }
      }
      textView.setVisible(altFormatAvailable);
      textView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
          | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
  }

  /**
   * Returns null when there is nothing to share, when the params equal the last built ones and no
   * rebuild is forced, or while the UI is driven by the monkey test tool. Otherwise it records the
   * params as current and builds a plain-text intent with short text, HTML text and a subject.
   */
  private ShareCompat.IntentBuilder getUpdatedShareIntentBuilder(boolean forceRebuild) {
    ShareCompat.IntentBuilder intentBuilder = null;
    ShareParams shareParams = getShareParams(getCurrentPostSummary());
    if (shareParams != null
        && (forceRebuild || !Objects.equal(shareParams, currentShareParams))
        && !ActivityManager.isUserAMonkey()) {
      currentShareParams = shareParams;
      ShareMessage shareMessage = ShareMessage.forParams(this, shareParams);
      LOGD.d("setting share intent = %s", shareMessage.getUrl());
      intentBuilder =
          ShareCompat.IntentBuilder.from(this).setType("text/plain").setText(shareMessage.getShort())
              .setHtmlText(shareMessage.getHtml()).setSubject(shareMessage.getSubject());
    }
    return intentBuilder;
  }

  /**
   * The click listener routes to the same toggle that onOptionsItemSelected uses.
   */
  private void setupSaveForLaterMenu(Menu menu) {
    LOGD.d("setupSaveForLaterMenu");
    MenuItem action = menu.findItem(R.id.menu_save_for_later);
    action.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return handleSaveForLaterItemClicked(item);
      }
    });
  }

  /**
   * Hidden when no post is current or on a section table of contents; otherwise the icon and title
   * reflect whether the post is already saved.
   */
  private void updateSaveForLaterMenu(Menu menu) {
    LOGD.d("updateSaveForLaterMenu");
    if (menu != null) {
      MenuItem action = menu.findItem(R.id.menu_save_for_later);
      if (action == null) {
        LOGD.d("No save for later menu item found");
      } else if (currentLocation.postId == null
          || currentLocation.entryType == EntryType.SECTION_TOC) {
        action.setVisible(false);
      } else {
        action.setVisible(true);
        if (savedPostCache.isPostSaved(currentLocation.postId)) {
          action.setIcon(R.drawable.menu_save_for_later_saved);
          action.setTitle(R.string.save_for_later_saved);
        } else {
          action.setIcon(R.drawable.menu_save_for_later);
          action.setTitle(R.string.save_for_later);
        }
      }
    }
  }

  /**
   * Toggles the saved state in savedPostCache and swaps the icon and title to match; only saving
   * shows a toast. Without a post id nothing changes and false is returned, so the hide timer is
   * not restarted.
   */
  private boolean handleSaveForLaterItemClicked(MenuItem item) {
    LOGD.d("saveForLater menu clicked");
    boolean handled = false;
    if (!Strings.isNullOrEmpty(currentLocation.postId)) {
      if (savedPostCache.isPostSaved(currentLocation.postId)) {
        savedPostCache.unsavePost(currentLocation.postId, true);
        item.setIcon(R.drawable.menu_save_for_later);
        item.setTitle(R.string.save_for_later);
      } else {
        savedPostCache.savePost(currentLocation.postId, true);
        item.setIcon(R.drawable.menu_save_for_later_saved);
        item.setTitle(R.string.save_for_later_saved);
        Toast.makeText(EditionActivity.this,
            getString(R.string.saved_for_later, getString(R.string.saved_post_edition_title)),
            Toast.LENGTH_SHORT).show();
      }
      handled = true;
    }
    return handled;
  }

  /**
   * Returns the "opposite" of the given post format. For example, if given PostFormat.REPLICA,
   * returns PostFormat.TEXT.
   */
  private static PostFormat flipPostFormat(PostFormat in) {
    switch (in) {
      case TEXT:
        return PostFormat.REPLICA;
      case REPLICA:
        return PostFormat.TEXT;
      // Any format other than TEXT or REPLICA throws, so callers must pass one of those two.
      default:
        throw new IllegalArgumentException("Unrecognized PostFormat");
    }
  }

  /**
   * Returns null for activities of any other class, so callers must check for null.
   */
  public static ChromeBarLightsOn getChromeBar(Activity activity) {
    return activity instanceof EditionActivity ? ((EditionActivity) activity).chromeBarLightsOn
        : null;
  }

  public String getCurrentSectionId() {
    return currentLocation == null ? null : currentLocation.sectionId;
  }

  /**
   * Configures the screen orientation preference for this activity. If only one of landscape and
   * portrait is supported, the orientation is locked to it; otherwise it is left unspecified.
   */
  public void configureOrientationPreference(boolean hasLandscape, boolean hasPortrait) {
    // A post that allows only one orientation locks to it, with a toast first if the device is
    // held the other way. On Gingerbread and later the sensor variant allows either rotation of
    // that orientation. A post allowing both, or neither, leaves the orientation unspecified.
    if (hasLandscape && !hasPortrait) {
      if (AndroidUtil.getOrientation(this) != Orientation.LANDSCAPE) {
        Toast.makeText(this, R.string.needed_to_rotate_orientation, Toast.LENGTH_LONG).show();
      }
      setRequestedOrientation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (!hasLandscape && hasPortrait) {
      if (AndroidUtil.getOrientation(this) != Orientation.PORTRAIT) {
        Toast.makeText(this, R.string.needed_to_rotate_orientation, Toast.LENGTH_LONG).show();
      }
      setRequestedOrientation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      // Marks the end of the show-edition instrumentation scenario the first time the window gains
      // focus.
      DotsInstrumentation.after(DotsInstrumentation.ScenarioTag.SHOW_EDITION);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  private void cancelHideChrome() {
    asyncHelper.removeCallbacks(hideChromeRunnable);
  }

  /**
   * Hides the chrome 3000 ms later unless cancelled; hideChromeRunnable also checks that the
   * window is still active before hiding.
   */
  private void hideChromeSoon() {
    asyncHelper.postDelayed(hideChromeRunnable, 3000 /* delayMillis */);
  }

  /**
   * Removing before posting keeps one pending hide, always 3 seconds after the latest interaction.
   * It also extends the keep-screen-on period.
   */
  private void restartHideChrome() {
    cancelHideChrome();
    hideChromeSoon();
    renewWakeLock();
  }

  @Override
  public void showChromeBar() {
    // Posted with zero delay rather than run inline. hideChromeBar and hideChromeBarNow remove it,
    // so a hide that arrives before it runs wins.
    asyncHelper.postDelayed(showChromeRunnable, 0);
  }

  private final Runnable showChromeRunnable = new Runnable() {
    @Override
    public void run() {
      EditionActivity.super.showChromeBar();
      // Fades the bottom bar in only when it has scrubber dots, and hides the floating alt-format
      // button so the two do not overlap.
      if (chromeBarLightsOn.hasScrubberView()) {
        // If the scrubber dots are showing, we need to also show the bottom chrome bar.
        chromeBarLightsOn.clearAnimation();
        AnimationUtil.fade(chromeBarLightsOn, 100, 0, null);
        chromeBarLightsOn.setEnabled(true);
        hideAltFormatButton();
      }
      restartHideChrome();
    }
  };

  private final Runnable hideChromeRunnable = new Runnable() {
    @Override
    public void run() {
      if (getWindow().isActive()) {
        hideChromeBar();
      }
    }
  };

  /**
   * Animated hide: any pending show is removed first, then the bottom bar fades out, the hide
   * timer is cancelled and sync progress is hidden.
   */
  @Override
  public void hideChromeBar() {
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBar();
    hideBottomChromeBar();
    cancelHideChrome();
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  private void hideBottomChromeBar() {
    // Fades only if the bar is visible, but always disables it so hidden controls stop responding
    // to input.
    if (chromeBarLightsOn.getVisibility() == View.VISIBLE) {
      chromeBarLightsOn.clearAnimation();
      AnimationUtil.fade(chromeBarLightsOn, 100, 1, null);
    }
    chromeBarLightsOn.setEnabled(false);
  }

  /**
   * Same steps as hideChromeBar without animation: the bottom bar becomes invisible immediately.
   */
  private void hideChromeBarNow() {
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBar();
    chromeBarLightsOn.clearAnimation();
    chromeBarLightsOn.setVisibility(View.INVISIBLE);
    chromeBarLightsOn.setEnabled(false);
    cancelHideChrome();
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Keeps the screen on and reschedules screenTimeout, so the screen may sleep only six minutes
   * after the latest renewal. Renewals come from resume, new views, subpage changes and hide-timer
   * restarts.
   */
  private void renewWakeLock() {
    editionView.setKeepScreenOn(true);
    asyncHelper.removeCallbacks(screenTimeout);
    asyncHelper.postDelayed(screenTimeout, WAKE_LOCK_DURATION_MILLIS);
  }

  /**
   * Called from onPause so a paused activity stops holding the screen on and leaves no timeout
   * pending.
   */
  private void releaseWakeLock() {
    editionView.setKeepScreenOn(false);
    asyncHelper.removeCallbacks(screenTimeout);
  }

  private final Runnable screenTimeout = new Runnable() {
    @Override
    public void run() {
      editionView.setKeepScreenOn(false);
    }
  };

  @Override
  protected void setStatusBarDefaultState(View statusBarPlaceholder) {
    super.setStatusBarDefaultState(statusBarPlaceholder);
    // When the launch asked for hidden chrome, it is hidden as soon as the status bar gets its
    // default state.
    if (!startWithShownChromeBar) {
      hideChromeBarNow();
    }
  }

  public PostFormat getCurrentPostFormat() {
    return currentLocation.currentPostFormat;
  }

  /**
   * With no alt formats a toast explains it; with one, it jumps there. With several, any replica
   * format wins at once. Otherwise a dialog lists the post and section alternatives whose titles
   * are cached and skips the rest. jumpToAltFormats is filled in step with titles, so a dialog
   * index maps to the right format.
   */
  private void jumpToAltFormats() {
    final List<AltFormat> altFormats = currentPostDisplayOptions.altFormats;
    if (altFormats.size() == 0) {
      Toast.makeText(
          this,
          getResources().getString(R.string.text_view_is_unavailable),
          Toast.LENGTH_LONG).show();
    } else if (altFormats.size() == 1) {
      jumpToAltFormat(altFormats.get(0));
    } else {
      // Build a dialog for the user to select from all available alt formats.
      List<CharSequence> titles = Lists.newArrayList();
      final List<AltFormat> jumpToAltFormats = Lists.newArrayList();
      for (int i = 0; i < altFormats.size(); i++) {
        AltFormat altFormat = altFormats.get(i);
        // Don't show the dialog if a replica alt format is found; jump to it directly.
        if (altFormat.getFormat() == PostFormat.REPLICA) {
          jumpToAltFormat(altFormat);
          return;
        } else if (altFormat.getType() == ObjectIdProto.Type.POST) {
          // Looked up with no callback; a null result just leaves this alternative out of the
          // dialog.
          final PostSummary ps =
              PostSummaryCache.getSingleton().get(altFormat.getObjectId(), /* callback */ null);

          if (ps != null) {
            titles.add(ps.getTitle());
            jumpToAltFormats.add(altFormat);
          }
        } else if (altFormat.getType() == ObjectIdProto.Type.SECTION) {
          Section section = ApplicationDesignCache.getSingleton().getSection(
              getCurrentAppId(), altFormat.getObjectId());
          if (section != null) {
            titles.add(section.getName());
            jumpToAltFormats.add(altFormat);
          }
        }
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.magazines_view_flowing_text_dialog_title);
      builder.setItems(titles.toArray(new CharSequence[0]),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
              if (item >= 0 && item < jumpToAltFormats.size()) {
                jumpToAltFormat(jumpToAltFormats.get(item));
              }
            }
          });
      AlertDialog altFormatDialog = builder.create();
      altFormatDialog.show();
    }
  }

  /**
   * Maps the target format to an analytics action name; any other format logs a warning and
   * reports "unknown".
   */
  private String getAnalyticsActionFromAltFormat(AltFormat altFormat) {
    String action;
    if (altFormat.getFormat() == PostFormat.TEXT) {
      action = "switchtotext";
    } else if (altFormat.getFormat() == PostFormat.REPLICA) {
      action = "switchtoreplica";
    } else {
      LOGD.w("Unrecognized altFormat.getFormat()");
      action = "unknown";
    }
    return action;
  }

  /**
   * Null does nothing. The switch is tracked only when the target post summary is cached, but the
   * navigation happens either way.
   */
  private void jumpToAltFormat(final AltFormat altFormat) {
    if (altFormat != null) {
      final PostSummary ps =
          PostSummaryCache.getSingleton().get(altFormat.getObjectId(), /* callback */ null);
      if (ps != null) {
        track(getCurrentAppFamilyId(),
            new AnalyticsEventProvider() {
              @Override
              public AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(ps)
                    .setCategory("ui")
                    .setAction(getAnalyticsActionFromAltFormat(altFormat))
                    .build();
              }
            });
      }
      PostUtil.showAltFormat(this, altFormat, getCurrentAppId());
    }
  }

  /**
   * Display strings and stored labels are parallel arrays, and the checked row is the index of the
   * stored label. For example, "medium" preselects the second row, while a value not in labels
   * gives -1, so no row is checked. Choosing a row stores its label and closes the dialog.
   */
  private void showTextSizeDialog() {
    final CharSequence[] strings = {
        getString(R.string.font_size_small),
        getString(R.string.font_size_medium),
        getString(R.string.font_size_large)
    };
    final CharSequence[] labels = { "small", "medium", "large" };
    final LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
    CharSequence curSize = prefs.getEntryFontSizeString();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.text_size))
      .setSingleChoiceItems(strings, Arrays.asList(labels).indexOf(curSize),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if ((which >= 0) && (which < labels.length)) {
                prefs.setEntryFontSize(labels[which].toString());
                dialog.dismiss();
              }
            }
      })
    .show();
  }

  // Starts MagazinesOutlineModeActivity activity for given app and section.
  private void showMagazineOutlineMode() {
    // Does nothing when the outline-mode resource is off or no section is current. Otherwise it
    // passes the app, section, current position index and the app family id found inside appId.
    if (!enableMagazinesOutlineMode) {
      return;
    }

    if (getCurrentSectionId() != null) {
      Intent outlineModeIntent = new Intent(this, MagazinesOutlineModeActivity.class);
      outlineModeIntent.putExtra(EDITION_KEY_APP_ID, appId);
      outlineModeIntent.putExtra(EDITION_KEY_SECTION_ID,
          getCurrentSectionId());
      outlineModeIntent.putExtra("editionPositionIndex", editionPositionIndex);
      String appFamilyId = ObjectId.tryFindIdOfType(appId, ObjectIdProto.Type.APP_FAMILY);
      outlineModeIntent.putExtra("appFamilyId", appFamilyId);
      startActivity(outlineModeIntent);
    }
  }

  private void setupActivity() {
    // Handles results for request code 0 only. A returned media field id with a non-negative
    // offset is written back into the current page's script store.
    setResultHandlerForActivityCode(0, new ActivityResultHandler() {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 0) {
          return;
        }
        if (resultCode == RESULT_OK && data != null) {
          String fieldId = data.getExtras().getString("fieldId");
          int offset = data.getExtras().getInt("offset", -1);
          // Sync the returned media offset back into the javascript media store.
          View currentView = pagedWidgetList.getCurrentView();
          if (!Strings.isNullOrEmpty(fieldId) && offset >= 0) {
            // Backslashes are escaped before quotes so the id fits in a single-quoted script
            // string; a'b becomes a\'b. Escaping quotes first would have their added backslashes
            // doubled by the second pass.
            String escapedFieldId = fieldId.replace("\\", "\\\\").replace("'", "\\'");
            String syncIndex = String.format("dots.store.updateMediaOffset('%s', %d);",
                escapedFieldId, offset);
            // The cast and the script call share the try block, so a current view that is not a
            // web view, or a failing script, is only logged.
            try {
              ((DotsWebView) pagedWidgetList.getCurrentView()).executeStatements(syncIndex);
            } catch (Exception e) {
              LOGD.w("Exception executing javascript:" + syncIndex, e);
            }
          }
        }
      }
    });
  }

  private void setupChrome() {
    // Both bars get goto and next icons. The lights-on versions also restart the hide timer, and
    // next restarts it only when a move actually happened.
    chromeBarLightsOn.addLeftIcon(ChromeBarBase.Icon.GOTO, new OnClickListener() {
      @Override
      public void onClick(View v) {
        restartHideChrome();
        showGoto();
      }
    });
    chromeBarLightsOut.addLeftIcon(ChromeBarBase.Icon.GOTO, new OnClickListener() {
      @Override
      public void onClick(View v) {
        showGoto();
      }
    });
    chromeBarLightsOn.addRightIcon(ChromeBarBase.Icon.NEXT, new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (skipToNextPost()) {
          restartHideChrome();
        }
      }
    });
    chromeBarLightsOut.addRightIcon(ChromeBarBase.Icon.NEXT, new OnClickListener() {
      @Override
      public void onClick(View v) {
        skipToNextPost();
      }
    });
    // Switches the progress listener only when the app changed, keeping register and unregister
    // paired on one id.
    if (!Objects.equal(syncProgressAppId, appId)) {
      unregisterProgressBar();
      syncProgressAppId = appId;
      registerProgressBar();
    }
    // dont hide chrome if we are dragging
    chromeBarLightsOn.setScrubberViewOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        restartHideChrome();
        return false;
      }});
    chromeBarLightsOn.setShouldShowFullContent(util.isMagazines());
  }

  private void setupGotoMenuEditionAdapter() {
    // Must run at most once; the precondition throws if the adapter already exists. Saved-post
    // editions use their own section provider. The filter is always REPLICA, whatever the main
    // adapter shows.
    Preconditions.checkState(gotoMenuEditionAdapter == null);
    SectionEntryAdapterProvider provider = SavedPostCache.isSavedPostEdition(appId)
        ? new SavedPostEditionSectionEntryAdapterProvider(this)
        : new SectionEntryAdapterProvider(this, true);
    gotoMenuEditionAdapter = new EditionTreeAdapter(this, provider);
    gotoMenuEditionAdapter.setFilter(PostFormat.REPLICA);
    gotoMenuEditionAdapter.setAppId(appId);
  }

  /**
   * Creates the shared adapter with the caller's context if none exists, then points it at appId,
   * so the edition can start loading before this activity opens.
   */
  public static void warmupEditionAdapter(Context context, String appId) {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(context);
    }
    editionAdapter.setAppId(appId);
  }

  /**
   * Both pause and resume are no-ops until the shared adapter exists.
   */
  public static void pauseEditionAdapter() {
    if (editionAdapter != null) {
      editionAdapter.pause();
    }
  }

  public static void resumeEditionAdapter() {
    if (editionAdapter != null) {
      editionAdapter.resume();
    }
  }

  private void setupEditionAdapter() {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(this);
    }
    // The filter is the opposite of the format to show; for example, a requested TEXT format sets
    // the REPLICA filter. The pending format takes priority over the current one.
    if (pendingLocation.currentPostFormat != null) {
      editionAdapter.setFilter(flipPostFormat(pendingLocation.currentPostFormat));
    } else {
      editionAdapter.setFilter(flipPostFormat(currentLocation.currentPostFormat));
    }
    // Indexes can shift whenever the adapter's data changes, so this observer re-resolves the
    // shown or pending entry on each change.
    treeDataSetObserver = new TreeAdapter.TreeDataSetObserver() {

      @Override
      public void onGroupInvalidated(int groupIndex) {
        onGroupChanged(groupIndex);
      }

      // Finds the group of the pending section, or else the current one. A missing section waits
      // while the adapter loads and otherwise falls back to group 0. Nothing happens before the
      // first view or while that group's data is pending. If the old child index is past the
      // group's size, nothing reloads; otherwise the views reload at that index in the section's
      // new group.
      @Override
      public void onGroupCountChange() {
        // The adapter's data may have changed or been reordered; find the current section again.
        int newGroupIndex = findEditionSectionIndex(pendingLocation.sectionId != null ?
            pendingLocation.sectionId : currentLocation.sectionId);

        if (newGroupIndex == -1) {
          // While the adapter is still loading, wait; otherwise fall back to the first section.
          if (editionAdapter.isLoading()) {
            return;
          }
          newGroupIndex = 0;
        }

        int newPositionIndex = EditionActivity.this.editionPositionIndex;
        if (newPositionIndex < 0 || editionAdapter.isDataPending(newGroupIndex)) {
          return;
        }

        if (EditionActivity.this.editionPositionIndex >= editionAdapter
            .getChildCount(newGroupIndex)) {
          // Keep the current post as the pending one so that a later group change can find it.
          if (pendingLocation.postId == null && currentLocation.postId != null) {
            if (editionAdapter.isDataPending(newGroupIndex)) {
              pendingLocation.postId = currentLocation.postId;
            }
          }
        } else {
          pagedWidgetList.reloadViews(newGroupIndex, newPositionIndex);
        }
      }
      // Only a change to the shown group reloads around the current entry. For example, if the
      // shown post moved from child 4 to child 2, findEditionPostIndex returns 2 and the views
      // reload there. When neither the index nor the entry's version changed, only offscreen views
      // reload, so the page being read stays put.
      @Override
      public void onGroupChanged(int groupIndex) {
        // We just received a set of data that may have changed or reordered editionAdapter.
        // Find the widget in the updated data, and set it to be current.
        if (groupIndex == editionGroupIndex) {
          int newPositionIndex = -1;
          if (pendingLocation.postId != null) {
            newPositionIndex = findEditionPostIndex(editionGroupIndex, pendingLocation.postId);
          }
          if (newPositionIndex >= 0) {
            // Page jumps to the pending location.
            float pageFraction = pendingLocation.pageLocation.getNonNullPageFraction();
            pendingLocation.clear();
            pagedWidgetList.reloadViews(editionGroupIndex, newPositionIndex);
            View currentView = pagedWidgetList.getCurrentView();
            if (currentLocation.pageLocation.hasValidPageFraction()
                && currentView instanceof DotsWidget) {
              DotsWidget dotsWidget = (DotsWidget) currentView;
              currentLocation.pageLocation.setPageFraction(pageFraction);
              dotsWidget.scrollToPageLocation(currentLocation.pageLocation);
            }
          } else {
            boolean reload = true;
            newPositionIndex = editionPositionIndex;
            // We were on some postId. This might have moved around, so
            // lets find where it moved to, and jump there.
            if (currentLocation.postId != null) {
              newPositionIndex = findEditionPostIndex(editionGroupIndex, currentLocation.postId);
              // Post no longer in the group: fall back to the group's first entry.
              if (newPositionIndex < 0) {
                newPositionIndex = 0;
              }
            }
            // The group may no longer contain that many entries.
            if (newPositionIndex >= editionAdapter.getChildCount(editionGroupIndex)) {
              newPositionIndex = 0;
            }

            // Skip the reload if the current entry is unchanged.
            if (newPositionIndex == editionPositionIndex) {
              int newVersion =
                  editionAdapter.getChildEntryVersion(editionGroupIndex, newPositionIndex);
              if (newVersion == currentLocation.version) {
                reload = false;
              }
            }

            if (reload) {
              pagedWidgetList.reloadViews(editionGroupIndex, newPositionIndex);
            } else {
              // Keep the current position and only reload the offscreen positions.
                pagedWidgetList.reloadOffscreenViews();
              }
            }
        } else if (pendingLocation.postId != null && pendingLocation.sectionId != null &&
                pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          findAndJumpToPendingPost();
        } else if (groupIndex + 1 == editionGroupIndex && editionPositionIndex == 0) {
          // In case something was added to the left.
          pagedWidgetList.reloadOffscreenViews();
        } else if (groupIndex - 1 == editionGroupIndex) {
          // In case something was added to the right.
          int lastIndex = editionAdapter.getChildCount(editionGroupIndex);
          if (editionPositionIndex + 1 == lastIndex) {
            pagedWidgetList.reloadOffscreenViews();
          }
        }
      }
    };
  }

  private void setupPagedWidgetList() {
    readingActivityTracker.resetPagesRead();
    // State saving is off, so the list's position comes from pendingLocation and currentLocation
    // rather than from restored view state.
    pagedWidgetList.enableLayoutOverlap(true);
    pagedWidgetList.setSaveEnabled(false);
    // The delegate is the list's only data source and the one place currentLocation is rewritten;
    // all counts, ids and views come from the shared editionAdapter.
    pagedWidgetList.setDelegate(new PagedWidgetList.PagedWidgetListDelegate() {
      // prevPageKey holds the last page sent to the widget; lastGroup is the group shown before,
      // -1 until the first view.
      private String prevPageKey;
      private int lastGroup = -1;

      @Override
      public int getGroupCount() {
        return editionAdapter.getGroupCount();
      }

      @Override
      public int getViewCount(int groupIndex) {
        return editionAdapter.getChildCount(groupIndex);
      }

      @Override
      public View getView(int groupIndex, int viewIndex, PagedWidgetList.LayoutContext layoutContext) {
        View view =
            editionAdapter.getEntryView(groupIndex, viewIndex, EditionActivity.this, layoutContext);
        return view;
      }

      // Runs on every entry change. It renews timers and the menu, tracks leaving a linked
      // section, copies the adapter's data into currentLocation, then saves the reading position,
      // marks the post read, applies per-post options, resets the alt-format button, updates the
      // counters and checks data collection.
      @Override
      public void didShowView(int groupIndex, int viewIndex) {
        LOGD.d("didShowView(%d, %d)", groupIndex, viewIndex);
        readingActivityTracker.resetCurrentPages();
        renewWakeLock();
        updateOptionsMenu(getOptionsMenu());
        // The event uses lastGroup, the group being left. getCurrentSectionId and
        // getCurrentPostSummary still describe the old entry here, because currentLocation and the
        // indexes are only updated further down.
        if (groupIndex != lastGroup) {
          // When leaving a section that is linked to an alternate-format section,
          // record a view event marked as a linked section.
          final Section section =
              lastGroup == -1 ? null : editionAdapter.getSection(lastGroup);
          lastGroup = groupIndex;
          final String sectionId = getCurrentSectionId();
          if (section != null
              && (section.hasCorrespondingImageSectionId() || section
                  .hasCorrespondingTextSectionId())) {

            final PostSummary ps = getCurrentPostSummary();
            if (ps != null) {
              // Section pv
              track(getCurrentAppFamilyId(),
                  new AnalyticsEventProvider() {
                    @Override
                    public AnalyticsEvent get() {
                      return AnalyticsEventBuilder
                          .newViewEvent(getApp(), sectionId, section.getName(), ps, 0)
                          .addAdditionalData(
                              NameValuePair.newBuilder()
                                  .setName("linkedSection").setValue(
                                      Boolean.toString(true))).build();
                    }
                  });
            }
          }
        }
        editionGroupIndex = groupIndex;
        editionPositionIndex = viewIndex;
        currentLocation.entryType = editionAdapter.getChildEntryType(groupIndex, viewIndex);
        currentLocation.version = editionAdapter.getChildEntryVersion(groupIndex, viewIndex);
        currentLocation.appId = appId;
        currentLocation.postId = editionAdapter.getChildId(groupIndex, viewIndex);
        String oldSectionId = currentLocation.sectionId;
        currentLocation.sectionId = editionAdapter.getGroupId(groupIndex);
        Section section = editionAdapter.getSection(groupIndex);
        // On a section change the post format is recomputed, the home screen's desired section and
        // post are set unless the section's display style is NONE, and magazines refresh the
        // scrubber. Within the same section only the desired post is updated, under the same
        // display-style rule.
        if (!Objects.equal(oldSectionId, currentLocation.sectionId)) {
          currentLocation.currentPostFormat = getPostFormatForSection(section);
          if (section == null
              || util.getDisplayStyle(section) != DisplayStyle.NONE) {
            CurrentsHomeActivity.setDesiredSectionAndPost(currentLocation.sectionId,
                currentLocation.postId);
          }
          if (util.isMagazines()) {
            updateScrubberView(appId, currentLocation.sectionId);
          }
        } else if (section == null
            || util.getDisplayStyle(section) != DisplayStyle.NONE) {
              CurrentsHomeActivity.setDesiredPost(currentLocation.postId);
            }
        saveReadingPosition();
        markAsRead();
        // get returns null for posts with no reported options, and configureForPostDisplayOptions
        // turns that into defaults.
        configureForPostDisplayOptions(postDisplayOptions.get(currentLocation.postId));
        hasShownCurrentAltFormatButton = false;
        if (currentLocation.entryType != EntryType.SECTION_ENTRY) {
          setFullScreen(false);
        }
        // With full-content chrome, which setupChrome turns on for magazines, the lights-on bar
        // counts entries in the section rather than subpages of the article.
        if (chromeBarLightsOn.shouldShowFullContent()) {
          chromeBarLightsOn.setPageCount(editionAdapter.getChildCount(editionGroupIndex));
          chromeBarLightsOn.setPageCountIsFinal(true);
          chromeBarLightsOn.setPageNumber(viewIndex);
        }

        chromeBarLightsOn.scrollThumbnailScrubberTo(viewIndex);
        checkUserDataCollection();
      }

      // Only article entries are tracked. The signature suppresses repeats of the same post and
      // page, and the event carries a 1-based page number, pageIndex + 1.
      public void trackPageView(final int pageIndex) {
        LOGD.d("trackPageView(%d)", pageIndex);
        final Application app = getApp();
        // Page view for the beginning of the article.
        if (app != null) {
          switch (currentLocation.entryType) {
            case SECTION_ENTRY:
              // Generate a page view event that captures the entry that we just got to.
              final PostSummary ps = getCurrentPostSummary();

              if (ps != null) {
                final String sectionName =
                    editionAdapter.getGroupDisplayName(editionGroupIndex);

                String pageviewSignature = ps.getPostId() + ":" +
                    String.valueOf(pageIndex);
                if (!lastTrackedPageviewSignature.equals(pageviewSignature)) {
                  lastTrackedPageviewSignature = pageviewSignature;
                  track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
                    @Override
                    public AnalyticsEvent get() {
                      return AnalyticsEventBuilder
                          .newViewEvent(app, currentLocation.sectionId, sectionName, ps,
                              pageIndex + 1).build();
                    }
                  });
                }
              }
              break;
            // no op for TOC, SECTION_TOC, PLACEHOLDER types
            default:
              break;
          }
        }
      }

      @Override
      public void subpageDidChange(int pageIndex, int pageCount, boolean isPageCountFinal) {
        LOGD.d("subpageDidChange(%d, %d, %s)", pageIndex, pageCount, isPageCountFinal);
        renewWakeLock();
        int currentPageIndex = pageIndex;
        int currentPageCount = pageCount;
        // A count of 0 or 1 is treated as one page: (5, 1) and (0, 0) both become page 0 of 1.
        if (pageCount <= 1) {
          // Clean-up potential articles with a single widget:
          currentPageIndex = 0;
          currentPageCount = 1;
        }

        if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
          readingActivityTracker.onViewPage(currentPageIndex);
        }
        updateBookmark(currentPageIndex, currentPageCount);
        chromeBarLightsOut.setVisibility(currentLocation.entryType != EntryType.PLACEHOLDER
            && !chromeBarLightsOn.hasScrubberView() ? View.VISIBLE : View.INVISIBLE);

        // A section table of contents with no pages yet shows a one-page bar. Otherwise counters
        // update only when the count is final or the entry is an article; the lights-on bar is
        // left alone when it counts entries instead.
        if (currentLocation.entryType == EntryType.SECTION_TOC
            && !editionAdapter.hasPages(editionGroupIndex, editionPositionIndex)) {
          // A section is still loading, so just show a tiny chrome bar
          chromeBarLightsOut.setPageCount(1);
        } else if (isPageCountFinal || currentLocation.entryType == EntryType.SECTION_ENTRY) {
          chromeBarLightsOut.setPageCountIsFinal(isPageCountFinal);

          chromeBarLightsOut.setPageCount(currentPageCount);
          chromeBarLightsOut.setPageNumber(currentPageIndex);
          // Lights off and lights on
          if (!chromeBarLightsOn.shouldShowFullContent()) {
            chromeBarLightsOn.setPageCountIsFinal(isPageCountFinal);
            chromeBarLightsOn.setPageCount(currentPageCount);
            chromeBarLightsOn.setPageNumber(currentPageIndex);
          }

        }
        // Page views are sent only once the page count is final.
        if (isPageCountFinal) {
          trackPageView(currentPageIndex);
        }

        // The key joins entry type, both indexes and the raw pageIndex, so the widget is notified
        // once per distinct page with a 1-based page number.
        String pageKey = Joiner.on(':').join(currentLocation.entryType, editionGroupIndex,
            editionPositionIndex, pageIndex);
        if (pageIndex >= 0 && currentLocation.entryType == EntryType.SECTION_ENTRY &&
            !pageKey.equals(prevPageKey)) {
          // Send notification to the Widget to signify that something has changed
          prevPageKey = pageKey;
          View view = pagedWidgetList.getCurrentView();
          if (view instanceof EventSupport) {
            ((EventSupport) view).notify("pageview", pageIndex + 1);
          }
        }

      }
      });
    }

  /**
   * Detaches from the shared static adapter so it stops calling into this instance. The goto
   * adapter belongs to this instance and is closed here.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    pagedWidgetList.setDelegate(null);
    editionAdapter.unregisterDataSetObserver(treeDataSetObserver);
    if (gotoMenuEditionAdapter != null) {
      gotoMenuEditionAdapter.close();
    }
    if (dataCollectionDialog != null) {
      dataCollectionDialog.dismiss();
    }
    syncUtil.requestAnalyticsSync();
  }

  @Override
  protected void onPause() {
    // Saves while saveReadingPosition is still true, then clears it, so callbacks before the next
    // resume or load cannot overwrite the stored position.
    super.onPause();
    releaseWakeLock();
    unregisterProgressBar();
    asyncHelper.cancelAll();
    translateHandler.cancelAll();
    savedPostCache.commitDirtyValues(true /* saveSynchronously */, true /* immediateSync */);
    saveReadingPosition();
    saveStateToPreferences();
    saveReadingPosition = false;
    DotsApplication.freeNativeBodyMemory();
  }

  /**
   * Always writes the current location under the edition keys. When launched with
   * backFillBackStack and the app family summary is cached, it also writes the home screen's
   * category, app, section and post, with app page 0.
   */
  private void saveStateToPreferences() {
    // When back-filling the back stack, also store the location for the home screen.
    if (backFillBackStack) {
      AppFamilySummary sum = null;
      String appFamilyId = ObjectId.tryFindIdOfType(currentLocation.appId,
          ObjectIdProto.Type.APP_FAMILY);
      if (appFamilyId != null) {
        sum = AppFamilySummaryCache.getSingleton().get(appFamilyId);
      }
      if (sum != null) {
        DotsCategory category = DotsCategory.getCategory(sum.getCategory());
        prefs.setInt("currentsHomeCurrentCategory", category.ordinal());
        prefs.setString("currentsHomeCurrentAppId", currentLocation.appId);
        prefs.setInt("currentsHomeCurrentAppPage", 0);
        prefs.setString("currentsHomeCurrentSectionId",
            currentLocation.sectionId);
        prefs.setString("currentsHomeCurrentPostId", currentLocation.postId);
      }
    }
    prefs.setString("currentsEditionEntryType",
        currentLocation.entryType == null ? null : currentLocation.entryType.toString());
    prefs.setString("currentsEditionAppId", currentLocation.appId);
    prefs.setString("currentsEditionSectionId",
        currentLocation.sectionId);
    prefs.setString("currentsEditionPostId", currentLocation.postId);
    prefs.setString("currentsEditionPageLocation",
        currentLocation.pageLocation.toString());
    LOGD.i("savingCurrentLocation: %s", currentLocation);
  }

  /**
   * Only non-magazine editions record read state, and only when a post is current.
   */
  private void markAsRead() {
    if (AndroidUtil.isMagazinesFromContext(this)) {
      return;
    }
    if (currentLocation.postId != null) {
      PostUtil.savePostReadState(this, currentLocation.postId, true /* isRead */,
          true /* forceSync */);
    }
  }

  /**
   * Magazines only, gated by the flag, and it needs both a section and a post on a non-placeholder
   * entry. Article entries store a serialized ReadingPosition marked dirty with the client time;
   * other entries null the column. The write runs on the database-write queue.
   */
  private void saveReadingPosition() {

    final boolean isMagazines = AndroidUtil.isMagazinesFromContext(this);
    if (!isMagazines || !saveReadingPosition) {
      return;
    }
    if (currentLocation.sectionId == null || currentLocation.postId == null) {
      return;
    }
    // Don't save the reading position if the currentLocation points to a placeholder
    if (currentLocation.entryType != null
        && currentLocation.entryType == EntryType.PLACEHOLDER) {
      LOGD.d("Not saving reading position because current post is not an entry.");
      return;
    }

    LOGD.d("saveReadingPosition for app id %s, %s", currentLocation.appId, currentLocation.entryType.name());
    final ContentValues values = new ContentValues();

    if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
      ReadingPosition readingPosition = ReadingPosition.newBuilder()
          .setAppId(currentLocation.appId)
          .setSectionId(currentLocation.sectionId)
          .setPostId(currentLocation.postId)
          .setEntryType(currentLocation.entryType.name())
          .setPageFraction(currentLocation.pageLocation.getNonNullPageFraction())
          .setPostFormat(currentLocation.currentPostFormat.name()).build();
      values.put(Columns.APP_READING_POSITION_COLUMN.name, readingPosition.toByteArray());
      values.put(Columns.APP_READING_POSITION_DIRTY_COLUMN.name, 1);
      values.put(Columns.APP_READING_POSITION_CLIENT_TIME_COLUMN.name, System.currentTimeMillis());
      // Clearing the server-dirty flag makes loadReadingPosition use this local position instead
      // of a server one.
      values.put(Columns.APP_SERVER_POSITION_DIRTY.name, 0);
    } else {
      values.putNull(Columns.APP_READING_POSITION_COLUMN.name);
    }
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      public void doInBackground() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.update(DatabaseConstants.Editions.getApplicationUri(currentLocation.appId),
            values, null, null);
      }
    }.execute();
  }

  /**
   * Reads on the database-read queue. A server position is read only when its dirty flag is 1, and
   * it then wins over the local one. A position whose section is not in the cached design, or a
   * blob that fails to parse, yields null.
   */
  private void loadReadingPosition(final String appId) {
    LOGD.d("loadReadingPosition for app id %s", appId);
    new ResultAsyncTask<ReadingPosition>(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected ReadingPosition doInBackground() {
        ReadingPosition result = null;
        try {
          // Get the local reading position
          byte[] localBlob = ContentUtil.queryBlob(EditionActivity.this, appId,
              DatabaseConstants.Editions.CONTENT_URI,
              Columns.APP_READING_POSITION_COLUMN.name);
          byte[] serverBlob = null;
          if (1 == ContentUtil.queryInt(EditionActivity.this, appId,
              DatabaseConstants.Editions.CONTENT_URI,
              Columns.APP_SERVER_POSITION_DIRTY.name)) {
            // if the server position is dirty, query for it
            serverBlob = ContentUtil.queryBlob(EditionActivity.this, appId,
                DatabaseConstants.Editions.CONTENT_URI, Columns.APP_SERVER_POSITION_COLUMN.name);
          }
          // If no position can be found, return null.
          if (localBlob == null && serverBlob == null) {
            return null;
          }
          ReadingPosition targetPosition;
          if (serverBlob != null) {
            targetPosition = ReadingPosition.parseFrom(serverBlob);
          } else {
            targetPosition = ReadingPosition.parseFrom(localBlob);
          }

          // Check that the targetPosition points to a valid section
          ApplicationDesignCache adc = ApplicationDesignCache.getSingleton();
          Section section = adc.getSection(appId, targetPosition.getSectionId());
          if (section == null) {
            LOGD.d("Saved reading position points to invalid section, not jumping.");
            return result;
          }
          result = targetPosition;
        } catch (InvalidProtocolBufferException e) {
          LOGD.w("InvalidProtocolBuffer on loading reading position from database");
        }
        return result;
      }

      @Override
      protected void onPostExecute(ReadingPosition result) {
        // Saving is enabled in either case. A found position becomes pendingLocation with the
        // adapter filter set opposite to its format, and jumpToPendingEntry runs even with no
        // result.
        saveReadingPosition = true;
        if (result != null) {
          if (PostFormat.valueOf(result.getPostFormat()) == PostFormat.TEXT) {
            editionAdapter.setFilter(PostFormat.REPLICA);
          } else {
            editionAdapter.setFilter(PostFormat.TEXT);
          }
          pendingLocation.entryType = EntryType.valueOf(result.getEntryType());
          pendingLocation.sectionId = result.getSectionId();
          pendingLocation.postId = result.getPostId();
          pendingLocation.pageLocation.setPageFraction(result.getPageFraction());
          pendingLocation.currentPostFormat = PostFormat.valueOf(result.getPostFormat());
        }
        jumpToPendingEntry();
      }
    }.execute(asyncHelper);
  }

  /**
   * Relaunches from the recent-apps history are ignored. When the extras name a new place, the
   * back stack records the current location and the filter flips if the target section's format
   * differs from the shown one. The app reloads only if appId changed. The jump itself happens in
   * the onResume that follows.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Ignore intents launched from history.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      return;
    }
    String oldAppId = appId;
    boolean loadNewIntent = extractFromBundle(intent.getExtras());
    // Hide the goto menu
    gotoMenu.setVisibility(View.INVISIBLE);

    if (loadNewIntent) {
      updateBackStack();
      PostFormat newPostFormat = getPostFormatForSection(appId, pendingLocation.sectionId);
      if (editionAdapter != null && newPostFormat != currentLocation.currentPostFormat) {
        editionAdapter.setFilter(flipPostFormat(newPostFormat));
      }
      refresh(!oldAppId.equals(appId), false);
    }
    // Stored so that the following onResume reads these extras when choosing between the stored
    // reading position and a direct jump.
    setIntent(intent);
  }

  /**
   * Flags, page location and back stack are taken every time. The target is compared with appId
   * and currentLocation: if app, post, section and entry type all match, it returns false and
   * leaves pendingLocation's ids untouched. Otherwise pendingLocation gets the new target and
   * format, translation follows the app, and the design fetch starts.
   */
  private boolean extractFromBundle(Bundle b) {
    String newAppId = b.getString(EDITION_KEY_APP_ID);
    String newSectionId = b.getString(EDITION_KEY_SECTION_ID);
    String newPostId = b.getString(EDITION_KEY_POST_ID);
    String newEntryTypeS = b.getString(EDITION_KEY_ENTRY_TYPE);
    syncIfStale = b.getBoolean(EDITION_KEY_SYNC_IF_STALE, false);
    startWithShownChromeBar = b.getBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, true);
    backFillBackStack = b.getBoolean(EDITION_KEY_BACK_FILL_BACK_STACK, false);

    pendingLocation.pageLocation.copyFrom(PageLocation.fromString(b
        .getString(EDITION_KEY_PAGE_LOCATION)));

    // Array index 0 is the bottom of the saved stack, so pushing in array order rebuilds the same
    // stack.
    Parcelable[] list = b.getParcelableArray(EDITION_KEY_BACK_STACK);
    if (list != null) {
      backStack.clear();
      for (Parcelable p : list) {
        backStack.push((Location) p);
      }
    }
    final EntryType newEntryType;
    if (newEntryTypeS != null) {
      newEntryType = EntryType.valueOf(newEntryTypeS);
    } else {
      newEntryType = null;
    }

    if (Objects.equal(appId, newAppId)
        && Objects.equal(currentLocation.postId, newPostId)
        && Objects.equal(currentLocation.sectionId, newSectionId)
        && currentLocation.entryType == newEntryType) {
      // Nothing important has changed. Don't bother doing anything.
      return false;
    }
    appId = newAppId;
    pendingLocation.postId = newPostId;
    pendingLocation.sectionId = newSectionId;
    pendingLocation.entryType = newEntryType;
    // parse the new requested post format if such parameter available
    String postFomatString = b.getString(EDITION_KEY_POST_FORMAT);
    if (postFomatString != null) {
      pendingLocation.currentPostFormat = PostFormat.valueOf(postFomatString);
    }

    translateHandler.setAppId(appId);
    ApplicationDesignCache.getSingleton().get(appId, asyncHelper, null);
    return true;
  }

  private PostFormat getPostFormatForSection(String appId, String sectionId) {
    // Missing ids fall back to REPLICA, as does an unknown section in the overload below.
    if (appId == null || sectionId == null) {
      return PostFormat.REPLICA;
    }
    Section section = ApplicationDesignCache.getSingleton().getSection(appId, sectionId);
    return getPostFormatForSection(section);
  }

  /**
   * A section linked to an image section is shown as TEXT; a section linked to a text section, or
   * with no link, is REPLICA.
   */
  private static PostFormat getPostFormatForSection(Section section) {
    if (section != null) {
      if (section.hasCorrespondingImageSectionId()) {
        return PostFormat.TEXT;
      } else if (section.hasCorrespondingTextSectionId()) {
        return PostFormat.REPLICA;
      }
    }
    return PostFormat.REPLICA;
  }

  /**
   * An open goto menu just closes. Otherwise it pops locations equal to the current one (same
   * post, section, app and format) and navigates to the first different one; for example, stack
   * [A, B, B] while on B pops both Bs and goes to A. With nothing left the activity finishes.
   */
  @Override
  public void onBackPressed() {
    if (gotoMenu == null || gotoMenu.getVisibility() != View.VISIBLE) {
      // Use the backstack
      Location topLoc = null;
      while (!backStack.isEmpty()) {
        topLoc = backStack.pop();
        if (!Objects.equal(topLoc.postId, currentLocation.postId) ||
            !Objects.equal(topLoc.sectionId, currentLocation.sectionId) ||
            !Objects.equal(topLoc.appId, currentLocation.appId) ||
            !Objects.equal(topLoc.currentPostFormat, currentLocation.currentPostFormat)) {
          break;
        } else {
          topLoc = null;
        }
      }
      if (topLoc != null) {
        // just goBack
        backStackIgnoreNext = true;
        // if we are in text mode, don't go back with an offset
        boolean goesToTextMode =
            topLoc.entryType == EntryType.SECTION_ENTRY
                && topLoc.currentPostFormat == PostFormat.TEXT;
        navigator.showPost(this, topLoc.appId, topLoc.sectionId, topLoc.postId,
            goesToTextMode ? PageLocation.fromFraction(0f) : topLoc.pageLocation, false, false,
            null);
      } else {
        // No backstack left-- just finish
        DotsInstrumentation.before(DotsInstrumentation.ScenarioTag.BACK_HOME);
        super.onBackPressed();
      }

      setFullScreen(false);
    } else {
      gotoMenu.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Asks the list for the position one step ahead; null, such as at the end, leaves the position
   * and returns false.
   */
  private boolean skipToNextPost() {
    Pair<Integer, Integer> indexes = pagedWidgetList.getPositionOffset(1);
    if (indexes != null) {
      pagedWidgetList.jumpToPosition(indexes.first, indexes.second);
      return true;
    }
    return false;
  }

  /**
   * Shown only while the chrome is hidden, once per entry, and when the last menu update found an
   * alternate format. The button slides in and slides back out after 5000 ms if it is still
   * visible.
   */
  public void maybeShowAltFormatButton() {
    if (!getChromeVisibility()) {
      String postId = currentLocation.postId;
      if (postId != null && !hasShownCurrentAltFormatButton) {
        hasShownCurrentAltFormatButton = true;

        if (altFormatAvailable) {
          AnimationUtil.runAnimation(altFormatButtonContainer, AnimationUtils.loadAnimation(
              EditionActivity.this, R.anim.alt_format_button_slide_in), View.INVISIBLE,
              View.VISIBLE, null);
          altFormatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              jumpToAltFormats();
            }
          });

          // Hide the button after a period of time.
          asyncHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (altFormatButtonContainer.getVisibility() == View.VISIBLE) {
                AnimationUtil.runAnimation(altFormatButtonContainer, AnimationUtils.loadAnimation(
                    EditionActivity.this, R.anim.alt_format_button_slide_out), View.VISIBLE,
                    View.INVISIBLE, null);
              }
            }
          }, 5000);
        }
      }
    }
  }

  public void hideAltFormatButton() {
    altFormatButtonContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * TOC entries jump to group 0, child 0. A section table of contents whose section is missing
   * shows the sync-restart alert and stops. An article whose section is missing is searched for in
   * all groups. pendingLocation is cleared only after a complete jump, so observer callbacks can
   * finish a jump that is still waiting on data; placeholders do nothing.
   */
  private void jumpToPendingEntry() {
    // Do some page jumping
    if (pendingLocation.entryType != EntryType.PLACEHOLDER) {
      int newSectionIndex = 0;
      int newPostIndex = 0;
      boolean completeJump = false;

      if (pendingLocation.entryType != EntryType.TOC) {
        String newSectionId = pendingLocation.sectionId;
        newSectionIndex = findEditionSectionIndex(newSectionId);
        if (newSectionIndex == -1) {
          if (pendingLocation.entryType == EntryType.SECTION_TOC) {
            // dont load the pending location if we cant find it
            Application app = getApp();
            String appName = app == null ? getString(R.string.this_edition) : app.getName();
            alert(getString(R.string.sync_restart, appName));
            return;
          }
          if (pendingLocation.entryType == EntryType.SECTION_ENTRY) {
            // Look for the post in the other sections
            findAndJumpToPendingPost();
            return; // jump to the new post and stop looking
          }
        } else {
          if (pendingLocation.entryType == EntryType.SECTION_ENTRY) {
            newPostIndex = findEditionPostIndex(newSectionIndex, pendingLocation.postId);
            completeJump = newPostIndex != -1;
          } else if (pendingLocation.entryType == EntryType.SECTION_TOC) {
            completeJump = true;
          }
          // The post has gone away or is still loading
          if (newPostIndex == -1) {
            newPostIndex = 0;
          }
        }
      }
      // -1 remains here only when the section was missing and the entry type was neither
      // SECTION_TOC nor SECTION_ENTRY, and then no jump happens.
      if (newSectionIndex >= 0) {
        pagedWidgetList.jumpToPosition(newSectionIndex, newPostIndex);
        // Jumps to the pageLocation on this particular view
        pagedWidgetList.scrollToPageLocationOnView(pagedWidgetList.getCurrentView(),
            pendingLocation.pageLocation);
      }
      if (completeJump) {
        // We did the jump, lets wipe the pendingLocation info
        pendingLocation.clear();
      }
    }
  }

  /**
   * pendingLocation is cleared before the jump, so the observer stops retrying. If no group holds
   * the post, it stays pending for the next data change.
   */
  private void findAndJumpToPendingPost() {
    Pair<Integer, Integer> xy = findEditionPostIndex(pendingLocation.postId);
    if (xy != null) {
      int newGroupIndex = xy.first;
      int newPostIndex = xy.second;
      pendingLocation.clear();
      pagedWidgetList.jumpToPosition(newGroupIndex, newPostIndex);
    }
  }

  private String getCurrentAppFamilyId() {
    Application app = getApp();
    return app == null ? null : app.getAppFamilyId();
  }

  /**
   * Needs the app design, otherwise it does nothing. It builds the goto adapter on first use,
   * fills the menu for the current format and section, records the event, then shows the menu,
   * whose visibility runnable hides the chrome.
   */
  private void showGoto() {
    final Application app = getApp();

    if (app != null) {
      if (gotoMenuEditionAdapter == null) {
        setupGotoMenuEditionAdapter();
      }

      gotoMenu.setContentListView(app, gotoMenuEditionAdapter, getCurrentPostFormat(),
          currentLocation.sectionId);
      track(getCurrentAppFamilyId(),
          new AnalyticsEventProvider() {
            @Override
            public AnalyticsEvent get() {
              return AnalyticsEventBuilder.getBasicAnalyticsEvent(getCurrentAppId(),
                  getCurrentSectionId(), getCurrentPostSummary()).setCategory("ui")
                  .setAction("showgotomenu").build();
            }
          });
      gotoMenu.showGoto();
    }
  }

  /**
   * With a current post, it shares that post if the post's app resolves. Without one, it shares
   * the edition itself unless it is the saved-posts edition. Null means there is nothing to share.
   */
  private ShareParams getShareParams(PostSummary currentPostSummary) {
    ShareParams.ForEdition shareParams = null;
    if (currentPostSummary != null) {
      Application app =
          PostUtil.getAppForPost(currentPostSummary.getAppId(), currentPostSummary.getPostId());
      if (app != null) {
        shareParams =
            ShareParams.forPost(EditionActivity.this)
                .setShortUrl(uris.getPostShareUrl(app, currentPostSummary, true))
                .setLongUrl(uris.getPostShareUrl(app, currentPostSummary, false))
                .setEditionName(app.getName())
                .setEditionDescription(app.getDescription())
                .setPostTitle(currentPostSummary.getTitle())
                .setSnippet(currentPostSummary.getAbstract());
      }
    } else {
      Application app = getApp();
      if (app != null && !SavedPostCache.isSavedPostEdition(app.getAppId())) {
        shareParams =
            ShareParams.forEdition(this).setShortUrl(uris.getAppShareUrl(app, true))
                .setLongUrl(uris.getAppShareUrl(app, false)).setEditionName(app.getName())
                .setEditionDescription(app.getDescription());
      }
    }
    return shareParams;
  }

  /**
   * Loads the appId and updates the views if necessary. Returns whether or not the application was
   * successfully loaded.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected boolean loadApplication() {
    Application app = getApp();
    if (app != null) {
      // Only a launch with visible chrome starts the hide timer here.
      if (startWithShownChromeBar) {
        restartHideChrome();
      }
      // In magazines the title is the app family name with the app name as subtitle, when the
      // family summary is cached. Other editions show the app name and icon.
      if (util.isMagazines()) {
        AppFamilySummary sum =
            AppFamilySummaryCache.getSingleton().get(app.getAppFamilyId());
        if (sum != null) {
          getSupportActionBar().setTitle(sum.getName());
          getSupportActionBar().setSubtitle(app.getName());
        } else {
          getSupportActionBar().setTitle(app.getName());
        }
      } else {
        getSupportActionBar().setTitle(app.getName());
        String iconId = app.getIconAttachmentId();
        setActionBarIcon(new IconId(iconId));
      }
      // Both adapters are pointed at appId only once the design is known.
      editionAdapter.setAppId(appId);
      if (gotoMenuEditionAdapter != null) {
        gotoMenuEditionAdapter.setAppId(appId);
      }
      translateHandler.refresh(true);
      if (connectivityManager.isConnected()) {
        startRequiredImageSync();
      }
      return true;
    }

    return false;
  }

  private void startRequiredImageSync() {
    // Don't sync images if appId is null or a fake app id
    if (!ObjectId.isNullOrFakeAppId(appId)) {
      syncUtil.requestEditionContentSync(appId, true, null);
    }
  }

  protected void loadOrSyncApplicationIfStale() {
    long lastSyncTime = syncManager.getAppSyncState(appId).lastClientUpdateTime;
    long now = System.currentTimeMillis();
    long staleness = now - lastSyncTime;
    boolean isConnected = connectivityManager.isConnected();
    // When offline, the edition loads from local data and may warn once about images still needing
    // sync. Otherwise it requests a content sync with a receiver that loads on completion. For
    // apps synced before, the same receiver also runs after EDITION_SYNC_GIVEUP_MS to offer a
    // skip.
    if (!isConnected || (staleness > 0 && staleness < STALE_EDITION_SYNC_THRESHOLD_MS)) {
      loadApplication();
      boolean warnAboutImages = prefs.shouldWarnAboutOfflineImages();
      if (!isConnected && warnAboutImages) {
        new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
          @Override
          protected void doInBackground() {
            // The attachment check runs on the read queue and the dialog is posted back through
            // asyncHelper. Both buttons turn the warning off; change settings also opens the
            // settings screen.
            if (attachmentUtil.populateAttachmentsNeedingSyncing(EditionActivity.this, appId, true,
                null)) {
              asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  AlertDialog dialog =
                      new AlertDialog.Builder(EditionActivity.this).setCancelable(true)
                          .setMessage(R.string.warn_offline_for_images)
                          .setPositiveButton(R.string.change_settings,
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  prefs.setWarnAboutOfflineImages(false);
                                  navigator.showSettings(EditionActivity.this);
                                  dialog.dismiss();
                                }
                              })
                          .setNeutralButton(R.string.done,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                    int which) {
                                  prefs.setWarnAboutOfflineImages(false);
                                  dialog.dismiss();
                                }
                              }).create();
                  dialog.show();
                }
              });
            }
          }
        }.execute(asyncHelper);
      }
    } else {
      CancelableReceiver receiver = new CancelableReceiver();
      // If they have synced before, offer to skip the sync after a short wait.
      if (syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        asyncHelper.postDelayed(receiver, EDITION_SYNC_GIVEUP_MS);
      }
      syncUtil.requestEditionContentSync(appId, false, receiver);
    }
  }

  /**
   * Does nothing unless the edition changed. Saved-post editions always load locally; others sync
   * first when asked to or when never synced, and otherwise load from local data.
   */
  protected void refresh(boolean changedEdition, boolean syncIfStale) {
    if (changedEdition) {
      if (!SavedPostCache.isSavedPostEdition(appId)
          && (syncIfStale || !syncManager.getAppSyncState(appId).isAppSyncedOnce)) {
        loadOrSyncApplicationIfStale();
      } else {
        loadApplication();
      }
    }
  }

  /**
   * Mutable position record used for the current, pending and back-stack locations. Back-stack
   * entries are copies from from(), so later edits to currentLocation do not change them.
   */
  private static class Location implements Parcelable {
    public String appId;
    public EntryType entryType;
    public String sectionId;
    public String postId;
    public final PageLocation pageLocation = new PageLocation();
    /**
     * MIN_VALUE means unknown. onGroupChanged compares this with the adapter's entry version to
     * decide whether to reload the shown view.
     */
    public int version = Integer.MIN_VALUE;
    public PostFormat currentPostFormat = PostFormat.REPLICA;

    public Location () {

    }

    /**
     * appId is kept; every other field returns to its initial value.
     */
    public void clear() {
      entryType = null;
      sectionId = null;
      postId = null;
      pageLocation.clear();
      version = Integer.MIN_VALUE;
      currentPostFormat = PostFormat.REPLICA;
    }

    /**
     * pageLocation is final, so it is copied in with copyFrom rather than shared.
     */
    public static Location from(Location original) {
      Location newLocation = new Location();
      newLocation.entryType = original.entryType;
      newLocation.appId = original.appId;
      newLocation.sectionId = original.sectionId;
      newLocation.postId = original.postId;
      newLocation.pageLocation.copyFrom(original.pageLocation);
      newLocation.version = original.version;
      newLocation.currentPostFormat = original.currentPostFormat;
      return newLocation;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * Given currently viewed pageIndex within pageCount pages, figure out what pageFraction should
     * be stored. Does not update if the stored pageFraction already falls on pageIndex, so a
     * programmatically set value sticks around.
     */
    public void updatePageFraction(int pageIndex, int pageCount) {
      if (pageLocation.hasValidPageFraction()) {
        float pageFraction = pageLocation.getPageFraction();
        // For example, fraction 0.5 with 4 pages gives (int) 2.0 = 2, so pageIndex 2 keeps the
        // stored 0.5.
        if ((int) (pageFraction * pageCount) == pageIndex) {
          // pageFraction reflects what we want; leave it alone
          return;
        }
      }
      // A section TOC stores the start of the page; other entries store a point
      // part way through the page.
      float offset = entryType == EntryType.SECTION_TOC ? 0.0f : 0.4f;
      // pageCount is at least 1 after subpageDidChange's normalization. Article page 1 of 4 stores
      // (1 + 0.4) / 4 = 0.35; a section table of contents page 1 of 4 stores 0.25.
      pageLocation.setPageFraction((pageIndex + offset) / pageCount);
    }

    /**
     * Written in place of null strings; readNullableString maps it back, so any stored value equal
     * to this text reads back as null.
     */
    private static final String NULL = "null";

    private static String readNullableString(Parcel source) {
      String value = source.readString();
      return NULL.equals(value) ? null : value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Field order must match createFromParcel exactly; currentPostFormat is written by name and
      // is never null.
      dest.writeString(entryType != null ? entryType.toString() : NULL);
      dest.writeString(appId != null ? appId : NULL);
      dest.writeString(sectionId != null ? sectionId : NULL);
      dest.writeString(postId != null ? postId : NULL);
      dest.writeString(pageLocation.toString());
      dest.writeInt(version);
      dest.writeString(currentPostFormat.name());
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
      @Override
      public Location createFromParcel(Parcel source) {
        Location location = new Location();
        String entryTypeS = readNullableString(source);
        location.entryType = entryTypeS == null ? null : EntryType.valueOf(entryTypeS);
        location.appId = readNullableString(source);
        location.sectionId = readNullableString(source);
        location.postId = readNullableString(source);
        location.pageLocation.copyFrom(PageLocation.fromString(source.readString()));
        location.version = source.readInt();
        location.currentPostFormat = PostFormat.valueOf(source.readString());
        return location;
      }

      @Override
      public Location[] newArray(int size) {
        return new Location[size];
      }
    };
    @Override
    public String toString() {
      // Used when logging saved locations.
      return entryType + "/" + appId + "/" + sectionId + "/" + postId + "/" + pageLocation.toString();
    }
  }

  protected void deleteAttempt(final String postId) {
    // Deletes only after the user confirms; the cancel button and the success callback do nothing
    // further.
    new AlertDialog.Builder(this)
      .setMessage(R.string.delete_prompt_message)
      .setTitle(R.string.delete_prompt_title)
      .setCancelable(true)
      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          store.deletePost(postId, new ErrorHandledCallback<Void>() {
          @Override
          public void onSuccess(Void data) {}
        });
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
      })
      .show();
  }

  // Given a sectionId, returns the edition section index of that section, or -1
  private int findEditionSectionIndex(String sectionId) {
    // Linear scan in group order; the first group whose id equals sectionId wins, and a null
    // sectionId matches a group with a null id.
    int sectionCount = editionAdapter.getGroupCount();
    for (int i = 0; i < sectionCount; i++) {
      if (Objects.equal(editionAdapter.getGroupId(i), sectionId)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Given a section index and a postId, return the edition index of that post relative to the
   * section, or return -1 if that post is not found in that section anymore
   */
  private int findEditionPostIndex(int sectionIndex, String postId) {
    // Range check first, because findPostInGroup would otherwise query a group index the adapter
    // does not have.
    if (sectionIndex < 0 || sectionIndex >= editionAdapter.getGroupCount()) {
      return -1;
    }
    return findPostInGroup(sectionIndex, postId);
  }

  /**
   * Given a post id, search through all post groups for an index that points to that post. If
   * found, returns a pair of indexes. If not, returns null
   */
  private Pair<Integer, Integer> findEditionPostIndex(String postId) {
    // Groups are searched in order, so a post present in several groups resolves to the earliest
    // one.
    int sectionCount = editionAdapter.getGroupCount();
    for (int i = 0; i < sectionCount; i++) {
      int postIndex = findPostInGroup(i, postId);
      if (postIndex != -1) {
        return new Pair<Integer, Integer>(i, postIndex);
      }
    }
    return null;
  }

  private int findPostInGroup(int groupIndex, String postId) {
    // Returns the first child with a matching id, or -1.
    int postCount = editionAdapter.getChildCount(groupIndex);
    for (int j = 0; j < postCount; j++) {
      String childId = editionAdapter.getChildId(groupIndex, j);
      if (Objects.equal(childId, postId)) {
        return j;
      }
    }
    return -1;
  }

  /**
   * Skips when flagged (clearing the flag), before any location is known, or on a placeholder. One
   * oldest entry is dropped when more than 30 are stored. If the second entry from the top equals
   * the current location, the top two are popped before the push: [X, A, B] while now on A becomes
   * [X, A].
   */
  private void updateBackStack() {
    // Don't bother manipulating the backstack if this change originated from the backstack.
    if (backStackIgnoreNext || currentLocation.appId == null
        || currentLocation.entryType == EntryType.PLACEHOLDER) {
      backStackIgnoreNext = false;
      return;
    }

    // Crop the size of the backstack
    if (backStack.size() > 30) {
      backStack.remove(0);
    }

    // Lets erase the previous entry, if its similar
    if (backStack.size() > 1) {
      Location prevLocation = backStack.get(backStack.size() - 2);
      if (Objects.equal(prevLocation.postId, currentLocation.postId) &&
          Objects.equal(prevLocation.sectionId, currentLocation.sectionId) &&
          Objects.equal(prevLocation.appId, currentLocation.appId) &&
          Objects.equal(prevLocation.currentPostFormat, currentLocation.currentPostFormat)) {
        backStack.pop();
        backStack.pop();
      }
    }
    backStack.push(Location.from(currentLocation));
  }

  /**
   * On the database-write queue it clears the app's new-posts flag, stores the visit time, and in
   * magazines notifies the user content service.
   */
  private void recordAppVisit() {
    if (appId != null) {
      final EditionActivity activity = EditionActivity.this;
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          syncManager.updateAppSyncState(new AppSyncStateUpdate(appId).setHasNewPosts(false));
          ContentValues cv = new ContentValues();
          cv.put(Columns.LAST_USER_VISITED_TIME_COLUMN.name, System.currentTimeMillis());
          getContentResolver().update(DatabaseConstants.Editions.getApplicationUri(appId), cv,
              null, null);
          if (AndroidUtil.isMagazinesFromContext(activity)) {
            MagazinesUserContentService.notifyContentChanged(activity);
          }
        }
      }.execute();
    }
  }

  /**
   * Only for article entries, and only when no collection dialog is already showing. The
   * subscription is fetched asynchronously before the dialog decides whether to show. When the
   * policy is REQUIRED and the user declines or dismisses, the activity navigates back.
   */
  private void checkUserDataCollection() {
    if (currentLocation.entryType.equals(EntryType.SECTION_ENTRY)) {
      if (dataCollectionDialog == null || !dataCollectionDialog.isShowing()) {
        Application app = getApp();
        if (app != null) {
          SubscriptionCache.getSingleton().get(app.getAppFamilyId(), asyncHelper,
              new AsyncHelperCallback<Library.Subscription>(asyncHelper) {
            @Override
            public void onResultPosted(Subscription result) {
              dataCollectionDialog =
                  DataCollectionDialog.showIfNecessary(
                      EditionActivity.this, getCurrentAppDesign(), result,
                      new DotsSimpleCallback<Result>() {
                        @Override
                        public void onResult(Result callbackResult) {
                          if (callbackResult.policy
                              .equals(Application.DataCollectionPolicy.REQUIRED)) {
                            if (callbackResult.choice.equals(Choice.USER_DECLINE) ||
                                callbackResult.choice.equals(Choice.USER_DISMISSED)) {
                              onBackPressed();
                            }
                          }
                        }
                      });
            }
          });
        }
      }
    }
  }

  @Override
  public boolean isFullScreen() {
    return isFullScreen;
  }

  /**
   * A call with the unchanged value does nothing. Otherwise the lights-out bar fades with the same
   * argument hideBottomChromeBar uses to hide, or the one showChromeRunnable uses to show, and the
   * widgets get a fullscreenon or fullscreenoff event.
   */
  @Override
  public void setFullScreen(boolean fullScreen) {
    if (isFullScreen == fullScreen) {
      return;
    }
    isFullScreen = fullScreen;
    if (isFullScreen) {
      AnimationUtil.fade(chromeBarLightsOut, 100, 1, null);
    } else {
      AnimationUtil.fade(chromeBarLightsOut, 100, 0, null);
    }
    pagedWidgetList.notify(isFullScreen ? "fullscreenon" : "fullscreenoff");
  }

  @Override
  public String getCurrentArticleName() {
    PostSummary postSummary = getCurrentPostSummary();
    return postSummary != null ? postSummary.getTitle() : null;
  }

  @Override
  public String getCurrentSectionName() {
    String sectionName = null;
    String sectionId = currentLocation != null ? currentLocation.sectionId : null;
    if (sectionId != null) {
      ApplicationDesign appDesign = getCurrentAppDesign();
      if (appDesign != null) {
        Section section =
            ApplicationDesignUtil.getSection(appDesign, sectionId);
        if (section != null) {
          sectionName = section.getName();
        }
      }
    }
    return sectionName;
  }

  /**
   * The saved-posts edition gets its app from SavedPostCache; others read the cached design and
   * return null until it is loaded. Many callers treat null as "not ready" and do nothing.
   */
  private Application getApp() {
    Application app = null;
    if (appId != null) {
      if (SavedPostCache.isSavedPostEdition(appId)) {
        app = SavedPostCache.getSavedPostEditionApp(this);
      } else {
        ApplicationDesign design = ApplicationDesignCache.getSingleton().get(appId);
        if (design != null) {
          app = design.getApplication();
        }
      }
    }
    return app;
  }

  /**
   * Updates the scrubber view (the row of dots at the bottom right of the article) for the given
   * appId and sectionId.
   */
  private boolean updateScrubberView(String appId, String sectionId) {
    boolean useScrubberView = chromeBarLightsOn.updateScrubberView(appId, sectionId);
    // The outline item shows only when outline mode is enabled and the scrubber reports an
    // outline; the menu is invalidated only when that changes.
    boolean oldShowMagazineOutlineViewMenuItem = showMagazineOutlineViewMenuItem;
    showMagazineOutlineViewMenuItem = enableMagazinesOutlineMode &&
        chromeBarLightsOn.getHasMagazineOutlineMode();
    if (oldShowMagazineOutlineViewMenuItem != showMagazineOutlineViewMenuItem) {
      supportInvalidateOptionsMenu();
    }
    return useScrubberView;
  }

  /**
   * Receives the sync result and, as a Runnable, offers a skip on the loading view.
   * applicationLoaded stays true once loadApplication succeeds, so later paths never load twice.
   */
  private class CancelableReceiver extends DefaultResultReceiver implements Runnable {
    public boolean applicationLoaded;

    public CancelableReceiver() {
      super(EditionActivity.this);
    }

    private boolean loadApplicationIfPossible() {
      // Return immediately if already loaded.
      if (!applicationLoaded) {
        // If isAppSyncedOnce is true here, we have the posts associated with the edition; if it is
        // false, we need to keep waiting.
        if (syncManager.getAppSyncState(appId).isAppSyncedOnce) {
          applicationLoaded |= loadApplication();
        }
      }
      return applicationLoaded;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Codes 6, 7, 8 and 10 go to processResult first. When it returns true, the activity backs
      // out if the app never synced and otherwise loads. When it returns false, control falls
      // through to default, which loads if possible and shows the error alert if not.
      switch (resultCode) {
        case 6:
        case 7:
        case 8:
        case 10:
          if (processResult(resultCode)) {
            if (!syncManager.getAppSyncState(appId).isAppSyncedOnce) {
              onBackPressed();
            } else {
              loadApplicationIfPossible();
            }
            break;
          }
        default:
          if (!loadApplicationIfPossible()) {
            showErrorLoadingAlert();
          }
          break;
      }
    }

    @Override
    public void run() {
      // Acts only if the loading view is still current. Its skip cancels the sync and loads local
      // data, which still needs a prior completed sync.
      View currentView = pagedWidgetList.getCurrentView();
      if (currentView instanceof LoadingView) {
        LoadingView loading = (LoadingView) currentView;
        loading.setShowSkipButton(true, true);
        loading.setSkipListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!applicationLoaded) {
              syncUtil.cancelSync(true, null);
              loadApplicationIfPossible();
            }
          }
        });
      }
    }
  }

  /**
   * Shown only with window focus. Dismissing the alert by button, back or outside touch leaves
   * through onBackPressed.
   */
  private void showErrorLoadingAlert() {
    if (hasWindowFocus()) {
      AlertDialog dialog =
          new AlertDialog.Builder(this).setMessage(R.string.edition_sync_error)
              .setPositiveButton(R.string.ok, null).create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnDismissListener(new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          onBackPressed();
        }
      });
      dialog.show();
    }
  }

  /**
   * Negative pages and missing posts are skipped, placeholders return early, and an entry type
   * outside the listed cases throws. Other entries update the stored page fraction.
   */
  private void updateBookmark(int pageIndex, int pageCount) {
    if (pageIndex < 0 || currentLocation.postId == null) {
      return;
    }
    String appId = EditionActivity.this.appId;
    switch (currentLocation.entryType) {
      case SECTION_ENTRY:
          String sectionId = currentLocation.sectionId;
          String postId = currentLocation.postId;
        break;
      case SECTION_TOC:
      case TOC:
          if (currentLocation.sectionId != null) {
            sectionId = currentLocation.sectionId;
          }
        break;
      case PLACEHOLDER:
        // no-op
        return;
      default:
        throw new IllegalArgumentException("unknown entry type: " + currentLocation.entryType);
    }
    currentLocation.updatePageFraction(pageIndex, pageCount);
  }

  /**
   * Saves currentLocation, not pendingLocation, under the launch keys. The restore then re-enters
   * extractFromBundle as a request for the shown entry, along with the chrome state and back
   * stack.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(EDITION_KEY_APP_ID, appId);
    outState.putString(EDITION_KEY_POST_ID, currentLocation.postId);
    outState.putString(EDITION_KEY_SECTION_ID, currentLocation.sectionId);
    outState.putString(EDITION_KEY_ENTRY_TYPE,
        currentLocation.entryType == null ? null : currentLocation.entryType.toString());
    outState.putString(EDITION_KEY_PAGE_LOCATION, currentLocation.pageLocation.toString());
    outState.putString(EDITION_KEY_POST_FORMAT, currentLocation.currentPostFormat.name());
    outState.putBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, getChromeVisibility());
    if (!backStack.isEmpty()) {
      Location[] array = new Location[backStack.size()];
      Location[] list = backStack.toArray(array);
      outState.putParcelableArray(EDITION_KEY_BACK_STACK, list);
    }
  }

  private PostSummary getCurrentPostSummary() {
    // Null before the first view, when both indexes are still negative.
    return (editionGroupIndex >= 0 && editionPositionIndex >= 0) ? editionAdapter
        .getChildEntryPostSummary(editionGroupIndex, editionPositionIndex) : null;
  }

  /**
   * Defaults allow both orientations and have no alt formats. The Context constructor also
   * suppresses text-size controls in magazines, while the no-argument one keeps them.
   */
  public static class PostDisplayOptions {
    public boolean hasLandscape = true;
    public boolean hasPortrait = true;
    public List<AltFormat> altFormats = Lists.newArrayList();
    public boolean suppressTextSizeControls;

    public PostDisplayOptions() {}

    public PostDisplayOptions(Context context) {
      suppressTextSizeControls = AndroidUtil.isMagazinesFromContext(context);
    }
  }
}
