/*
 * A one-method supplier: callers ask for a T through get and need not know its source.
 */
package com.google.apps.dots.android.dotslib.util;

/**
 * Supplies an instance of T, made or looked up on each call.
 */
public interface Provider<T> {
  T get();
}
