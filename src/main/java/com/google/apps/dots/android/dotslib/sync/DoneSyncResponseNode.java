/*
 * Handles the end of a sync exchange where no payload is expected: a null response is accepted
 * silently, and any data that does arrive is logged as a warning and dropped.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * SyncResponseNode that expects no response data and warns if it receives any.
 */
public class DoneSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(DoneSyncResponseNode.class);

  public DoneSyncResponseNode(SyncResponseHandler handler) {
    super(handler, null);
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    if (responseData != null) {
      LOGD.w("Received response data when not expecting any");
    }
  }
}
