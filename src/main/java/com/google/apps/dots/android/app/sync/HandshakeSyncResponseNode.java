/*
 * Turns a handshake sync response into child nodes, one per item group in response order.
 * HANDSHAKE groups get a HandshakeItemGroupNode. Any other type is logged and gets a
 * SkipItemGroupNode, so each group still has exactly one child.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Processes a sync response with {@link ItemGroupNode}s for a
 * {@link DotsSync.SyncResponseHeader.ItemGroup.Type#HANDSHAKE}.
 */
public class HandshakeSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(HandshakeSyncResponseNode.class);

  private final Context context;

  public HandshakeSyncResponseNode(Context context, SyncResponseHandler responseHandler,
      String requestContext) {
    super(responseHandler, requestContext);
    // Stores the application context rather than the caller's context, because the child nodes
    // built later keep this reference.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // Only builds children here. Each ItemGroupNode advances to its own group with nextGroup()
    // when it syncs, so child order must match group order.
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType = responseData.getGroupType(i);
      switch (itemGroupType) {
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", itemGroupType);
          // We don't know what to do with the data so just add a skip node.
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
  }
}
