/*
 * A SyncException subtype that PostItemGroupNode throws when saving a post result fails; each of
 * its constructors passes straight through.
 */
package com.google.apps.dots.android.dotslib.sync;

public class ParsingSyncException extends SyncException {

  public ParsingSyncException() {
  }

  public ParsingSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public ParsingSyncException(String detailMessage) {
    super(detailMessage);
  }

  public ParsingSyncException(Throwable throwable) {
    super(throwable);
  }

}
