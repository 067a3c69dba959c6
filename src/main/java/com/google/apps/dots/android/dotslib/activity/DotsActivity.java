/*
 * Provides a base activity that pulls shared services from DotsDepend at creation, then manages
 * window chrome, the action bar and lifecycle-bound resources for its subclasses. onCreate fetches
 * dependencies and the theme before calling super.onCreate, onStart sets up the action bar and
 * status bar, and onResume reapplies the last requested chrome state. onPause and onDestroy tear
 * down the custom view, loading dialog, media player, analytics tracking, text-to-speech engine
 * and icon holder. Static fields (currentActivity and the tracking fields) are shared by every
 * instance, so analytics tracking is active for at most one app family at a time across
 * activities. It also routes activity results by request code, posts toasts and notifications on
 * the main thread, and queues speech until the engine is ready.
 */
package com.google.apps.dots.android.dotslib.activity;

import static com.google.common.base.Preconditions.checkState;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.DotsInstrumentation;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.media.ManagedMediaPlayer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCache;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Base activity.
 */
public class DotsActivity extends SherlockFragmentActivity {
  private static final Logd LOGD = Logd.get(DotsActivity.class);
  public static final String APP_ID_PARAM = "appId";
  /**
   * Delay in milliseconds before showProgressDialog actually shows the dialog, so a load that
   * calls hideLoadingDialog within 250 ms never shows one.
   */
  private static final int LOADING_DIALOG_DELAY = 250;

  /**
   * The activity most recently attached to a window.
   */
  public static Activity currentActivity = null;

  protected LocalPreferences prefs;
  protected SyncUtil syncUtil;
  protected DotsStore store;
  protected Navigator navigator;
  protected AndroidUtil util;
  protected DotsConnectivityManager connectivityManager;
  /**
   * Read from the launching intent in dotsDepend and replaced only when a new intent carries the
   * extra; may be null, in which case the app design and summary getters return null without a
   * cache lookup.
   */
  protected String appId;
  protected Menu optionsMenu;
  /**
   * True from onResume until onPause; getManagedMediaPlayer hands out a player only while this is
   * set.
   */
  private boolean isInForeground;
  /**
   * The view passed to setContentView, or the window decor view when a layout id is used; stays
   * null until some setContentView call, which leaves showCustomView refusing every view.
   */
  private View rootView;
  /**
   * Last requested chrome state, starting visible; onResume reapplies it when the sliding status
   * bar is in use.
   */
  private boolean chromeBarVisible = true;

  // Analytics tracking state
  private static boolean trackingStarted;

  /**
   * App family that the shared tracker was started for; paired with trackingStarted and cleared
   * with it in stopTrackingForAppFamily.
   */
  private static String trackingAppFamilyId;

  // Fullscreen views.
  private static final ViewGroup.LayoutParams CUSTOM_VIEW_PARAMS = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
  /**
   * Non-null exactly while a fullscreen view is attached to rootView; isCustomViewShowing reads
   * only this field.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Built lazily by getSearchView on API 11 and later, then reused for every later options menu.
   */
  private View searchView;

  /**
   * Keyed by request code; a later registration for the same code replaces the earlier handler,
   * and handlers stay registered after they fire.
   */
  private final SparseArray<ActivityResultHandler> activityResultHandlers = new SparseArray<ActivityResultHandler>();

  /**
   * Content is laid out below the status bar, and the layout stays stable when system bars toggle.
   */
  public static final int SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  /**
   * Adds LAYOUT_FULLSCREEN so content extends behind the status bar while both bars stay visible;
   * this is the default returned by onVisibility.
   */
  public static final int SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BEHIND_STATUS_BAR = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
  /**
   * Adds FULLSCREEN, which hides the status bar; the layout flags keep the content from being
   * resized when it reappears.
   */
  public static final int SHOW_FULL_SCREEN_HIDING_STATUS_BAR_AND_ACTION_BAR = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_FULLSCREEN;

  /** General use handler */
  public final Handler handler = new Handler();
  /**
   * Work posted through post(true, ...) goes here; onDestroy calls destroy on it, while the plain
   * handler above is left running.
   */
  public final AsyncHelper asyncHelper = new AsyncHelper();

