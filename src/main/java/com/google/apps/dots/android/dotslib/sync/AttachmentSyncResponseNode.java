/*
 * Stores attachment bodies from a sync response in the attachment store. Each inserted item in
 * every group is stored under the app id, attachment id and transform taken from the request
 * context, and its stream is closed afterward. Items with no stream are logged and skipped. A
 * DotsStoreException from parsing the transform or storing the item is logged, and the loop moves
 * on to the next item.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;

/**
 * Syncer node that processes the attachment response.
 */
public class AttachmentSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(AttachmentSyncResponseNode.class);

  public AttachmentSyncResponseNode(SyncResponseHandler parent, String requestContext) {
    super(parent, requestContext);
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    while (responseData.nextGroup()) {
      while (responseData.nextInsert()) {
        // The request context has the form appId/attachmentId/transform.
        String[] context = responseData.getRequestContext().split("/");
        String appId = context[0];
        String attachmentId = context[1];
        String transformString = context[2];
        try {
          Transform transform = Transform.parse(transformString);
          InputStream is = responseData.getCurrentItemStream();
          if (is == null) {
            LOGD.w("AttachmentSyncResponse with empty attachment for context: %s",
                responseData.getRequestContext());
            continue;
          }
          try {
            DotsDepend.attachmentStore().storeAttachment(is, appId, attachmentId, transform);
          } finally {
            // The stream is closed even when storeAttachment throws, and any error during close is
            // swallowed.
            Closeables.closeQuietly(is);
          }
        } catch (DotsStoreException e) {
          logd().e("Failed to parse transform" + transformString);
        }
      }
    }
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }
}
