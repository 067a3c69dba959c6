/*
 * Maintains the popular flag on the posts of one application from a POPULAR_POST item group.
 * syncSelf queues an update that sets the flag to 0 on every post row with this appId, then
 * delegates to the base class. Each inserted item id queues an update that sets the flag to 1 on
 * the post with that id. Deletes are not expected; they are only logged. All writes go through the
 * ContentOperations passed in by the caller.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

public class PopularPostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PopularPostItemGroupNode.class);

  private final ContentOperations operations;
  private final String appId;

  public PopularPostItemGroupNode(Context context, ContentOperations operations,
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
    return DotsSync.SyncResponseHeader.ItemGroup.Type.POPULAR_POST;
  }

  /**
   * Only the item id is used; the item stream is never read.
   */
  @Override
  protected void processInsert(String itemId, InputStream itemStream) {
    ContentValues values = new ContentValues();
    values.put(Columns.IS_POPULAR_COLUMN.name, 1);
    // Targets the single post row by id, leaving every other column of that row unchanged.
    operations.update(DatabaseConstants.Posts.getUriForPost(itemId), values, null, null);
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // Delete ids are ignored, so no flags change for them.
    LOGD.w("Unexpected POPULAR_POST delete");
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Deflag all popular posts in this application
    ContentValues values = new ContentValues();
    // Clearing covers every post of appId, not just the ones named in this response.
    values.put(Columns.IS_POPULAR_COLUMN.name, 0);
    SelectionBuilder selection = new SelectionBuilder();
    // Restricts the reset to rows whose app id column equals this node's appId.
    selection.whereEquals(Columns.APP_ID_COLUMN, appId);
    operations.update(DatabaseConstants.Posts.CONTENT_URI, values, selection.getSelection(),
      selection.getSelectionArgs());
    return super.syncSelf();
  }
}
