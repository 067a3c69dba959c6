/*
 * Stores the attachment bodies carried in a sync response into AttachmentStore. Every insert of
 * every group is written under the app id, attachment id and transform taken from the response's
 * request context, and each stream is closed after storing.
 */
package com.google.apps.dots.android.app.sync;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.store.DotsStoreException;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;

/**
 * This node extracts individual attachments from a SyncResponse and writes them through to the
 * {@link AttachmentStore}.
 */
public class AttachmentSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(AttachmentSyncResponseNode.class);

  private final AttachmentStore attachmentStore;

  public AttachmentSyncResponseNode(AttachmentStore attachmentStore, SyncResponseHandler handler,
      String requestContext) {
    super(handler, requestContext);
    this.attachmentStore = attachmentStore;
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    while (responseData.nextGroup()) {
      while (responseData.nextInsert()) {
        // The request context must hold at least three slash-separated parts; for "a/b/x", appId
        // is a, attachmentId is b and the transform text is x.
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
            // An item without a body is skipped with a warning, and the loop moves on to the next
            // insert.
            continue;
          }
          try {
            attachmentStore.storeAttachment(is, appId, attachmentId, transform);
          } finally {
            // Closed even when storing throws, so a failed write does not leave the stream open.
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
