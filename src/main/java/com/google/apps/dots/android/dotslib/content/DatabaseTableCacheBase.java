/*
 * Caches objects built from rows of a content provider table, keyed by the value of one key column
 * and loaded on the DATABASE_READ queue. load queries one key and refreshKeys fetches a whole
 * batch with an IN clause; both hand each row to the subclass's convertRow and put the results
 * into the shared cache. With autoFlush, any change notification under the content URI clears the
 * entire cache, so later reads query the provider again.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Base cache class that fetches past results using a ContentProvider.
 */
public abstract class DatabaseTableCacheBase extends CacheBase {
  private final Uri contentUri;

  private final Columns keyColumn;

  /**
   * When null, queries return every column.
   */
  private final String[] projectColumns;
  private final String[] projectColumnsForMultipleRows;

  protected abstract Object convertRow(Cursor cursor);

  protected DatabaseTableCacheBase(Context context, int maximumEntries, boolean autoFlush,
      Uri contentUri, Columns keyColumn, String[] optProjectColumns) {

    super(context, DotsAsyncTask.Queue.DATABASE_READ, maximumEntries);
    this.contentUri = contentUri;
    this.keyColumn = keyColumn;
    this.projectColumns = optProjectColumns;
    // refreshKeys reads the key back from each row, so the key column is appended when it is
    // missing; with {"title"} and key "id" the batch projection becomes {"title","id"}.
    if (projectColumns != null && !Arrays.asList(projectColumns).contains(keyColumn.name)) {
      List<String> projectColumnList = Lists.newArrayList(projectColumns);
      projectColumnList.add(keyColumn.name);
      projectColumnsForMultipleRows = new String[projectColumnList.size()];
      projectColumnList.toArray(projectColumnsForMultipleRows);
    } else {
      projectColumnsForMultipleRows = projectColumns;
    }

    if (autoFlush) {
      // Invalidate the cache every time the content provider notifies a change.
      // This is our way of doing an ad-hoc cache coherency.
      appContext.getContentResolver()
          .registerContentObserver(contentUri, true, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
              if (logEvents) {
                Log.i(logTag, "TableCache AUTOFLUSHED");
              }
              clear();
            }
          });
    }
  }

  @Override
  protected Object load(String key) {
    // Queries the row for a single key; only non-null values are put in the cache.
    final String selection = keyColumn + " = ?";
    final String[] selectionArgs = {key};
    Cursor cursor = null;
    Object value = null;
    try {
      cursor = appContext.getContentResolver()
          .query(contentUri, projectColumns, selection, selectionArgs, null);
      // Only the first matching row is used.
      if (cursor.moveToNext()) {
        value = convertRow(cursor);
        if (value != null) { // Put positive values in cache.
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
    // An empty batch returns early without building or running an IN query.
    if (keys.size() == 0) {
      return;
    }

    String selection = ContentUtil.buildInClause(keys, keyColumn);
    Cursor cursor = null;
    try {
      cursor =
          appContext.getContentResolver().query(contentUri, projectColumnsForMultipleRows,
              selection.toString(), null, null);
      while (cursor.moveToNext()) {
        Object value = convertRow(cursor);
        // Rows may come back in any order, so each one is matched to its key by reading the key
        // column; keys with no row are simply not cached.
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
