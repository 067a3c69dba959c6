/*
 * Handles uncaught exceptions by logging them. When a resource flag allows it and the user is not
 * a test monkey, it schedules a crash report screen and exits the process; otherwise it passes the
 * exception to whichever handler was the default when this one was built.
 */
package com.google.apps.dots.android.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.CrashReportActivity;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * A custom {@link UncaughtExceptionHandler} which, when the app crashes, schedules the
 * {@link CrashReportActivity} to open.
 */
public class DotsUncaughtExceptionHandler implements UncaughtExceptionHandler {

  private static final String TAG = DotsUncaughtExceptionHandler.class.getSimpleName();
  /**
   * Captured at construction, so the instance must be built before it is installed as the default
   * handler.
   */
  private final UncaughtExceptionHandler priorDefault;
  private final Context context;

  public DotsUncaughtExceptionHandler(Context context) {
    this.context = context;
    this.priorDefault = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    // Only labels the log line; main and background threads are handled the same way.
    boolean isMain = Looper.getMainLooper().getThread().equals(thread);
    Log.w(TAG, "uncaughtException on " + thread.getName() + (isMain ? " (main thread)" : ""), ex);

    boolean crashReport = context.getResources().getBoolean(
        R.bool.crash_report_on_uncaught_exception)
        && !ActivityManager.isUserAMonkey();

    boolean dumpHprof = context.getResources().getBoolean(
        R.bool.dump_hprof_on_uncaught_exception);
    if (crashReport) {
      CrashReportActivity.schedule(context, ex, dumpHprof);
      // Exits with status 2, so the prior handler below never runs in this case.
      System.exit(2);
    }

    Log.i(TAG, "Calling prior default");
    priorDefault.uncaughtException(thread, ex);
  }
}
