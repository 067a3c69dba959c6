/*
 * Checked exception for a failed sync step; the constructors mirror Exception's, so a lower-level
 * cause can be wrapped.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * A sync step failed. Subclasses tell the kinds of failure apart.
 */
public class SyncException extends Exception {
  public SyncException() {}

  public SyncException(String message) {
    super(message);
  }

  public SyncException(Throwable throwable) {
    super(throwable);
  }

  public SyncException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
