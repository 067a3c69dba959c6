package com.google.apps.dots.android.app.sync;

/**
 * Base class for exceptions that indicate a catastrophic error, where the entire sync cannot be
 * completed.
 */
public class FatalSyncException extends SyncException {

  /**
   * Mirrors the SyncException constructors, so a message and a cause can be passed the same way.
   */
  public FatalSyncException() {
    super();
  }

  public FatalSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public FatalSyncException(String detailMessage) {
    super(detailMessage);
  }

  public FatalSyncException(Throwable throwable) {
    super(throwable);
  }
}
