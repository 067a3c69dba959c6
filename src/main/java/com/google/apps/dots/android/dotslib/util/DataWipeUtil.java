package com.google.apps.dots.android.dotslib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;

import java.io.File;

/**
 * Allows forcible clearing of all static data.
 */
public class DataWipeUtil {

  private static final Logd LOGD = Logd.get(DataWipeUtil.class);

  private final Context appContext;
  private final LocalPreferences prefs;
  private final Navigator navigator;

  public DataWipeUtil(Context context, LocalPreferences prefs, Navigator navigator) {
    // Holds the application context so this object does not keep an activity alive.
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
    this.navigator = navigator;
  }

  public void forceClearDataOnRestart() {
    LOGD.w("Setting clear data on restart flag.");
    // The flag is stored before any exit, so the wipe happens at the next start in
    // clearDataOnRestartIfNeeded.
    prefs.setClearDataOnRestart(true);
    if (DotsApplication.isVisible()) {
      // Schedule an alarm just brief enough to restart into the app's task.
      AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
      // Only when the app is visible is it relaunched one second after the process ends. Otherwise
      // the wipe waits for the next normal launch.
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
          PendingIntent.getActivity(appContext, 0, navigator.startActivityIntent(), 0));
      System.exit(0);
    }
  }

  /**
   * Clears all user data and static content if the clear flag is set.
   * Returns whether any data was actually cleared.
   */
  public static boolean clearDataOnRestartIfNeeded(Context context, LocalPreferences prefs) {
    boolean wipedData = false;
    if (prefs.getClearDataOnRestart()) {
      LOGD.w("Clearing data on restart.");
      FileUtil.deleteDir(context.getExternalFilesDir(null));
      FileUtil.deleteDir(context.getExternalCacheDir());
      FileUtil.deleteDir(context.getFilesDir());
      FileUtil.deleteDir(context.getCacheDir());
      // The name only serves to find the database directory, and its parent holds every database.
      File databaseFile = context.getDatabasePath("blah");
      FileUtil.deleteDir(databaseFile.getParentFile());
      // Preferences go last, and this also clears the flag. If the process dies earlier, the wipe
      // runs again on the next start.
      prefs.deleteAllPreferences();
      LOGD.w("Data clear completed.");
      wipedData = true;
    }
    return wipedData;
  }
}
