/*
 * Fatal sync failure signalling invalid authorization. Each of its four constructors passes its
 * arguments straight through to FatalSyncException.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * Represents a sync operation failing due to invalid authorization.
 */
public class InvalidAuthSyncException extends FatalSyncException {
  public InvalidAuthSyncException() {
    super();
  }

  public InvalidAuthSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public InvalidAuthSyncException(String detailMessage) {
    super(detailMessage);
  }

  public InvalidAuthSyncException(Throwable throwable) {
    super(throwable);
  }
}
