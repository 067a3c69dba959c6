/*
 * Turns a saved-posts sync response into child nodes. Each leading POST group gets a
 * SavedPostItemGroupNode, and the first group of any other type gets a SkipItemGroupNode. A final
 * node always writes the saved-post sync time into the content state. Children are added in
 * response order, so the time node comes after every group node.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Processes responses from sync requests for saved posts.
 **/
public class SavedPostsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(SavedPostsSyncResponseNode.class);
  private final Context context;

  public SavedPostsSyncResponseNode(Context context, SyncResponseHandler handler,
      String requestContext) {
    super(handler, requestContext);
    // Keeps the application context rather than whatever context was passed in.
    this.context = context.getApplicationContext();
  }

  /**
   * Adds a child node for each post item group; stops at the first group of another type, which is
   * skipped. Finally adds a node that updates the saved post sync time.
   **/
  @Override
  public void processResponse(SyncResponseData responseData) {
    // The loop stops after the first group that is not POST, so later groups get no node, even
    // POST ones. For [POST, POST, OTHER, POST], three group nodes are added and then the time
    // node.
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      if (responseData.getGroupType(i) == DotsSync.SyncResponseHeader.ItemGroup.Type.POST) {
        addChild(new SavedPostItemGroupNode(context, responseData));
      } else {
        LOGD.w("Unexpected group type in sync response: %s", responseData.getGroupType(i));
        addChild(new SkipItemGroupNode(context, responseData));
        break;
      }

    }
    // Added even when the response has zero groups, so the sync time is written for an empty
    // response too.
    addChild(new UpdateSavedPostSyncTimeNode(responseData));
  }

  /**
   * An inner class, so it can reach the outer node's application context.
   */
  private class UpdateSavedPostSyncTimeNode extends BaseSyncNode {
    private SyncResponseData responseData;

    UpdateSavedPostSyncTimeNode(SyncResponseData responseData) {
      this.responseData = responseData;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      long time = responseData.getServerTime();
      // A server time of 0 is treated as absent and replaced by the device clock.
      if (time == 0) {
        time = System.currentTimeMillis();
      }
      ContentValues values = new ContentValues();
      values.put(Columns.SAVED_POST_UPDATE_TIME_COLUMN.name, time);
      SavedPostsSyncResponseNode.this.context.getContentResolver()
          .update(DatabaseConstants.ContentState.CONTENT_URI, values, null, null);
      return super.syncSelf();
    }
  }
}
