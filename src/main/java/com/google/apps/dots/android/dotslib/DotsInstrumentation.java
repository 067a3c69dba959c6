/*
 * Times one named scenario at a time between before and after calls, logging the elapsed
 * milliseconds and optionally wrapping it in a method trace. Both outputs stay off unless the
 * static flags are set to true.
 */
package com.google.apps.dots.android.dotslib;

import android.os.Debug;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DotsInstrumentation {
  private static final String TAG = DotsInstrumentation.class.getSimpleName();
  private static boolean enableLog = false;
  private static boolean enableMethodTracing = false;

  private static long currentStart;
  private static ScenarioTag currentTag;

  public static void before(ScenarioTag tag) {
    // A second before() overwrites the pending scenario, so only the latest one is reported.
    currentTag = tag;
    currentStart = System.currentTimeMillis();
    if (enableLog) {
      Log.d(TAG, "before-" + tag);
    }
    if (enableMethodTracing) {
      Debug.startMethodTracing(
          "dots-" + currentTag + "-" + (new SimpleDateFormat("HHmmss")).format(
              new Date()));
    }
  }

  public static void after(ScenarioTag tag) {
    // A mismatched or repeated after() does nothing, so tracing stops only for the scenario that
    // started it.
    if (tag.equals(currentTag)) {
      if (enableLog) {
        Log.d(TAG, "after-" + currentTag + " " + (System.currentTimeMillis() - currentStart));
      }
      currentTag = null;
      if (enableMethodTracing) {
        Debug.stopMethodTracing();
      }
    }
  }

  public enum ScenarioTag {
    BACK_HOME("back-home"),
    SHOW_EDITION("show-edition");
    private final String value;

    ScenarioTag(String s) {
      value = s;
    }

    public String toString() {
      return value;
    }
  }
}
