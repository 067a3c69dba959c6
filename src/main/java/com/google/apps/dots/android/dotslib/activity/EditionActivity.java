/*
 * Shows one edition as a continuous paged stream of sections and their entries, fed to a
 * PagedWidgetList through a delegate backed by a process-wide static EditionTreeAdapter.
 * Navigation requests arrive as intent or saved-state extras and are parsed into pendingLocation.
 * They are resolved into group and position indexes either by jumpToPendingEntry or, once sections
 * load, by the adapter's data-set observer. didShowView then records what is really on screen in
 * currentLocation, which drives the menus, sharing, save-for-later, analytics, the back stack,
 * saved preferences and, for magazines, a reading position stored in the editions table. Chrome
 * bars hide on timers, and a keep-screen-on flag is renewed on interaction. SyncManager state
 * drives a progress bar and decides whether the edition loads at once or waits for a sync.
 */
package com.google.apps.dots.android.dotslib.activity;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_READING_POSITION_CLIENT_TIME_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_READING_POSITION_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_READING_POSITION_DIRTY_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_SERVER_POSITION_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_SERVER_POSITION_DIRTY;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.LAST_USER_VISITED_TIME_COLUMN;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnTouchListener;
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
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.DotsInstrumentation;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.dotslib.edition.SavedPostEditionSectionEntryAdapterProvider;
import com.google.apps.dots.android.dotslib.edition.SectionEntryAdapterProvider;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter.TreeDataSetObserver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.Editions;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.ApplicationUpdateListener;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.widget.AudioButton;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.ChromeBarBase.Icon;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOn;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.dotslib.widget.DataCollectionDialog;
import com.google.apps.dots.android.dotslib.widget.DotsWebView;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.EventSupport;
import com.google.apps.dots.android.dotslib.widget.FullScreenSupport;
import com.google.apps.dots.android.dotslib.widget.GotoMenu;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.PagedWidgetListDelegate;
import com.google.apps.dots.android.dotslib.widget.TranslateHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AnalyticsEvent.NameValuePair;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Library;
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
 * Activity which shows a continuous stream of the content from a particular edition.
 */
