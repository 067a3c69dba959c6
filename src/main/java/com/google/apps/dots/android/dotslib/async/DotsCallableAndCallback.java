/*
 * Wraps a Callable so its outcome goes to a DotsCallback: onSuccess gets the value, onException
 * gets any Throwable, which is not rethrown.
 */
package com.google.apps.dots.android.dotslib.async;

import java.util.concurrent.Callable;

/**
 * See {@link DotsCallback}.
 */
public class DotsCallableAndCallback<T> implements Callable<T> {

  private final Callable<T> callable;
  private final DotsCallback<T> callback;
  
  public DotsCallableAndCallback(Callable<T> callable, DotsCallback<T> callback) {
    this.callable = callable;
    this.callback = callback;
  }

  @Override
  public T call() throws Exception {
    // Stays null when the callable throws, so call() then returns null.
    T result = null;
    try {
      result = callable.call();
      callback.onSuccess(result);
    } catch (Throwable t) {
      callback.onException(t);
    }
    return result;
  }
}
