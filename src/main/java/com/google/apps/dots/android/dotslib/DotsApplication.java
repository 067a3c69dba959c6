/*
 * Sets up the application's shared dependencies when the process starts and tracks whether any
 * activity is on screen. Subclasses supply setupDependencies and isMagazines, and the ':feedback'
 * process gets only a minimal setup with no main-thread handler. Activities report onStart and
 * onStop through setVisible. Its shared counter drives a visibility broadcast and a 20-second
 * delayed cancel of a full background sync, and that sync is requested again once an activity
 * returns.
 */
package com.google.apps.dots.android.dotslib;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DotsApplication extends Application {

  private static final Logd LOGD = Logd.get(DotsApplication.class);
  protected abstract void setupDependencies();
  protected abstract boolean isMagazines();

  /**
   * Stays null until onCreate runs outside the feedback process; until then scheduling,
   * unscheduling and postOnMainThread do nothing.
   */
  private static FastHandler mainThreadHandler;

  // A background sync will get cancelled if the application is
  // in the background for more than this amount of time
  private static final long CANCEL_SYNC_IF_INACTIVE_DELAY_MS = 20000;

  // Set when a background sync was cancelled because the application stayed in the background,
  // so that it can be restarted once the application is visible again.
  private static boolean resumeSyncWhenActive = false;

  private static AtomicInteger visibleActivitiesCounter = new AtomicInteger();

  // Cancels a pending full background sync once the application has been in the background
  // for CANCEL_SYNC_IF_INACTIVE_DELAY_MS; it is resumed when the application becomes visible.
  private static Runnable cancelSyncRunnable = new Runnable() {
    public void run() {
      DotsDepend.syncManager();
      boolean isMagazinesBuild = DotsDepend.isMagazines();
      // Only non-magazines builds cancel, and only when the pending sync is a full background one;
      // other sync kinds are left alone.
      boolean backgroundSyncOngoing =
          !isMagazinesBuild && (DotsDepend.syncManager().getGlobalState().pendingSync
              == SyncManager.PendingSync.FULL_BACKGROUND);
      if (backgroundSyncOngoing) {
        LOGD.i("Cancelling background sync now");
        DotsDepend.syncUtil().cancelSync(true, null);
        // Makes unscheduleCancelBackgroundSync request a full background sync again when an
        // activity next becomes visible.
        resumeSyncWhenActive = true;
      }
    }
  };

  private static Runnable visibilityRunnable = new Runnable() {
    @Override
    public void run() {
      Intent intent = new Intent("com.google.apps.dots.android.dotslib.action.APPLICATION_VISIBLE");
      // Visibility is read when the runnable runs, not when it was posted, so the broadcast
      // carries the state at that moment.
      intent.putExtra("isVisible", visibleActivitiesCounter.get() > 0);
      DotsDepend.appContext().sendBroadcast(intent);
    }
  };

  private static void scheduleCancelBackgroundSync() {
    if (mainThreadHandler != null) {
      LOGD.i("Scheduling background sync cancel");
      // unscheduleCancelBackgroundSync removes this again if an activity starts within the delay,
      // so short trips to the background keep the sync running.
      mainThreadHandler.postDelayed(cancelSyncRunnable, CANCEL_SYNC_IF_INACTIVE_DELAY_MS);
    }
  }

  private static void unscheduleCancelBackgroundSync() {
    if (mainThreadHandler != null) {
      LOGD.i("Unscheduling background sync cancel");
      mainThreadHandler.removeCallbacks(cancelSyncRunnable);
    }

    if (resumeSyncWhenActive) {
      LOGD.i("Restoring cancelled background sync");
      resumeSyncWhenActive = false;
      SyncManager syncManager = DotsDepend.syncManager();
      syncManager.updateGlobalSyncState(
          new SyncManager.GlobalSyncStateUpdate().setPendingSync(SyncManager.PendingSync.FULL_BACKGROUND));
    }
  }


  @Override
  public void onCreate() {
    LOGD.ii("Starting up...");

    // The :feedback process only needs a minimal setup, so the rest of the
    // initialization is skipped there.
    if (isRunningInFeedbackProcess()) {
      LOGD.ii("Running in feedback process, skip initialization");
      DotsDepend.setupForFeedbackProcess(this, isMagazines());
    } else {
      // Must come first: the crash-dialog check and every later DotsDepend lookup rely on what it
      // registers.
      setupDependencies();

      mainThreadHandler = new FastHandler();

      if (DotsDepend.util().shouldUseCustomCrashDialog(DotsDepend.prefs())) {
        LOGD.d("Setting custom uncaught exception handler...");
        // The handler captures the current default in its constructor and delegates to it, so it
        // is built before being installed here.
        Thread.setDefaultUncaughtExceptionHandler(new DotsUncaughtExceptionHandler(this));
      }

      LOGD.d("Initializing c2dm...");
      // Register with C2DM if not already registered.
      if (C2DMessaging.getRegistrationId(this) == null) {
        C2DMessaging.register(this);
      }
      LOGD.d("Done initializing c2dm...");

      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
        // Avoids memory leak
        WebView webView = new WebView(this);
        webView.destroy();
      }
      super.onCreate();
    }
}


  private boolean isRunningInFeedbackProcess() {
    // If no running process matches this pid, the fallback name lacks the suffix and full
    // initialization runs.
    return getCurrentProcessName().endsWith(":feedback");
  }

  private String getCurrentProcessName() {
    ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    int pid = android.os.Process.myPid();
    for (ActivityManager.RunningAppProcessInfo p : mgr.getRunningAppProcesses()) {
      if (p.pid == pid) {
        return p.processName;
      }
    }
    return "";
  }

  public static void setVisible(boolean visible) {
    // Example: two started activities give 2. Stopping one gives 1 with visible false, which does
    // nothing. Stopping the other gives 0, which schedules the cancel and broadcasts. Starting one
    // again gives 1 with visible true, which unschedules and broadcasts. Android starts the next
    // activity before stopping the previous one, so switching goes 1, 2, 1 without reaching 0.
    int counter = visibleActivitiesCounter.addAndGet(visible ? 1 : -1);
    // A stop without a matching start throws IllegalStateException after the counter has already
    // dropped.
    Preconditions.checkState(counter >= 0);
    if (counter == 0) {
      scheduleCancelBackgroundSync();
      postOnMainThread(visibilityRunnable);
    } else if (counter == 1 && visible) {
      unscheduleCancelBackgroundSync();
      postOnMainThread(visibilityRunnable);
    }
  }

  public static boolean isVisible() {
    return visibleActivitiesCounter.get() > 0;
  }

  /**
   * Enables strict mode.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void enableStrictMode() {
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
        .detectDiskWrites().detectNetwork() // or .detectAll() for all detectable problems
        .penaltyLog().build());
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects().penaltyLog().build());
  }

  /**
   * Runnables posted before onCreate, or in the feedback process, are dropped rather than queued.
   */
  public static void postOnMainThread(Runnable runnable) {
    if (mainThreadHandler != null) {
      mainThreadHandler.post(runnable);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    DotsDepend.clearCaches();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // TRIM_MEMORY_RUNNING_CRITICAL is 15, so UI_HIDDEN (20) and the background levels clear caches
    // while RUNNING_MODERATE (5) and RUNNING_LOW (10) do not.
    if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
      DotsDepend.clearCaches();
    }
  }
}
