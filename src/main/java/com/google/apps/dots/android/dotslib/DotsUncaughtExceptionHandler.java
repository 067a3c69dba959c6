/*
 * Crash handler that logs every uncaught exception with its thread. When the
 * crash_report_on_uncaught_exception resource is true and the device is not being driven by the
 * monkey test tool, it schedules a crash report, optionally with a heap dump, and exits the
 * process. Otherwise it hands the exception to the default handler captured at construction.
 */
package com.google.apps.dots.android.dotslib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.apps.dots.android.dotslib.activity.CrashReportActivity;

/**
 * {@link Thread.UncaughtExceptionHandler} that can schedule a crash report before
 * handing the exception to the prior default handler.
 */
public class DotsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = DotsUncaughtExceptionHandler.class.getSimpleName();

  private final Context context;

  private final Thread.UncaughtExceptionHandler priorDefault;

  public DotsUncaughtExceptionHandler(Context context) {
    this.context = context;
    // Captured at construction, so the instance must be built before it is installed as the
    // default, or it would delegate to itself.
    priorDefault = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    boolean onMainThread = Looper.getMainLooper().getThread().equals(thread);

    Log.w(TAG, "uncaughtException on " + thread.getName() + (onMainThread ? " (main thread)" : ""), ex);

    boolean crashReportOnUncaughtException = context.getResources().getBoolean(
        R.bool.crash_report_on_uncaught_exception);

    boolean isUserAMonkey = ActivityManager.isUserAMonkey();
    boolean launchCrashReportActivity = crashReportOnUncaughtException && !isUserAMonkey;

    boolean dumpHprofOnUncaughtException = context.getResources().getBoolean(
        R.bool.dump_hprof_on_uncaught_exception);

    if (launchCrashReportActivity) {
      CrashReportActivity.schedule(context, ex, dumpHprofOnUncaughtException);

      // Exit status 2 ends the process here, so the prior default handler is never reached on this
      // path.
      System.exit(2);
    }

    Log.i(TAG, "Calling prior default");
    priorDefault.uncaughtException(thread, ex);
  }
}
