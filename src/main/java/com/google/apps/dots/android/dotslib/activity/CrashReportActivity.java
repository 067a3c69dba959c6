/*
 * Schedules itself through AlarmManager after a crash, carrying captured feedback data as intent
 * extras. When resumed, it shows a dialog with OK and Report. Report builds its own AndroidUtil,
 * StrictChecker and LocalPreferences from the Application, picks a feedback mechanism and sends
 * the crash report. Any dismissal of the dialog finishes the activity.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.feedback.FeedbackMechanism;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

import java.util.Map;

/**
 * Shows a dialog after a crash that lets the user send a crash report.
 */
public class CrashReportActivity extends Activity {
  /**
   * Feedback data, including the optional heap dump, is captured now, and the activity is
   * scheduled with a delay of zero.
   */
  public static void schedule(Context context, Throwable ex, boolean dumpHprof) {
    Map<String, String> extras =
        FeedbackInformation.capture(context, ex, dumpHprof);
    schedule(context, CrashReportActivity.class, 0, extras);
  }

  @Override
  protected void onResume() {
    super.onResume();

    boolean isMagazines = AndroidUtil.isMagazinesFromContext(this);
    // The app name in the message follows the flavor detected from this context.
    int nameResId = isMagazines ? R.string.magazines_long_app_name : R.string.long_app_name;
    AlertDialog dialog =
        new AlertDialog.Builder(this).setMessage(
            getString(R.string.crash_report_message, getString(nameResId)))
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.report, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The dependencies are built directly from the Application rather than taken from
                // DotsDepend.
                Application application = getApplication();
                AndroidUtil androidUtil = new AndroidUtil(application);
                StrictChecker strictChecker = new StrictChecker(androidUtil);
                LocalPreferences prefs = new LocalPreferences(application,
                                                              androidUtil, strictChecker);
                FeedbackMechanism mechanism = FeedbackMechanism.INSTANCE.apply(androidUtil);
                FeedbackInformation info = new FeedbackInformation(CrashReportActivity.this);
                mechanism.sendCrashReport(prefs, info);
              }
            })
            .create();
    // OK, Report and taps outside all dismiss the dialog, and the listener below then finishes the
    // activity.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    dialog.show();
  }

  private static void schedule(Context context, Class<? extends Activity> activityClass, long when,
      Map<String, String> extras) {
    Intent intent = new Intent(context, activityClass);
    // Null extras yield an intent with no extras.
    if (extras != null) {
      for (Map.Entry<String, String> e : extras.entrySet()) {
        intent.putExtra(e.getKey(), e.getValue());
      }
    }
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC uses wall-clock time, so with when at 0 the alarm is due immediately.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + when, pendingIntent);
  }
}
