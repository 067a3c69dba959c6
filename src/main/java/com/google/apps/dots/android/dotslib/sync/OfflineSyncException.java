package com.google.apps.dots.android.dotslib.sync;

/*
 * SyncException to be thrown when we're offline. Offline failures are distinguished from other
 * sync failures so that they aren't treated incorrectly when they surface in the hierarchy of
 * sync operations.
 */
public class OfflineSyncException extends FatalSyncException {

  /**
   * This extends FatalSyncException, so an offline failure is also handled wherever fatal sync
   * failures are caught.
   */
  public OfflineSyncException() {
  }

  public OfflineSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public OfflineSyncException(String detailMessage) {
    super(detailMessage);
  }

  public OfflineSyncException(Throwable throwable) {
    super(throwable);
  }
}
