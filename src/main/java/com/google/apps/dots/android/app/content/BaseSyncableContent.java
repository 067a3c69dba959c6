package com.google.apps.dots.android.app.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.util.List;

/**
 * A raw facade for databasing syncable entities that support background sync. Handles flagging entries to be sync'd.
 * Local sync logic handled elsewhere.
 */
public abstract class BaseSyncableContent {

  public static class SyncableEntry {
    public String id;
    public ContentValues value;

    public SyncableEntry(String id, ContentValues value) {
      this.id = id;
      this.value = value;
    }
  }

  protected final Context appContext;
  protected final Uri contentUri;
  protected final String idColumnName;
  protected final String dirtyColumnName;
  protected final String[] projection;
  protected final String[] valueColumnNames;

  /**
   * Instantiates the BaseSyncableContent.
   */
  public BaseSyncableContent(Context appContext, Uri contentUri, String idColumnName, String dirtyColumnName,
      String... valueColumnNames) {
    // Only the application context is kept, so the caller's context is never held.
    this.appContext = appContext.getApplicationContext();
    this.contentUri = contentUri;
    this.idColumnName = idColumnName;
    this.dirtyColumnName = dirtyColumnName;
    this.valueColumnNames = valueColumnNames;
    // The id column is appended after the value columns. Values ("title","body") with id "id" give
    // ["title","body","id"].
    this.projection = ObjectArrays.concat(valueColumnNames, idColumnName);
  }

  /**
   * Saves entry data in the background. Flags entry to be sync'd if the caller asks us to.
   */
  protected void saveValue(final String id, final ContentValues value, final boolean syncToServer) {
    // Returns before the write happens. The write runs on the DATABASE_WRITE queue.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        writeValueToDb(id, value, syncToServer);
      }
    }.execute();
  }

  /**
   * Writes the given value object (as named column value pairs) to the database. Flags entry to be sync'd if the caller
   * asks us to.
   */
  protected void writeValueToDb(String id, ContentValues value, boolean syncToServer) {
    // Must run off the main thread, or checkState throws.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    ContentResolver resolver = appContext.getContentResolver();
    ContentValues cv = new ContentValues();

    cv.put(idColumnName, id);
    // false writes 0, which also clears a sync flag still pending from an earlier save.
    cv.put(dirtyColumnName, syncToServer ? 1 : 0);
    // Applied last, so an id or dirty column inside value overwrites the two set above.
    cv.putAll(value);

    resolver.update(getUpdateUri(id), cv, null, null);
  }

  /**
   * Returns a list of entries to sync.
   */
  public List<SyncableEntry> getEntriesToSync() {
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    List<SyncableEntry> syncableEntities = Lists.newArrayList();

    ContentResolver resolver = appContext.getContentResolver();

    // Only rows whose dirty column equals "1" are returned.
    SelectionBuilder selection = new SelectionBuilder().whereEquals(dirtyColumnName, "1");

    Cursor cursor = resolver.query(contentUri, projection, selection.getSelection(), selection.getSelectionArgs(), null);

    try {
      // Always present, since the constructor adds the id column to the projection.
      int idColumnIndex = cursor.getColumnIndex(idColumnName);

      while (cursor.moveToNext()) {
        String id = cursor.getString(idColumnIndex);
        ContentValues syncableValue = convertFromCursorToContentValues(cursor);
        syncableEntities.add(new SyncableEntry(id, syncableValue));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return syncableEntities;
  }

  /**
   * Converts a row from the cursor into a ContentValues object.
   */
  protected abstract ContentValues convertFromCursorToContentValues(Cursor cursor);

  /**
   * Returns the database Uri to save a row.
   */
  protected abstract Uri getUpdateUri(String id);

  /**
   * Marks entities state as clean and removes entities flagged for delete.
   */
  public abstract void removeDeletableDirtyEntities();

  /**
   * Requests a sync to the server.
   */
  protected abstract void requestSyncToServer();

}
