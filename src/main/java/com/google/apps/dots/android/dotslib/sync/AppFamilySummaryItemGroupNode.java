/*
 * Reconciles the local app families table with the APP_FAMILY_SUMMARY group of a sync response,
 * inside one provider transaction. onStart opens the transaction and loads every existing row into
 * a map keyed by app family id. Each inserted summary takes its entry out of the map and is then
 * inserted, or updated if extractUpdates leaves anything to write. It is also put in the app
 * family summary cache. Rows still in the map when processDone runs were absent from the response;
 * they are deleted before the commit, and onCancel cancels the transaction instead.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class AppFamilySummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(AppFamilySummaryItemGroupNode.class);


  /**
   * Holds the existing rows by app family id. onStart fills it, each valid insert takes its entry
   * out, and whatever remains at processDone is deleted.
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
    // All updates run in one transaction, committed in processDone.
    DotsContentProvider.startTransaction(context);
    // The map must exist before any processInsert call, because each insert reads from it and
    // removes from it.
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
    // An id that tryFindIdOfType does not return unchanged is skipped. Any old row for that id
    // stays in the map and is deleted in processDone.
    if (!appFamilyId
        .equals(ObjectId.tryFindIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY))) {
      LOGD.w("Ignoring bogus appFamilyId: %s", appFamilyId);
      return;
    }
    ContentValues cv = appFamilyMap.remove(appFamilyId);
    Uri appFamilyUri = DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId);
    if (cv == null) {
      cv = DatabaseConstants.AppFamilies.toContentValues(appFamilySummary);
      context.getContentResolver().insert(appFamilyUri, cv);
      insertCount++;
    } else {
      ContentValues cvNew = DatabaseConstants.AppFamilies.toContentValues(appFamilySummary);
      // If extractUpdates leaves no values, no update is issued and updateCount stays the same, so
      // unchanged rows cost no write.
      cv = ContentUtil.extractUpdates(cv, cvNew);
      if (cv.valueSet().size() > 0) {
        context.getContentResolver().update(appFamilyUri, cv, null, null);
        updateCount++;
      }
    }
    // Put the app family summary in the AppFamilySummaryCache.
    DotsDepend.appFamilySummaryCache().put(appFamilyId, appFamilySummary);
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    LOGD.w("Unexpected APP_FAMILY_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    ContentResolver resolver = context.getContentResolver();
    // Every family still in the map did not appear in this response, so its row is removed.
    for (String appFamilyId : appFamilyMap.keySet()) {
      resolver.delete(DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId), null, null);
    }

    // The deletes count is the map's remaining size, which matches the rows just deleted.
    LOGD.d("AppFamilySummary inserts: %d, updates: %d, deletes: %d", insertCount, updateCount,
        appFamilyMap.size());
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  protected void onCancel() {
    DotsContentProvider.cancelTransaction(context);
  }

  private void readAllAppFamilies() {
    Cursor cursor =
        context.getContentResolver().query(DatabaseConstants.AppFamilies.contentUri(), null, null,
            null, null);
    // The map is sized from the row count. Rows are keyed by their APP_FAMILY_ID column, so if an
    // id repeats, only the last row read is kept.
    appFamilyMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      ContentValues cv = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, cv);
      appFamilyMap.put(cv.getAsString(Columns.APP_FAMILY_ID_COLUMN.name), cv);
    }
    cursor.close();
  }
}
