/*
 * A SyncException subtype, extended by ForbiddenSyncException, whose four constructors only
 * forward to SyncException.
 */
package com.google.apps.dots.android.dotslib.sync;

public class FatalSyncException extends SyncException {
  public FatalSyncException() {}

  public FatalSyncException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public FatalSyncException(String message) {
    super(message);
  }

  public FatalSyncException(Throwable throwable) {
    super(throwable);
  }
}
