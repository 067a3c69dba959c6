/*
 * Times one named scenario at a time: before records the tag and start time, and after, given the
 * same tag, logs the elapsed milliseconds and clears the tag. Both logging and method tracing are
 * off by default, so unless a flag is changed only the recording happens.
 */
package com.google.apps.dots.android.app;

import android.os.Debug;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DotsInstrumentation {

  private static final String TAG = DotsInstrumentation.class.getSimpleName();

  public enum ScenarioTag {

    BACK_HOME("back-home"),
    SHOW_EDITION("show-edition");

    private final String value;

    private ScenarioTag(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }

  }

  private static ScenarioTag currentTag;
  private static long currentStart;
  private static boolean enableLog = false;
  private static boolean enableMethodTracing = false;

  public static void before(ScenarioTag tag) {
    currentTag = tag;
    currentStart = System.currentTimeMillis();
    if (enableLog) {
      Log.d(TAG, "before-" + tag);
    }
    if (enableMethodTracing) {
      // The trace file is named from the tag and current time, like dots-back-home-143005.
      Debug.startMethodTracing("dots-" + currentTag + "-" +
          new SimpleDateFormat("HHmmss").format(new Date()));
    }
  }

  public static void after(ScenarioTag tag) {
    // A mismatched tag, or a second after for the same tag, is ignored; a new before overwrites
    // any unfinished scenario.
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

}
