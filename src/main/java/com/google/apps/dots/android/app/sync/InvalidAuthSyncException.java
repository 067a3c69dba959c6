/*
 * A FatalSyncException subtype that marks a failure caused by invalid authentication. Each
 * constructor passes its arguments unchanged to the matching superclass constructor.
 */
package com.google.apps.dots.android.app.sync;

/**
 * Sync exception indicating invalid auth information.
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
