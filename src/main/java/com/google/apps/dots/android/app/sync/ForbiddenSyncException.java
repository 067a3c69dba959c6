/*
 * Marks a sync failure caused by an authorization error; being a FatalSyncException, it is the
 * kind that stops the whole sync, and its constructors just pass through.
 */
package com.google.apps.dots.android.app.sync;

/**
 * FatalSyncException subclass that handles sync auth errors.
 */
public class ForbiddenSyncException extends FatalSyncException {

  public ForbiddenSyncException() {
    super();
  }

  public ForbiddenSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public ForbiddenSyncException(String detailMessage) {
    super(detailMessage);
  }

  public ForbiddenSyncException(Throwable throwable) {
    super(throwable);
  }
}
