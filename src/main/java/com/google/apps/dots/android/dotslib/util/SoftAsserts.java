package com.google.apps.dots.android.dotslib.util;

import android.util.Log;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Similar to assertions (i.e. code should never execute this way). Does not crash the app by
 * default. This is useful for checks that are probably fine to run in production, but should
 * theoretically never be violated, and normally indicate something went wrong earlier in the chain
 * of events (such as using the wrong Account).
 */
public class SoftAsserts {
  private static final String TAG = SoftAsserts.class.getSimpleName();

  /**
   * Memoized, so the value is computed once per process; it is always false, so fail only logs.
   */
  private static final Supplier<Boolean> THROW_ON_FAIL = Suppliers.memoize(
      new Supplier<Boolean>() {
        @Override
        public Boolean get() {
          return false;
        }
      });

  public static <T> void assertNotNull(T value, Class<?> clazz,
      String message, Object... args) {
    if (value == null) {
      // Logs rather than throws while THROW_ON_FAIL yields false.
      fail(clazz, message, args);
    }
  }

  public static void assertTrue(boolean b, Class<?> clazz,
      String message, Object... args) {
    if (!b) {
      fail(clazz, message, args);
    }
  }

  public static void fail(Class<?> clazz, String message, Object... args) {
    // Formats only when args are given, so a message containing a literal % with no args is not
    // parsed.
    String messageStr = clazz.getSimpleName() + ": " +
        (args == null || args.length == 0 ? message :
         String.format(message, args));
    if (THROW_ON_FAIL.get()) {
      throw new IllegalStateException(messageStr);
    } else {
      Log.w(TAG, messageStr);
    }
  }
}
