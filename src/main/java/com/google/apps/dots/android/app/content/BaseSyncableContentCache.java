package com.google.apps.dots.android.app.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Keeps every row matched by getPopulateCacheSelection in memory. Writes go to memory first and
 * reach the database only in commitDirtyValues. Both maps are guarded by cacheLock.
 */
public abstract class BaseSyncableContentCache extends BaseSyncableContent {
  private final Object cacheLock = new Object();
  private final Map<String, ContentValues> cache = Maps.newHashMap();
  private final Map<String, CacheEntity> dirtyValues = Maps.newHashMap();

  private static class CacheEntity {
    public ContentValues value;
    public boolean syncToServer;

    public CacheEntity(ContentValues value, boolean syncToServer) {
      this.value = value;
      this.syncToServer = syncToServer;
    }
  }

  public BaseSyncableContentCache(Context context, Uri contentUri, String idColumnName,
      String dirtyColumnName, String... valueColumnNames) {
    super(context, contentUri, idColumnName, dirtyColumnName, valueColumnNames);
    // The first fill runs on the read queue, so getValue can return null until that task has
    // finished.
    populateCache(true);
  }

  protected ContentValues getValue(String id) {
    synchronized (cacheLock) {
      return cache.get(id);
    }
  }

  protected abstract SelectionBuilder getPopulateCacheSelection();

  @Override
  protected void saveValue(String id, ContentValues value, boolean syncToServer) {
    synchronized (cacheLock) {
      cache.put(id, value);
      // Our cache now contains a value the db may not, add that value to the queue to commit
      dirtyValues.put(id, new CacheEntity(value, syncToServer));
    }
  }

  /**
   * Writes all values from the dirtyValue cache to the database. If runAsynchronously is true, the
   * values are written on the database write queue, meaning the caller is not blocked.
   */
  protected void commitDirtyValues(final boolean runAsynchronously, final boolean syncWhenDone) {
    // Copy and clear under the lock so the database writes run without holding it. A value saved
    // during the write goes into the emptied dirty map and waits for the next commit.
    final Map<String, CacheEntity> dirtyCacheToCommit;
    synchronized (cacheLock) {
      dirtyCacheToCommit = Maps.newHashMap(dirtyValues);
      dirtyValues.clear();
    }
    // With nothing dirty, nothing is written and no sync is requested, even when syncWhenDone is
    // true.
    if (!dirtyCacheToCommit.isEmpty()) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          for (Map.Entry<String, CacheEntity> entry : dirtyCacheToCommit.entrySet()) {
            writeValueToDb(entry.getKey(), entry.getValue().value, entry.getValue().syncToServer);
          }
          // The sync is requested only after every value has been written, so it sees all of them.
          if (syncWhenDone) {
            requestSyncToServer();
          }
        }
      };
      if (runAsynchronously) {
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            runnable.run();
          }
        }.execute();
      } else {
        runnable.run();
      }
    }
  }

  /**
   * Repopulates the cache from the database. If runAsynchronously is true, the cache is populated
   * on the database read queue, meaning the caller is not blocked.
   */
  protected void populateCache(boolean runAsynchronously) {
    synchronized (cacheLock) {
      dirtyValues.clear();
      cache.clear();
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final Map<String, ContentValues> newCache = Maps.newHashMap();
        SelectionBuilder selection = getPopulateCacheSelection();
        Cursor cursor = appContext.getContentResolver().query(contentUri, projection,
            selection.getSelection(), selection.getSelectionArgs(), null);
        if (cursor != null) {
          try {
            int idIndex = cursor.getColumnIndex(idColumnName);
            while (cursor.moveToNext()) {
              // If two rows share an id, the row read last wins.
              String id = cursor.getString(idIndex);
              newCache.put(id, convertFromCursorToContentValues(cursor));
            }
          } finally {
            cursor.close();
          }
        }
        // The new map replaces the old contents in one locked step, so readers never see a
        // half-filled cache.
        synchronized (cacheLock) {
          cache.clear();
          cache.putAll(newCache);
          // Values saved while the fill ran are not yet in the database, so keep them on top.
          for (Map.Entry<String, CacheEntity> entry : dirtyValues.entrySet()) {
            cache.put(entry.getKey(), entry.getValue().value);
          }
        }
      }
    };
    if (runAsynchronously) {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
        @Override
        protected void doInBackground() {
          runnable.run();
        }
      }.execute();
    } else {
      runnable.run();
    }
  }
}
