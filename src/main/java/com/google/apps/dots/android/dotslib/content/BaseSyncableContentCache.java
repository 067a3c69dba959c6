package com.google.apps.dots.android.dotslib.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Base class for content that may be written to the local database but later synced with the
 * server. This class keeps values in memory until they are committed to the DB manually.
 */
public abstract class BaseSyncableContentCache extends BaseSyncableContent {
  /**
   * Guards both cache and dirtyValues, so a save updates the two maps together.
   */
  private final Object cacheLock = new Object();
  /**
   * Holds the ContentValues objects as passed in, not copies. Later changes to a saved object show
   * up here and in the pending write.
   */
  private final Map<String, ContentValues> cache = Maps.newHashMap();
  // Values saved in memory but not yet written to the DB. They are removed by
  // commitDirtyValues or populateCache.
  private final Map<String, CacheEntity> dirtyValues = Maps.newHashMap();

  public BaseSyncableContentCache(Context context, Uri contentUri, String idColumnName,
      String dirtyColumnName, String savedTimeColumnName, String... valueColumnNames) {
    super(context, contentUri, idColumnName, dirtyColumnName, savedTimeColumnName,
        valueColumnNames);
    // Runs asynchronously, so getValue returns null until the first load finishes. It also calls
    // the abstract getPopulateCacheSelection during construction.
    populateCache(true);
  }

  /**
   * Provides values from in-memory cache.
   */
  protected ContentValues getValue(String entryId) {
    synchronized (cacheLock) {
      return cache.get(entryId);
    }
  }

  /**
   * Stores values in-memory. They are marked as dirty and need to be manually committed to the DB.
   */
  @Override
  protected void saveValue(final String id, final ContentValues value, final boolean syncToServer) {
    saveValue(id, USE_CURRENT_TIME, value, syncToServer);
  }

  /**
   * Stores values in-memory. They are marked as dirty and need to be manually committed to the DB.
   */
  @Override
  protected void saveValue(final String id, final long timeSaved, final ContentValues value,
      final boolean syncToServer) {
    synchronized (cacheLock) {
      cache.put(id, value);
      // A later save for the same id replaces the earlier pending one, so only the last value per
      // id is written.
      dirtyValues.put(id, new CacheEntity(value, timeSaved, syncToServer));
    }
  }

  /**
   * Should be called to store the values in the memory cache to the local database.
   */
  protected void commitDirtyValues(boolean runAsync, final boolean syncWhenDone) {
    final Map<String, CacheEntity> finalDirtyCacheToCommit;
    synchronized (cacheLock) {
      // Takes a snapshot and clears it under the lock. Saves made while the writes run go into the
      // next commit, and the database work happens outside the lock.
      finalDirtyCacheToCommit = Maps.newHashMap(dirtyValues);
      dirtyValues.clear();
    }

    // With nothing dirty, no write happens and no sync is requested, even if syncWhenDone is set.
    if (!finalDirtyCacheToCommit.isEmpty()) {
      final Runnable runnable = new Runnable() {
        @Override
        public void run() {
          for (Map.Entry<String, CacheEntity> entry : finalDirtyCacheToCommit.entrySet()) {
            writeValueToDb(entry.getKey(), entry.getValue().timeSaved, entry.getValue().value,
                entry.getValue().syncToServer);
          }
          // Requested only after every entry has been written, on the same thread as the writes.
          if (syncWhenDone) {
            requestSyncToServer();
          }
        }
      };
      if (runAsync) {
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            runnable.run();
          }
        }.execute();
      } else {
        // Runs the writes on the calling thread.
        runnable.run();
      }
    }
  }

  /**
   * Populates cache from the local database.
   */
  protected void populateCache(boolean runAsync) {
    synchronized (cacheLock) {
      // Drops saves that were never committed. Call commitDirtyValues first to keep them.
      dirtyValues.clear();
      cache.clear();
    }

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final Map<String, ContentValues> newCache = Maps.newHashMap();
        SelectionBuilder selection = getPopulateCacheSelection();
        Cursor cursor = appContext.getContentResolver()
            .query(contentUri, projection, selection.getSelection(), selection.getSelectionArgs(),
                null);
        if (cursor != null) {
          try {
            int idIndex = cursor.getColumnIndex(idColumnName);
            while (cursor.moveToNext()) {
              String id = cursor.getString(idIndex);
              newCache.put(id, convertFromCursorToContentValues(cursor));
            }
          } finally {
            cursor.close();
          }
        }
        // Swaps in the new map under the lock. A value saved while the query runs stays in
        // dirtyValues, and its cache entry is kept over the database copy.
        synchronized (cacheLock) {
          cache.clear();
          cache.putAll(newCache);
          for (Map.Entry<String, CacheEntity> entry : dirtyValues.entrySet()) {
            cache.put(entry.getKey(), entry.getValue().value);
          }
        }
      }
    };

    if (runAsync) {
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

  protected abstract SelectionBuilder getPopulateCacheSelection();

  private static class CacheEntity {
    public ContentValues value;
    public long timeSaved;
    public boolean syncToServer;

    public CacheEntity(ContentValues value, long timeSaved, boolean syncToServer) {
      this.value = value;
      // Any timeSaved of zero or less, including USE_CURRENT_TIME, is resolved here at save time
      // rather than at commit time.
      this.timeSaved = timeSaved <= 0 ? System.currentTimeMillis() : timeSaved;
      this.syncToServer = syncToServer;
    }
  }
}
