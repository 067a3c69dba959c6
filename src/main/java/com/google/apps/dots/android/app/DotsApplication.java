/*
 * Runs process-wide startup and memory handling for the app. onCreate skips all setup in a process
 * whose name ends in ":feedback". Otherwise it creates the main-thread handler and has DotsDepend
 * build the shared dependencies. It then uses two of those dependencies to decide on a crash
 * handler, and goes on to start the sync service, initialize caches and register for push
 * messages. Two static helpers share state with the rest of the app: a counter of visible
 * activities, and postOnMainThread, which relies on the handler set in onCreate. onLowMemory and
 * severe onTrimMemory levels both route to freeMemory.
 */
package com.google.apps.dots.android.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.content.DatabaseTableCacheBase;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.service.DotsSyncService;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.FastHandler;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.app.widget.magazines.CachingBitmapPool;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application instance. Used for caching global data that must only be loaded once per app
 * session.
 */
public class DotsApplication extends Application {
  private static final Logd LOGD = Logd.get(DotsApplication.class);

  /**
   * Net count of setVisible(true) minus setVisible(false) calls, kept atomic so concurrent updates
   * are not lost; for example two activities shown and one hidden leave 1, so isVisible is true.
   */
  private static AtomicInteger visibleActivitiesCounter = new AtomicInteger();
  /**
   * Stays null in the feedback process, because onCreate returns before reaching the assignment.
   */
  private static FastHandler mainThreadHandler; // Set within onCreate()

  @Override
  public void onCreate() {
    LOGD.ii("Starting up...");

    // Returns before the handler, DotsDepend setup, services and super.onCreate, so none of them
    // exist in this process.
    if (isRunningInFeedbackProcess()) {
      LOGD.ii("Running in feedback process, skip initialization");
      return;
    }
    
    mainThreadHandler = new FastHandler();

    DotsAsyncTask.init();

    LOGD.d("Setting dependencies...");

    // Must come before the getInstance calls below, since DotsDepend lookups wait on or fail
    // without this setup.
    DotsDepend.setApplication(this);

    LOGD.d("Creating application...");

    AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
    
    // The default handler is replaced only when AndroidUtil approves for these preferences; the
    // new handler captures the current default to fall back on.
    if (androidUtil.shouldUseCustomCrashDialog(prefs)) {
      LOGD.d("Setting custom uncaught exception handler...");
      Thread.setDefaultUncaughtExceptionHandler(new DotsUncaughtExceptionHandler(this));
    }

    LOGD.d("Starting services...");

    startServices();

    LOGD.d("Initializing caches...");

    AttachmentViewCacheManager.initCaches(this);
    DatabaseTableCacheBase.initTableCaches(this, false);

    LOGD.d("Application is started");
    
    
    // Initialize the C2DM service.
    LOGD.d("Initializing c2dm...");
    // Registers only when no registration ID is stored, so later launches keep the existing one.
    if (C2DMessaging.getRegistrationId(this) == null) {
      C2DMessaging.register(this);
    }
    LOGD.d("Done initializing c2dm...");

    // Applies only on API level 9 and below.
    if (Build.VERSION.SDK_INT <= 9) {
      // On old platforms, create and destroy a WebView once at startup.
      WebView webView = new WebView(this);
      webView.destroy();
    }
    super.onCreate();
  }

  private void startServices() {
    Intent i = new Intent(this, DotsSyncService.class);
    startService(i);
  }

  /**
   * A process named like "app:feedback" gives true; when no process matches the pid the name is
   * "", so the result is false.
   */
  private boolean isRunningInFeedbackProcess() {
    final String currentProcessName = getCurrentProcessName();
    final String suffix = ":feedback";
    return currentProcessName.endsWith(suffix);
  }

  /**
   * Scans the running app processes for the one whose pid is this process's pid.
   */
  private String getCurrentProcessName() {
    ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    int myPid = android.os.Process.myPid();
    List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo p : processes) {
      if (p.pid == myPid) return p.processName;
    }
    return "";
  }
  
  /**
   * Callers must pair each true with a later false; an unpaired true keeps isVisible returning
   * true.
   */
  public static void setVisible(boolean flag) {
    visibleActivitiesCounter.addAndGet(flag ? 1 : -1);
  }

  public static boolean isVisible() {
    return visibleActivitiesCounter.get() > 0;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void enableStrictMode() {
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()
        .penaltyLog()
        .build());
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
  }
  
  /**
   * Drops the runnable without running it when the handler is unset, as before onCreate or in the
   * feedback process.
   */
  public static void postOnMainThread(Runnable runnable) {
    if (mainThreadHandler != null) {
      mainThreadHandler.post(runnable);
    }
  }

  /**
   * Clears database table caches, then the bitmap pool, then attachment view caches.
   */
  public static void freeMemory() {
    LOGD.i("freeMemory");
    DatabaseTableCacheBase.clearAllCaches();
    freeNativeBodyMemory();
    AttachmentViewCacheManager.clearCaches();   
  }
  
  public static void freeNativeBodyMemory() {
    CachingBitmapPool.onLowMemory();
  }
  
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    freeMemory();
  }
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // TRIM_MEMORY_RUNNING_CRITICAL is 15, so levels such as UI_HIDDEN (20) and BACKGROUND (40)
    // free memory, while RUNNING_MODERATE (5) and RUNNING_LOW (10) do not.
    if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      freeMemory();
    }
  }
}
