package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;

/**
 * Memoizing supplier that releases its instance once it hasn't been requested for the
 * given timeout.
 */
public class MemoizingAutoReleaseSupplier<T> implements Supplier<T> {
  private final Supplier<T> supplier;
  private final Object lock = new Object();
  private final long timeout;
  private final DelayedRunnable cleanupRunnable;

  // Guarded by lock.
  private T instance;

  public MemoizingAutoReleaseSupplier(Supplier<T> supplier, long timeoutMillis) {
    this.supplier = supplier;
    this.timeout = timeoutMillis;
    // Cleanup is posted to the main looper, so the instance is cleared on the main thread.
    cleanupRunnable = new DelayedRunnable(new Handler(Looper.getMainLooper()), new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          instance = null;
        }
      }
    });
  }

  @Override
  public T get() {
    synchronized (lock) {
      if (instance == null) {
        // A null result is not memoized, and the supplier is called again on the next get.
        instance = supplier.get();
      }
      // Always reschedule to wipe the instance.
      cleanupRunnable.postDelayed(timeout, 1);
      return instance;
    }
  }
}