public class EditionActivity extends AutohidingChromeDotsActivity implements ApplicationUpdateListener,
    FullScreenSupport {

  private static final Logd LOGD = Logd.get(EditionActivity.class);

  /**
   * Extra names shared by launching intents, onSaveInstanceState and extractFromBundle, so a
   * saved-state bundle and an intent bundle are parsed by the same code.
   */
  public static final String EDITION_KEY_APP_ID = "appId";
  public static final String EDITION_KEY_SECTION_ID = "sectionId";
  public static final String EDITION_KEY_POST_ID = "postId";
  public static final String EDITION_KEY_ENTRY_TYPE = "entryType";
  public static final String EDITION_KEY_PAGE_LOCATION = "pageLocation";
  public static final String EDITION_KEY_POST_FORMAT = "postFormat";
  public static final String EDITION_KEY_CHROME_BAR_VISIBLE = "chromeBarVisible";
  public static final String EDITION_KEY_SYNC_IF_STALE = "syncIfStale";
  public static final String EDITION_KEY_BACK_FILL_BACK_STACK = "backFillBackStack";
  /**
   * Private key: within this class it is written only by onSaveInstanceState and read back by
   * extractFromBundle, which replaces the back stack only when the bundle carries one.
   */
  private static final String EDITION_KEY_BACK_STACK = "backStack";
  /**
   * While connected, loadOrSyncApplicationIfStale loads without syncing only when the edition age
   * is strictly between 0 and this value, so with 0 a connected device always takes the sync
   * branch.
   */
  public static final int STALE_EDITION_SYNC_THRESHOLD_MS = 0; // Sync stale editions if they're at
                                                               // least this old.
  public static final int EDITION_SYNC_GIVEUP_MS = 2000; // If a sync is necessary, give up on it
                                                         // and go with a stale edition if it
                                                         // doesn't complete before this.

  // Used to avoid re-creating editionAdapter every time the Activity is re-created.
  private static EditionTreeAdapter editionAdapter;

  /**
   * 1000 * 60 * 6 = 360000 ms. The long literal keeps the product in long arithmetic;
   * renewWakeLock schedules screenTimeout this long after the last interaction.
   */
  private static final long WAKE_LOCK_DURATION_MILLIS = 1000l * 60 * 6; // 6 min
  protected DotsUris uris;
  private SyncManager syncManager;
  private String syncProgressAppId;
  private ProgressBar syncProgressBar;
  protected PagedWidgetList pagedWidgetList;
  protected AudioControlBar audioControlBar;
  private Button altFormatButton;
  private View altFormatButtonContainer;
  private SavedPostCache savedPostCache;
  private ReadingActivityTracker readingActivityTracker;
  private GotoMenu gotoMenu;
  private EditionTreeAdapter gotoMenuEditionAdapter;
  private PostReadStateSyncableContent postReadStateSyncableContent;
  /**
   * Gate read by saveReadingPosition(). onResume sets it before jumping directly, or the
   * reading-position load sets it once the stored position arrives. onPause resets it after the
   * last save, so positions passed through while a stored position is loading are not written over
   * it.
   */
  private boolean saveReadingPosition = false;
  /**
   * Per-post options reported through setPostDisplayOptions, keyed by post id. didShowView looks
   * up the post now on screen; a missing key yields null, which configureForPostDisplayOptions
   * replaces with defaults derived from the activity.
   */
  private final Map<String, PostDisplayOptions> postDisplayOptions = Maps.newHashMap();
  /**
   * Options for the entry on screen; read by the text-size, text-view and outline menu items and
   * by jumpToAltFormats.
   */
  private PostDisplayOptions currentPostDisplayOptions = new PostDisplayOptions();
  protected ChromeBarLightsOn chromeBarLightsOn;
  protected ChromeBarLightsOut chromeBarLightsOut;
  /**
   * Goto buttons kept so didShowView can hide both when a section sets its hidden-goto-menu flag;
   * both are null-checked there.
   */
  private View lightsOnGotoButton;
  private View lightsOffGotoButton;
  /**
   * Created in setupEditionAdapter, registered with the static adapter in onCreate and
   * unregistered in onDestroy, so it must exist before onCreate registers it.
   */
  private TreeAdapter.TreeDataSetObserver treeDataSetObserver;
  /**
   * Set by updateAltFormatMenu on every menu update and read by maybeShowAltFormatButton, so the
   * slide-in button only appears when the menu would also offer a text/replica switch.
   */
  private boolean altFormatAvailable;
  /**
   * Reset in didShowView for each new entry, so the alternate-format button slides in at most once
   * per entry shown.
   */
  private boolean hasShownCurrentAltFormatButton;
  /**
   * True only for magazines. When set, two locations that differ only in page location count as
   * different in extractFromBundle, onBackPressed and updateBackStack.
   */
  private boolean allowInPostNavigation;

  /**
   * currentLocation mirrors the entry didShowView last reported. pendingLocation holds a requested
   * target that may not be loaded yet; jumpToPendingEntry, onGroupChanged and
   * findAndJumpToPendingPost clear it once they reach it.
   */
  protected Location currentLocation = new Location();
  protected Location pendingLocation = new Location();

  // Flag that is set true when the ChromeBar should be shown when the EditionActivity is
  // (re)-shown to the user.
  protected boolean showChromeBarOnResume;

  /**
   * Last dialog returned by DataCollectionDialog.showIfNecessary; kept so checkUserDataCollection
   * shows only one at a time and onDestroy can dismiss it.
   */
  private Dialog dataCollectionDialog;
  /**
   * Read from the extras by extractFromBundle and passed to refresh in onCreate; defaults to
   * false.
   */
  private boolean syncIfStale;

  // User settings for chrome bar
  protected boolean startWithShownChromeBar;

  /**
   * Only changed through setFullScreen, which fades the lights-out bar and notifies the paged
   * list.
   */
  protected boolean isFullScreen;

  // Action bar share menu management
  private ShareParams currentShareParams = null;

  /**
   * Built with this activity at construction; extractFromBundle gives it the new appId whenever
   * the edition target changes.
   */
  private final TranslateHandler translateHandler = new TranslateHandler(this);
  private View editionView;
  /**
   * Last "postId:pageIndex" pair sent as a pageview, so repeated subpage callbacks for the same
   * page are tracked once.
   */
  private String lastTrackedPageviewSignature = "";

  /**
   * Static handle set in onCreate and cleared in onDestroy; getCurrentlyReadingAppId reads the
   * appId through it.
   */
  private static EditionActivity instance;

  // Location represents the current content being shown to the user.
  private static class Location implements Parcelable {
    public String appId;
    public String sectionId;
    public String postId;
    public EntryType entryType;
    public final PageLocation pageLocation = new PageLocation();
    /**
     * Integer.MIN_VALUE marks an unknown entry version. onGroupChanged compares it with the
     * adapter's version before skipping a reload, so a cleared location always forces one.
     */
    public int version = Integer.MIN_VALUE;
    /**
     * Defaults to REPLICA, the same fallback getPostFormatForSection uses when a section has no
     * linked counterpart.
     */
    public AltFormat.PostFormat currentPostFormat = AltFormat.PostFormat.REPLICA;

    public Location() {}

    /**
     * Keeps appId, so a cleared pendingLocation still belongs to the same edition; everything else
     * returns to its constructor value.
     */
    public void clear() {
      this.entryType = null;
      this.sectionId = null;
      this.postId = null;
      this.pageLocation.clear();
      this.version = Integer.MIN_VALUE;
      this.currentPostFormat = AltFormat.PostFormat.REPLICA;
    }

    /**
     * Copies into a new PageLocation through copyFrom because the field is final. Back-stack
     * entries therefore do not share the mutable page location that currentLocation keeps
     * updating.
     */
    public static Location from(Location l) {
      Location r = new Location();
      r.entryType = l.entryType;
      r.appId = l.appId;
      r.sectionId = l.sectionId;
      r.postId = l.postId;
      r.pageLocation.copyFrom(l.pageLocation);
      r.version = l.version;
      r.currentPostFormat = l.currentPostFormat;
      return r;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * Recomputes the fraction only when it is missing or points at another page, so a finer
     * fraction that still falls in the same page is kept. Example: page 2 of 5 gives (2 + 0.4) / 5
     * = 0.48, and (int)(0.48 * 5) = 2 maps back to page 2. The 0.4 offset puts the fraction inside
     * the page rather than on its edge, so truncation lands on the same index. Section TOC pages
     * use offset 0 and are stored at the page's start.
     */
    public void updatePageFraction(int pageIndex, int totalPages) {
      if (!pageLocation.hasValidPageFraction() ||
          (int) (pageLocation.getPageFraction() * (float) totalPages) != pageIndex) {
        float offset = 0.4f;
        if (entryType == EntryType.SECTION_TOC) {
          offset = 0.0f;
        }
        pageLocation.setPageFraction(((float) pageIndex + offset) / (float) totalPages);
      }
    }

    /**
     * Sentinel written for null strings. On reading, a real value equal to "null" would come back
     * as null.
     */
    private static final String NULL = "null";

    private static String readNullableString(Parcel in) {
      String s = in.readString();
      return NULL.equals(s) ? null : s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(entryType != null ? entryType.toString() : NULL);
      dest.writeString(appId != null ? appId : NULL);
      dest.writeString(sectionId != null ? sectionId : NULL);
      dest.writeString(postId != null ? postId : NULL);
      dest.writeString(pageLocation.toString());
      dest.writeInt(version);
      dest.writeString(currentPostFormat.name());
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
      // Mirrors writeToParcel's order. Enum names are restored with valueOf, which throws
      // IllegalArgumentException on a name the current enums do not contain.
      public Location createFromParcel(Parcel in) {
        Location r = new Location();
        String entryTypeName = readNullableString(in);
        r.entryType = entryTypeName == null ? null : EntryType.valueOf(entryTypeName);
        r.appId = readNullableString(in);
        r.sectionId = readNullableString(in);
        r.postId = readNullableString(in);
        r.pageLocation.copyFrom(PageLocation.fromString(in.readString()));
        r.version = in.readInt();
        r.currentPostFormat = AltFormat.PostFormat.valueOf(in.readString());
        return r;
      }

      public Location[] newArray(int size) {
        return new Location[size];
      }
    };

    @Override
    public String toString() {
      // Slash-joined debug form used in log lines; not parsed anywhere in this class.
      return entryType + "/" + appId + "/" + sectionId + "/" + postId + "/" + pageLocation.toString();
    }
  }

  /**
   * Fetches the shared services and looks up the child views of the inflated layout. It must run
   * before setupChrome, setupEditionAdapter and setupPagedWidgetList, which use these fields. When
   * a sliding status bar is in use, the progress bar's top margin grows by the status bar height
   * so the bar is not drawn under it.
   */
  private void populateViews(View editionView) {
    uris = DotsDepend.dotsUris();
    syncManager = DotsDepend.syncManager();
    savedPostCache = DotsDepend.savedPostCache();
    readingActivityTracker = DotsDepend.readingActivityTracker();
    postReadStateSyncableContent = DotsDepend.postReadStateSyncableContent();
    pagedWidgetList = (PagedWidgetList) editionView.findViewById(R.id.pagedWidgetList);
    chromeBarLightsOn = (ChromeBarLightsOn) editionView.findViewById(R.id.chrome_bar_lights_on);
    chromeBarLightsOut = (ChromeBarLightsOut) editionView.findViewById(R.id.chrome_bar_lights_out);
    audioControlBar = (AudioControlBar) editionView.findViewById(R.id.audio_control_bar);
    audioControlBar.setInteractionRunnable(new Runnable() {
      @Override
      public void run() {
        restartHideChrome(); // Show the chrome for a few seconds.
      }
    });
    syncProgressBar = (ProgressBar) editionView.findViewById(R.id.sync_progress_bar);
    syncProgressBar.setBackgroundColor(getResources().getColor(DotsDepend.isMagazines() ?
        R.color.navbar_gray : R.color.currents_home_background));
    if (util.useSlidingStatusBar()) {
      ((ViewGroup.MarginLayoutParams) syncProgressBar.getLayoutParams()).topMargin +=
          util.getStatusBarHeight();
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onCreate(Bundle savedInstanceState) {
    LOGD.d("onCreate");
    instance = this;
    super.onCreate(savedInstanceState);
    // Saved state wins over the intent, so a recreated activity returns to what was on screen
    // rather than to the original launch target.
    if (savedInstanceState != null) {
      extractFromBundle(savedInstanceState);
    } else {
      extractFromBundle(getIntent().getExtras());
    }
    editionView = getLayoutInflater().inflate(R.layout.edition, null);
    enableMagazinesOutlineMode = getResources().getBoolean(R.bool.enable_magazines_outline_mode);
    allowInPostNavigation = DotsDepend.isMagazines();
    populateViews(editionView);
    setContentView(editionView);
    // Keeps the chrome up while the action bar overflow menu is open and restarts the hide timer
    // when it closes.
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
    if (DotsDepend.isMagazines()) {
      Notifications.clearNotification(this);
    }
    setupChrome();
    setupEditionAdapter();
    setupPagedWidgetList();
    refresh(true, syncIfStale);
    editionAdapter.registerDataSetObserver(treeDataSetObserver);
    updateBackStack();
    recordAppVisit();
    gotoMenu = (GotoMenu) findViewById(R.id.goto_menu);
    gotoMenu.setVisibility(View.INVISIBLE);
    // When the goto menu closes, the chrome bar is shown again without a hide timer; while it is
    // open, the chrome bar is hidden so the menu is not covered.
    gotoMenu.setOnVisibilityChangedRunnable(new Runnable() {
      @Override
      public void run() {
        if (gotoMenu.getVisibility() != View.VISIBLE) {
          cancelHideChrome();
          showChromeBarNow();
        } else {
          hideChromeBarNow();
        }
      }
    });
    altFormatButtonContainer = findViewById(R.id.alt_format_button_container);
    altFormatButton = (Button) altFormatButtonContainer.findViewById(R.id.alt_format_button);
    // Blind-accessibility readers in magazines get the REPLICA filter. Elsewhere in this class the
    // filter is always set to the flip of the format meant to be read, so this steers reading
    // toward text sections.
    if (util.isBlindAccessibilityEnabled() && DotsDepend.isMagazines()) {
      editionAdapter.setFilter(AltFormat.PostFormat.REPLICA);
      // If there's no text structure in the edition, and TalkBack enabled (rather than other
      // accessibility tools, e.g. magnification), then speak a quick notification to inform users.
      if (!editionAdapter.hasTextSection() && util.isTouchExplorationEnabled()) {
        speak(getResources().getText(R.string.images_only_magazine_notification));
      }
    }
  }

  @Override
  public void onResume() {
    LOGD.d("onResume");
    super.onResume();
    configureForPostDisplayOptions(null);
    renewWakeLock();
    registerProgressBar();
    // Apply icons and labels now in case timing messed up.
    translateHandler.refresh(false);
    updateShareMenu(getOptionsMenu());
    hideAltFormatButton();

    // An open goto menu keeps the chrome showing with no hide timer, matching its visibility
    // runnable from onCreate.
    if (gotoMenu.getVisibility() == View.VISIBLE) {
      cancelHideChrome();
      showChromeBarNow();
    }

    // showChromeBarOnResume is a one-shot flag: it is consumed here, and every other resume starts
    // with the chrome hidden.
    if (!showChromeBarOnResume) {
      hideChromeBarNow();
    } else {
      showChromeBarOnResume = false;
    }
    // Jump to previously saved reading position if this is a fresh intent from the home activity
    if (DotsDepend.isMagazines() && getIntent().getExtras() != null &&
        !getIntent().getExtras().keySet().contains(EDITION_KEY_POST_ID) &&
        !getIntent().getExtras().keySet().contains(EDITION_KEY_SECTION_ID)) {
      loadReadingPosition(appId);
    } else {
      saveReadingPosition = true;
      jumpToPendingEntry();
    }
    prefs.makeLastActivity(this);
    pagedWidgetList.notify("resume");
  }

  /**
   * The options are stored even when the post is not on screen, so didShowView can apply them
   * later. They are applied at once only when the id matches the current post.
   */
  public void setPostDisplayOptions(String postId, PostDisplayOptions options) {
    postDisplayOptions.put(postId, options);
    if (Objects.equal(postId, currentLocation.postId)) {
      configureForPostDisplayOptions(options);
    }
  }

  /**
   * A null argument means no options were reported; defaults are built from the activity's
   * requested orientation. The orientation flags go to configureOrientationPreference, and the
   * menu is invalidated so the text-size, text-view and outline items are re-evaluated.
   */
  private void configureForPostDisplayOptions(PostDisplayOptions options) {
    if (options == null) {
      options = new PostDisplayOptions(this);
    }
    this.currentPostDisplayOptions = options;
    configureOrientationPreference(options.hasLandscape, options.hasPortrait);
    supportInvalidateOptionsMenu();
  }

  @Override
  public void applicationUpdated(final AppSyncState appSyncState, final GlobalSyncState globalSyncCacheState) {
    // Post the update to our Looper.
    post(true, new Runnable() {
          @Override
          public void run() {
            updateFromAppSyncState(appSyncState);
          }
        });
  }

  /**
   * The bar is shown only while the app is syncing and the chrome is visible; in every other case
   * it is made invisible.
   */
  private void updateFromAppSyncState(AppSyncState appSyncState) {
    if (appSyncState.isSyncing && getChromeVisibility()) {
      syncProgressBar.setVisibility(View.VISIBLE);
      syncProgressBar.setProgress(appSyncState.progressPermille);
    } else {
      syncProgressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Counterpart of registerProgressBar. It runs in onPause and before setupChrome switches
   * syncProgressAppId to a new edition, so listeners are not left on an old app id.
   */
  private void unregisterProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.unregisterApplicationUpdateListener(syncProgressAppId, this);
    }
    // Always hide the progress bar, even if no progress update callback was registered.
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Registers for sync updates and applies the current state at once, so the bar is correct before
   * the first callback arrives. It does nothing until setupChrome has set syncProgressAppId.
   */
  private void registerProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.registerApplicationUpdateListener(syncProgressAppId, this);
      updateFromAppSyncState(syncManager.getAppSyncState(syncProgressAppId));
    }
  }


  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_SHOW_HOME |
        ActionBar.DISPLAY_SHOW_TITLE |
        ActionBar.DISPLAY_USE_LOGO |
        ActionBar.DISPLAY_HOME_AS_UP;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    LOGD.d("onCreateOptionsMenu");

    // Inflate the menu defined in menu.xml
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.edition_menu, menu);

    // Set up share action.
    setupShareMenu(menu);

    // Set up translate action.
    translateHandler.setupMenu(menu);

    // Set up save for later action.
    setupSaveForLaterMenu(menu);

    if (DotsDepend.isMagazines()) {
      // Clean up limited menu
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
      MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
      if (searchMenuItem != null) {
        // The expand/collapse listener is attached only on Honeycomb and later; older versions
        // keep the normal hide timer while searching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // Keep the ChromeBar shown while the search field is expanded.
          searchMenuItem.setOnActionExpandListener(new OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
              // When user has expanded the search field, cancel the hiding of the ChromeBar.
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
              // If search query has been closed, contine hiding the ChromeBar.
              if (gotoMenu.getVisibility() != View.VISIBLE) {
                hideChromeSoon();
              }
              return true;
            }
          });
        }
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    int itemId = item.getItemId();
    if (itemId == R.id.menu_text_view) {
      handled = true;
      jumpToAltFormats();
    } else if (itemId == R.id.menu_magazine_outline_view) {
      handled = true;
      showMagazineOutlineMode();
    } else if (itemId == R.id.menu_text_size) {
      handled = true;
      showTextSizeDialog();
    } else if (itemId == R.id.menu_translate) {
      handled = translateHandler.handleClick(item);
    } else if (itemId == R.id.menu_share) {
      handled = handleShareItemClicked(item);
    } else if (itemId == R.id.menu_save_for_later) {
      handled = handleSaveForLaterItemClicked(item);
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    if (handled) {
      restartHideChrome();
    }
    return handled;
  }

  private void updateOptionsMenu(Menu menu) {
    // Runs from onPrepareOptionsMenu and from didShowView on every page change, so menu items
    // follow the entry on screen. A null menu, meaning none was created yet, is skipped.
    LOGD.d("updateOptionsMenu %s", menu);

    // This method is used to update the translate menu as well as handle our menu which
    // should be updated on every post/section change.
    if (menu != null) {
      // Update the action mode share menu with service providers via ShareActionProvider.
      updateShareMenu(menu);
      translateHandler.updateMenu(menu);
      updateAltFormatMenu(menu);
      updateSaveForLaterMenu(menu);
      menu.findItem(R.id.menu_text_size).setVisible(
          !currentPostDisplayOptions.suppressTextSizeControls);
      menu.findItem(R.id.menu_magazine_outline_view).setVisible(
          showMagazineOutlineViewMenuItem);
    }
  }

  @TargetApi(14)
  private void setupShareMenu(Menu menu) {
    LOGD.d("setupShareMenu");
    MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
    if (shareMenuItem != null) {
      shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      currentShareParams = null;
    }
  }

  /**
   * Visibility follows the share parameters every time, but the share provider is rebuilt only
   * when getUpdatedShareIntentBuilder returns a builder, which happens only when the parameters
   * changed. The provider is configured in a runnable posted to asyncHelper, and its sub-menu
   * listener holds the chrome open while the share list is showing.
   */
  private void updateShareMenu(Menu menu) {
    LOGD.d("updateShareMenu");
    if (menu != null) {
      final MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
      if (shareMenuItem != null) {
        PostSummary ps = getCurrentPostSummary();
        ShareParams shareParams = getShareParams(ps);
        final ShareCompat.IntentBuilder shareIntentBuilder =
            getUpdatedShareIntentBuilder(shareParams, false);
        shareMenuItem.setVisible(shareParams != null);
        if (shareIntentBuilder != null) {
          LOGD.d("share params have changed; rebuilding menu");
          // Configure the menu item asynchronously through the asyncHelper Handler.
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              ShareActionProvider shareSubMenuProvider =
                  ActionBarSherlockShareCompat.configureMenuItem(
                      shareMenuItem,
                      shareIntentBuilder,
                      EditionActivity.this);
              if (shareSubMenuProvider != null) {
                shareSubMenuProvider.setSubUiVisibilityListener(
                    new ActionProvider.SubUiVisibilityListener() {
                      @Override
                      public void onSubUiVisibilityChanged(boolean isVisible) {
                        if (isVisible) {
                          cancelHideChrome();
                        } else {
                          if (gotoMenu.getVisibility() != View.VISIBLE) {
                            hideChromeSoon();
                          }
                        }
                      }
                    });
              }
            }
          });
        }
      }
    }
  }

  /**
   * Uses an intent already attached to the item first. Otherwise it forces a builder with
   * updateEvenIfParamsAreUnchanged true, because unchanged parameters would give null, and opens a
   * chooser. It returns false when there is nothing to share.
   */
  private boolean handleShareItemClicked(MenuItem item) {
    boolean handled = true;
    Intent shareIntent = null;
    shareIntent = item.getIntent();
    if (shareIntent == null) {
      ShareCompat.IntentBuilder shareIntentBuilder =
          getUpdatedShareIntentBuilder(getShareParams(getCurrentPostSummary()), true);
      if (shareIntentBuilder != null) {
        shareIntent = shareIntentBuilder.createChooserIntent();
      }
    }
    if (shareIntent != null) {
      startActivity(shareIntent);
    } else {
      handled = false;
    }
    return handled;
  }

  /**
   * Magazines only. The switch is offered only when the current section is known and the post
   * reported at least one alternate format. A section linked to an image section reads as text, so
   * it offers the original pages; one linked to a text section offers flowing text. The menu item
   * and the floating button get the same label.
   */
  private void updateAltFormatMenu(Menu menu) {
    if (DotsDepend.isMagazines()) {
      MenuItem textViewItem = menu.findItem(R.id.menu_text_view);
      altFormatAvailable = false;
      String sectionId = getCurrentSectionId();
      Section s = sectionId == null ? null : DotsDepend.appDesignCache().getSection(appId, sectionId);
      if (s != null && currentPostDisplayOptions.altFormats.size() > 0) {
        if (s.hasCorrespondingImageSectionId()) {
          textViewItem.setTitle(R.string.magazines_view_original_pages);
          altFormatButton.setText(R.string.magazines_view_original_pages);
          altFormatAvailable = true;
        } else if (s.hasCorrespondingTextSectionId()) {
          textViewItem.setTitle(R.string.magazines_view_flowing_text);
          altFormatButton.setText(R.string.magazines_view_flowing_text);
          altFormatAvailable = true;
        }
      }
      textViewItem.setVisible(altFormatAvailable);
      textViewItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
  }

  private ShareCompat.IntentBuilder getUpdatedShareIntentBuilder(ShareParams shareParams,
      boolean updateEvenIfParamsAreUnchanged) {
    ShareCompat.IntentBuilder shareIntentBuilder = null;
    if ((shareParams != null)
        && (updateEvenIfParamsAreUnchanged
            || !Objects.equal(shareParams, currentShareParams))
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
   * findItem is not null-checked here because this runs before onCreateOptionsMenu removes the
   * item for magazines.
   */
  private void setupSaveForLaterMenu(Menu menu) {
    LOGD.d("setupSaveForLaterMenu");
    MenuItem saveForLaterMenuItem = menu.findItem(R.id.menu_save_for_later);
    saveForLaterMenuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return handleSaveForLaterItemClicked(item);
      }
    });
  }

  /**
   * The item is hidden when no post is on screen or when a section TOC is on screen; otherwise its
   * icon and title show whether the current post is already saved.
   */
  private void updateSaveForLaterMenu(Menu menu) {
    LOGD.d("updateSaveForLaterMenu");
    if (menu != null) {
      MenuItem saveForLaterMenuItem = menu.findItem(R.id.menu_save_for_later);
      if (saveForLaterMenuItem == null) {
        LOGD.d("No save for later menu item found");
        return;
      }
      if (currentLocation.postId == null ||
          currentLocation.entryType == EntryAdapter.EntryType.SECTION_TOC) {
        saveForLaterMenuItem.setVisible(false);
        return;
      }
      saveForLaterMenuItem.setVisible(true);
      if (savedPostCache.isPostSaved(currentLocation.postId)) {
        saveForLaterMenuItem.setIcon(R.drawable.menu_save_for_later_saved);
        saveForLaterMenuItem.setTitle(R.string.save_for_later_saved);
      } else {
        saveForLaterMenuItem.setIcon(R.drawable.menu_save_for_later);
        saveForLaterMenuItem.setTitle(R.string.save_for_later);
      }
    }
  }

  /**
   * Toggles the saved state of the current post and updates the item to match; a toast appears
   * only on save. It returns false when there is no post id, so onOptionsItemSelected does not
   * restart the chrome timer.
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
        Toast.makeText(this, getString(R.string.saved_for_later, getString(R.string.saved_post_edition_title)), Toast.LENGTH_SHORT).show();
      }
      handled = true;
    }
    return handled;
  }

  /**
   * Maps each format to the other. Any value besides TEXT and REPLICA throws, so callers must pass
   * one of the two.
   */
  private static AltFormat.PostFormat flipPostFormat(AltFormat.PostFormat format) {
    switch (format) {
      case REPLICA:
        return AltFormat.PostFormat.TEXT;
      case TEXT:
        return AltFormat.PostFormat.REPLICA;
      default:
        throw new IllegalArgumentException("Unrecognized PostFormat");
    }
  }


  /**
   * Returns null for any activity that is not an EditionActivity, so callers need no cast or type
   * check.
   */
  public static ChromeBarLightsOn getChromeBar(Activity a) {
    return a instanceof EditionActivity ? ((EditionActivity) a).chromeBarLightsOn : null;
  }

  public String getCurrentSectionId() {
    return currentLocation == null ? null : currentLocation.sectionId;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      DotsInstrumentation.after(DotsInstrumentation.ScenarioTag.SHOW_EDITION);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Cancels any pending hide before scheduling a new one, so only one hide is queued, and extends
   * the keep-screen-on window as a side effect.
   */
  private void restartHideChrome() {
    cancelHideChrome();
    hideChromeSoon();
    renewWakeLock();
  }

  @Override
  public void showChromeBar() {
    asyncHelper.postDelayed(showChromeRunnable, 0);
    audioControlBar.showIfAudioDataAvailable();
  }

  /**
   * Shows the top chrome now, fades in the bottom bar when it should appear and hides the
   * alternate-format button it would overlap. It then starts the hide timer.
   */
  private final Runnable showChromeRunnable = new Runnable() {
    @Override
    public void run() {
      showChromeBarNow();
      if (chromeBarLightsOn.shouldShow()) {
        // Fade the bar in.
        chromeBarLightsOn.clearAnimation();
        AnimationUtil.fade(chromeBarLightsOn, 100, AnimationUtil.FADE_IN, null);
        chromeBarLightsOn.setEnabled(true);
        hideAltFormatButton();
      }
      restartHideChrome();
    }
  };

  @Override
  public void hideChromeBar() {
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBar();
    hideBottomChromeBar();
    cancelHideChrome();
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Fades the bar only when it is visible, but always disables it so it stops taking input during
   * the fade.
   */
  private void hideBottomChromeBar() {
    if (chromeBarLightsOn.getVisibility() == View.VISIBLE) {
      chromeBarLightsOn.clearAnimation();
      AnimationUtil.fade(chromeBarLightsOn, 100, AnimationUtil.FADE_OUT, null);
    }
    chromeBarLightsOn.setEnabled(false);
  }

  @Override
  protected void hideChromeBarNow() {
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBarNow();
    // The animation on chromeBarLightsOn can screw up the visibility flags above if it's invoked
    // while the animation for showing it's happening.
    chromeBarLightsOn.clearAnimation();
    chromeBarLightsOn.setVisibility(View.INVISIBLE);
    chromeBarLightsOn.setEnabled(false);
    syncProgressBar.setVisibility(View.INVISIBLE);
    audioControlBar.hide();
  }


  /**
   * Uses the view's keep-screen-on flag, not a system wake lock. Any earlier timeout is removed
   * first, so the flag drops 6 minutes after the latest renewal rather than the first.
   */
  private void renewWakeLock() {
    editionView.setKeepScreenOn(true);
    asyncHelper.removeCallbacks(screenTimeout);
    asyncHelper.postDelayed(screenTimeout, WAKE_LOCK_DURATION_MILLIS);
  }

  /**
   * Called from onPause, so the screen can sleep once the activity is not in front, and the
   * pending timeout is dropped.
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
  protected void setStatusBarDefaultState(View v) {
    super.setStatusBarDefaultState(v);
    if (!startWithShownChromeBar) {
      hideChromeBarNow();
    }
  }

  public PostFormat getCurrentPostFormat() {
    return currentLocation.currentPostFormat;
  }

  // Create a dialog with entries for all available text alternates
  // for the current post.
  private void jumpToAltFormats() {
    List<AltFormat> altFormats = currentPostDisplayOptions.altFormats;
    if (altFormats.size() == 0) {
      Toast.makeText(this,
          getResources().getString(R.string.text_view_is_unavailable), Toast.LENGTH_LONG).show();
      return;
    }
    if (altFormats.size() == 1) {
      jumpToAltFormat(altFormats.get(0));
      return;
    }
    List<CharSequence> charSequences = Lists.newArrayList();
    final List<AltFormat> jumpToAltFormats = Lists.newArrayList();
    for (int i = 0; i < altFormats.size(); i++) {
      AltFormat altFormat = altFormats.get(i);

      // If we find a replica jump directly to it, otherwise add a dialog menu item for it.
      if (altFormat.getFormat() == PostFormat.REPLICA) {
        jumpToAltFormat(altFormat);
        return;
      } else if (altFormat.getType() == DotsShared.ObjectIdProto.Type.POST) {
        PostSummary ps = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), null);
        if (ps != null) {
          charSequences.add(ps.getTitle());
          jumpToAltFormats.add(altFormat);
        }
      } else if (altFormat.getType() == DotsShared.ObjectIdProto.Type.SECTION) {
        Section s = DotsDepend.appDesignCache().getSection(getCurrentAppId(), altFormat.getObjectId());
        if (s != null) {
          charSequences.add(s.getName());
          jumpToAltFormats.add(altFormat);
        }
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.magazines_view_flowing_text_dialog_title);
    builder.setItems(charSequences.toArray(new CharSequence[0]),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
              // Guards the click index against the target list before use.
              if (item >= 0 && item < jumpToAltFormats.size()) {
                jumpToAltFormat(jumpToAltFormats.get(item));
              }
            }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Maps the target format to the analytics action name; any other format logs a warning and
   * reports "unknown".
   */
  private String getAnalyticsActionFromAltFormat(AltFormat altFormat) {
    String action;
    if (altFormat.getFormat() == PostFormat.TEXT) {
      action = "switchtotext";
    } else if (altFormat.getFormat() == PostFormat.REPLICA) {
      action = "switchtoreplica";
    } else {
      // This should never happen.
      LOGD.w("Unrecognized altFormat.getFormat()");
      action = "unknown";
    }
    return action;
  }

  // Jumps to the specified alternate format (e.g. flowing text into replica).
  private void jumpToAltFormat(final AltFormat altFormat) {
    if (altFormat != null) {
      final PostSummary ps = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), null);
      if (ps != null) {
        track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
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
   * labels and values are parallel arrays. The checked row is the stored size's index in values,
   * and indexOf returns -1 when the stored string is not one of them, which leaves no row checked.
   * A tap stores the matching value string and closes the dialog.
   */
  private void showTextSizeDialog() {
    final CharSequence[] labels = new CharSequence[]{
      getString(R.string.font_size_small),
      getString(R.string.font_size_medium),
      getString(R.string.font_size_large)
    };
    final CharSequence[] values = new CharSequence[]{"small", "medium", "large"};
    final LocalPreferences prefs = DotsDepend.prefs();
    CharSequence curSize = prefs.getEntryFontSizeString();
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.text_size))
        .setSingleChoiceItems(
            labels,
            Arrays.asList(values).indexOf(curSize),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < values.length) {
                  prefs.setEntryFontSize(values[which].toString());
                  dialog.dismiss();
                }
              }
            });
    builder.show();
  }

  /**
   * Read once from resources in onCreate; it gates both the outline menu item and
   * showMagazineOutlineMode.
   */
  private boolean enableMagazinesOutlineMode;
  /**
   * Recomputed by updateScrubberView on section changes, and used by both menu paths to show the
   * outline item.
   */
  private boolean showMagazineOutlineViewMenuItem;
  /**
   * -2 means no entry has been shown yet. getCurrentPostSummary and onGroupCountChange require
   * values of at least 0, so nothing indexes the adapter before didShowView sets them.
   */
  private int editionPositionIndex = -2;
  private int editionGroupIndex = -2;

  /**
   * Does nothing unless outline mode is enabled and a section is on screen. The intent passes the
   * section, the current position and the post's orientation flags, so the outline view opens at
   * the same place with the same orientation limits.
   */
  private void showMagazineOutlineMode() {
    if (enableMagazinesOutlineMode && getCurrentSectionId() != null) {
      final Intent outlineModeIntent = new Intent(this, MagazinesOutlineModeActivity.class);
      outlineModeIntent.putExtra(EDITION_KEY_APP_ID, appId);
      outlineModeIntent.putExtra(EDITION_KEY_SECTION_ID, getCurrentSectionId());
      outlineModeIntent.putExtra("editionPositionIndex", editionPositionIndex);
      String appFamilyId = ObjectId.tryFindIdOfType(appId, ObjectIdProto.Type.APP_FAMILY);
      outlineModeIntent.putExtra("appFamilyId", appFamilyId);
      outlineModeIntent.putExtra("hasLandscape", currentPostDisplayOptions.hasLandscape);
      outlineModeIntent.putExtra("hasPortrait", currentPostDisplayOptions.hasPortrait);
      startActivity(outlineModeIntent);
    }
  }

  /**
   * Registers the result handler for media offset picks. A result with a field id and an offset of
   * 0 or more is passed to the current web view as a JavaScript call.
   */
  private void setupActivity() {
    DotsDepend.webViewTracker().enterActivity();
    // This request carries the media position back into the current web view.
    setResultHandlerForActivityCode(Navigator.PICK_MEDIA_OFFSET_REQUEST,
        new DotsActivity.ActivityResultHandler() {
          @Override
          public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Get the fieldId and offset information back from the media activity.
            if (requestCode == Navigator.PICK_MEDIA_OFFSET_REQUEST
                && resultCode == Activity.RESULT_OK && data != null) {
              String fieldId = data.getExtras().getString("fieldId");
              int offset = data.getExtras().getInt("offset", -1);
              pagedWidgetList.getCurrentView();
              if (!Strings.isNullOrEmpty(fieldId) && offset >= 0) {
                // Escape the field id so it stays inside the quoted JavaScript string.
                String escapedFieldId = fieldId.replace("\\", "\\\\").replace("'", "\\'");
                String js = String.format("dots.store.updateMediaOffset('%s', %d);", escapedFieldId,
                    offset);
                // Covers the cast as well as the script, since the current view may not be a
                // DotsWebView; any failure is only logged.
                try {
                  ((DotsWebView) pagedWidgetList.getCurrentView()).executeStatements(js);
                } catch (Exception e) {
                  LOGD.w("Exception executing javascript:" + js, e);
                }
              }
            }
          }
        });
  }

  /**
   * The lights-on bar buttons restart the hide timer because that bar is part of the timed chrome;
   * the lights-out buttons do not. The progress listener moves to the new app id only when it
   * differs from the registered one.
   */
  private void setupChrome() {
    // Add chrome bar buttons.
    lightsOnGotoButton = chromeBarLightsOn.addLeftIcon(Icon.GOTO, new OnClickListener() {
      @Override
      public void onClick(View v) {
        restartHideChrome();
        showGoto();
      }
    });
    lightsOffGotoButton = chromeBarLightsOut.addLeftIcon(Icon.GOTO, new OnClickListener() {
      @Override
      public void onClick(View v) {
        showGoto();
      }
    });
    View audioButton = new AudioButton(this);
    audioButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (audioControlBar.isShowing()) {
          hideChromeBar();
        } else {
          showChromeBar();
        }
      }
    });
    chromeBarLightsOut.addLeftIcon(audioButton);
    chromeBarLightsOn.addRightIcon(Icon.NEXT, new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (skipToNextPost()) {
          restartHideChrome();
        }
      }
    });
    chromeBarLightsOut.addRightIcon(Icon.NEXT, new OnClickListener() {
      @Override
      public void onClick(View v) {
        skipToNextPost();
      }
    });
    // Rebuild sync progress args.
    if (!Objects.equal(syncProgressAppId, appId)) {
      unregisterProgressBar();
      syncProgressAppId = appId;
      registerProgressBar();
    }
    // Hack to keep the chrome bar visible during a thumbnail scrolling drag.
    chromeBarLightsOn.setScrubberViewOnTouchListener(new OnTouchListener() {
      // Returns false so the scrubber still receives and handles the drag; the touch only restarts
      // the hide timer.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        restartHideChrome();
        return false;
      }
    });
    chromeBarLightsOn.setShouldShowFullContent(DotsDepend.isMagazines());
  }

  /**
   * Created lazily by showGoto, and checkState allows it only once. The saved-posts edition gets
   * its own section provider, and the adapter is fixed to the REPLICA filter with the current
   * appId.
   */
  private void setupGotoMenuEditionAdapter() {
    Preconditions.checkState(gotoMenuEditionAdapter == null);
    SectionEntryAdapterProvider gotoMenuSectionEntryAdapterProvider =
        SavedPostCache.isSavedPostEdition(appId) ? new SavedPostEditionSectionEntryAdapterProvider(this) :
            new SectionEntryAdapterProvider(this, true /* goto menu */);
    gotoMenuEditionAdapter = new EditionTreeAdapter(this, gotoMenuSectionEntryAdapterProvider);
    gotoMenuEditionAdapter.setFilter(PostFormat.REPLICA);
    gotoMenuEditionAdapter.setAppId(appId);
  }

  /**
   * Lets a caller create or repoint the static adapter before the activity starts, so onCreate
   * reuses it with its loaded data instead of building a new one.
   */
  public static void warmupEditionAdapter(Context context, String appId) {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(context);
    }
    LOGD.d("warmupEditionAdapter editionAdapter.setAppId(%s)", appId);
    editionAdapter.setAppId(appId);
  }

  /**
   * Both static helpers do nothing until an adapter exists, so they are safe to call before any
   * edition has been opened.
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

  public static String getCurrentlyReadingAppId() {
    return instance == null ? null : instance.appId;
  }

  /**
   * The shared static adapter survives activity re-creation, so only its filter is reset here:
   * always the flip of the format to be read. The observer turns adapter data changes into view
   * reloads and pending jumps.
   */
  private void setupEditionAdapter() {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(this);
    }
    if (pendingLocation.currentPostFormat != null) {
      editionAdapter.setFilter(flipPostFormat(pendingLocation.currentPostFormat));
    } else {
      editionAdapter.setFilter(flipPostFormat(currentLocation.currentPostFormat));
    }
    treeDataSetObserver = new TreeDataSetObserver() {
      @Override
      public void onGroupInvalidated(int groupIndex) {
        onGroupChanged(groupIndex);
      }

      // Finds the group of the pending section, or of the current one. If it is absent, it waits
      // while loading and falls back to group 0 when loading is done. It reloads at the remembered
      // position only when that group's data is present, an entry has been shown and the position
      // still exists in the group.
      @Override
      public void onGroupCountChange() {
        LOGD.d("onGroupCountChange - %s", pendingLocation);

        int idx = findEditionSectionIndex(pendingLocation.sectionId != null
            ? pendingLocation.sectionId
            : currentLocation.sectionId);
        LOGD.d("onGroupCountChange - new group count %d, found pending group: %d",
            editionAdapter.getGroupCount(), idx);

        if (idx == -1) {
          if (editionAdapter.isLoading()) {
            return;
          }
          idx = 0;
        }

        // if we have a page that is pending being loaded the content is not ready for a refresh
        if (!editionAdapter.isDataPending(idx) && editionPositionIndex >= 0) {
          int position = editionPositionIndex;
          int childCount = editionAdapter.getChildCount(idx);
          LOGD.d("onGroupCountChange - position %d - childCnt %d", editionPositionIndex, childCount);
          if (editionPositionIndex >= childCount) {
            // we currently are looking at an incorrect page position,
            // which is not yet available, wait with reloading.
            if (pendingLocation.postId == null && currentLocation.postId != null) {
              if (editionAdapter.isDataPending(idx)) {
                pendingLocation.postId = currentLocation.postId;
                LOGD.d("onGroupCountChange pendingLocation.postId - %s", pendingLocation.postId);
              }
            }
          } else {
            pagedWidgetList.reloadViews(idx, position);
          }
        } else {
          LOGD.d("onGroupCountChange data pending, editionPositionIndex: %d",
              editionPositionIndex);
        }
      }

      // For the group on screen it first tries the pending post, restoring its page fraction.
      // Otherwise it relocates the current post, and skips the full reload when the position and
      // entry version are unchanged. For other groups it retries a pending section entry, or
      // refreshes offscreen pages when the changed group neighbours the visible edge.
      @Override
      public void onGroupChanged(int groupIndex) {
        LOGD.d("onGroupChanged - editionGroupIdx %d - groupIdx %d", editionGroupIndex, groupIndex);
        if (groupIndex == editionGroupIndex) {
          int idx = -1;
          if (pendingLocation.postId != null) {
            idx = findEditionPostIndex(editionGroupIndex, pendingLocation.postId);
            LOGD.d("onGroupChanged - pendingLocation postIndex - %d", idx);
          }
          if (idx >= 0) {
            // The fraction is read before clear(), which resets pendingLocation.pageLocation.
            float pageFraction = pendingLocation.pageLocation.getNonNullPageFraction();
            LOGD.d("pendingLocation.clear onGroupChanged");
            pendingLocation.clear();

            pagedWidgetList.reloadViews(editionGroupIndex, idx);
            // restore the original page between jumps to translated versions
            View currentView = pagedWidgetList.getCurrentView();
            if (currentLocation.pageLocation.hasValidPageFraction() && currentView instanceof DotsWidget) {
              currentLocation.pageLocation.setPageFraction(pageFraction);
              ((DotsWidget) currentView).scrollToPageLocation(currentLocation.pageLocation);
            }
            return;
          }

          boolean reloadViews = true;

          // editionPIndex could have been changed for the same post.
          LOGD.d("onGroupChanged - editionPositionIndex %d", editionPositionIndex);
          int position = editionPositionIndex;
          if (currentLocation.postId != null) {
            // try to find the correct position for the post
            position = findEditionPostIndex(editionGroupIndex, currentLocation.postId);

            // if the currentPost is not in the new index, it will be added at the top => 0.
            if (position < 0) {
              position = 0;
            }
          }
          // Clamps to the first entry when the group shrank below the remembered index.
          if (position >= editionAdapter.getChildCount(editionGroupIndex)) {
            position = 0;
          }
          if (position == editionPositionIndex) {
            // we have the source index already set, but just to verify that this page actually
            // represents the same content which is currently being displayed, we check
            // the version on the post.
            int version = editionAdapter.getChildEntryVersion(editionGroupIndex, position);
            if (version == currentLocation.version) {
              reloadViews = false;
              LOGD.d("Avoid reload");
            }
          }
          if (reloadViews) {
            pagedWidgetList.reloadViews(editionGroupIndex, position);
          } else {
            pagedWidgetList.reloadOffscreenViews();
          }
        } else if (pendingLocation.postId != null && pendingLocation.sectionId != null &&
            pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          LOGD.d("onGroupChanged jumping!");
          // Example: the user sits at group 3, position 0, and group 2 changes. Then 2 + 1 == 3
          // and the offscreen pages are reloaded, since the page before the current one belongs to
          // group 2.
          findAndJumpToPendingPost();
        } else if (groupIndex + 1 == editionGroupIndex && editionPositionIndex == 0) {
          // This is a special case where the offscreen pages of the previous section need to reloaded.
          LOGD.d("onGroupChanged reloading offscreen!");
          pagedWidgetList.reloadOffscreenViews();
        } else if (groupIndex - 1 == editionGroupIndex) {
          int groupCount = editionAdapter.getChildCount(editionGroupIndex);
          LOGD.d("onGroupChanged groupCount - %d", groupCount);
          if (editionPositionIndex + 1 == groupCount) {
            pagedWidgetList.reloadOffscreenViews();
          }
        }
      }
    };
  }

  /**
   * Resets the pages-read tracking and wires the paged list to the static adapter. The delegate's
   * callbacks are where currentLocation, menus, bookmarks and analytics follow what is on screen.
   */
  private void setupPagedWidgetList() {
    readingActivityTracker.resetPagesRead();
    pagedWidgetList.enableLayoutOverlap(true);
    pagedWidgetList.setSaveEnabled(false);
    pagedWidgetList.setDelegate(new PagedWidgetListDelegate() {
      private int lastGroup = -1;
      private String prevPageKey;

      @Override
      public int getGroupCount() {
        return editionAdapter.getGroupCount();
      }

      @Override
      public int getViewCount(int groupIndex) {
        return editionAdapter.getChildCount(groupIndex);
      }

      @Override
      public View getView(int groupIndex, int childIndex, LayoutContext layoutContext) {
        return editionAdapter.getEntryView(groupIndex, childIndex, EditionActivity.this, layoutContext);
      }

      @Override
      public void didShowView(int groupIndex, int viewIndex) {
        LOGD.d("didShowView(%d, %d)", groupIndex, viewIndex);
        readingActivityTracker.resetCurrentPages();
        renewWakeLock();
        updateOptionsMenu(getOptionsMenu());
        if (groupIndex != lastGroup) {
          // Track the view when leaving a section that has a linked alternate section.
          Section previousSection = lastGroup == -1 ? null : editionAdapter.getSection(lastGroup);
          lastGroup = groupIndex;
          final String sectionId = getCurrentSectionId();
          final Section s = previousSection;
          if (s != null &&
              (s.hasCorrespondingImageSectionId() || s.hasCorrespondingTextSectionId()) ) {
            final PostSummary ps = getCurrentPostSummary();
            if (ps != null) {
              DotsActivity.track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
                @Override
                public AnalyticsEvent get() {
                  return
                      AnalyticsEventBuilder.newViewEvent(getApp(), sectionId, s.getName(), ps, 0)
                          .addAdditionalData(NameValuePair.newBuilder().setName("linkedSection").setValue(Boolean.toString(true)))
                          .build();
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
        String previousSectionId = currentLocation.sectionId;
        currentLocation.sectionId = editionAdapter.getGroupId(groupIndex);
        Section section = editionAdapter.getSection(groupIndex);
        // Section-level state is recomputed only when the section id changes; within the same
        // section only the navigator's home post is updated.
        if (!Objects.equal(previousSectionId, currentLocation.sectionId)) {
          currentLocation.currentPostFormat = getPostFormatForSection(section);

          // If section does not have display style "none", then notify Navigator of current location.
          if (section == null || util.getDisplayStyle(section) != DisplayStyle.NONE) {
            navigator.setDesiredHomeSectionAndPost(currentLocation.sectionId, currentLocation.postId);
          }

          if (DotsDepend.isMagazines()) {
            updateScrubberView(appId, currentLocation.sectionId);
          }

          // Update goto button state.
          int gotoButtonVisibility = (section == null || !section.getHiddenGotoMenu()) ?
              View.VISIBLE : View.GONE;
          if (lightsOffGotoButton != null) {
            lightsOffGotoButton.setVisibility(gotoButtonVisibility);
          }
          if (lightsOnGotoButton != null) {
            lightsOnGotoButton.setVisibility(gotoButtonVisibility);
          }
        } else if (section == null || util.getDisplayStyle(section) != DisplayStyle.NONE) {
          navigator.setDesiredHomePost(currentLocation.postId);
        }
        saveReadingPosition();
        markAsRead();
        configureForPostDisplayOptions(postDisplayOptions.get(currentLocation.postId));

        hasShownCurrentAltFormatButton = false;

        // Full-screen mode is dropped on TOCs and placeholders, since only section entries support
        // it.
        if (currentLocation.entryType != EntryType.SECTION_ENTRY) {
          setFullScreen(false);
        }

        // Update the menu scrubber
        if (chromeBarLightsOn.shouldShowFullContent()) {
          chromeBarLightsOn.setPageCount(editionAdapter.getChildCount(editionGroupIndex));
          chromeBarLightsOn.setPageCountIsFinal(true);
          chromeBarLightsOn.setPageNumber(viewIndex);
        }
        chromeBarLightsOn.scrollThumbnailScrubberTo(viewIndex);

        // Show user data collection dialog if necessary.
        checkUserDataCollection();
      }

      // Only section entries are tracked, and each postId:pageIndex pair is sent once. Example:
      // post p, page 0 gives "p:0", and a repeated callback for that page is skipped. The event
      // carries the page number 1-based (pageIdx + 1).
      public void trackPageView(int pageIndex) {
        LOGD.d("trackPageView(%d)", pageIndex);
        final DotsShared.Application app = getApp();
        if (app != null) {
          switch (currentLocation.entryType) {
            case SECTION_ENTRY:
              final PostSummary ps = getCurrentPostSummary();
              if (ps != null) {
                final String sectionName = editionAdapter.getGroupDisplayName(editionGroupIndex);
                String pageviewSignature = ps.getPostId() + ":" + pageIndex;
                if (!lastTrackedPageviewSignature.equals(pageviewSignature)) {
                  lastTrackedPageviewSignature = pageviewSignature;
                  final int pageIdx = pageIndex;
                  DotsActivity.track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
                    @Override
                    public AnalyticsEvent get() {
                      return
                          AnalyticsEventBuilder.newViewEvent(app, currentLocation.sectionId, sectionName, ps,
                              pageIdx + 1).build();
                    }
                  });
                }
              }
              break;

            default:
              break;
          }
        }
      }

      @Override
      public void subpageDidChange(int subpageIndex, int subpageCount, boolean isPageCountFinal) {
        LOGD.d("subpageDidChange(%d, %d, %s)", subpageIndex, subpageCount, isPageCountFinal);
        renewWakeLock();
        int currentPageIndex = 0;
        int currentPageCount = 1;
        if (subpageCount > 1) {
          currentPageIndex = subpageIndex;
          currentPageCount = subpageCount;
        }
        if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
          readingActivityTracker.onViewPage(currentPageIndex);
        }
        updateBookmark(currentPageIndex, currentPageCount);
        chromeBarLightsOut.setVisibility(
            currentLocation.entryType == EntryType.PLACEHOLDER ||
            chromeBarLightsOn.shouldShow() ?
                View.INVISIBLE : View.VISIBLE);
        if (currentLocation.entryType == EntryType.SECTION_TOC &&
            !editionAdapter.hasPages(editionGroupIndex, editionPositionIndex)) {
          chromeBarLightsOut.setPageCount(1);
        } else if (isPageCountFinal ||
            currentLocation.entryType == EntryType.SECTION_ENTRY) {
          chromeBarLightsOut.setPageCountIsFinal(isPageCountFinal);
          chromeBarLightsOut.setPageCount(currentPageCount);
          chromeBarLightsOut.setPageNumber(currentPageIndex);
          if (!chromeBarLightsOn.shouldShowFullContent()) {
            chromeBarLightsOn.setPageCountIsFinal(isPageCountFinal);
            chromeBarLightsOn.setPageCount(currentPageCount);
            chromeBarLightsOn.setPageNumber(currentPageIndex);
          }
        }
        if (isPageCountFinal) {
          trackPageView(currentPageIndex);
        }
        // Example key: "SECTION_ENTRY:2:5:0". The "pageview" notification is sent only when this
        // key changes, and carries the 1-based subpage number.
        String pageKey = Joiner.on(':').join(currentLocation.entryType, editionGroupIndex,
            editionPositionIndex, subpageIndex);
        if (subpageIndex >= 0 && currentLocation.entryType == EntryType.SECTION_ENTRY &&
            !pageKey.equals(prevPageKey)) {
          prevPageKey = pageKey;
          View currentView = pagedWidgetList.getCurrentView();
          if (currentView instanceof EventSupport) {
            ((EventSupport) currentView).notify("pageview", subpageIndex + 1);
          }
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;
    pagedWidgetList.setDelegate(null);
    editionAdapter.unregisterDataSetObserver(treeDataSetObserver);
    if (gotoMenuEditionAdapter != null) {
      gotoMenuEditionAdapter.close();
    }
    if (dataCollectionDialog != null) {
      dataCollectionDialog.dismiss();
    }
    syncUtil.requestAnalyticsSync();
    DotsDepend.webViewTracker().exitActivity();
  }

  @Override
  protected void onPause() {
    super.onPause();
    pagedWidgetList.notify("pause");

    releaseWakeLock();

    unregisterProgressBar();

    asyncHelper.cancelAll();
    translateHandler.cancelAll();
    savedPostCache.commitDirtyValues(true, true);
    saveReadingPosition();
    saveStateToPreferences();
    saveReadingPosition = false;
    DotsDepend.freeNativeBodyMemory();
  }

  /**
   * Back-filled launches also store the home screen's category, app, section and post, so home can
   * return to this edition. That happens only when the app family summary is cached; the current
   * location is written every time.
   */
  private void saveStateToPreferences() {
    // If we backfilled the back stack, we want to make sure we save
    // the first entry so that the Home can return to it.
    if (backFillBackStack) {
      String appFamilyId = ObjectId.tryFindIdOfType(currentLocation.appId, ObjectIdProto.Type.APP_FAMILY);
      AppFamilySummary appFamilySummary = null;
      if (appFamilyId != null) {
        appFamilySummary = DotsDepend.appFamilySummaryCache().get(appFamilyId);
      }
      if (appFamilySummary != null) {
        DotsCategory category = DotsCategory.getCategory(appFamilySummary.getCategory());
        prefs.setInt("currentsHomeCurrentCategory", category.ordinal());
        prefs.setString("currentsHomeCurrentAppId", currentLocation.appId);
        prefs.setInt("currentsHomeCurrentAppPage", 0);
        prefs.setString("currentsHomeCurrentSectionId", currentLocation.sectionId);
        prefs.setString("currentsHomeCurrentPostId", currentLocation.postId);
      }
    }
    // Always record whatever our current location is.
    prefs.setString("currentsEditionEntryType", currentLocation.entryType == null ? null
        : currentLocation.entryType.toString());
    prefs.setString("currentsEditionAppId", currentLocation.appId);
    prefs.setString("currentsEditionSectionId", currentLocation.sectionId);
    prefs.setString("currentsEditionPostId", currentLocation.postId);
    prefs.setString("currentsEditionPageLocation", currentLocation.pageLocation.toString());
    LOGD.i("savingCurrentLocation: %s", currentLocation);
  }

  /**
   * Magazines don't record read state here; other apps mark the post as read as soon as it is
   * shown.
   */
  private void markAsRead() {
    if (!DotsDepend.isMagazines() && currentLocation.postId != null) {
      postReadStateSyncableContent.saveReadStateToPost(currentLocation.postId, true, true);
    }
  }

  /**
   * Magazines only, after the gate opens, and only with both a section and a post. Placeholders
   * are skipped. A section entry writes an encoded ReadingPosition, sets the local dirty flag and
   * the client time, and clears the server-dirty flag. Any other entry type nulls the position
   * column.
   */
  private void saveReadingPosition() {
    if (DotsDepend.isMagazines() && saveReadingPosition && currentLocation.sectionId != null &&
        currentLocation.postId != null) {
      if (currentLocation.entryType != null && currentLocation.entryType == EntryType.PLACEHOLDER) {
        LOGD.d("Not saving reading position because current post is not an entry.");
        return;
      }

      LOGD.d("saveReadingPosition for app id %s, %s", currentLocation.appId, currentLocation.entryType.name());
      final ContentValues values = new ContentValues();
      if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
        ReadingPosition position = ReadingPosition.newBuilder()
        .setAppId(currentLocation.appId)
        .setSectionId(currentLocation.sectionId)
        .setPostId(currentLocation.postId)
        .setEntryType(currentLocation.entryType.name())
        .setPageFraction(currentLocation.pageLocation.getNonNullPageFraction())
        .setPostFormat(currentLocation.currentPostFormat.name())
        .build();
        values.put(APP_READING_POSITION_COLUMN.name, position.toByteArray());
        values.put(APP_READING_POSITION_DIRTY_COLUMN.name, 1);
        values.put(APP_READING_POSITION_CLIENT_TIME_COLUMN.name, System.currentTimeMillis());
        values.put(APP_SERVER_POSITION_DIRTY.name, 0);
      } else {
        values.putNull(APP_READING_POSITION_COLUMN.name);
      }
      // The row update runs on the database-write queue, off the main thread; the values are built
      // beforehand on the calling thread.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        public void doInBackground() {
          ContentResolver contentResolver = getContentResolver();
          contentResolver.update(DatabaseConstants.Editions.getApplicationUri(currentLocation.appId), values, null, null);
        }
      }.execute();
    }
  }

  /**
   * Reads both stored positions in the background. The server copy is used only while its dirty
   * flag equals 1; otherwise the local copy is used. A position whose section is missing from the
   * app design is dropped, and a parse failure also yields null. On completion it opens the save
   * gate and jumps, with or without a restored target.
   */
  private void loadReadingPosition(final String appId) {
    LOGD.d("loadReadingPosition for app id %s", appId);
    ResultAsyncTask<ReadingPosition> readingPositionLoadAsyncTask = new ResultAsyncTask<ReadingPosition>(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected ReadingPosition doInBackground() {
        ReadingPosition loaded = null;
        try {
          byte[] localPositionBlob = ContentUtil.queryBlob(EditionActivity.this, appId,
              Editions.contentUri(), APP_READING_POSITION_COLUMN.name);
          byte[] serverPositionBlob = null;
          if (ContentUtil.queryInt(EditionActivity.this, appId, Editions.contentUri(),
              APP_SERVER_POSITION_DIRTY.name) == 1) {
            serverPositionBlob = ContentUtil.queryBlob(EditionActivity.this, appId,
                Editions.contentUri(), APP_SERVER_POSITION_COLUMN.name);
          }
          if (localPositionBlob != null || serverPositionBlob != null) {
            // Load server value if it is dirty, else the local value.
            if (serverPositionBlob != null) {
              loaded = ReadingPosition.parseFrom(serverPositionBlob);
            } else {
              loaded = ReadingPosition.parseFrom(localPositionBlob);
            }
            Section savedSection = DotsDepend.appDesignCache().getSection(appId, loaded.getSectionId());
            if (savedSection == null) {
              LOGD.d("Saved reading position points to invalid section, not jumping.");
              loaded = null;
            }
          }
        } catch (InvalidProtocolBufferException e) {
          LOGD.w("InvalidProtocolBuffer on loading reading position from database");
        }
        return loaded;
      }

      @Override
      protected void onPostExecute(ReadingPosition loaded) {
        saveReadingPosition = true;

        if (loaded != null) {
          LOGD.d("onPostExecute ReadingPosition %s", loaded);
          // Switches the text view to saved format since that's what the user was reading the last time.
          if (PostFormat.valueOf(loaded.getPostFormat()) == PostFormat.TEXT) {
            editionAdapter.setFilter(PostFormat.REPLICA);
          } else {
            editionAdapter.setFilter(PostFormat.TEXT);
          }
          pendingLocation.entryType = EntryType.valueOf(loaded.getEntryType());
          pendingLocation.sectionId = loaded.getSectionId();
          pendingLocation.postId = loaded.getPostId();
          pendingLocation.pageLocation.setPageFraction(loaded.getPageFraction());
          pendingLocation.currentPostFormat = PostFormat.valueOf(loaded.getPostFormat());
          LOGD.d("onPostExecute pendingLocation = %s", pendingLocation);
        }
        jumpToPendingEntry();
      }
    };
    readingPositionLoadAsyncTask.execute(asyncHelper);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Ignore intents that are relaunched from history.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      return;
    }
    String oldAppId = appId;
    boolean changed = extractFromBundle(intent.getExtras());
    gotoMenu.setVisibility(View.INVISIBLE);
    if (changed) {
      updateBackStack();

      AltFormat.PostFormat newPostFormat = getPostFormatForSection(appId, pendingLocation.sectionId);
      if (editionAdapter != null && newPostFormat != currentLocation.currentPostFormat) {
        editionAdapter.setFilter(flipPostFormat(newPostFormat));
      }
      refresh(!oldAppId.equals(appId), false);
    }
    setIntent(intent);
  }

  // Returns true if the edition has changed.
  private boolean extractFromBundle(Bundle extras) {
    LOGD.d("extractFromBundle");
    String newAppId = extras.getString(EDITION_KEY_APP_ID);
    String newSectionId = extras.getString(EDITION_KEY_SECTION_ID);
    String newPostId = extras.getString(EDITION_KEY_POST_ID);
    String newEntryType = extras.getString(EDITION_KEY_ENTRY_TYPE);
    PageLocation newPageLocation = PageLocation.fromString(extras.getString(EDITION_KEY_PAGE_LOCATION));
    syncIfStale = extras.getBoolean(EDITION_KEY_SYNC_IF_STALE, false);
    startWithShownChromeBar = extras.getBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, true);
    backFillBackStack = extras.getBoolean(EDITION_KEY_BACK_FILL_BACK_STACK, false);
    Parcelable[] stack = extras.getParcelableArray(EDITION_KEY_BACK_STACK);
    if (stack != null) {
      backStack.clear();
      for (Parcelable parcelable: stack) {
        backStack.push((Location) parcelable);
      }
    }

    EntryType entryType = null;
    if (newEntryType != null) {
      entryType = EntryType.valueOf(newEntryType);
    }

    LOGD.d("extractFromBundle appIds = %s - %s", appId, newAppId);

    boolean changed = !(Objects.equal(appId, newAppId) &&
        Objects.equal(currentLocation.postId, newPostId) &&
        Objects.equal(currentLocation.sectionId, newSectionId) &&
        currentLocation.entryType == entryType &&
        // In Magazines, we need to do PostNavigation even when in the same appId/postId/sectionId.
        (!allowInPostNavigation || Objects.equal(currentLocation.pageLocation, newPageLocation)));
    if (changed) {
      appId = newAppId;
      pendingLocation.postId = newPostId;
      pendingLocation.sectionId = newSectionId;
      pendingLocation.entryType = entryType;
      pendingLocation.pageLocation.copyFrom(newPageLocation);
      String postFormatName = extras.getString(EDITION_KEY_POST_FORMAT);
      if (postFormatName != null) {
        pendingLocation.currentPostFormat = PostFormat.valueOf(postFormatName);
      }

      LOGD.d("Changing pendingLocation: %s", pendingLocation);

      translateHandler.setAppId(appId);
      DotsDepend.appDesignCache().get(appId, asyncHelper, null);
    }

    return changed;
  }

  /**
   * Without both ids there is no section to inspect, so it returns the REPLICA default.
   */
  private PostFormat getPostFormatForSection(String appId, String sectionId) {
    if (appId == null || sectionId == null) {
      // Without an app and section, default to the replica format.
      return AltFormat.PostFormat.REPLICA;
    }
    Section newSection = DotsDepend.appDesignCache().getSection(appId, sectionId);
    return getPostFormatForSection(newSection);
  }

  /**
   * A section linked to an image section is itself text, so it returns TEXT; one linked to a text
   * section is a replica.
   */
  private static PostFormat getPostFormatForSection(Section section) {
    if (section != null) {
      if (section.hasCorrespondingImageSectionId()) {
        return AltFormat.PostFormat.TEXT;
      } else if (section.hasCorrespondingTextSectionId()) {
        return AltFormat.PostFormat.REPLICA;
      }
    }
    // It could be the placeholder section, so defensively default to replica articles.
    return AltFormat.PostFormat.REPLICA;
  }

  /**
   * Set by onBackPressed so the navigation it triggers is not pushed again; updateBackStack always
   * clears it.
   */
  private boolean backStackIgnoreNext = false;
  private final Stack<Location> backStack = new Stack<Location>();
  private boolean backFillBackStack = false;

  @Override
  public void onBackPressed() {
    // Close the goto menu if it's open.
    if (gotoMenu != null && gotoMenu.getVisibility() == View.VISIBLE) {
      gotoMenu.setVisibility(View.INVISIBLE);
      return;
    }

    // If the back stack is empty (e.g. if we're launched in a singleTop mode
    // or via an explicit deep link), we want to navigate to the home screen.
    Location previousPage = null;
    while (!backStack.isEmpty()) {
      previousPage = backStack.pop();
      if (!Objects.equal(previousPage.postId, currentLocation.postId)
          || !Objects.equal(previousPage.sectionId, currentLocation.sectionId)
          || !Objects.equal(previousPage.appId, currentLocation.appId)
          || !Objects.equal(previousPage.currentPostFormat, currentLocation.currentPostFormat)
          || allowInPostNavigation && !Objects.equal(previousPage.pageLocation, currentLocation.pageLocation)) {
        break;
      }
      // Don't pop to the same page.
      previousPage = null;
    }
    if (previousPage != null) {
      backStackIgnoreNext = true;
      // A previous text-format section entry reopens at fraction 0, its top, instead of its saved
      // page location.
      boolean isTocPage = previousPage.entryType == EntryAdapter.EntryType.SECTION_ENTRY &&
          previousPage.currentPostFormat == AltFormat.PostFormat.TEXT;
      navigator.showPost(this, previousPage.appId, previousPage.sectionId, previousPage.postId,
          // Start at the top if the previous page was a text-format section entry.
          isTocPage ? PageLocation.fromFraction(0f) :
              previousPage.pageLocation, false, false, null);
    } else {
      DotsInstrumentation.before(DotsInstrumentation.ScenarioTag.BACK_HOME);
      super.onBackPressed();
    }
    setFullScreen(false);
  }

  /**
   * Asks the paged list for the position one step ahead and jumps there. It returns false when
   * there is no next position, so callers skip the timer restart.
   */
  private boolean skipToNextPost() {
    Pair<Integer, Integer> nextPostIndex = pagedWidgetList.getPositionOffset(1);
    if (nextPostIndex != null) {
      pagedWidgetList.jumpToPosition(nextPostIndex.first, nextPostIndex.second);
      return true;
    }
    return false;
  }

  private static final int ALT_FORMAT_BUTTON_VISIBLE_TIME_MS = 5000;

  /**
   * Only while the chrome is hidden, and once per entry. The shown flag is set before the
   * availability check, so an entry without alternate formats is not re-checked. The button slides
   * in and slides out after 5000 ms unless something has already hidden it.
   */
  public void maybeShowAltFormatButton() {
    if (getChromeVisibility()) {
      return;
    }
    String postId = currentLocation.postId;
    if (postId == null || hasShownCurrentAltFormatButton) {
      return;
    }
    hasShownCurrentAltFormatButton = true;
    if (!altFormatAvailable) {
      return;
    }
    AnimationUtil.runAnimation(altFormatButtonContainer,
        AnimationUtils.loadAnimation(this, R.anim.alt_format_button_slide_in),
        View.INVISIBLE, View.VISIBLE, null);
    altFormatButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        jumpToAltFormats();
      }
    });
    asyncHelper.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (altFormatButtonContainer.getVisibility() == View.VISIBLE) {
          AnimationUtil.runAnimation(altFormatButtonContainer,
              AnimationUtils.loadAnimation(EditionActivity.this, R.anim.alt_format_button_slide_out),
              View.VISIBLE, View.INVISIBLE, null);
        }
      }
    }, ALT_FORMAT_BUTTON_VISIBLE_TIME_MS);
  }

  public void hideAltFormatButton() {
    altFormatButtonContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * Placeholders leave the current view alone. TOC targets use group 0, position 0. A section
   * entry whose post is missing falls back to the section TOC and keeps the pending target. A
   * missing section for a TOC target shows an alert; for a section entry the post is searched
   * across all groups. pendingLocation is cleared only when the exact target was found.
   */
  private void jumpToPendingEntry() {
    LOGD.d("jumpToPendingEntry - %s", pendingLocation);
    if (pendingLocation.entryType == EntryType.PLACEHOLDER) {
      return;
    }
    int groupIndex = 0;
    int position = 0;
    boolean clearPendingLocation = false;
    if (pendingLocation.entryType == EntryType.TOC) {
      // Default action is fine.
    } else {
      groupIndex = findEditionSectionIndex(pendingLocation.sectionId);
      LOGD.d("jumping to %d", groupIndex);
      if (groupIndex != -1) {
        if (pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          position = findEditionPostIndex(groupIndex, pendingLocation.postId);
          if (position != -1) {
            clearPendingLocation = true;
          } else {
            // Go to section ToC if can't find post.
            position = 0;
          }
        } else if (pendingLocation.entryType == EntryType.SECTION_TOC) {
          clearPendingLocation = true;
        }
      } else {
        // Inform the user their location could not be restored if we have
        // advanced beyond the default entry point.
        if (pendingLocation.entryType == EntryType.SECTION_TOC) {
          // Edition app could be null if edition has been removed since last read.
          DotsShared.Application app = getApp();
          String editionName = app == null ? getString(R.string.this_edition) : app.getName();
          alert(getString(R.string.sync_restart, editionName));
          return;
        } else if (pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          // If we couldn't find the pending section - try finding the pending post.
          findAndJumpToPendingPost();
          return;
        }
      }
    }
    if (groupIndex >= 0) {
      pagedWidgetList.jumpToPosition(groupIndex, position);
      pagedWidgetList.scrollToPageLocationOnView(pagedWidgetList.getCurrentView(), pendingLocation.pageLocation);
    }
    if (clearPendingLocation) {
      pendingLocation.clear();
      LOGD.d("pendingLocation.clear() in jump");
    }
  }

  /**
   * Searches every group for the pending post and takes the first match. When the post is absent,
   * pendingLocation stays set, so onGroupChanged can retry once more sections load.
   */
  private void findAndJumpToPendingPost() {
    Pair<Integer, Integer> indexes = findEditionPostIndex(pendingLocation.postId);
    LOGD.d("findAndJumpToPendingPost %s", indexes);
    if (indexes != null) {
      int groupIndex = indexes.first;
      int index = indexes.second;
      pendingLocation.clear();
      LOGD.d("pendingLocation.clear() in findAndJump");
      pagedWidgetList.jumpToPosition(groupIndex, index);
    }
  }

  private String getCurrentAppFamilyId() {
    DotsShared.Application app = getApp();
    return app == null ? null : app.getAppFamilyId();
  }

  /**
   * Requires a loaded app. The goto adapter is built on first use, and the menu receives the
   * current format and section so it can open where the user is reading.
   */
  private void showGoto() {
    final DotsShared.Application app = getApp();
    if (app != null) {
      if (gotoMenuEditionAdapter == null) {
        setupGotoMenuEditionAdapter();
      }
      gotoMenu.setContentListView(app, gotoMenuEditionAdapter, getCurrentPostFormat(),
          currentLocation.sectionId);
      track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
        @Override
        public AnalyticsEvent get() {
          return AnalyticsEventBuilder
              .getBasicAnalyticsEvent(getCurrentAppId(), getCurrentSectionId(), getCurrentPostSummary())
              .setCategory("ui")
              .setAction("showgotomenu")
              .build();
        }
      });
      gotoMenu.showGoto();
    }
  }

  /**
   * A post on screen gets post share links from the app that owns the post, and shares nothing
   * when that app can't be found. With no post, the edition itself is shared, except for the
   * saved-posts edition.
   */
  private ShareParams getShareParams(PostSummary ps) {
    ShareParams shareParams = null;
    Application app = getApp();
    if (ps != null) {
      app = PostUtil.getAppForPost(app.getAppId(), ps.getPostId());
      if (app != null) {
        shareParams = ShareParams.forPost(this)
            .setShortUrl(uris.getPostShareUrl(app, ps, true))
            .setLongUrl(uris.getPostShareUrl(app, ps, false))
            .setEditionName(app.getName())
            .setEditionDescription(app.getDescription())
            .setPostTitle(ps.getTitle())
            .setSnippet(ps.getAbstract());
      }
    } else if (app != null && !SavedPostCache.isSavedPostEdition(app.getAppId())) {
        shareParams = ShareParams.forEdition(this)
            .setShortUrl(uris.getAppShareUrl(app, true))
            .setLongUrl(uris.getAppShareUrl(app, false))
            .setEditionName(app.getName())
            .setEditionDescription(app.getDescription());
    }
    return shareParams;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected boolean loadApplication() {
    Application app = getApp();
    if (app != null) {
      LOGD.d("loadApplication");
      if (startWithShownChromeBar) {
        restartHideChrome();
      }
      if (DotsDepend.isMagazines()) {
        AppFamilySummary summary = DotsDepend.appFamilySummaryCache().get(app.getAppFamilyId());
        if (summary != null) {
          getSupportActionBar().setTitle(summary.getName());
          getSupportActionBar().setSubtitle(app.getName());
        } else {
          getSupportActionBar().setTitle(app.getName());
        }
      } else {
        getSupportActionBar().setTitle(app.getName());
        String iconId = app.getIconAttachmentId();
        setActionBarIcon(new IconId(iconId));
      }
      LOGD.d("loadApplication - editionAdapter.setAppId(%s)", appId);
      editionAdapter.setAppId(appId);
      if (gotoMenuEditionAdapter != null) {
        // Only if the goto menu adapter has been created.
        gotoMenuEditionAdapter.setAppId(appId);
      }
      translateHandler.refresh(/* redraw */true);
      // When connected, request a sync of the required images.
      if (DotsDepend.isMagazines() && connectivityManager.isConnected()) {
        startRequiredImageSync();
      }
      return true;
    }
    return false;
  }

  private void startRequiredImageSync() {
    if (!ObjectId.isNullOrFakeAppId(appId)) {
      syncUtil.requestEditionContentSync(appId, true, null);
    }
  }

  // When connected, kick off a sync of the edition; if it has synced before, give up on the sync
  // after EDITION_SYNC_GIVEUP_MS. When offline, load the edition as it is.
  protected void loadOrSyncApplicationIfStale() {
    AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    long lastDownloaded = appSyncState.lastClientUpdateTime;
    long now = System.currentTimeMillis();
    long currentEditionAge = System.currentTimeMillis() - lastDownloaded;
    boolean isConnected = connectivityManager.isConnected();

    // Offline, the edition loads as stored, and a background check may offer the offline-images
    // warning.
    if (!isConnected || (currentEditionAge > 0 && currentEditionAge < STALE_EDITION_SYNC_THRESHOLD_MS)) {
      loadApplication();

      // If we're offline and the user wants to be warned, check for images that still need syncing.
      boolean warnOffline = prefs.shouldWarnAboutOfflineImages();
      if (!isConnected && warnOffline) {
        new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {

          @Override
          protected void doInBackground() {
            // The warning appears only when attachments still need syncing. Both buttons turn the
            // warning off, and one also opens settings.
            if (AttachmentUtil.populateAttachmentsNeedingSyncing(EditionActivity.this, appId,
                true, null)) {
              asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  AlertDialog dialog =
                      new AlertDialog.Builder(EditionActivity.this)
                          .setCancelable(true)
                          .setMessage(R.string.warn_offline_for_images)
                          .setPositiveButton(R.string.change_settings, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              prefs.setWarnAboutOfflineImages(false);
                              navigator.showSettings(EditionActivity.this);
                              dialog.dismiss();
                            }
                          })
                          .setNeutralButton(R.string.done, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              prefs.setWarnAboutOfflineImages(false);
                              dialog.dismiss();
                            }
                          })
                          .create();
                  dialog.show();
                }
              });
            }
          }
        }.execute(asyncHelper);
      }
    } else {
      // One receiver serves as both the sync result handler and the give-up timer, and its
      // applicationLoaded flag stops both from loading twice.
      CancelableReceiver syncReceiver = new CancelableReceiver();
      if (syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        // If we've already synced once, we'll give up on a sync and go with the current edition
        // if it's past the give-up time.
        asyncHelper.postDelayed(syncReceiver, EDITION_SYNC_GIVEUP_MS);
      }
      // Otherwise, we haven't synced yet and we stay visible to bring up a LoadingView.
      syncUtil.requestEditionContentSync(appId, false, syncReceiver);
    }
  }

  /**
   * Does nothing unless the edition changed. The saved-posts edition and editions that have synced
   * before load at once, unless syncIfStale asks for a freshness check; an edition never synced
   * goes through the sync path.
   */
  protected void refresh(boolean changedEdition, boolean syncIfStale) {
    LOGD.d("refresh - changedEdition: %b, syncIfState: %b", changedEdition, syncIfStale);
    if (changedEdition) {
      if (!SavedPostCache.isSavedPostEdition(appId) && (syncIfStale || !syncManager.getAppSyncState(appId).isAppSyncedOnce)) {
        loadOrSyncApplicationIfStale();
      } else {
        loadApplication();
      }
    }
  }

  /**
   * Receives the sync result and also runs as the delayed give-up task. Example: with a 2000 ms
   * give-up, a sync still running after 2 s lets the user skip the loading view and read the
   * edition already synced.
   */
  private class CancelableReceiver extends DefaultResultReceiver implements Runnable {

    public boolean applicationLoaded;

    public CancelableReceiver() {
      super(EditionActivity.this);
    }

    /**
     * Loads only after at least one completed sync, since loadApplication needs the app design; a
     * true result is remembered.
     */
    private boolean loadApplicationIfPossible() {
      if (!applicationLoaded &&
          syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        applicationLoaded = loadApplication();
      }
      return applicationLoaded;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Space, auth and upgrade errors first go through processResult. If it returns false, the
      // case falls through to the default branch.
      switch (resultCode) {
        case DotsSyncService.RESULT_NO_SPACE:
        case DotsSyncService.RESULT_AUTH_ERROR:
        case DotsSyncService.RESULT_UPGRADE_REQUIRED:
        case DotsSyncService.RESULT_LOW_SPACE:
          if (processResult(resultCode)) {
            // An edition that has never synced has no app design to show, so the activity
            // finishes.
            if (!syncManager.getAppSyncState(appId).isAppSyncedOnce) {
              // Without an App Design for the edition, give up.
              finish();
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

    /**
     * Only acts when a LoadingView is on screen at the give-up time. Skipping cancels the sync and
     * loads what is already stored.
     */
    @Override
    public void run() {
      // If there's a LoadingView displayed when the timeout occurs,
      // let the user skip it.
      View currentView = pagedWidgetList.getCurrentView();
      if (currentView instanceof LoadingView) {
        LoadingView loadingView = (LoadingView) currentView;
        loadingView.setShowSkipButton(true, true);
        loadingView.setSkipListener(new View.OnClickListener() {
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
   * Shown only while the window has focus. Any dismissal, including a tap outside, runs
   * onBackPressed to leave the edition.
   */
  private void showErrorLoadingAlert() {
    if (hasWindowFocus()) {
      AlertDialog dialog = new AlertDialog.Builder(EditionActivity.this)
          .setMessage(R.string.edition_sync_error)
          .setPositiveButton(R.string.ok, null).create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          onBackPressed();
        }
      });
      dialog.show();
    }
  }

  /**
   * Ignores negative indexes and the case with no current post, and placeholders return early. An
   * entry type outside the switch throws. The only stored effect is the page fraction in
   * currentLocation.
   */
  private void updateBookmark(int subpageIndex, int subpageCount) {
    if (subpageIndex < 0 || currentLocation.postId == null) {
      return;
    }
    final String appId = this.appId;
    final String sectionId;
    final String postId;
    switch (currentLocation.entryType) {
      case SECTION_ENTRY:
        sectionId = currentLocation.sectionId;
        postId = currentLocation.postId;
        break;
      case SECTION_TOC:
      case TOC:
        sectionId = currentLocation.sectionId != null ? currentLocation.sectionId : null;
        postId = null;
        break;
      case PLACEHOLDER:
        return;
      default:
        throw new IllegalArgumentException("unknown entry type: " + currentLocation.entryType);
    }
    currentLocation.updatePageFraction(subpageIndex, subpageCount);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save information about the Edition being displayed.
    outState.putString(EDITION_KEY_APP_ID, appId);
    outState.putString(EDITION_KEY_POST_ID, currentLocation.postId);
    outState.putString(EDITION_KEY_SECTION_ID, currentLocation.sectionId);
    outState.putString(EDITION_KEY_ENTRY_TYPE, currentLocation.entryType == null ?
        null : currentLocation.entryType.toString());
    outState.putString(EDITION_KEY_PAGE_LOCATION, currentLocation.pageLocation.toString());
    outState.putString(EDITION_KEY_POST_FORMAT, currentLocation.currentPostFormat.name());
    outState.putBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, getChromeVisibility());

    if (!backStack.isEmpty()) {
      Location[] backStackArray = new Location[backStack.size()];
      backStackArray = backStack.toArray(backStackArray);
      outState.putParcelableArray(EDITION_KEY_BACK_STACK, backStackArray);
    }
  }

  /**
   * Returns null until didShowView has stored real indexes, because the -2 sentinels fail the
   * checks.
   */
  private PostSummary getCurrentPostSummary() {
    return editionGroupIndex >= 0 && editionPositionIndex >= 0
        ? editionAdapter.getChildEntryPostSummary(editionGroupIndex, editionPositionIndex)
        : null;
  }

  /**
   * Linear scan that returns the first group whose id matches, or -1; a null id matches a group
   * with a null id.
   */
  private int findEditionSectionIndex(String sectionId) {
    for (int i = 0, groupCount = editionAdapter.getGroupCount(); i < groupCount; i++) {
      if (Objects.equal(editionAdapter.getGroupId(i), sectionId)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * An out-of-range group gives -1 instead of reaching the adapter.
   */
  private int findEditionPostIndex(int groupIndex, String postId) {
    return groupIndex < 0 || groupIndex >= editionAdapter.getGroupCount() ? -1
        : findPostInGroup(groupIndex, postId);
  }

  /**
   * Returns the group and child of the first match, or null when no group contains the post.
   */
  private Pair<Integer, Integer> findEditionPostIndex(String postId) {
    int groupCount = editionAdapter.getGroupCount();
    LOGD.d("findEditionPostIndex %d", groupCount);
    for (int i = 0; i < groupCount; i++) {
      int idx = findPostInGroup(i, postId);
      if (idx != -1) {
        return new Pair<Integer, Integer>(i, idx);
      }
    }
    return null;
  }

  /**
   * @return the index of the post with the given id in the given group, or -1 if not found.
   */
  private int findPostInGroup(int groupIndex, String postId) {
    int childCount = editionAdapter.getChildCount(groupIndex);
    LOGD.d("findPostInGroup %d", childCount);
    for (int j = 0; j < childCount; j++) {
      String pid = editionAdapter.getChildId(groupIndex, j);
      if (Objects.equal(pid, postId)) {
        return j;
      }
    }
    return -1;
  }

  /**
   * Pushes the current page to the back stack.
   */
  private void updateBackStack() {
    if (!backStackIgnoreNext && currentLocation.appId != null
        && currentLocation.entryType != EntryType.PLACEHOLDER) {
      if (backStack.size() > 30) {
        // Drop the oldest entry once the stack grows past 30 entries.
        backStack.remove(0);
      }
      if (backStack.size() > 1) {
        Location last = backStack.get(backStack.size() - 2);
        if (Objects.equal(last.postId, currentLocation.postId) &&
            Objects.equal(last.sectionId, currentLocation.sectionId) &&
            Objects.equal(last.appId, currentLocation.appId) &&
            Objects.equal(last.currentPostFormat, currentLocation.currentPostFormat) &&
            (!allowInPostNavigation ||
            Objects.equal(last.pageLocation, currentLocation.pageLocation))) {
          // If new location is the same as the second-to-last one,
          // remove the last two because it doesn't make sense to have
          // requests to go to the same page in succession.
          backStack.pop();
          backStack.pop();
        }
      }
      backStack.push(Location.from(currentLocation));
    }
    backStackIgnoreNext = false;
  }

  // EditionActivity is responsible for showing the user data collection dialogs when necessary.
  // Given we recently passed over a post, checks whether a user must make a choice
  // about user data by delegating to DataCollectionDialog.showIfNecessary.
  private void checkUserDataCollection() {
    if (!currentLocation.entryType.equals(EntryType.SECTION_ENTRY) || // Only show on posts
        dataCollectionDialog != null && dataCollectionDialog.isShowing()) { // Only one at a time
      return;
    }
    DotsShared.Application app = getApp();
    if (app != null) {
      DotsDepend.subscriptionCache().get(
          app.getAppFamilyId(), asyncHelper, new AsyncHelperCallback<Library.Subscription>(asyncHelper) {
        @Override
        public void onResultPosted(Library.Subscription result) {
          dataCollectionDialog = DataCollectionDialog.showIfNecessary(EditionActivity.this,
              getCurrentAppDesign(), result, new DotsSimpleCallback<DataCollectionDialog.Result>() {
            @Override
            public void onResult(DataCollectionDialog.Result result) {
              // If user is REQUIRED to make a choice and selects NO or dismisses the dialog,
              // we go back.
              if (result.policy.equals(DotsShared.Application.DataCollectionPolicy.REQUIRED) &&
                  (result.choice.equals(DataCollectionDialog.Choice.USER_DECLINE) ||
                  result.choice.equals(DataCollectionDialog.Choice.USER_DISMISSED))) {
                onBackPressed();
              }
            }
          });
        }
      });
    }
  }

  @Override
  public boolean isFullScreen() {
    return isFullScreen;
  }

  @Override
  public void setFullScreen(boolean fullScreen) {
    if (isFullScreen != fullScreen) {
      isFullScreen = fullScreen;
      if (fullScreen) {
        AnimationUtil.fade(chromeBarLightsOut, 100, AnimationUtil.FADE_OUT, null);
      } else {
        AnimationUtil.fade(chromeBarLightsOut, 100, AnimationUtil.FADE_IN, null);
      }
      pagedWidgetList.notify(fullScreen ? "fullscreenon" : "fullscreenoff");
    }
  }

  @Override
  public String getCurrentArticleName() {
    PostSummary ps = getCurrentPostSummary();
    return ps != null ? ps.getTitle() : null;
  }

  @Override
  public String getCurrentSectionName() {
    String sectionId = currentLocation != null ? currentLocation.sectionId : null;
    String sectionName = null;
    if (sectionId != null) {
      ApplicationDesign adl = getCurrentAppDesign();
      if (adl != null) {
        Section s = ApplicationDesignUtil.getSection(adl, sectionId);
        if (s != null) {
          sectionName = s.getName();
        }
      }
    }
    return sectionName;
  }

  // Gets current Application, which may be null
  private Application getApp() {
    Application app = null;
    if (appId != null) {
      if (SavedPostCache.isSavedPostEdition(appId)) {
        app = SavedPostCache.getSavedPostEditionApp(this);
      } else {
        ApplicationDesign applicationDesign = DotsDepend.appDesignCache().get(appId);
        if (applicationDesign != null) {
          app = applicationDesign.getApplication();
        }
      }
    }
    return app;
  }

  /**
   * Runs on the database-write queue. It clears the new-posts flag, stamps the last-visit time
   * and, for magazines, tells the user-content service.
   */
  private void recordAppVisit() {
    if (appId != null) {
      final EditionActivity activity = this;
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          syncManager.updateAppSyncState(
              new SyncManager.AppSyncStateUpdate(appId).setHasNewPosts(false));
          ContentValues values = new ContentValues();
          values.put(LAST_USER_VISITED_TIME_COLUMN.name, System.currentTimeMillis());
          ContentResolver contentResolver = getContentResolver();
          contentResolver.update(DatabaseConstants.Editions.getApplicationUri(appId), values, null,  null);
          if (DotsDepend.isMagazines()) {
            MagazinesUserContentService.notifyContentChanged(activity);
          }
        }
      }.execute();
    }
  }

  /**
   * The menu is invalidated only when the outline item's visibility flips, which avoids a rebuild
   * on every section change.
   */
  private boolean updateScrubberView(String appId, String sectionId) {
    boolean result = chromeBarLightsOn.updateScrubberView(appId, sectionId);

    // Update overview icon state
    boolean hadMenuItem = showMagazineOutlineViewMenuItem;
    showMagazineOutlineViewMenuItem =
        enableMagazinesOutlineMode && chromeBarLightsOn.getHasMagazineOutlineMode();

    if (hadMenuItem != showMagazineOutlineViewMenuItem) {
      supportInvalidateOptionsMenu();
    }
    return result;
  }

  // Configuration options specific to the current PostView
  public static class PostDisplayOptions {
    public boolean hasLandscape = true;
    public boolean hasPortrait = true;
    public List<AltFormat> altFormats = Lists.newArrayList();
    public boolean suppressTextSizeControls;

    public PostDisplayOptions() {
    }

    public PostDisplayOptions(Activity activity) {
      suppressTextSizeControls =  DotsDepend.isMagazines();
      int orientation = activity.getRequestedOrientation();
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
          orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
        hasLandscape = false;
      } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                 orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        hasPortrait = false;
      }

    }
  }
}
