/*
 * Stores values for rows of a content provider table together with a saved time and a dirty flag,
 * and later reads back the dirty rows so they can be sent to the server. A save runs on the
 * DATABASE_WRITE queue and ends in a provider update on the URI that the subclass gives for the
 * entry id. getEntriesToSync queries the rows that match getEntriesToSyncSelection with the shared
 * projection and turns each row into a SyncableEntry through the subclass conversion. Subclasses
 * supply the row conversion, the per-entry update URI and the way a sync to the server is
 * requested.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base class for content that may be written to the local database but later synced with the server.
 */
public abstract class BaseSyncableContent {
  private static final Logd LOGD = Logd.get(BaseSyncableContent.class);

  /**
   * Sentinel for timeSaved: writeValueToDb replaces -1 with System.currentTimeMillis() at the
   * moment of the write.
   */
  protected static final long USE_CURRENT_TIME = -1;

  /**
   * One dirty row read back for syncing: its id, its saved time and the values made by
   * convertFromCursorToContentValues.
   */
  public static class SyncableEntry {
    public final String id;
    public final long timeSaved;
    public final ContentValues value;

    public SyncableEntry(String id, long timeSaved, ContentValues value) {
      this.id = id;
      this.timeSaved = timeSaved;
      this.value = value;
    }
  }

  protected final Context appContext;
  protected final Uri contentUri;
  protected final String idColumnName;
  protected final String dirtyColumnName;
  protected final String savedTimeColumnName;

  /**
   * Holds the value columns in their given order, followed by the id column and then the
   * saved-time column; for value columns "a","b" it is {"a","b",id,savedTime}.
   */
  protected final String[] projection;

  protected abstract ContentValues convertFromCursorToContentValues(Cursor cursor);

  protected abstract Uri getUpdateUri(String entryId);

  protected abstract void requestSyncToServer();

  public BaseSyncableContent(Context context, Uri contentUri, String idColumnName,
      String dirtyColumnName, String savedTimeColumnName, String... valueColumnNames) {
    this.appContext = context.getApplicationContext();
    this.contentUri = contentUri;
    this.idColumnName = idColumnName;
    this.dirtyColumnName = dirtyColumnName;
    this.savedTimeColumnName = savedTimeColumnName;

    projection = new String[valueColumnNames.length + 2]; // account for idColumnName and savedTimeColumnName
    for (int i = 0; i < valueColumnNames.length; i++) {
      projection[i] = valueColumnNames[i];
    }
    projection[valueColumnNames.length] = idColumnName;
    projection[valueColumnNames.length + 1] = savedTimeColumnName;
  }

  /**
   * Saves the specified value to the local database, using the current time as the time saved.
   * Marks it as needing to be synced to the server if {@code syncToServer} is set.
   */
  protected void saveValue(final String id, final ContentValues value, final boolean syncToServer) {
    saveValue(id, USE_CURRENT_TIME, value, syncToServer);
  }

  /**
   * Saves the specified value to the local database with the given {@code timeSaved}.
   * Marks it as needing to be synced to the server if {@code syncToServer} is set.
   */
  protected void saveValue(final String id, final long timeSaved, final ContentValues value,
      final boolean syncToServer) {
    // The write is queued rather than run inline, so saveValue returns before the row is updated.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        writeValueToDb(id, timeSaved, value, syncToServer);
      }
    }.execute();
  }

  protected void writeValueToDb(String id, long timeSaved, ContentValues value,
      boolean syncToServer) {
    // For example, timeSaved -1 becomes the current clock time, while 5000 is stored unchanged.
    long time = timeSaved == USE_CURRENT_TIME ? System.currentTimeMillis() : timeSaved;

    ContentResolver resolver = appContext.getContentResolver();
    ContentValues cv = new ContentValues();
    cv.put(idColumnName, id);
    cv.put(savedTimeColumnName, time);
    // Stored as 1 or 0; the default sync selection matches the string "1", so only rows saved with
    // syncToServer set come back from getEntriesToSync.
    cv.put(dirtyColumnName, syncToServer ? 1 : 0);
    // Added after the id, time and dirty columns, so a key of the same name in value overwrites
    // them.
    cv.putAll(value);
    // This is an update on the entry's URI; whether a row that does not exist yet gets created
    // depends on the provider behind that URI.
    resolver.update(getUpdateUri(id), cv, null, null);
  }

  protected List<SyncableEntry> getEntriesToSync() {
    // The query below is synchronous, so calling this on the main thread throws
    // IllegalStateException.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    List<SyncableEntry> syncableEntities = Lists.newArrayList();
    ContentResolver resolver = appContext.getContentResolver();
    SelectionBuilder selection = getEntriesToSyncSelection();
    Cursor cursor = resolver.query(
        contentUri, projection, selection.getSelection(), selection.getSelectionArgs(), null);
    try {
      // Column indexes are looked up once and reused for every row.
      int idColumn = cursor.getColumnIndex(idColumnName);
      int timeSavedColumn = cursor.getColumnIndex(savedTimeColumnName);
      while (cursor.moveToNext()) {
        String id = cursor.getString(idColumn);
        long timeSaved = cursor.getLong(timeSavedColumn);
        ContentValues syncableValue = convertFromCursorToContentValues(cursor);
        syncableEntities.add(new SyncableEntry(id, timeSaved, syncableValue));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return syncableEntities;
  }

  /**
   * Subclasses may override this to narrow or change which rows count as needing sync.
   */
  protected SelectionBuilder getEntriesToSyncSelection() {
    return new SelectionBuilder().whereEquals(dirtyColumnName, "1");
  }
}
