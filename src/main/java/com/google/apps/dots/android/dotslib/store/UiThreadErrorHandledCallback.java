/*
 * Wraps a DotsCallback so that success and failure, reported from any thread, are passed to a
 * handler on the given context's main looper and then handed to onSuccessUi or onExceptionUi. Both
 * entry points are final, so subclasses override only the UI methods; by default, failure handling
 * logs the error.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.util.FastHandler;

public abstract class UiThreadErrorHandledCallback<T> implements DotsCallback<T> {

  private static final String TAG = "UiThreadErrorHandledCallback";

  public UiThreadErrorHandledCallback(Context context) {
    // The main looper is captured once, at construction.
    this.handler = new FastHandler(context.getMainLooper());
  }

  private FastHandler handler;

  @Override
  public final void onSuccess(final T response) {
    handler.fastPost(new Runnable() {
      @Override
      public void run() {
        onSuccessUi(response);
      }
    });
  }

  @Override
  public final void onException(final Throwable e) {
    handler.fastPost(new Runnable() {
      @Override
      public void run() {
        onExceptionUi(e);
      }
    });
  }

  public void onExceptionUi(Throwable e) {
    Log.e(TAG, "error:", e);
  }

  public abstract void onSuccessUi(T response);
}
