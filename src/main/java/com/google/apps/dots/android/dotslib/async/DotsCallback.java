/*
 * Two-way callback: the result on success, or the Throwable on failure.
 */
package com.google.apps.dots.android.dotslib.async;

/**
 * Receives the outcome of asynchronous work: the result on success, or what went wrong.
 */
public interface DotsCallback<T> {
  void onSuccess(T result);

  void onException(Throwable t);
}
