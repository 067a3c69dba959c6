package com.google.apps.dots.android.dotslib.util;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * Runs the subclass's work method. If any {@link OutOfMemoryError}s are caught, clears caches and
 * runs {@code System.gc()}, then retries the work once.
 */
public abstract class RetryWithGC<TResult> {

  /**
   * Runs work at most twice. Every OOM calls onOom, clears caches and runs gc, even the second one
   * just before fail.
   */
  public TResult run() {
    boolean retried = false;
    while (true) {
      try {
        return work();
      } catch (OutOfMemoryError e) {
        // retrying is false on the first OOM and true on the second.
        onOom(e, retried);
        DotsDepend.clearCaches();
        System.gc();
        if (retried) {
          return fail();
        }
        retried = true;
      }
    }
  }

  /** Notifies that an OOM has occurred. */
  protected void onOom(OutOfMemoryError e, boolean retrying) {
  }

  /** Callback to specify the behaviour if the work fails to succeed. */
  protected TResult fail() {
    // Default result after two OOMs is null.
    return null;
  }

  /** Subclasses should implement this method to do the work that might cause OOMs. */
  protected abstract TResult work();
}
