/*
 * Caches AppFamilySummary protos keyed by app family id, backed by the app families content table
 * through DatabaseTableCacheBase. Every get overload forwards to the base class's single or list
 * lookup, either returning directly or reporting through a callback. convertRow is the hook that
 * turns one cursor row into a summary, and put writes to the shared cache field.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.protos.dots.DotsShared.AppFamilySummary;

import java.util.List;

public class AppFamilySummaryCache extends DatabaseTableCacheBase {

  private static final int MAX_ENTRIES = 1000;

  public AppFamilySummaryCache(Context context) {
    // Passes null where ApplicationSummaryCache passes an explicit column list, so convertRow
    // copies whatever columns the cursor holds.
    super(context, MAX_ENTRIES, false, DotsContentUris.appFamilies(),
        Columns.APP_FAMILY_ID_COLUMN, null);
  }

  @Override
  protected AppFamilySummary convertRow(Cursor cursor) {
    ContentValues cv = new ContentValues();
    // Copies every column of the current row into the ContentValues by name, so the cursor must
    // already be positioned on a row.
    DatabaseUtils.cursorRowToContentValues(cursor, cv);
    return DatabaseConstants.AppFamilies.fromContentValues(cv);
  }

  public void get(String appFamilyId, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<AppFamilySummary> callback) {
    getInternal(appFamilyId, optAsyncHelper, callback);
  }

  public AppFamilySummary get(String appFamilyId) {
    return (AppFamilySummary) getInternalSynchronous(appFamilyId);
  }

  public void get(List<String> appFamilyIds, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<List<AppFamilySummary>> callback) {
    getInternal(appFamilyIds, optAsyncHelper, callback);
  }

  public List<AppFamilySummary> get(List<String> appFamilyIds) {
    return getInternalSynchronous(appFamilyIds);
  }

  public void put(String appFamilyId, AppFamilySummary appFamilySummary) {
    // Writes only to the in-memory cache; the database table is not touched.
    cache.put(appFamilyId, appFamilySummary);
  }

}