  /**
   * Must run first in onCreate because getActivityTheme and initTextToSpeech both use util and
   * prefs set here.
   */
  private void dotsDepend() {
    this.store = DotsDepend.dotsStore();
    this.prefs = DotsDepend.prefs();
    this.navigator = DotsDepend.navigator();
    this.util = DotsDepend.util();
    this.syncUtil = DotsDepend.syncUtil();
    this.connectivityManager = DotsDepend.connectivityManager();
    this.appId = DotsDepend.getOptionalStringExtra(this, APP_ID_PARAM);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new intent without the extra keeps the current appId, so re-delivering a bare intent stays
    // on the same app.
    if (intent.hasExtra(APP_ID_PARAM)) {
      appId = intent.getExtras().getString(APP_ID_PARAM);
    }
    // Replaces the stored intent so later getIntent calls see the new extras.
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

  public boolean getIsInForeground() {
    return isInForeground;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LOGD.i("onCreate: %s", getClass().getSimpleName());
    dotsDepend();
    // Fetched and applied before super.onCreate so it is in place before any view is built; a
    // negative result skips setTheme.
    int theme = getActivityTheme();
    if (theme > -1) {
      setTheme(theme);
    }
    // Makes the hardware volume keys adjust the media stream rather than the ringer while this
    // activity is showing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Started before super.onCreate; it creates an engine only when blind accessibility is
    // enabled.
    initTextToSpeech();
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    LOGD.i("onStart: %s", getClass().getSimpleName());
    // Marks the app visible; the static notify methods check this flag to choose between a toast
    // and a status-bar notification, and onStop clears it.
    DotsApplication.setVisible(true);
    // Runs on every start, after subclasses have normally called setContentView in onCreate, so
    // rootView is available for the status bar state.
    setUpActionBar();
  }

  @Override
  public void onResume() {
    super.onResume();
    isInForeground = true;
    LOGD.i("onResume: %s", getClass().getSimpleName());
    onResumeAdjustStatusBar();
  }

  protected void onResumeAdjustStatusBar() {
    // Without the sliding status bar nothing is reapplied, and the action bar keeps whatever
    // visibility it had.
    if (util.useSlidingStatusBar()) {
      // Adjust the chrome visibility based on the most recent call
      View view = getWindow().getDecorView();
      if (view != null) {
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
    // With a layout id the decor view, not the inflated layout, becomes the parent used for custom
    // views.
    rootView = getWindow().getDecorView();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    rootView = view;
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    rootView = view;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public View getSearchView() {
    // Below API 11 no view is built and null is returned; the themed action bar context gives the
    // view the action bar's styling.
    if (searchView == null && android.os.Build.VERSION.SDK_INT >= 11) {
      SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
      searchView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

      SearchManager searchManager =
          (SearchManager) getSystemService(SherlockFragmentActivity.SEARCH_SERVICE);
      // Searchable configuration is looked up for this activity's own component name.
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      this.searchView = searchView;
    }

    return this.searchView;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    // Kept so hideChromeBar can check whether the search action view is expanded.
    this.optionsMenu = menu;
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    // On older devices the search item keeps no action view, and onOptionsItemSelected starts the
    // platform search dialog instead.
    if (searchItem != null && android.os.Build.VERSION.SDK_INT >= 11) {
      searchItem.setActionView(getSearchView());
    }
    return super.onCreateOptionsMenu(menu);
  }

  public Menu getOptionsMenu() {
    return optionsMenu;
  }

  /**
   * Subclasses override to change which home, logo and title elements the action bar shows.
   */
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
  }

  /**
   * The color resource depends on whether the magazines build is active; a new drawable is created
   * on each call.
   */
  protected Drawable getActionBarBackground() {
    int backgroundColor =
        getResources().getColor(
            DotsDepend.isMagazines() ? R.color.navbar_gray : R.color.currents_home_background);
    return new ColorDrawable(backgroundColor);
  }

  protected void setUpActionBar() {
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    if (DotsDepend.isMagazines()) {
      getSupportActionBar().setTitle(R.string.google_play);
    }
    // The same drawable is used for the main and stacked bars so tabs match the bar behind them.
    setupActionBarBackground();
    // Applies the default status bar state to rootView, which is null if setContentView has not
    // been called yet.
    setStatusBarDefaultState(rootView);
  }

  protected void setupActionBarBackground() {
    Drawable drawable = getActionBarBackground();
    getSupportActionBar().setBackgroundDrawable(drawable);
    getSupportActionBar().setStackedBackgroundDrawable(drawable);
  }

  protected void setStatusBarDefaultState(View view) {
    turnStatusBarOn(view);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void turnStatusBarOn(View view) {
    // With the sliding status bar, visibility is driven by system UI flags on the given view;
    // otherwise the action bar is shown directly.
    if (util.useSlidingStatusBar() && getSupportActionBar() != null && view != null) {
      // Set Normal Status Bar & View Visibility
      view.setSystemUiVisibility(onVisibility());
    } else {
      getSupportActionBar().show();
    }
  }

  /**
   * Subclasses can override this to pick a different flag set, such as keeping content below the
   * status bar.
   */
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BEHIND_STATUS_BAR;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void turnStatusBarOff(View view) {
    // Mirror of turnStatusBarOn: full-screen flags on the view, or a plain action bar hide without
    // the sliding status bar.
    if (util.useSlidingStatusBar() && getSupportActionBar() != null) {
      // Set View to Full Immersive Visibility
      view.setSystemUiVisibility(SHOW_FULL_SCREEN_HIDING_STATUS_BAR_AND_ACTION_BAR);
    } else {
      getSupportActionBar().hide();
    }
  }

  public boolean getChromeVisibility() {
    return chromeBarVisible;
  }

  public void toggleChromeVisibility() {
    // Flips the stored state first and then applies it through the show or hide method, which also
    // write the flag.
    chromeBarVisible = !chromeBarVisible;
    if (chromeBarVisible) {
      showChromeBar();
    } else {
      hideChromeBar();
    }
  }

  public void showChromeBar() {
    chromeBarVisible = true;
    // Always applies to the decor view, not rootView, so it works even before setContentView.
    turnStatusBarOn(getWindow().getDecorView());
  }

  public void hideChromeBar() {
    // Don't hide the actionbar or status bar if there's a search in it.
    Menu menu = getOptionsMenu();
    if (menu != null) {
      MenuItem searchItem = menu.findItem(R.id.menu_search);
      // Returning here leaves chromeBarVisible unchanged and both bars visible while a search is
      // being typed.
      if (searchItem != null && searchItem.isActionViewExpanded()) {
        return;
      }
    }
    chromeBarVisible = false;
    turnStatusBarOff(getWindow().getDecorView());
  }

  /**
   * Computed once per process as 32 dp in pixels; zero means not yet computed, and the layout
   * block below runs only while it is zero.
   */
  private static int actionBarIconSize;
  /**
   * Holds the attachment-backed icon load; released when a different icon is set and in onDestroy.
   */
  private CachedBitmapHolder actionBarIconBitmapHolder;

  public void setActionBarIcon(IconId iconId) {
    if (actionBarIconBitmapHolder != null) {
      // Example: setting the same attachment id twice returns on the second call without
      // reloading; any other id releases the old holder first.
      if (Objects.equal(actionBarIconBitmapHolder.getAttachmentId(), iconId.attachmentId)) {
        return;
      }
      actionBarIconBitmapHolder.release();
      actionBarIconBitmapHolder = null;
    }

    // Uses the platform home view when it exists and falls back to the library's own abs__home
    // view otherwise.
    ImageView imageView = (ImageView) findViewById(android.R.id.home);
    if (imageView == null) {
      imageView = (ImageView) findViewById(R.id.abs__home);
    }
    // Apply size and bitmap directly to the home icon view.
    final ImageView iconView = imageView;
    if (actionBarIconSize == 0) {
      actionBarIconSize = (int) util.getPixelsFromDips(32);
      android.widget.FrameLayout.LayoutParams layoutParams =
          new FrameLayout.LayoutParams(actionBarIconSize, actionBarIconSize);
      // Margins are raw pixels, unlike the size, which is converted from dips.
      layoutParams.setMargins(10, 0, 8, 0);
      iconView.setLayoutParams(layoutParams);
      iconView.setBackgroundResource(0);
    }
    // Resource icons go through the action bar API, while attachment icons are loaded as a square
    // bitmap of actionBarIconSize and set straight on the home view.
    if (iconId.isResourceId()) {
      getSupportActionBar().setIcon(iconId.resourceId);
    } else {
      Transform transform =
          new Transform.Builder().dimensions(actionBarIconSize, actionBarIconSize).build();
      actionBarIconBitmapHolder =
          new CachedBitmapHolder(iconId.attachmentId, AttachmentViewCacheManager.CacheName.ICONS,
              transform) {

            @Override
            public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap cachedBitmap) {
              iconView.setImageBitmap(cachedBitmap.bitmap());
            }

            @Override
            public void onCachedBitmapMissing() {
              // When the attachment cannot be loaded, non-magazines builds fall back to the
              // bundled icon; magazines builds keep the current icon.
              if (!DotsDepend.isMagazines()) {
                getSupportActionBar().setIcon(IconId.CURRENTS_ICON.resourceId);
              }
            }
          };
      // Starts the load; either callback runs later, so the icon may change after this method
      // returns.
      actionBarIconBitmapHolder.acquire();
    }


  }

  public boolean isDeviceOnline() {
    return connectivityManager.isConnected();
  }

  /**
   * Subclasses can override in order to allow dynamically setting the theme.
   */
  public int getActivityTheme() {
    // Asks util for the theme using the stored preferences; subclasses may return a negative value
    // to keep the manifest theme.
    return util.getTheme(prefs, true);
  }

  public String getCurrentAppId() {
    return appId;
  }

  /**
   * Abstraction around getting current app information
   */
  protected DotsShared.ApplicationDesign getCurrentAppDesign() {
    // Returns null without a cache lookup when no app id is known.
    return appId != null ? DotsDepend.appDesignCache().get(appId) : null;
  }

  protected DotsShared.ApplicationSummary getCurrentAppSummary() {
    return appId != null ? DotsDepend.appSummaryCache().get(appId) : null;
  }

  public String getCurrentAppName() {
    DotsShared.ApplicationSummary summary = getCurrentAppSummary();
    // Null when there is no app id or no cached summary for it.
    return summary != null ? summary.getTitle() : null;
  }

  public void alert(final String msg) {
    // Posted with cancelOnDestory set, so the toast goes through asyncHelper and is dropped if the
    // activity is destroyed first.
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

  public void setResultHandlerForActivityCode(int requestCode, ActivityResultHandler handler) {
    // Register before starting the activity for a result; the handler is looked up by request code
    // in onActivityResult.
    activityResultHandlers.put(requestCode, handler);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Super runs first so fragments still receive their results; codes with no registered handler
    // are ignored here.
    super.onActivityResult(requestCode, resultCode, data);
    ActivityResultHandler handler = activityResultHandlers.get(requestCode);
    if (handler != null) {
      handler.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onSearchRequested() {
    // Opens search with no initial text, no text selection, empty app data and local rather than
    // global search.
    this.startSearch(null, false, Bundle.EMPTY, false);
    return true;
  }

  /**
   * Non-null from showProgressDialog until hideLoadingDialog, whether or not the dialog has
   * appeared yet.
   */
  private ProgressDialogRunnable progressDialogRunnable;

  public void showLoadingDialog() {
    showProgressDialog(R.string.loading);
  }

  public void showProgressDialog(int titleResId) {
    // Once a dialog is visible, further calls are ignored even with another title; otherwise a
    // pending runnable is dropped and the delay restarts. Example: calls at 0 ms and 100 ms show
    // one dialog at 350 ms with the second title.
    if (progressDialogRunnable != null && progressDialogRunnable.isShowing()) {
      return;
    }
    asyncHelper.removeCallbacks(progressDialogRunnable);
    progressDialogRunnable = new ProgressDialogRunnable(this, titleResId);
    asyncHelper.postDelayed(progressDialogRunnable, LOADING_DIALOG_DELAY);
  }

  public void hideLoadingDialog() {
    if (progressDialogRunnable != null) {
      // Removing the pending runnable first keeps a dialog from appearing after the hide call;
      // hide then dismisses one that is already showing.
      asyncHelper.removeCallbacks(progressDialogRunnable);
      progressDialogRunnable.hide();
      progressDialogRunnable = null;
    }
  }

  /**
   * Loading Progress dialog.
   */
  private static class ProgressDialogRunnable implements Runnable {
    /**
     * Held only until the dialog is shown or hidden, then cleared so the runnable no longer
     * references the activity.
     */
    private Context context;
    private final String title;
    private ProgressDialog loadingDialog;

    public ProgressDialogRunnable(Context context, int titleResId) {
      this.context = context;
      this.title = context.getString(titleResId);
    }

    @Override
    public void run() {
      // Indeterminate dialog with an empty title and the resolved string as its message.
      loadingDialog = ProgressDialog.show(context, "", title, true);
      context = null;
    }

    public boolean isShowing() {
      return loadingDialog != null;
    }

    public void hide() {
      if (loadingDialog != null) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
      context = null;
    }
  }

  /**
   * Returns the current screen orientation.
   */
  public Orientation getOrientation() {
    return AndroidUtil.getOrientation(this);
  }

  /**
   * Starts tracking for the app family ID specified, stopping tracking for the previous app family
   * if it was different from this one, and records the provided event.
   */
  public static void track(final String appFamilyId,
      final AnalyticsEventBuilder.AnalyticsEventProvider eventProvider) {
    // Makes sure tracking is running for this family, then queues the event; the provider is
    // evaluated on the background task, not on the caller's thread.
    startTrackingForAppFamilyIfNeeded(appFamilyId);
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        DotsDepend.dotsTracker().trackEvent(eventProvider.get());
      }
    }.execute();
  }

  private static void startTrackingForAppFamilyIfNeeded(final String appFamilyId) {
    // Stop tracking for the previous app family if it's different from this one.
    if (trackingStarted && !Objects.equal(appFamilyId, trackingAppFamilyId)) {
      stopTrackingForAppFamily(trackingAppFamilyId);
    }
    if (!trackingStarted) {
      trackingAppFamilyId = appFamilyId;
      trackingStarted = true;
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          DotsDepend.dotsTracker().start(getTrackingParamsForAppFamily(appFamilyId));
        }
      }.execute();
    }
  }

  private static void stopTrackingForAppFamily(final String appFamilyId) {
    // Both checks throw IllegalStateException if called for a family other than the active one or
    // when nothing is being tracked.
    checkState(Objects.equal(appFamilyId, trackingAppFamilyId));
    checkState(trackingStarted);
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        DotsDepend.dotsTracker().stop(getTrackingParamsForAppFamily(appFamilyId));
      }
    }.execute();
    // Static state is cleared at once, before the queued stop runs; the task keeps its own copy of
    // the family id.
    trackingAppFamilyId = null;
    trackingStarted = false;
  }

