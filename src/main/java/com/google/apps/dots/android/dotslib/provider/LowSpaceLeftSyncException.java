/*
 * A SyncException subtype with no added state; both constructors pass straight through to
 * SyncException.
 */
package com.google.apps.dots.android.dotslib.provider;

import com.google.apps.dots.android.dotslib.sync.SyncException;

public class LowSpaceLeftSyncException extends SyncException {
  public LowSpaceLeftSyncException() {
    super();
  }

  public LowSpaceLeftSyncException(String format) {
    super(format);
  }
}
