/*
 * Handles the POPULAR_POST item group for one app by flagging rows in the posts table; it stores
 * no new data. syncSelf first resets the popular flag on every post of the app and then defers to
 * the base class. Each inserted id sets the flag on its post, and deletes are only logged.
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

/* Special case for popular posts of a magazine */
public class PopularPostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PopularPostItemGroupNode.class);

  private final ContentOperations operations;
  private final String appId;

  public PopularPostItemGroupNode(
    Context context,
    ContentOperations operations,
    String appId,
    SyncResponseData responseData) {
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

  @Override
  protected void processInsert(String id, InputStream itemgroupData) {
    // The item data is ignored; only the id decides which post row gets the flag.
    ContentValues values = new ContentValues();
    values.put(Columns.IS_POPULAR_COLUMN.name, 1);
    // Targets a single post row through its URI, with no extra selection.
    operations.update(DatabaseConstants.Posts.getUriForPost(id), values, null, null);
  }

  @Override
  protected void processDeletes(List<String> ids) {
    // Deletes are not expected in this group; the ids are dropped after the warning.
    LOGD.w("Unexpected POPULAR_POST delete");
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    ContentValues values = new ContentValues();
    // Sets is_popular to 0 for all posts of appId. processInsert only ever sets it to 1, so this
    // is the one place where a post loses its popular mark.
    values.put(Columns.IS_POPULAR_COLUMN.name, 0);
    SelectionBuilder sb = new SelectionBuilder();
    sb.whereEquals(Columns.APP_ID_COLUMN, appId);

    operations.update(DatabaseConstants.Posts.contentUri(), values, sb.getSelection(), sb.getSelectionArgs());
    return super.syncSelf();
  }
}
