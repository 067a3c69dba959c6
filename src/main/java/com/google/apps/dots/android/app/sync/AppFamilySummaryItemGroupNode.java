/*
 * Reconciles the local app family table with an APP_FAMILY_SUMMARY group inside one content
 * provider transaction. onStart opens the transaction and snapshots every stored row into
 * appFamilyMap, keyed by family id. Each parsed item is removed from the map, then inserted or
 * updated, and also placed in AppFamilySummaryCache. Whatever is still in the map at processDone
 * was absent from the response and is deleted before the transaction commits, while onCancel rolls
 * the transaction back.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * {@link ItemGroupNode} that is constructed to handle APP_FAMILY_SUMMARY item groups.
 */
public class AppFamilySummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(AppFamilySummaryItemGroupNode.class);

  /**
   * Null until onStart runs, so processInsert and processDone rely on onStart having been called
   * first.
   */
  private Map<String, ContentValues> appFamilyMap;
  private int insertCount;
  private int updateCount;

  public AppFamilySummaryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.APP_FAMILY_SUMMARY;
  }

  @Override
  protected void onStart() {
    DotsContentProvider.startTransaction(context);
    readAllAppFamilies();
  }

  @Override
  protected void processInsert(String itemId, InputStream itemStream) throws SyncException {
    DotsShared.AppFamilySummary appFamilySummary;
    try {
      appFamilySummary = DotsShared.AppFamilySummary.parseFrom(itemStream);
    } catch (IOException e) {
      throw new OfflineSyncException("Failed to parse AppFamilySummary.");
    }
    String appFamilyId = appFamilySummary.getAppFamilyId();
    // An id counts as valid only if tryFindIdOfType returns exactly the same string, so any other
    // result, including a different id, skips the item.
    if (!appFamilyId.equals(
        ObjectId.tryFindIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY))) {
      // Skip items whose id is not a valid app family id.
      LOGD.w("Ignoring bogus appFamilyId: %s", appFamilyId);
      return;
    }
    // Removing the entry, rather than only reading it, marks the family as seen, so it is not
    // deleted in processDone.
    ContentValues cv = appFamilyMap.remove(appFamilyId);
    Uri appFamilyUri = DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId);
    if (cv == null) {
      // Insert
      cv = DatabaseConstants.AppFamilies.toContentValues(appFamilySummary);
      context.getContentResolver().insert(appFamilyUri, cv);
      insertCount++;
    } else {
      // Update
      ContentValues cvNew = DatabaseConstants.AppFamilies.toContentValues(appFamilySummary);
      // An empty result from extractUpdates skips the write and leaves updateCount unchanged.
      cv = ContentUtil.extractUpdates(cv, cvNew);
      if (cv.valueSet().size() > 0) {
        context.getContentResolver().update(appFamilyUri, cv, null, null);
        updateCount++;
      }
    }
    // The cache is refreshed for every valid item, even when the database row was left unchanged.
    AppFamilySummaryCache.getSingleton().put(appFamilyId, appFamilySummary);
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // No deletes expected for app families.
    LOGD.w("Unexpected APP_FAMILY_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    ContentResolver resolver = context.getContentResolver();
    // App families left in the map were not in the response, so remove them.
    for (String appFamilyId : appFamilyMap.keySet()) {
      resolver.delete(DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId), null, null);
    }
    LOGD.d("AppFamilySummary inserts: %d, updates: %d, deletes: %d",
        insertCount, updateCount, appFamilyMap.size());

    DotsContentProvider.commitTransaction(context);
  }

  @Override
  protected void onCancel() {
    // Rolls back the transaction opened in onStart, discarding the inserts and updates made so
    // far.
    DotsContentProvider.cancelTransaction(context);
  }

  /**
   * Populates this node's app family map.
   */
  private void readAllAppFamilies() {
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.AppFamilies.CONTENT_URI,
        null, null, null, null);
    appFamilyMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      ContentValues cv = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, cv);
      appFamilyMap.put(cv.getAsString(Columns.APP_FAMILY_ID_COLUMN.name), cv);
    }
    cursor.close();
  }
}
