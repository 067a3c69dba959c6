package com.google.apps.dots.android.app.util;

import android.util.Log;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Similar to google_common asserts but doesn't crash app. These are good for due diligence, but
 * not good for enforcing strong logical constraints.
 */
public class SoftAsserts {
  private static final String TAG = SoftAsserts.class.getSimpleName();

  /**
   * The memoized supplier always yields false, so fail() only logs. Returning true would make
   * every failed assertion throw IllegalStateException.
   */
  private static final Supplier<Boolean> THROW_ON_FAIL = Suppliers.memoize(new Supplier<Boolean>() {

    @Override
    public Boolean get() {
      return false;
    }
  });

  public static <T> void assertNotNull(T ptr, Class<?> caller, String msg, Object... args) {
    if (ptr == null) {
      fail(caller, msg, args);
    }
  }

  public static void assertTrue(boolean success, Class<?> caller, String msg, Object... args) {
    if (!success) {
      fail(caller, msg, args);
    }
  }

  public static void fail(Class<?> caller, String msg, Object... args) {
    // String.format runs only when args are given, so a literal % without args is left alone. For
    // example, (Foo.class, "x=%d", 3) gives "Foo: x=3".
    msg = caller.getSimpleName() + ": " + ((args == null || args.length == 0) ? msg : String.format(msg, args));
    if (THROW_ON_FAIL.get()) {
      throw new IllegalStateException(msg);
    } else{
      Log.w(TAG, msg);
    }
  }
}
