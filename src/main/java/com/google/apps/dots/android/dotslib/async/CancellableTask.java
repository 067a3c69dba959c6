/*
 * Lets another thread stop a running task by setting a flag that doInBackground polls.
 */
package com.google.apps.dots.android.dotslib.async;

/**
 * A background task that can be cancelled; the work in doInBackground checks isCancelled to stop
 * early.
 */
public abstract class CancellableTask implements Runnable {
  /**
   * volatile, so a cancel from any thread is seen by the running task without locking.
   */
  private volatile boolean cancelled;

  protected abstract void doInBackground();

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
