/*
 * Ends a sync response stream. It passes null alongside the handler to SyncResponseNode and treats
 * any data that still arrives as unexpected, logging a warning and otherwise ignoring it.
 */
package com.google.apps.dots.android.app.sync;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.util.Logd;

/**
 * Handles the end of a sync response, where no response data is expected.
 */
public class DoneSyncResponseNode extends SyncResponseNode {
  private static Logd LOGD = Logd.get(DoneSyncResponseNode.class);

  public DoneSyncResponseNode(SyncResponseHandler handler) {
    super(handler, null);
  }


  @Override
  public void processResponse(
      SyncResponseData downloadResponseData) {
    if (downloadResponseData != null) {
      LOGD.w("Received response data when not expecting any");
    }
  }
}
