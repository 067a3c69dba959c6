package com.google.apps.dots.android.app.util;

import com.google.apps.dots.android.app.DotsApplication;

/**
 * Automatically runs code that might cause an OOM. If an OOM occurs, this code will try <b>exactly</b>
 * one more time after triggering a gc, and otherwise return the value of {@link #fail()}.
 *
 * <p>
 * If nothing is returned, then assume an OOM occurred.
 */
public abstract class RetryWithGC<TResult> {
  public TResult run() {
    // attemptedGC is false on the first pass and true on the second, so work runs at most twice.
    for (boolean attemptedGC = false;; attemptedGC = true) {
      try {
        return work();
      } catch (OutOfMemoryError e) {
        // postGC is true only for the second failure.
        onOom(e, attemptedGC);
        // Attempt to free up some memory and then retry once more.
        DotsApplication.freeMemory();
        System.gc();
        // Memory is freed and gc run even after the final failure, before fail() returns.
        if (attemptedGC) {
          return fail();
        }
      }
    }
  }

  protected abstract TResult work();

  protected void onOom(OutOfMemoryError e, boolean postGC) {
    // do nothing
  }

  protected TResult fail() {
    return null;
  }

}
