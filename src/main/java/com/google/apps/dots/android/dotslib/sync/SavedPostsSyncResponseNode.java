/*
 * Turns a saved-posts sync reply into child nodes: a SavedPostItemGroupNode for each POST group
 * and a SkipItemGroupNode for the first group of any other type. It then adds an
 * UpdateSavedPostSyncTimeNode that stores the sync time. All group nodes share the same
 * responseData, and the time node is always added last, even when the reply has no groups.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Handles saved posts sync response.
 */
public class SavedPostsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(SavedPostsSyncResponseNode.class);
  private final Context context;

  public SavedPostsSyncResponseNode(Context context, SyncResponseHandler responseHandler,
      String requestContext) {
    super(responseHandler, requestContext);
    this.context = context.getApplicationContext();
  }

  /**
   * Records the saved posts sync time, using the server time reported by SyncResponseData
   * when available.
   */
  private class UpdateSavedPostSyncTimeNode extends BaseSyncNode {
    private SyncResponseData responseData;

    UpdateSavedPostSyncTimeNode(SyncResponseData responseData) {
      this.responseData = responseData;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // A server time of 0 means none was given and is replaced by the device clock; the value is
      // written straight through the content resolver rather than batched.
      long syncTime = responseData.getServerTime();
      if (syncTime == 0) {
        syncTime = System.currentTimeMillis();
      }
      ContentValues savedPostSyncTime = new ContentValues();
      savedPostSyncTime.put(Columns.SAVED_POST_UPDATE_TIME_COLUMN.name, Long.valueOf(syncTime));
      context.getContentResolver().update(DatabaseConstants.ContentState.contentUri(), savedPostSyncTime, null, null);
      return super.syncSelf();
    }
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    for (int groupIdx = 0; groupIdx < responseData.getGroupCount(); ++groupIdx) {
      if (responseData.getGroupType(groupIdx) == DotsSync.SyncResponseHeader.ItemGroup.Type.POST) {
        addChild(new SavedPostItemGroupNode(context, responseData));
      } else {
        LOGD.w("Unexpected group type in sync response: %s", responseData.getGroupType(groupIdx));
        addChild(new SkipItemGroupNode(context, responseData));
        // The loop stops after the first non-POST group, so groups after it get no node, though
        // the time node is still added.
        break;
      }
    }
    addChild(new UpdateSavedPostSyncTimeNode(responseData));
  }
}
