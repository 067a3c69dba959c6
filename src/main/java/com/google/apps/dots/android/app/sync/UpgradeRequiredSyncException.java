/*
 * A FatalSyncException subtype whose constructors only forward to the superclass;
 * SyncProcessorQueue catches it and drains the queue with its own result code.
 */
package com.google.apps.dots.android.app.sync;

/**
 * Indicates that the app needs to be upgraded.
 */
public class UpgradeRequiredSyncException extends FatalSyncException {
  public UpgradeRequiredSyncException() {
    super();
  }

  public UpgradeRequiredSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public UpgradeRequiredSyncException(String detailMessage) {
    super(detailMessage);
  }

  public UpgradeRequiredSyncException(Throwable throwable) {
    super(throwable);
  }

}
