/*
 * A base callback whose default onException logs the error; subclasses supply onSuccess and may
 * override the logging.
 */
package com.google.apps.dots.android.dotslib.store;

import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsCallback;

public abstract class ErrorHandledCallback<T> implements DotsCallback<T> {

  private static final String TAG = "ErrorHandledCallback";

  @Override
  public void onException(Throwable e) {
    Log.e(TAG, "error:", e);
  }
}
