/*
 * Turns a reading-position sync reply into child nodes. For each item group, in order, it adds a
 * ReadingPositionItemGroupNode for READING_POSITION groups and a SkipItemGroupNode for any other
 * type, so that group is passed over. Every child is given the same responseData.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Handles ReadingPosition sync response.
 */
public class ReadingPositionSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(ReadingPositionSyncResponseNode.class);
  private final Context context;

  public ReadingPositionSyncResponseNode(Context context, SyncResponseHandler responseHandler,
      String requestContext) {
    super(responseHandler, requestContext);
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    for (int groupIdx = 0; groupIdx < responseData.getGroupCount(); ++groupIdx) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(groupIdx);
      // An unknown type does not end the loop; each such group gets its own skip node, and later
      // groups are still examined.
      switch (groupType) {
        case READING_POSITION:
          addChild(new ReadingPositionItemGroupNode(context, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
  }
}
