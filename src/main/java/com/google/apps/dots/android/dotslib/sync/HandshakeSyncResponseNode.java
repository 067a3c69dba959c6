/*
 * Turns each item group of a sync response into a child node: HANDSHAKE groups get a
 * HandshakeItemGroupNode, and any other type is logged and given a SkipItemGroupNode. Children are
 * added in the same order as the groups. Each child is an ItemGroupNode, and each ItemGroupNode
 * pulls the next group from the shared response with nextGroup.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Node that handles the sync response from an initial handshake.
 */
public class HandshakeSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(HandshakeSyncResponseNode.class);

  private final Context context;

  public HandshakeSyncResponseNode(Context context, SyncResponseHandler client,
                                   String operationGuid) {
    super(client, operationGuid);
    // Keeping the application context means this node does not hold a reference to a shorter-lived
    // context such as an activity.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(final SyncResponseData response) {
    int groupIndex = 0;
    while (groupIndex < response.getGroupCount()) {
      // Retrieve the next item group type
      final DotsSync.SyncResponseHeader.ItemGroup.Type groupType = response.getGroupType(groupIndex);
      ItemGroupNode itemGroupNode;

      // The order of children has to match the order of groups, because ItemGroupNode.syncSelf
      // advances with nextGroup and throws when the group's type differs from its own.
      switch (groupType) {
        case HANDSHAKE:
          itemGroupNode = new HandshakeItemGroupNode(context, response);
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          itemGroupNode = new SkipItemGroupNode(context, response);
      }
      addChild(itemGroupNode);
      ++groupIndex;
    }
  }
}