  private void stopTrackingForCurrentAppFamily() {
    // Called from every onPause, so tracking stops whenever an activity pauses and restarts on the
    // next track call.
    if (trackingStarted) {
      stopTrackingForAppFamily(trackingAppFamilyId);
    }
  }

  public boolean isCustomViewShowing() {
    return customView != null;
  }

  public void showCustomView(View view, WebChromeClient.CustomViewCallback viewCallback) {
    // Refuses when a view is already shown or rootView is null or not a ViewGroup; the callback is
    // then told the view was hidden through a posted runnable rather than from inside this call.
    if (isCustomViewShowing() || !(rootView instanceof ViewGroup)) {
      if (viewCallback != null) {
        // The view can't be shown, so tell the caller it has been hidden.
        final WebChromeClient.CustomViewCallback callback = viewCallback;
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onCustomViewHidden();
          }
        });
      }
      return;
    }
    ((ViewGroup) rootView).addView(view, CUSTOM_VIEW_PARAMS);
    // The callback may be null; hideCustomView then only removes the view.
    customView = view;
    customViewCallback = viewCallback;
  }

  public void hideCustomView() {
    // View and callback are cleared separately, so repeated calls do nothing and the callback
    // fires at most once per shown view.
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
    boolean retValue = false;
    // Back closes a fullscreen view and consumes the key; otherwise the default handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && isCustomViewShowing()) {
      hideCustomView();
      retValue = true;
    } else {
      retValue = super.onKeyDown(keyCode, event);
    }
    return retValue;
  }

  @Override
  protected void onPause() {
    LOGD.i("onPause: %s", getClass().getSimpleName());
    isInForeground = false;
    // Fullscreen view, loading dialog, media player and tracking are all released whenever the
    // activity leaves the foreground.
    if (isCustomViewShowing()) {
      hideCustomView();
    }
    super.onPause();
    hideLoadingDialog();
    // With isInForeground already false, getManagedMediaPlayer returns null until the next
    // onResume.
    if (currentMediaPlayer != null) {
      currentMediaPlayer.release();
      currentMediaPlayer = null;
    }
    stopTrackingForCurrentAppFamily();
  }

  @Override
  protected void onStop() {
    LOGD.i("onStop: %s", getClass().getSimpleName());
    // Clears the app-wide flag set in onStart.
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
    // Cancels runnables posted with cancelOnDestory after the superclass has finished its
    // teardown.
    asyncHelper.destroy();
    destroyTextToSpeech();
    // Releases the icon load so its callbacks no longer reach this activity's views.
    if (actionBarIconBitmapHolder != null) {
      actionBarIconBitmapHolder.release();
      actionBarIconBitmapHolder = null;
    }
  }

  /**
   * True routes the runnable through asyncHelper, which onDestroy shuts down; false uses the plain
   * handler, whose posts are not cancelled by this class.
   */
  public void post(boolean cancelOnDestory, Runnable todo) {
    if (cancelOnDestory) {
      asyncHelper.post(todo);
    } else {
      handler.post(todo);
    }
  }

  /**
   * Base value is null; subclasses that show an article override this.
   */
  public String getCurrentArticleName() {
    return null;
  }

  /**
   * Base value is null; subclasses that show a section override this.
   */
  public String getCurrentSectionName() {
    return null;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Static pointer to the latest attached activity; onDetachedFromWindow sets it back to null.
    DotsActivity.currentActivity = this;
  }

  @Override
  public void onDetachedFromWindow() {
    // A fullscreen view is dropped before the window goes away so its callback is still notified.
    if (isCustomViewShowing()) {
      hideCustomView();
    }
    super.onDetachedFromWindow();
    DotsActivity.currentActivity = null;
  }

  public static void notifyUserOfRequiredUpgrade() {
    // Posted to the main thread so callers on any thread can use it; the toast appears only while
    // an activity is visible.
    DotsApplication.postOnMainThread(new Runnable() {
      @Override
      public void run() {
        Context appContext = DotsDepend.appContext();
        if (DotsApplication.isVisible()) {
          Toast.makeText(appContext, R.string.upgrade_required_short_message, Toast.LENGTH_LONG)
              .show();
        }
      }
    });
  }

  public static void notifyUserOfAccountProblem() {
    DotsApplication.postOnMainThread(new Runnable() {
      @Override
      public void run() {
        Context appContext = DotsDepend.appContext();
        Account account = DotsDepend.prefs().getAccount();
        // Names the account when one is set, otherwise uses the no-account message.
        String message =
            (account != null) ? appContext.getString(R.string.auth_problem_message, account.name)
                : appContext.getString(R.string.no_account_selected);
        // Visible app gets a toast; a hidden magazines app gets a status-bar notification opening
        // AccountSelectionActivity; any other case shows nothing.
        if (DotsApplication.isVisible()) {
          Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        } else if (DotsDepend.isMagazines()) {
          displayNotification(AccountSelectionActivity.class, R.id.accountProblemNotification,
              android.R.drawable.ic_dialog_alert,
              appContext.getString(ResourceResolver.getLongAppName()), message);
        }
      }
    });
  }

  public static void hideAccountProblemNotification(Context context) {
    // Cancels by the same id that displayNotification used for the account problem.
    hideNotification(context, R.id.accountProblemNotification);
  }

  private static void displayNotification(Class<?> activityToLaunch, int notificationId,
      int icon, CharSequence title, CharSequence message) {
    Context appContext = DotsDepend.appContext();
    // Throws IllegalStateException off the main thread; its caller posts through postOnMainThread
    // to satisfy this.
    checkState(AndroidUtil.isMainThread(DotsDepend.appContext()));
    // Launch the given activity on click
    Intent launchAccountSelection = new Intent(appContext, activityToLaunch);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(appContext, 0, launchAccountSelection,
            Intent.FLAG_ACTIVITY_NEW_TASK);

    // Display notification
    Notification notification = new Notification(icon, message, System.currentTimeMillis());
    notification.setLatestEventInfo(appContext, title, message, pendingIntent);
    // Auto-cancel removes the notification once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    NotificationManager notificationManager =
        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting again with the same id replaces the existing notification rather than adding
    // another.
    notificationManager.notify(notificationId, notification);
  }

  private static void hideNotification(Context context, int notificationId) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(notificationId);
  }

  /**
   * Creates the default result receiver for this activity.
   */
  public ResultReceiver makeDefaultResultReceiver() {
    // A new receiver bound to this activity is created on each call.
    return new DefaultResultReceiver(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // Home marks the start of the back-home scenario for instrumentation before navigating.
    if (item.getItemId() == android.R.id.home) {
      DotsInstrumentation.before(DotsInstrumentation.ScenarioTag.BACK_HOME);
      navigator.showHome(this);
    } else if (item.getItemId() == R.id.menu_search && android.os.Build.VERSION.SDK_INT >= 11) {
      // Handled internally by the action bar search view.
    } else if (item.getItemId() == R.id.menu_search) {
      // Pre-API-11 path: search has no action view, so the search dialog is opened instead.
      onSearchRequested();
    } else if (item.getItemId() == R.id.menu_settings) {
      navigator.showSettings(this);
    } else if (item.getItemId() == R.id.menu_sync) {
      // Sync is requested only when connected; otherwise the user is told to wait and nothing is
      // started.
      if (!DotsDepend.connectivityManager().isConnected()) {
        Toast.makeText(this, R.string.wait_until_online, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.syncing, Toast.LENGTH_LONG).show();
        requestFullSync();
      }
    } else if (item.getItemId() == R.id.menu_help) {
      navigator.showHelp(this);
    } else {
      // Items not matched above fall through to the superclass, whose result is returned.
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  public void requestFullSync() {
    // Passes true and a fresh default receiver for this activity.
    syncUtil.requestFullSync(true, makeDefaultResultReceiver());
  }

  private static Map<String, String> getTrackingParamsForAppFamily(String appFamilyId) {
    Map<String, String> params = Maps.newHashMap();
    // Saved posts and breaking stories aren't tracked against a specific app family.
    if (SavedPostCache.isSavedPostAppFamily(appFamilyId)
        || LiveContentUtil.isBreakingStoryFamily(appFamilyId)) {
      // Example: a saved-posts family yields a map holding only trackingAppFamily mapped to null,
      // with no cache lookup and no warning.
      appFamilyId = null;
    }
    DotsShared.AppFamilySummary appFamilySummary =
        appFamilyId == null ? null : DotsDepend.appFamilySummaryCache().get(appFamilyId);
    // A real family missing from the cache only logs a warning; the analytics id is added only
    // when the summary carries one.
    if (appFamilySummary == null) {
      if (appFamilyId != null) {
        LOGD.w("Unable to get appFamilySummary for appFamilyId: %s", appFamilyId);
      }
    } else if (appFamilySummary.hasAppAnalyticsId()) {
      params.put("GOOGLE_ANALYTICS_ID_V2", appFamilySummary.getAppAnalyticsId());
    }
    // Always present, possibly with a null value, which the HashMap accepts.
    params.put("trackingAppFamily", appFamilyId);

    return params;
  }

  /**
   * Created only when blind accessibility is enabled; stays null otherwise, which turns speak into
   * a no-op.
   */
  private TextToSpeech textToSpeech;
  private boolean textToSpeechInitialized;
  /**
   * Holds utterances spoken before the engine reports success; flushed on success and cleared on
   * failure.
   */
  private final Queue<CharSequence> utteranceQueue = new LinkedList<CharSequence>();

  private void initTextToSpeech() {
    // Initialise the text-to-speech engine immediately if blind accessibility is enabled
    if (util.isBlindAccessibilityEnabled()) {
      textToSpeech =
          new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
              // The flag is set before draining so speak sends each queued utterance to the engine
              // instead of queuing it again, which would keep the loop from ending.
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
      // Stops any speech in progress before shutting the engine down; runs from onDestroy.
      textToSpeech.stop();
      textToSpeech.shutdown();
      textToSpeech = null;
    }
  }

  public TextToSpeech getTextToSpeech() {
    // Null until initialization succeeds, so callers never get an engine that cannot speak yet.
    return (textToSpeech == null || !textToSpeechInitialized) ? null : textToSpeech;
  }

  public boolean isTextToSpeechInitialized() {
    return textToSpeechInitialized;
  }

  public void speak(CharSequence utterance) {
    if (textToSpeech != null) {
      if (textToSpeechInitialized) {
        // QUEUE_ADD appends after speech already playing instead of interrupting it.
        textToSpeech.speak(utterance.toString(), TextToSpeech.QUEUE_ADD, null);
      } else {
        // Stash utterance if TTS isn't initialized, so we can play it immediately once it is.
        // The speech queue is flushed if TTS initialization fails.
        utteranceQueue.offer(utterance);
      }
    }
  }

  private ManagedMediaPlayer currentMediaPlayer;

  /** Returns a ManagedMediaPlayer if allowed to. Only one is allowed at a time. */
  public ManagedMediaPlayer getManagedMediaPlayer(
      final ManagedMediaPlayer.OnReleaseListener listener) {
    // Only one player may be held; checkState throws IllegalStateException if one is still held.
    // The wrapper clears the field before forwarding to the caller's listener.
    if (isInForeground) {
      ManagedMediaPlayer mediaPlayer = ManagedMediaPlayer.getInstance();
      checkState(currentMediaPlayer == null);
      currentMediaPlayer = mediaPlayer;
      currentMediaPlayer.setOnReleaseListener(new ManagedMediaPlayer.OnReleaseListener() {
        @Override
        public void onRelease() {
          currentMediaPlayer = null;
          listener.onRelease();
        }
      });
    } else if (currentMediaPlayer != null) {
      // This should never happen unless there is a bug where the MediaPlayer does not
      // get released! Clean it up so that future activities does not get bogged down.
      LOGD.w("Found unreleased MediaPlayer while not in foreground");
      // Releases a player still held while in the background, so this call returns null.
      currentMediaPlayer.release();
      currentMediaPlayer = null;
    }
    // Null whenever the activity is not in the foreground.
    return currentMediaPlayer;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem mi) {
    boolean result = false;
    // A NullPointerException from the superclass is logged and reported as unhandled by returning
    // false.
    try {
      result = super.onMenuItemSelected(featureId, mi);
    } catch (NullPointerException e) {
      LOGD.w(e, "Unknown exception featureId:%d, mi:%s", featureId, mi);
    }
    return result;
  }

  /** Adjusts screen orientation to support exactly landscape or portrait mode */
  public void configureOrientationPreference(boolean landscape, boolean portrait) {
    // Exactly one true flag locks that orientation, with a toast if the screen must rotate; API 9
    // and later use the sensor variant, which allows either direction of it.
    if (landscape && !portrait) {
      if (AndroidUtil.getOrientation(this) != Orientation.LANDSCAPE) {
        Toast.makeText(this, R.string.needed_to_rotate_orientation, Toast.LENGTH_LONG).show();
      }
      setRequestedOrientation(Build.VERSION.SDK_INT >= 9
          ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (!landscape && portrait) {
      if (AndroidUtil.getOrientation(this) != Orientation.PORTRAIT) {
        Toast.makeText(this, R.string.needed_to_rotate_orientation, Toast.LENGTH_LONG).show();
      }
      setRequestedOrientation(Build.VERSION.SDK_INT >= 9
          ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      // Both or neither flag returns orientation control to the system.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
