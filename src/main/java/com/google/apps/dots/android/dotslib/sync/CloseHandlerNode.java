/*
 * When run, aborts the given handler's connection and then completes like any base sync node.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;

/**
 * Aborts the connection of a handler.
 */
public class CloseHandlerNode extends BaseSyncNode {
  private final SyncResponseHandler handler;

  public CloseHandlerNode(SyncResponseHandler handler) {
    this.handler = handler;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    handler.abortConnection();
    return super.syncSelf();
  }
}
