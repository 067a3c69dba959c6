package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.util.List;

/*
 * Cache base class.
 * Subclasses should define get() methods (synchronous and/or asynchronous) which pull data, ideally from
 * the cache, but which will load from the data provider on demand. Use getInternal() or
 * getInternalSynchronous().
 */

public abstract class CacheBase {
  private static final Logd LOGD = Logd.get(CacheBase.class);

  /**
   * With both flags false, mainThreadReadCheck never fails.
   */
  private static final boolean ENFORCE_STRICT_ACCESS_CURRENTS = false;
  private static final boolean ENFORCE_STRICT_ACCESS_MAGAZINES = false;

  protected final Context appContext;
  protected final int maximumEntries;
  protected final Cache<String, Object> cache;
  private final DotsAsyncTask.Queue queue;
  protected final String logTag;
  protected boolean logEvents = false;

  protected CacheBase(Context context, DotsAsyncTask.Queue queue, int maximumEntries) {
    appContext = context.getApplicationContext();
    this.queue = queue;
    this.maximumEntries = maximumEntries;
    logTag = getClass().getSimpleName();
    // Entries beyond maximumEntries are evicted. The listener only logs.
    cache = CacheBuilder
        .newBuilder()
        .concurrencyLevel(3)
        .maximumSize(maximumEntries)
        .removalListener(new RemovalListener<String, Object>() {
          @Override
          public void onRemoval(RemovalNotification<String, Object> notification) {
            if (logEvents) {
              Log.i(logTag, "Evicted: " + notification.getKey());
            }
          }
        })
        .build();
  }

  public void setLogEvents(boolean value) {
    logEvents = value;
  }

  public void clear() {
    cache.invalidateAll();
    if (logEvents) {
      Log.i(logTag, "FLUSH");
    }
  }

  /**
   * Ensures that synchronous data is not accessed in blocking fashion on the main thread.
   */
  private void mainThreadReadCheck() {
    boolean isMagazines = DotsDepend.isMagazines();
    // Fails only on the main thread, and only when the flag for the current build (magazines or
    // currents) is set.
    Preconditions.checkState((isMagazines || !ENFORCE_STRICT_ACCESS_MAGAZINES) &&
        (!isMagazines || !ENFORCE_STRICT_ACCESS_CURRENTS) ||
        !AndroidUtil.isMainThread(appContext));
  }

  public void clear(String key) {
    if (logEvents) {
      // The lookup is needed only to know whether to log a flush.
      Object removed = cache.getIfPresent(key);
      cache.invalidate(key);
      if (removed != null) {
        Log.i(logTag, "FLUSH for id: " + key);
      }
    } else {
      cache.invalidate(key);
    }
  }

  public void clear(Iterable<String> keys) {
    for (String key : keys) {
      clear(key);
    }
  }

  protected void putValue(String key, Object value) {
    cache.put(key, value);    
  }
  
  private Object tryGet(String key) {
    Object value = cache.getIfPresent(key);
    if (logEvents) {
      if (value != null) {
        Log.i(logTag, "HIT for key: " + key);
      } else {
        Log.i(logTag, "MISS for key: " + key);
      }
    }
    return value;
  }
  
  protected abstract Object load(String key);

  /**
   * Gets a value from the cache, else loads it in the background and passes it to the callback.
   */
  private void getValue(final String key, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<Object> callback) {
    Preconditions.checkNotNull(key);
    Object result = tryGet(key);
    // On a hit, the callback runs on the calling thread. On a miss, it runs on the queue thread
    // and may receive null when load finds nothing.
    if (result != null) {
      callback.onResult(result);
    } else {
      new QueueTask(queue) {
        @Override
        public void doInBackground() {
          callback.onResult(load(key));
        }
      }.execute(optAsyncHelper);
    }
  }

  /**
   * Public methods (get) on CacheBase are to be for retrieving to the cache (or source if needed).
   * Subclasses should implement a 'strongly-typed' get that takes an explicit callback type and performs the
   * cast.
   */

