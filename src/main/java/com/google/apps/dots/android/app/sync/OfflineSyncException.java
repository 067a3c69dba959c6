package com.google.apps.dots.android.app.sync;

/**
 * Exception that's thrown when the user is offline.
 */
public class OfflineSyncException extends FatalSyncException {
  /**
   * Extends FatalSyncException, so being offline is handled as a fatal sync error.
   */
  public OfflineSyncException() {
  }

  public OfflineSyncException(String message, Throwable t) {
    super(message, t);
  }

  public OfflineSyncException(String message) {
    super(message);
  }

  public OfflineSyncException(Throwable t) {
    super(t);
  }
}
