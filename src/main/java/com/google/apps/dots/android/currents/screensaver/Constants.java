/*
 * Holds the screensaver's shared flags and numeric settings, plus a small logger. Classes that
 * implement the interface, such as CurrentsCache, read the constants unqualified and get a
 * ScreensaverLog through get. The index cutoffs and minimum image sizes decide which posts
 * CurrentsCache keeps.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.util.Log;

interface Constants {

  public static final boolean DEBUG = false;
  public static final boolean SPEW = false;

  /**
   * INDEX_INITIAL_CUTOFF caps the first quick indexing pass and INDEX_FULL_CUTOFF caps later
   * passes. INDEX_DESIRED_SIZE bounds the final story list, and half of it is the photo count a
   * full scan needs before it can stop early.
   */
  public static final int INDEX_INITIAL_CUTOFF = 10;
  public static final int INDEX_FULL_CUTOFF = 1000;
  public static final int INDEX_DESIRED_SIZE = 400;

  public static final int MIN_IMAGE_WIDTH = 500;
  public static final int MIN_IMAGE_HEIGHT = 200;

  public static final int TALL_STORY_CHARCOUNT = 500;
  public static final int PHOTO_STORY_CHARCOUNT = 100;

  public static final int WIDE_IMAGE_WIDTH = 900;

  public static final int IDLE_TIMEOUT = 30 * 1000;

  public static final int TRANSITION_TO_DETAIL_DURATION = 200;

  public static final int INTRO_DURATION_BASE = 500;
  public static final int INTRO_DURATION_VAR = 500;
  public static final int INTRO_DURATION_MAX = INTRO_DURATION_BASE + INTRO_DURATION_VAR;

  public static final int FLING_VELOCIY_THRESHOLD = -500;

  public static final int SHIFT_DURATION = 500;
  public static final int SHIFT_WAIT_DURATION = 200;

  public static final int DETAIL_FADE_IN_DURATION = 500;
  public static final int DETAIL_FADE_OUT_DURATION = 400;
  public static final int DETAIL_LABEL_FADE_IN_DURATION = 500;

  public static final int DETAIL_LABEL_WAIT_DURATION = 1000;
  public static final int DETAIL_PAN_DURATION = 10000;

  public static final int PAN_SPEED = 100;

  public static final int TILE_REVERSE_BACKGROUND = 0xFF000000;
  public static final int TILE_DETAIL_BACKGROUND = 0xFF000000;

  public static final int CACHE_PURGE_FREQ = 10;

  /**
   * Wraps android.util.Log with a tag taken from the simple name of the class passed to get.
   */
  public class ScreensaverLog {
    private final String tag;

    private ScreensaverLog(Class<?> clazz) {
      this.tag = clazz.getSimpleName();
    }

    static ScreensaverLog get(Class<?> clazz) {
      return new ScreensaverLog(clazz);
    }

    /**
     * Logs only when force is true, so callers pass a flag such as SPEW. String.format runs only
     * when arguments are given, so a message with no arguments is logged word for word even if it
     * holds a percent sign.
     */
    void d(boolean force, String message, Object... args) {
      if (force) {
        Log.d(tag, args == null || args.length == 0 ? message : String.format(message, args));
      }
    }

    void w(String message, Object... args) {
      Log.w(tag, args == null || args.length == 0 ? message : String.format(message, args));
    }
  }
}