  @SuppressWarnings("unchecked")
  protected <T> void getInternal(String rowId, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<T> callback) {
    getValue(rowId, optAsyncHelper, new DotsSimpleCallback<Object>() {
      @Override
      public void onResult(Object result) {
        // A null callback is allowed; the value is still loaded and cached.
        if (callback != null) {
          callback.onResult((T) result);
        }
      }
    });
  }

  @SuppressWarnings("unchecked")
  protected <T> T getInternalSynchronous(String key) {
    Preconditions.checkNotNull(key);
    mainThreadReadCheck();
    T result = (T) tryGet(key);
    if (result == null) {
      // A null load result is returned as null.
      result = (T) load(key);
    }
    return result;
  }

  protected abstract void refreshKeys(List<String> keys);

  /**
   * Fetches values from the cache and loads the cache misses in the background. Results are
   * reported in the order of the requested keys.
   */
  @SuppressWarnings("unchecked")
  protected <T> void getInternal(final List<String> keys, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<List<T>> callback) {
    if (keys.size() > maximumEntries) {
      LOGD.w("Requesting %d cached values, cache size is %d", keys.size(), maximumEntries);
    }

    // results keeps the order of keys. missingResults records, for each missing key, its position
    // in results.
    final List<T> results = Lists.newArrayListWithCapacity(keys.size());
    final List<Integer> missingResults = Lists.newArrayList();
    final List<String> missingKeys = Lists.newArrayList();

    List<String> tempKeys = keys;
    for (int i = 0; i < tempKeys.size(); i++) {
      String key = tempKeys.get(i);
      T result = (T) tryGet(key);
      results.add(result);
      if (result == null) {
        missingResults.add(i);
        missingKeys.add(key);
      }
    }

    if (missingKeys.isEmpty()) {
      callback.onResult(results);
    } else {
      new QueueTask(queue) {
        // Process only up to the cache size otherwise any old values
        // will be lost.
        private void getMissingData(int startIndex, int endIndex) {
          // Prevent an unnecessary subList() copy, so refreshing
          // the cache is a bit cheaper.
          if (startIndex == 0 && endIndex == keys.size()) {
            refreshKeys(missingKeys);
          } else {
            refreshKeys(missingKeys.subList(startIndex, endIndex));
          }
          for (int i = startIndex; i < endIndex; i++) {
            String key = missingKeys.get(i);
            T result = (T) tryGet(key);
            results.set(missingResults.get(i), result);
          }
        }

        @Override
        public void doInBackground() {
          // Get any cache entires that are not present, maximumEntries at
          // a time.
          for (int startIndex = 0; startIndex < missingKeys.size(); startIndex += maximumEntries) {
            getMissingData(startIndex,
                Math.min(maximumEntries + startIndex, missingKeys.size()));

          }
          // Called once with every slot filled. Slots stay null for keys that refreshKeys did not
          // find.
          callback.onResult(results);
        }
      }.execute(optAsyncHelper);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> List<T> getInternalSynchronous(List<String> keys) {
    mainThreadReadCheck();
    final List<T> results = Lists.newArrayListWithCapacity(keys.size());
    final List<Integer> missingResults = Lists.newArrayList();
    final List<String> missingKeys = Lists.newArrayList();

    List<String> tempKeys = keys;
    for (int i = 0; i < tempKeys.size(); i++) {
      String key = tempKeys.get(i);
      T result = (T) tryGet(key);
      results.add(result);
      if (result == null) {
        missingResults.add(i);
        missingKeys.add(key);
      }
    }

    if (!missingKeys.isEmpty()) {
      // As in the asynchronous variant, misses are refreshed maximumEntries at a time.
      for (int startIndex = 0; startIndex < missingKeys.size(); startIndex += maximumEntries) {
        int endIndex = Math.min(maximumEntries + startIndex, missingKeys.size());
        refreshKeys(missingKeys.subList(startIndex, endIndex));
        for (int i = startIndex; i < endIndex; i++) {
          String key = missingKeys.get(i);
          T result = (T) tryGet(key);
          results.set(missingResults.get(i), result);
        }
      }
    }
    return results;
  }
}
