/*
 * Wraps a callback so that both outcomes are reposted to the context's main looper through
 * FastHandler. onSuccess and onException are final; subclasses implement onSuccessUi and may
 * override onExceptionUi, which by default logs the error. The response or exception is captured
 * and handed to the UI thread unchanged.
 */
package com.google.apps.dots.android.app.store;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.util.FastHandler;

public abstract class UiThreadErrorHandledCallback<T> implements DotsCallback<T> {

  private static final String TAG = "UiThreadErrorHandledCallback";
  private FastHandler handler;

  public UiThreadErrorHandledCallback(Context context) {
    handler = new FastHandler(context.getMainLooper());
  }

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

  public abstract void onSuccessUi(T response);

  public void onExceptionUi(Throwable e) {
    Log.e(TAG, "error:", e);
  }
}
