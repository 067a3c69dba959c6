package com.google.apps.dots.android.dotslib.sync;

/**
 * Thrown by a {@link SyncNode} when the client isn't allowed to connect to the sync server.
 */
public class ForbiddenSyncException extends FatalSyncException {

  /**
   * Being a FatalSyncException, it is caught by any handler for FatalSyncException or
   * SyncException.
   */
  public ForbiddenSyncException() {}

  public ForbiddenSyncException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public ForbiddenSyncException(String message) {
    super(message);
  }

  public ForbiddenSyncException(Throwable throwable) {
    super(throwable);
  }
}
