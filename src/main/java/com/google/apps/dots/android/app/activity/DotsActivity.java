package com.google.apps.dots.android.app.activity;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.analytics.DotsTracker;
import com.google.apps.dots.android.app.analytics.InternalProtoTracker;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.media.ManagedMediaPlayer;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.widget.AttachmentViewCache;
import com.google.apps.dots.android.app.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.app.widget.CachedBitmapHolder;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Base class for all of the Dots app Activities.
 */
public class DotsActivity extends SherlockFragmentActivity {

  private static final Logd LOGD = Logd.get(DotsActivity.class);
  private static final int LOADING_DIALOG_DELAY = 250; // It's a daunting 1/4 of a second
  protected static final int ACTION_BAR_OFF_DELAY_TIME = 3000; // ms

  private static String trackingAppFamilyId;
  private static boolean trackingStarted;

  /**
   * The runnable holds the context only until the dialog is shown or hidden. isShowing becomes
   * true only once run has fired, not while it is still waiting in the queue.
   */
  private static class ProgressDialogRunnable implements Runnable {
    private Context context;
    private final String title;
    private ProgressDialog loadingDialog;

    public ProgressDialogRunnable(Context context, int titleStringId) {
      super();
      this.context = context;
      this.title = context.getString(titleStringId);
    }

    @Override
    public void run() {
      loadingDialog = ProgressDialog.show(context, "", title, true);
      context = null;  // release reference to context
    }

    public boolean isShowing() {
      return loadingDialog != null;
    }

    public void hide() {
      if (loadingDialog != null) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
      context = null;  // release reference to context
    }
  }

  public static final String APP_ID_PARAM = "appId";

  protected String appId;
  protected AndroidUtil util;
  protected Navigator navigator;
  protected DotsStore store;
  protected SyncUtil syncUtil;
  protected LocalPreferences prefs;
  protected DotsConnectivityManager connectivityManager;
  private ProgressDialogRunnable progressDialogRunnable;
  public static Activity currentActivity;
  protected Menu optionsMenu;
  /** Hold a reference to the current playing MediaPlayer, if any */
  private ManagedMediaPlayer currentMediaPlayer;
  /**
   * Filled only while TTS is still loading, and drained or cleared by onInit.
   */
  private final Queue<CharSequence> utteranceQueue = new LinkedList<CharSequence>();
  private TextToSpeech textToSpeech;
  private boolean textToSpeechInitialized;

  public final AsyncHelper asyncHelper = new AsyncHelper();
  public final Handler handler = new Handler();
  private final SparseArray<ActivityResultHandler> activityResultHandlers =
      new SparseArray<ActivityResultHandler>();
  private View searchView;

