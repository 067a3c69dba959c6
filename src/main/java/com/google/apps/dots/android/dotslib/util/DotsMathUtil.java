/*
 * Clamps values into a closed range and tests membership in a half-open range, for int, long and
 * float. clamp applies the upper bound first, so the lower bound wins when the bounds are
 * inverted.
 */
package com.google.apps.dots.android.dotslib.util;

/**
 * Math helpers.
 */
public class DotsMathUtil {

  public static int clamp(int x, int lower, int upper) {
    return Math.max(Math.min(x, upper), lower);
  }

  public static long clamp(long x, long lower, long upper) {
    return Math.max(Math.min(x, upper), lower);
  }

  public static float clamp(float x, float lower, float upper) {
    return Math.max(Math.min(x, upper), lower);
  }

  public static boolean inRange(int x, int l, int u) {
    // The upper bound is excluded, so inRange(5, 0, 5) is false.
    return (l <= x) && (x < u);
  }

  public static boolean inRange(long x, long l, long u) {
    return (l <= x) && (x < u);
  }

  public static boolean inRange(float x, float l, float u) {
    return (l <= x) && (x < u);
  }
}
