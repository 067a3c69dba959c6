/*
 * SyncException subtype for failures reading or saving response items; every constructor passes
 * straight to SyncException.
 */
package com.google.apps.dots.android.app.sync;

/**
 * Parsing Sync Exceptions.
 */
public class ParsingSyncException extends SyncException {

  public ParsingSyncException() {
  }

  public ParsingSyncException(String message, Throwable t) {
    super(message, t);
  }

  public ParsingSyncException(String message) {
    super(message);
  }

  public ParsingSyncException(Throwable t) {
    super(t);
  }
}
