/*
 * Moves a result from the thread that produced it to wherever asyncHelper.post runs it. Subclasses
 * receive the result in onResultPosted.
 */
package com.google.apps.dots.android.dotslib.async;

/**
 * Posts the result to the AsyncHelper's handler and delivers it there through onResultPosted.
 * Nothing is delivered once the AsyncHelper is destroyed or its tasks are cancelled.
 */
public abstract class AsyncHelperCallback<T> extends DotsSimpleCallback<T> {
  private final AsyncHelper asyncHelper;

  public AsyncHelperCallback(AsyncHelper asyncHelper) {
    this.asyncHelper = asyncHelper;
  }

  @Override
  public void onResult(final T result) {
    // result is final so the runnable can capture it, and onResultPosted runs later, not inside
    // onResult.
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        onResultPosted(result);
      }
    });
  }

  public abstract void onResultPosted(T result);
}
