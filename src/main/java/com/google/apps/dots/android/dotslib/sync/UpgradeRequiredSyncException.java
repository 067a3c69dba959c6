/*
 * A FatalSyncException subtype for the upgrade-required case; every constructor only forwards its
 * message and cause to the superclass and adds no state.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * SyncProcessorQueue drains all processors with RESULT_UPGRADE_REQUIRED when this is thrown.
 */
public class UpgradeRequiredSyncException extends FatalSyncException {

  public UpgradeRequiredSyncException() {}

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
