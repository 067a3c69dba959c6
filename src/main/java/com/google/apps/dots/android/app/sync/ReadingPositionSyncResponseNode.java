package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

/** Processes responses from sync requests for reading position. */
public class ReadingPositionSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(ReadingPositionSyncResponseNode.class);
  private final Context context;

  public ReadingPositionSyncResponseNode(Context context, SyncResponseHandler handler,
      String requestContext) {
    super(handler, requestContext);
    // The application context is kept rather than the caller's context.
    this.context = context.getApplicationContext();
  }

  /**
   * Adds a child node for each item group of the response; reading position groups are processed,
   * all other groups are skipped.
   */
  @Override
  public void processResponse(SyncResponseData responseData) {
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(i);
      switch (groupType) {
        case READING_POSITION:
          // All group nodes share the same responseData and are added in group order.
          addChild(new ReadingPositionItemGroupNode(context, responseData));
          break;
        // Unlike the saved posts response, an unknown group does not stop the loop. Each one gets
        // its own skip node.
        default:
          // Any other item group type is skipped.
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
  }
}
