/*
 * Single-method callback that gets only the result; AsyncHelperCallback builds on it.
 */
package com.google.apps.dots.android.dotslib.async;

/**
 * Receives the result of asynchronous work; failures arrive as a null or missing result.
 */
public abstract class DotsSimpleCallback<T> {
  public abstract void onResult(T result);
}
