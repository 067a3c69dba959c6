/*
 * Marks which posts of one edition are recommended. syncSelf first queues a reset of
 * IS_RECOMMENDED to 0 for every post with the node's appId. It then lets the base class walk the
 * RECOMMENDED_POST group, where each insert queues setting the flag to 1 on that post. All changes
 * go into a ContentOperations supplied by the caller, and this node never executes it.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

public class RecommendedPostItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(RecommendedPostItemGroupNode.class);

  private final ContentOperations operations;
  private final String appId;

  public RecommendedPostItemGroupNode(Context context, ContentOperations operations,
      String appId, SyncResponseData responseData) {
    super(context, responseData);
    this.operations = operations;
    this.appId = appId;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.RECOMMENDED_POST;
  }

  @Override
  protected void processInsert(String id, InputStream data) {
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_RECOMMENDED_COLUMN.name, 1);
    // The item stream is never read; only the post id is used.
    operations.update(DatabaseConstants.Posts.getUriForPost(id), cv, null, null);
  }

  @Override
  protected void processDeletes(List<String> deletedIds) {
    LOGD.w("Unexpected RECOMMENDED_POST delete");
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Reset all the recommended bits for the edition being synced
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_RECOMMENDED_COLUMN.name, 0);
    SelectionBuilder builder = new SelectionBuilder();
    builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    // The reset is queued before super.syncSelf, so it comes ahead of the per-post updates in the
    // batch; in the reverse order it would clear the flags just set.
    operations.update(DatabaseConstants.Posts.contentUri(), cv, builder.getSelection(), builder.getSelectionArgs());

    // Process the items sent in the response
    return super.syncSelf();
  }
}
