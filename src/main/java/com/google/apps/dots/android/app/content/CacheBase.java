package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Bounded in-memory cache keyed by string. Subclasses supply load and refreshKeys. Guava's Cache
 * rejects null values, so null always means "not cached".
 */
public abstract class CacheBase {
  private static List<CacheBase> caches;

  private static final Logd LOGD = Logd.get(CacheBase.class);

  protected final Context appContext;
  private final DotsAsyncTask.Queue queue;
  protected final int maximumEntries;
  protected final String logTag;

  protected final Cache<String, Object> cache;
  protected boolean logEvents = false;
  
  // Whether synchronous reads on the main thread are rejected, for Magazines and for Currents.
  private static final boolean ENFORCE_STRICT_ACCESS_MAGAZINES = false;
  private static final boolean ENFORCE_STRICT_ACCESS_CURRENTS = false;


  protected CacheBase(Context context, DotsAsyncTask.Queue queue, int maximumEntries) {
    appContext = context.getApplicationContext();
    this.queue = queue;
    this.maximumEntries = maximumEntries;
    logTag = getClass().getSimpleName();
    // maximumSize bounds the number of entries, and Guava may evict before that size is reached.
    // The listener also fires on explicit invalidation, so cleared entries are logged as "Evicted"
    // too.
    cache = CacheBuilder.newBuilder()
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

  /**
   * Until this runs, caches is null and clearAllCaches does nothing.
   */
  public static void initTableCaches(Context context, boolean enableLogging) {
    // Initialize Singletons.
    AppFamilySummaryCache.initSingleton(context);
    ApplicationDesignCache.initSingleton(context);
    ApplicationSummaryCache.initSingleton(context);
    PostSummaryCache.initSingleton(context);
    PostResultCache.initSingleton(context);
    SubscriptionCache.initSingleton(context);

    // Cache all TableCaches.
    caches = ImmutableList.of(
        AppFamilySummaryCache.getSingleton(),
        ApplicationDesignCache.getSingleton(),
        ApplicationSummaryCache.getSingleton(),
        PostSummaryCache.getSingleton(),
        PostResultCache.getSingleton(),
        SubscriptionCache.getSingleton());

    for (CacheBase cache : caches) {
      cache.setLogEvents(enableLogging);
    }
  }

  public static void clearAllCaches() {
    if (caches != null) {
      for (CacheBase cache : caches) {
        cache.clear();
      }
    }
  }

  public void setLogEvents(boolean value) {
    this.logEvents = value;
  }

  public void clear() {
    cache.invalidateAll();
    if (logEvents) {
      Log.i(logTag, "FLUSH");
    }
  }

  private void mainThreadReadCheck() {
    // Both enforcement flags are false, so this check never throws as written.
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(appContext);
    boolean enforceStrictAccess = (isMagazines && ENFORCE_STRICT_ACCESS_MAGAZINES) ||
        (!isMagazines && ENFORCE_STRICT_ACCESS_CURRENTS);
    if (enforceStrictAccess) {
      Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    }
  }

  public void clear(String key) {
    if (logEvents) {
      // The lookup before invalidating only serves the log, so a flush is reported only when an
      // entry existed.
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

  /**
   * On a hit the callback runs on the caller's thread. On a miss it runs on the queue's background
   * thread, and it may receive null from load.
   */
  private void getValue(final String key, AsyncHelper optAsyncHelper, final DotsSimpleCallback<Object> callback) {
    Preconditions.checkNotNull(key);
    Object result = tryGet(key);
    if (result != null) {
      callback.onResult(result);
    } else {
      // Not cached, request async load.
      new QueueTask(queue) {
        @Override
        public void doInBackground() {
          callback.onResult(load(key));
        }
      }.execute(optAsyncHelper);
    }
  }

  /**
   * Looks up a single value, calling the callback with the result. On a cache miss the value is
   * loaded in the background.
   */
  protected <T> void getInternal(String rowId, AsyncHelper optAsyncHelper, final DotsSimpleCallback<T> callback) {
    getValue(rowId, optAsyncHelper, new DotsSimpleCallback<Object>() {
      @SuppressWarnings("unchecked")
      @Override
      public void onResult(Object result) {
        // A null callback is allowed; the value is still loaded and cached.
        if (callback != null) {
          callback.onResult((T)result);
        }
      }
    });
  }

  /**
   * Look up a single value synchronously. Must be called from a background thread.
   * Tries cache first, then calls {@link #load(String)}.
   */
  @SuppressWarnings("unchecked")
  protected <T> T getInternalSynchronous(final String key) {
    Preconditions.checkNotNull(key);
    mainThreadReadCheck();

    Object result = tryGet(key);
    if (result == null) {
      result = load(key);
    }
    return (T) result;
  }

  /** Loads a list of indexed data, calling the callback when done. */
  protected <T> void getInternal(List<String> keys,
      AsyncHelper optAsyncHelper, final DotsSimpleCallback<List<T>> callback) {
    if (keys.size() > maximumEntries) {
      // If this happens, we'll read the data in batches of size maximumEntries.
      LOGD.w("Requesting %d cached values, cache size is %d", keys.size(), maximumEntries);
    }
    final List<T> results = Lists.newArrayListWithCapacity(keys.size());
    final List<Integer> missingResults = Lists.newArrayList();
    final List<String> missingKeys = Lists.newArrayList();
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);

      // results holds a null placeholder at each missing position. missingResults.get(i) is the
      // index in keys for missingKeys.get(i).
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
      // We will do the read in an Async operation, using multiple calls to refresh in order to
      // to avoid the case where we request more records than the cache has room for.
      new QueueTask(queue) {

        private void getMissingData(int start, int end) {

          // Read in the whole thing if received a list => short circuit to avoid an extra copy.
          if (start == 0 && end == keys.size()) {
            refreshKeys(missingKeys);
          } else {
            refreshKeys(missingKeys.subList(start, end));
          }

          // Refresh will handle putting the values in the cache.
          for (int i = start; i < end; i++) {
            // A key that refreshKeys did not find stays null in results.
            T result = (T) tryGet(missingKeys.get(i));
            results.set(missingResults.get(i), result);
          }
        }

        @Override
        public void doInBackground() {
          // Batches keep one refresh from evicting its own values before they are read back. For
          // example, 250 missing keys with maximumEntries 100 give [0,100), [100,200) and
          // [200,250).
          for (int start = 0; start < missingKeys.size(); start += maximumEntries) {
            getMissingData(start, Math.min(maximumEntries + start, missingKeys.size()));
          }
          callback.onResult(results);
        }
      }.execute(optAsyncHelper);
    }
  }

  /** Reads a list of indexed data synchronously. Must be called from a background thread. */
  protected <T> List<T> getInternalSynchronous(List<String> keys) {
    mainThreadReadCheck();

    List<T> results = Lists.newArrayListWithCapacity(keys.size());
    List<Integer> missingResults = Lists.newArrayList();
    List<String> missingKeys = Lists.newArrayList();
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);

      T result = (T) tryGet(key);
      results.add(result);
      if (result == null) {
        missingResults.add(i);
        missingKeys.add(key);
      }
    }
    if (!missingKeys.isEmpty()) {
      // As in the async version, missing keys are refreshed in batches of size maximumEntries.
      for (int start = 0; start < missingKeys.size(); start += maximumEntries) {
        int end = Math.min(maximumEntries + start, missingKeys.size());
        refreshKeys(missingKeys.subList(start, end));
        for (int i = start; i < end; i++) {
          T result = (T) tryGet(missingKeys.get(i));
          results.set(missingResults.get(i), result);
        }
      }
    }
    return results;
  }

  /** Handle a cache miss. */
  protected abstract Object load(String key);
  /** Force lookup of the given keys, storing them in the cache. */
  protected abstract void refreshKeys(List<String> keys);
}
