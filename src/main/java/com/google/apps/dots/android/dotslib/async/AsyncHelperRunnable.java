/*
 * Defers postedRun to its AsyncHelper's handler thread, running it at once when already there and
 * dropping it once the helper is destroyed.
 */
package com.google.apps.dots.android.dotslib.async;

/**
 * Runnable that runs {@link #postedRun} through its AsyncHelper's fastPost.
 */
public abstract class AsyncHelperRunnable implements Runnable {

  private final AsyncHelper asyncHelper;

  public AsyncHelperRunnable(AsyncHelper asyncHelper) {
    this.asyncHelper = asyncHelper;
  }

  @Override
  public void run() {
    asyncHelper.fastPost(new Runnable() {
      @Override
      public void run() {
        postedRun();
      }
    });
  }

  abstract public void postedRun();
}