  private void dotsDepend() {
    store = DotsDepend.getInstance(DotsStore.class);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    navigator = DotsDepend.getInstance(Navigator.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
    connectivityManager = DotsDepend.getInstance(DotsConnectivityManager.class);
    appId = DotsDepend.getOptionalStringExtra(this, APP_ID_PARAM);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent without the extra keeps the previous appId rather than clearing it.
    if (intent.hasExtra(DotsActivity.APP_ID_PARAM)) {
      appId = intent.getExtras().getString(DotsActivity.APP_ID_PARAM);
    }
    setIntent(intent);
  }

  public DotsStore getStore() {
    return store;
  }

  public Navigator getNavigator() {
    return navigator;
  }

  public SyncUtil getSyncUtil() {
    return syncUtil;
  }

  protected Account getCurrentAccount() {
    return prefs.getAccount();
  }

  private boolean isInForeground;

  public boolean getIsInForeground() {
    return isInForeground;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LOGD.i("onCreate: %s", getClass().getSimpleName());
    // Dependencies must be fetched first, because getActivityTheme reads prefs and
    // initTextToSpeech reads util.
    dotsDepend();

    // When overriding to a new theme, setTheme should be called before super.onCreate().
    int activityTheme = getActivityTheme();
    // A theme of -1 or below means keep the manifest theme.
    if (activityTheme > -1) {
      setTheme(activityTheme);
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    initTextToSpeech();
    // super.onCreate comes after setTheme and after initTextToSpeech.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    LOGD.i("onStart: %s", getClass().getSimpleName());
    DotsApplication.setVisible(true);
    setUpActionBar();
  }

  /**
   * The LAYOUT_* flags keep the layout the same size whether the bars are shown or hidden. Only
   * FULLSCREEN changes between the on and off states.
   */
  public static final int SHOW_FULL_SCREEN_HIDING_STATUS_BAR_AND_ACTION_BAR =
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_FULLSCREEN;

  // Show status bar and action bar but put content underneath it.
  public static final int SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BEHIND_STATUS_BAR =
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

  public static final int SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

  /**
   * Starts visible. Only toggle, show and hide change it.
   */
  private boolean chromeBarVisible = true;

  @Override
  public void onResume() {
    super.onResume();
    isInForeground = true;
    LOGD.i("onResume: %s", getClass().getSimpleName());
    onResumeAdjustStatusBar();
  }

  /**
   * Reapplies the remembered chrome state after setUpActionBar has reset the bars to shown in
   * onStart. A hidden chrome stays hidden across a pause.
   */
  protected void onResumeAdjustStatusBar() {
    if (util.useSlidingStatusBar()) {
      View decorView = getWindow().getDecorView();
      if (decorView != null) {
        if (chromeBarVisible) {
          LOGD.ii("onResume showing chrome bar!: %s", getClass().getSimpleName());
          showChromeBar();
        } else {
          hideChromeBar();
        }
      }
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // rootView is what custom views are added to and what the status-bar flags are applied to.
    // With a layout id it is the decor view; with a given view it is that view.
    rootView = getWindow().getDecorView();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    rootView = view;
  }

  @TargetApi(11)
  public View getSearchView() {
    // Built once and reused. Below API 11 this returns null.
    if (searchView == null && Build.VERSION.SDK_INT >= 11) {
      SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
      searchView.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      SearchManager searchManager =
              (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
      searchView.setSearchableInfo(searchableInfo);
      this.searchView = searchView;
    }
    return searchView;
  }

  @Override
  @TargetApi(11)
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
    // On API 11 and above, outside Magazines, search is a collapsible action view.
    // onOptionsItemSelected then consumes the tap without calling onSearchRequested.
    if (searchMenuItem != null && Build.VERSION.SDK_INT >= 11 && !util.isMagazines()) {
      searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      searchMenuItem.setActionView(getSearchView());
    }
    return super.onCreateOptionsMenu(menu);
  }

  public Menu getOptionsMenu() {
    return optionsMenu;
  }

  /**
   * Set default Action Bar display options, without all flags. Enable or disable flags by
   * overriding this method if needed.
   */
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_SHOW_TITLE;
  }

  /**
   * Get the {@code Drawable} that will be used for the Action Bar background. Set a custom
   * background by overriding this method.
   */
  protected Drawable getActionBarBackground() {
    int backgroundColorId =
        util.isMagazines() ? R.color.navbar_gray : R.color.currents_home_background;

    int backgroundColor = getResources().getColor(backgroundColorId);

    return new ColorDrawable(backgroundColor);
  }

  protected void setUpActionBar() {
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    if (util.isMagazines()) {
      getSupportActionBar().setTitle(
              util.isMagazines() ? R.string.google_play : R.string.long_app_name);
    }
    setupActionBarBackground();
    // status bar start off in default state regardless of global visibility logic!
    setStatusBarDefaultState(rootView);
  }

  protected void setupActionBarBackground() {
    Drawable mActionBarBackground = getActionBarBackground();
    getSupportActionBar().setBackgroundDrawable(mActionBarBackground);
    getSupportActionBar().setStackedBackgroundDrawable(mActionBarBackground);
  }

  protected void setStatusBarDefaultState(View rootView) {
    turnStatusBarOn(rootView);
  }

  @TargetApi(11)
  private void turnStatusBarOn(View rootView) {
    // Before a content view is set, rootView is null. In that case only the action bar is shown
    // and no system UI flags are applied.
    if (util.useSlidingStatusBar() && getSupportActionBar() != null  && rootView != null) {
      // Use sliding status bar to show action bar and status bar but don't resize content below.
      rootView.setSystemUiVisibility(onVisibility());
    } else {
      // don't use sliding status bar, just show the actionbar.
      getSupportActionBar().show();
    }
  }

  /**
   * Implement this to return phone specific system visibility value that display every thing (
   * ie. actionbar and top status bar).
   */
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BEHIND_STATUS_BAR;
  }

  @TargetApi(11)
  private void turnStatusBarOff(View rootView) {
    if (util.useSlidingStatusBar() && getSupportActionBar() != null) {
      rootView.setSystemUiVisibility(SHOW_FULL_SCREEN_HIDING_STATUS_BAR_AND_ACTION_BAR);
    } else {
      getSupportActionBar().hide();
    }
  }

  public boolean getChromeVisibility() {
    return chromeBarVisible;
  }

  /**
   * Flips the remembered state and applies it right away.
   */
  public void toggleChromeVisibility() {
    chromeBarVisible = !chromeBarVisible;
    if (chromeBarVisible) {
      showChromeBar();
    } else {
      hideChromeBar();
    }
  }

  public void showChromeBar() {
    chromeBarVisible = true;
    turnStatusBarOn(getWindow().getDecorView());
  }

  public void hideChromeBar() {
    chromeBarVisible = false;
    turnStatusBarOff(getWindow().getDecorView());
  }

  private CachedBitmapHolder actionBarIconBitmapHolder;
  private static int actionBarIconSize;
  private View rootView;

  public void setActionBarIcon(final IconId iconId) {
    // The same attachment already being shown is a no-op. A different one releases the old holder
    // first, so at most one holder is held.
    if (actionBarIconBitmapHolder != null) {
      if (Objects.equal(actionBarIconBitmapHolder.getAttachmentId(), iconId.attachmentId)) {
        return;
      }

      actionBarIconBitmapHolder.release();
      actionBarIconBitmapHolder = null;
    }

    // When the framework home view is not found, the icon falls back to ActionBarSherlock's own
    // home view.
    ImageView actionBarIcon = (ImageView) findViewById(android.R.id.home);
    if (actionBarIcon == null) {
      actionBarIcon = (ImageView) findViewById(R.id.abs__home);
    }
    final ImageView imageView = actionBarIcon;

    // The default icon margins are very large. Let's adjust them.
    if (actionBarIconSize == 0) {
      actionBarIconSize = (int) util.getPixelsFromDips(32);
      FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
          actionBarIconSize, actionBarIconSize);
      iconParams.setMargins(10, 0, 8, 0);
      imageView.setLayoutParams(iconParams);
      imageView.setBackgroundResource(0);
    }

    // Resource icons need no holder. actionBarIconBitmapHolder stays null, so the next call always
    // reloads.
    if (iconId.isResourceId()) {
      getSupportActionBar().setIcon(iconId.resourceId);
    } else {
      Transform transform = new Transform.Builder().dimensions(
              actionBarIconSize, actionBarIconSize).build();
      actionBarIconBitmapHolder = new CachedBitmapHolder(iconId.attachmentId,
          AttachmentViewCacheManager.CacheName.ICONS, transform) {

        @Override
        public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap cachedBitmap) {
          imageView.setImageBitmap(cachedBitmap.bitmap());
        }

        @Override
        public void onCachedBitmapMissing() {
          // Restore normal action bar.
          // Magazines actionbar is same for all apps, so no change.
          if (!AndroidUtil.isMagazinesFromContext(DotsActivity.this)) {
            getSupportActionBar().setIcon(IconId.CURRENTS_ICON.resourceId);
          }
        }
      };

      // The holder is released when another icon is set and in onDestroy.
      actionBarIconBitmapHolder.acquire();
    }
  }

  public boolean isDeviceOnline() {
    return connectivityManager.isConnected();
  }

  public int getActivityTheme() {
    AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
    return util.getTheme(prefs, true);
  }

  /**
   * Returns the currently selected app (if any).
   */
  public String getCurrentAppId() {
    return appId;
  }

  protected DotsShared.ApplicationDesign getCurrentAppDesign() {
    // Without an appId, no lookup is made and null is returned. A cache miss also returns null.
    return appId != null ? ApplicationDesignCache.getSingleton().get(appId) : null;
  }

  protected DotsShared.ApplicationSummary getCurrentAppSummary() {
    return appId != null ? ApplicationSummaryCache.getSingleton().get(appId) : null;
  }

  public String getCurrentAppName() {
    DotsShared.ApplicationSummary appSummary = getCurrentAppSummary();
    return appSummary != null ? appSummary.getTitle() : null;
  }

  /**
   * Goes through asyncHelper, so a toast still pending when the activity is destroyed is dropped.
   */
  public void alert(final String msg) {
    post(true, new Runnable() {
      @Override
      public void run() {
        Toast.makeText(DotsActivity.this, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  public void alert(int resId) {
    alert(getString(resId));
  }

  public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Call this and all calls to onActivityResult will be forwarded to the
   * ActivityResultHandler for this requestCode.
   */
  public void setResultHandlerForActivityCode(int requestCode, ActivityResultHandler handler) {
    // One handler per request code. Registering the same code again replaces the earlier handler,
    // and handlers are never removed.
    activityResultHandlers.put(requestCode, handler);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The handler receives the result after the superclass, which includes fragments, has seen it.
    ActivityResultHandler resultHandler = activityResultHandlers.get(requestCode);
    if (resultHandler != null) {
      resultHandler.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onSearchRequested() {
    // Starts search with no initial query and no app data.
    startSearch(null, false, Bundle.EMPTY, false);
    return true;
  }

  public void showLoadingDialog() {
    showProgressDialog(R.string.loading);
  }

  /**
   * A request that is still waiting in the queue reads as not showing, so it is removed and
   * replaced by one with the new title. On the first call, removeCallbacks receives null. Once a
   * dialog is on screen, further calls leave it as it is.
   */
  public void showProgressDialog(int id) {
    if (progressDialogRunnable == null || !progressDialogRunnable.isShowing()) {
      asyncHelper.removeCallbacks(progressDialogRunnable);
      progressDialogRunnable = new ProgressDialogRunnable(this, id);
      // Showing is delayed by LOADING_DIALOG_DELAY, 250 ms. Work that finishes and calls
      // hideLoadingDialog before then never shows a dialog.
      asyncHelper.postDelayed(progressDialogRunnable, LOADING_DIALOG_DELAY);
    }
  }

  /**
   * Removing the pending runnable first makes sure a dialog that has not appeared yet never
   * appears later. hide then dismisses one that is already on screen.
   */
  public void hideLoadingDialog() {
    if (progressDialogRunnable != null) {
      asyncHelper.removeCallbacks(progressDialogRunnable);
      progressDialogRunnable.hide();
      progressDialogRunnable = null;
    }
  }

  public Orientation getOrientation() {
    return AndroidUtil.getOrientation(this);
  }

  /**
   * Logs an analytics event asynchronously and also starts a new tracker if we don't have one for
   * this app-family yet.
   */
  public static void track(final String appFamilyId,
      final AnalyticsEventBuilder.AnalyticsEventProvider eventProvider) {
    // The start task, when one is needed, is queued before the event task, and both go to the same
    // DATABASE_WRITE queue.
    startTrackingForAppFamilyIfNeeded(appFamilyId);
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        DotsTracker tracker = DotsDepend.getInstance(DotsTracker.class);
        tracker.trackEvent(eventProvider.get());
      };
    }.execute();
  }

  /**
   * Starts tracking (eg. Google Analytics) for the given appFamilyId if we're not already tracking.
   * This should only be started and stopped when the current article changes, *NOT* in every call
   * to {@code track} so that we retain per-session data like entryEvent and referrer.
   */
  private static void startTrackingForAppFamilyIfNeeded(final String appFamilyId) {
    // If we were tracking a previous session, stop it first.
    if (trackingStarted && !Objects.equal(appFamilyId, trackingAppFamilyId)) {
      stopTrackingForAppFamily(trackingAppFamilyId);
    }
    if (!trackingStarted) {
      trackingAppFamilyId = appFamilyId;
      trackingStarted = true;
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          DotsTracker tracker = DotsDepend.getInstance(DotsTracker.class);
          tracker.start(getTrackingParamsForAppFamily(appFamilyId));
        }
      }.execute();
    }
  }

  /**
   * Calls stop() on the underlying tracker. This should never be called unless we're certain that
   * there are no more analytics events for the given app-family.
   */
  private static void stopTrackingForAppFamily(final String appFamilyId) {
    // Only the family that is currently being tracked may be stopped. Any other id, or a call
    // while nothing is started, throws IllegalStateException.
    Preconditions.checkState(Objects.equal(appFamilyId, trackingAppFamilyId));
    Preconditions.checkState(trackingStarted);

    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        DotsTracker tracker = DotsDepend.getInstance(DotsTracker.class);
        tracker.stop(getTrackingParamsForAppFamily(appFamilyId));
      }
    }.execute();
    // The flags are reset at once, before the queued stop task runs. A start for another family
    // may therefore be queued right behind this stop on the same DATABASE_WRITE queue.
    trackingAppFamilyId = null;
    trackingStarted = false;
  }

  private void stopTrackingForCurrentAppFamily() {
    if (trackingStarted) {
      stopTrackingForAppFamily(trackingAppFamilyId);
    }
  }

  /**
   * The currently displayed custom view.
   *
   * @see #showCustomView
   */
  private View customView;
  /**
   * The callback associated with the currently displayed custom view, if any.
   *
   * @see #showCustomView
   */
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Layout parameters to be used when adding the {@link #customView} to the root view. Used to
   * ensure full screen.
   */
  private static final ViewGroup.LayoutParams CUSTOM_VIEW_PARAMS =
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

  /**
   * Whether there is a custom view currently being displayed.
   */
  public boolean isCustomViewShowing() {
    return customView != null;
  }

  /**
   * Shows the given custom view and saves the given callback for later.
   *
   * @param callback is forwarded to when {@link #hideCustomView} is called.
   */
  public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    // A second view, or a root that is not a ViewGroup, is refused. The callback is still told the
    // view is hidden so the caller can leave its full-screen state.
    if (isCustomViewShowing() || !(rootView instanceof ViewGroup)) {
      // Only one custom view can be shown at a time.
      if (callback != null) {
        callback.onCustomViewHidden();
      }
      return;
    }
    ((ViewGroup) rootView).addView(view, CUSTOM_VIEW_PARAMS);
    customView = view;
    customViewCallback = callback;
  }

  /**
   * Hides the currently visible custom view, if any.
   */
  public void hideCustomView() {
    // The callback is notified and cleared even when no view was added.
    if (customView != null) {
      ((ViewGroup) rootView).removeView(customView);
      customView = null;
    }
    if (customViewCallback != null) {
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    // Back first closes a custom view. Only when none is shown does it reach the normal handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && isCustomViewShowing()) {
      hideCustomView();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    LOGD.i("onPause: %s", getClass().getSimpleName());
    isInForeground = false;
    // The custom view is removed before super.onPause, and again in onDestroy and
    // onDetachedFromWindow, so its callback always receives onCustomViewHidden.
    if (isCustomViewShowing()) {
      hideCustomView();
    }
    super.onPause();
    hideLoadingDialog();
    if (currentMediaPlayer != null) {
      currentMediaPlayer.release();
      currentMediaPlayer = null;
    }
    // The tracking session ends on every pause, so the first track call after resuming starts a
    // fresh session.
    stopTrackingForCurrentAppFamily();
  }

  @Override
  protected void onStop() {
    LOGD.i("onStop: %s", getClass().getSimpleName());
    DotsApplication.setVisible(false);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    LOGD.i("onDestroy: %s", getClass().getSimpleName());
    if (isCustomViewShowing()) {
      hideCustomView();
    }
    super.onDestroy();
    // asyncHelper is destroyed after super.onDestroy. Runnables posted with cancelOnDestroy that
    // are still pending do not run.
    asyncHelper.destroy();
    destroyTextToSpeech();
    if (actionBarIconBitmapHolder != null) {
      actionBarIconBitmapHolder.release();
      actionBarIconBitmapHolder = null;
    }
  }

  /**
   * Post a Runnable that should probably cancel when the Activity is destroyed.
   * If the Runnable would be harmless to run in the future, it is more
   * appropriate to post directly with a Handler instance - that way Exceptions
   * won't be thrown if the Runnable is executed after <code>asyncHelper</code>
   * is destroyed.
   *
   * @see AsyncHelper for an explanation on why this is necessary
   */
  public void post(boolean cancelOnDestroy, Runnable runnable) {
    if (cancelOnDestroy) {
      asyncHelper.post(runnable);
    } else {
      handler.post(runnable);
    }
  }

  /**
   * If applicable, returns the name of the currently viewed article (item/post).
   */
  public String getCurrentArticleName() {
    // Returns null here. Subclasses that show an article return its name.
    return null;
  }

  /**
   * If applicable, returns the name of the currently viewed section.
   */
  public String getCurrentSectionName() {
    return null;
  }

  /**
   * Marks this Activity as {@link #currentActivity}.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Static and shared across activities. Whichever activity attaches last becomes current, and
    // any detach sets it back to null.
    currentActivity = this;
  }

  /**
   * Hides any custom view and clears {@link #currentActivity}.
   */
  @Override
  public void onDetachedFromWindow() {
    if (isCustomViewShowing()) {
      hideCustomView();
    }
    super.onDetachedFromWindow();
    currentActivity = null;
  }

  public static void notifyUserOfRequiredUpgrade(Context context) {
    displayNotification(context, UpgradeRequiredActivity.class,
        R.id.upgradeRequiredNotification,
        android.R.drawable.ic_dialog_alert,
        context.getString(ResourceResolver.getLongAppName(context)),
        context.getString(R.string.upgrade_required_short_message));
    // The notification is always posted. The toast is added only when no sync is active for the
    // stored account.
    if (!isSyncRunning()) {
      // Since there's no sync running, the user is likely unaware that they
      // may need to upgrade. Toast them with the upgrade-required message.

      Toast.makeText(context, R.string.upgrade_required_short_message,
            Toast.LENGTH_LONG)
            .show();
    }
  }

  public static void notifyUserOfAccountProblem(Context context) {
    Account account = DotsDepend.getInstance(LocalPreferences.class).getAccount();
    String message;
    if (account != null) {
      message = context.getString(R.string.auth_problem_message, account.name);
    } else {
      // No account selected
      message = context.getString(R.string.no_account_selected);
    }
    displayNotification(context, AccountSelectionActivity.class,
            R.id.accountProblemNotification,
            android.R.drawable.ic_dialog_alert,
            context.getString(ResourceResolver.getLongAppName(context)),
            message);

    // The message names the account when one is stored. Without an account, the no-account text is
    // used.
    if (!isSyncRunning()) {
      // Since there's no sync running, the user is likely unaware that they
      // may need to enter new credentials. Toast them the above message.
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Hide the notification that we displayed previously in
   * {@link #notifyUserOfAccountProblem(Context)}.
   */
  public static void hideAccountProblemNotification(Context context) {
    // Cancels by the same id used in notifyUserOfAccountProblem. It has no effect if nothing is
    // showing.
    hideNotification(context, R.id.accountProblemNotification);
  }

  private static boolean isSyncRunning() {
    // See if a dots sync is running.
    // We can't tell which account it's running for but it's not important at this level.
    LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
    return ContentResolver.isSyncActive(prefs.getAccount(), DotsContentUris.CONTENT_AUTHORITY);
  }

  private static void displayNotification(Context context, Class<?> activityToLaunch,
      int notificationId, int iconId, CharSequence contentTitle, CharSequence contentText) {
    // Creates an intent that will launch the given activity
    Intent launchAccountSelection = new Intent(context, activityToLaunch);
    PendingIntent contentIntent = PendingIntent.getActivity(
        context, 0, launchAccountSelection, Intent.FLAG_ACTIVITY_NEW_TASK);

    // Creates a notification that will launch the given activity
    Notification authProblemNotification = new Notification(
        iconId, contentText, System.currentTimeMillis());
    authProblemNotification.setLatestEventInfo(
        context, contentTitle, contentText, contentIntent);
    // The notification clears itself when tapped. Posting again with the same notificationId
    // replaces the earlier one instead of adding a second.
    authProblemNotification.flags |= Notification.FLAG_AUTO_CANCEL;

    // Post the notification
    NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(notificationId, authProblemNotification);

  }

  private static void hideNotification(Context context, int notificationId) {
    // Hide/cancel the notification
    NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(notificationId);
  }

  public ResultReceiver makeDefaultResultReceiver() {
    return new DefaultResultReceiver(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    boolean handled;
    if (item.getItemId() == android.R.id.home) {
      DotsInstrumentation.before(DotsInstrumentation.ScenarioTag.BACK_HOME);
      // Home goes to the app home for the current appId, which may be null, instead of going up
      // the back stack.
      navigator.showHome(this, appId);
      handled = true;
    } else if (itemId == R.id.menu_search && Build.VERSION.SDK_INT >= 11 && !util.isMagazines()
        // Do nothing. The collapse action view handles it.
    ) {
      handled = true;
    } else if (item.getItemId() == R.id.menu_search) {
      onSearchRequested();
      handled = true;
    } else if (item.getItemId() == R.id.menu_settings) {
      navigator.showSettings(this);
      handled = true;
    } else if (item.getItemId() == R.id.menu_sync) {
      // Without a connection, a sync is not requested and only a toast is shown.
      if (!DotsDepend.getInstance(DotsConnectivityManager.class).isConnected()) {
        Toast.makeText(this, R.string.wait_until_online, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.syncing, Toast.LENGTH_LONG).show();
        requestFullSync();
      }
      handled = true;
    } else if (item.getItemId() == R.id.menu_help) {
      navigator.showHelp(this);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  public void requestFullSync() {
    syncUtil.requestFullSync(true, makeDefaultResultReceiver());
  }

  private static Map<String, String> getTrackingParamsForAppFamily(String appFamilyId) {
    Map<String, String> trackingParams = Maps.newHashMap();

    // Segregate "Latest Stories" and "Saved content" data from app-level reporting.
    if (SavedPostCache.isSavedPostAppFamily(appFamilyId) ||
        LiveContentUtil.isBreakingStoryFamily(appFamilyId)) {
      appFamilyId = null;
    }

    DotsShared.AppFamilySummary appFamilySummary = appFamilyId == null ? null :
        AppFamilySummaryCache.getSingleton().get(appFamilyId);
    if (appFamilySummary == null) {
      if (appFamilyId != null) {
        // No tracking id available; only log it, this is not treated as an error.
        LOGD.w("Unable to get appFamilySummary for appFamilyId: %s", appFamilyId);
      }
    } else {
      // Prefer the app-specific tracking id, fall back to the web one.
      if (appFamilySummary.hasAppAnalyticsId()) {
        trackingParams.put("GOOGLE_ANALYTICS_ID_V2", appFamilySummary.getAppAnalyticsId());
      } else if (appFamilySummary.hasAnalyticsId()) {
        trackingParams.put("GOOGLE_ANALYTICS_ID_WEB", appFamilySummary.getAnalyticsId());
      }
    }

    // Make the appFamilyId available to the tracker via the magic key.
    trackingParams.put(InternalProtoTracker.TRAKING_APP_FAMILY_ID_KEY, appFamilyId);
    return trackingParams;
  }

  /**
   * TextToSpeech is created only when blind accessibility is enabled. Otherwise textToSpeech stays
   * null and speak does nothing.
   */
  private void initTextToSpeech() {
    if (util.isBlindAccessibilityEnabled()) {
      textToSpeech = new TextToSpeech(this,
          new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
              // Text queued before the engine finished loading is spoken in order once init
              // succeeds. If init fails, the queued text is dropped.
              if (status == TextToSpeech.SUCCESS) {
                textToSpeechInitialized = true;
                while (!utteranceQueue.isEmpty()) {
                  speak(utteranceQueue.poll());
                }
              } else {
                utteranceQueue.clear();
              }
            }
          });
    }
  }

  private void destroyTextToSpeech() {
    if (textToSpeech != null) {
      textToSpeech.stop();
      textToSpeech.shutdown();
      textToSpeech = null;
    }
  }

  public TextToSpeech getTextToSpeech() {
    // Returns null until init has succeeded, even though the engine object exists from onCreate.
    return (textToSpeech == null || !textToSpeechInitialized) ? null : textToSpeech;
  }

  /**
   * Returns whether TextToSpeech was initialized/loaded
   */
  public boolean isTextToSpeechInitialized() {
    return textToSpeechInitialized;
  }

  /**
   * Reads aloud a CharSequence with text-to-speech provided the TTS engine
   * is initialized or if it will be initialized.
   * @param string The text to be read aloud
   */
  public void speak(CharSequence string) {
    // Text goes onto the engine's own queue with QUEUE_ADD, so it never interrupts speech that is
    // already playing.
    if (textToSpeech != null) {
      if (textToSpeechInitialized) {
        textToSpeech.speak(string.toString(), TextToSpeech.QUEUE_ADD, null);
      } else {
        // Keep the charSequence to be spoken for when TTS initializes.
        utteranceQueue.offer(string);
      }
    }
  }

  /**
   * Ensures that we have the only MediaPlayer instance for this activity.
   * Throws IllegalStateException if there is already one
   *
   * Registers a callback to clear our reference when the media player is
   * released.
   *
   * If we are not in the foreground, a player will not be created.
   *
   * @return The exclusive ManagedMediaPlayer instance if we are in the
   *         foreground or null if we are not.
   */
  public ManagedMediaPlayer getManagedMediaPlayer(
      final ManagedMediaPlayer.OnReleaseListener listener) {
    // Only one player may be held at a time. A second request before the first is released throws
    // IllegalStateException. When the activity is not in the foreground, no player is created, any
    // leftover player is released, and null is returned.
    if (isInForeground) {
      ManagedMediaPlayer mp = ManagedMediaPlayer.getInstance();
      Preconditions.checkState(currentMediaPlayer == null);
      currentMediaPlayer = mp;
      currentMediaPlayer.setOnReleaseListener(new ManagedMediaPlayer.OnReleaseListener() {

        @Override
        public void onRelease() {
          // The reference is cleared before the caller's listener runs, so that listener can
          // request a new player right away.
          currentMediaPlayer = null;
          listener.onRelease();
        }
      });
    } else {
      if (currentMediaPlayer != null) {
        LOGD.w("Found unreleased MediaPlayer while not in foreground");
        currentMediaPlayer.release();
        currentMediaPlayer = null;
      }
    }
    return currentMediaPlayer;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem m) {
    boolean result = false;
    try {
      result = super.onMenuItemSelected(featureId, m);
    } catch (NullPointerException e) {
      // Swallow the exception and log instead.
      LOGD.w(e, "Unknown exception featureId:%d, mi:%s", featureId, m);
    }
    return result;
  }
}
