/*
 * Caches rows of one content-provider table, keyed by the value of a single column, and reads
 * misses on the database read queue. A single miss queries one row by "key = ?". A batch refresh
 * queries all missing keys with one IN clause and reads each row's key back from the cursor. With
 * autoFlush, an observer on the table URI and its descendants empties the whole cache whenever the
 * provider reports a change.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public abstract class DatabaseTableCacheBase extends CacheBase {
  private final Uri contentUri;
  private final Columns keyColumn;
  private final String[] projectColumns;
  private final String[] projectColumnsForMultipleRows;

  protected DatabaseTableCacheBase(
      Context context,
      int maximumEntries,
      boolean autoFlush,
      Uri contentUri,
      Columns keyColumn,
      String[] optProjectColumns) {
    super(context, DotsAsyncTask.Queue.DATABASE_READ, maximumEntries);
    this.contentUri = contentUri;
    this.keyColumn = keyColumn;
    this.projectColumns = optProjectColumns;

    // Since when querying for multiple rows we also need keyColumn, and since it seems wasteful to
    // do a separate query for keyColumn, inject it into the projection if it's not already there.
    // (Querying for single rows is assumed to be relatively cheaper.)
    if (projectColumns != null && !Arrays.asList(projectColumns).contains(keyColumn.name)) {
      // For example, projection {"title"} with key column "id" becomes {"title", "id"} for
      // multi-row queries. A null projection already returns every column, so it is left as is.
      List<String> projectColumnList = Lists.newArrayList(projectColumns);
      projectColumnList.add(keyColumn.name);
      projectColumnsForMultipleRows = new String[projectColumnList.size()];
      projectColumnList.toArray(projectColumnsForMultipleRows);
    } else {
      projectColumnsForMultipleRows = projectColumns;
    }

    if (autoFlush) {
      appContext.getContentResolver().registerContentObserver(contentUri, true,
          new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
              if (logEvents) {
                Log.i(logTag, "TableCache AUTOFLUSHED");
              }
              // Every entry is dropped, not only the changed rows, because the notification gives
              // no row keys.
              clear();
            }
          });
    }
  }

  protected abstract Object convertRow(Cursor cursor);

  @Override
  protected Object load(String key) {
    // The key column is written into the SQL, while the key itself goes in as a bound argument.
    String selection = keyColumn + " = ?";
    String[] selectionArgs = new String[]{key};
    Cursor cursor = null;
    Object value = null;
    try {
      cursor = appContext.getContentResolver()
          .query(contentUri, projectColumns, selection, selectionArgs, null);
      // Only the first matching row is converted. A null conversion is not cached, so a later
      // lookup queries again.
      if (cursor.moveToNext()) {
        value = convertRow(cursor);
        if (value != null) {
          putValue(key, value);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return value;
  }

  @Override
  protected void refreshKeys(List<String> keys) {
    // With no keys there is nothing to put in the IN clause, so no query is made.
    if (keys.size() == 0) {
      return;
    }
    String selection = ContentUtil.buildInClause(keys, keyColumn);

    Cursor cursor = null;
    try {
      cursor = appContext.getContentResolver().query(contentUri, projectColumnsForMultipleRows,
          selection.toString(), null, null);
      while (cursor.moveToNext()) {
        Object value = convertRow(cursor);
        // The key comes from the row itself, which is why the multi-row projection includes the
        // key column. Keys with no matching row stay uncached, so callers read null for them.
        String key = cursor.getString(cursor.getColumnIndex(keyColumn.name));
        putValue(key, value);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
