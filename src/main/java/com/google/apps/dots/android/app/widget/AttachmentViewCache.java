/*
 * Keeps a size-limited, reference-counted cache of decoded attachment bitmaps, keyed by attachment
 * ID plus transform string. getBitmap finds or creates an entry, starts a store fetch when the
 * entry is new or failed, registers the listener and increments refCount. releaseBitmap decrements
 * the count and, when it reaches zero, sweeps the cache. A fetch decodes on the DECODE_BITMAP
 * queue and posts back through the entry's AsyncHelper. The posted step records the bitmap,
 * updates the memory total, notifies listeners and sweeps. Sweeping evicts only unreferenced
 * entries, least recently used first, recycling bitmaps or returning them to the pool. Shared
 * state is guarded by synchronizing on `cache`.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.apps.dots.android.app.widget.magazines.CachingBitmapPool;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A cache of attachment bitmaps.
 *
 * Attachment bitmaps are reference-counted by client views. When not referenced by any client view,
 * they are evicted in LRU order when the cache gets too large.
 */
public class AttachmentViewCache {

  private final DotsStore store = DotsDepend.getInstance(DotsStore.class);
  private final AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);

  /**
   * Also serves as the lock for currentMemoryUsage and for every entry's mutable fields.
   */
  private final Map<String, CachedBitmap> cache;
  private final int cacheSizeLimit;
  /**
   * Sum of getMemoryUsage over loaded entries: added when a load completes, subtracted on
   * eviction.
   */
  private int currentMemoryUsage = 0;
  private final CachingBitmapPool bitmapPool;

  public AttachmentViewCache(Context context, int cacheSizeLimitKb, int bitmapPoolSizeKb) {
    // Stored in bytes, e.g. 4096 KB gives 4,194,304.
    cacheSizeLimit = cacheSizeLimitKb * 1024;
    // A pool size of zero or less means no pool, so evicted bitmaps are recycled instead of
    // reused.
    bitmapPool = bitmapPoolSizeKb > 0 ?
        new CachingBitmapPool(androidUtil, bitmapPoolSizeKb) : null;
    cache = Maps.newHashMap();
  }

  private String makeKey(String attachmentId, Transform transform) {
    // Two transforms with equal toString output share one entry.
    return attachmentId + "/" + transform.toString();
  }

  public CachedBitmap getBitmap(String attachmentId, Transform transform, ReadyListener readyListener) {
    if (transform == null) {
      // A null transform is replaced by AttachmentUtil's preferred transform, so both the key and
      // the fetch use it.
      transform = AttachmentUtil.getPreferredTransform(attachmentId, false);
    }
    String key = makeKey(attachmentId, transform);
    synchronized (cache) {
      CachedBitmap result = cache.get(key);
      if (result == null) {
        // Create an uninitialized bitmap
        result = createCachedBitmap(attachmentId, transform, key);
      }

      // Loading and loaded entries are not fetched again, while a failed entry is retried on every
      // getBitmap.
      if (result.loadState == CachedBitmap.LoadState.INIT
          || result.loadState == CachedBitmap.LoadState.FAILED) {
        fetchCachedBitmap(result, attachmentId, transform);
      }

      if (readyListener != null) {
        result.registerReadyListener(readyListener);
      }
      // Counted even without a listener, so each getBitmap must be matched by exactly one
      // releaseBitmap.
      result.refCount++;
      return result;
    }
  }

  public void releaseBitmap(CachedBitmap cachedBitmap, ReadyListener readyListener) {
    synchronized (cache) {
      // Releasing more times than acquired throws IllegalStateException.
      Preconditions.checkState(cachedBitmap.refCount > 0);
      if (readyListener != null) {
        cachedBitmap.clearReadyListener(readyListener);
      }
      cachedBitmap.refCount--;
      if (cachedBitmap.refCount == 0) {
        sweepCache(cacheSizeLimit); // May evict others.
      }
    }
  }

  public void clearCache() {
    synchronized (cache) {
      // A limit of 0 evicts every unreferenced entry; referenced entries stay.
      sweepCache(0);
    }
  }

  private void sweepCache(int sizeLimit) {
    int memoryBefore = getMemoryUsage();
    // Example: with usage 1500 and limit 1000, 500 bytes must go. If the oldest unreferenced
    // entries use 300 and 400, both are evicted (500, then 200, then -200) and the loop stops.
    // Entries with no bitmap yet use 0 bytes and are removed without reducing the count.
    int evictRequired = memoryBefore - sizeLimit;
    if (evictRequired > 0) {
      PriorityQueue<CachedBitmap> possibleEvictions = new PriorityQueue<CachedBitmap>();
      // Find any unreferenced images.
      for (Map.Entry<String, CachedBitmap> entry : cache.entrySet()) {
        CachedBitmap possibleEviction = entry.getValue();
        if (possibleEviction.refCount == 0) {
          possibleEvictions.add(possibleEviction);
        }
      }
      while (evictRequired > 0 && possibleEvictions.size() > 0) {
        CachedBitmap selected = possibleEvictions.poll();
        evictRequired -= selected.getMemoryUsage();
        evictBitmap(selected);
      }
    }
  }

  private void evictBitmap(CachedBitmap bitmap) {
    Preconditions.checkState(bitmap.refCount == 0);
    if (bitmap.bitmap != null) {
      currentMemoryUsage -= bitmap.getMemoryUsage();
      if (bitmapPool == null) {
        bitmap.bitmap.recycle();
      } else {
        bitmapPool.releaseBitmap(bitmap.bitmap);
      }
      bitmap.bitmap = null;
      bitmap.hasAlpha = false;
    }
    bitmap.loadState = CachedBitmap.LoadState.EVICTED;
    // Entries still loading keep their helper; destroying it stops their pending fetch. Loaded
    // entries have a null helper.
    if (bitmap.asyncHelper != null) {
      bitmap.asyncHelper.destroy();
    }
    // Removal means a later getBitmap creates a fresh INIT entry and fetches again.
    cache.remove(bitmap.cacheKey);
  }

  private CachedBitmap createCachedBitmap(String attachmentId, Transform transform, String key) {
    // A new entry starts in INIT with its own AsyncHelper, which all of its fetch work goes
    // through.
    CachedBitmap cachedBitmap = new CachedBitmap(key);
    cache.put(key, cachedBitmap);
    return cachedBitmap;
  }

  private void fetchCachedBitmap(final CachedBitmap cachedBitmap,
      String attachmentId, Transform transform) {
    // Set before the request, so a concurrent getBitmap under the lock does not start a second
    // fetch.
    cachedBitmap.loadState = CachedBitmap.LoadState.LOADING;
    store.getAttachment(attachmentId, transform, cachedBitmap.asyncHelper,
        new DotsCallback<TransformAttachment>() {

      @Override
      public void onSuccess(final TransformAttachment result) {
        if (result != null) {
          // TODO: should we use the thread manager, take advantage of in-memory results, etc.?
          new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
            @Override
            public void doInBackground() {
              // Checked before decoding and again under the lock on the posted side, so a
              // cancelled task neither decodes nor writes into the entry.
              if (isCancelled()) {
                return;
              }
              Bitmap resultBitmap;
              // Decoding is passed the pool, which may be null.
              TransformAttachment.TransformedBitmap transformedBitmap = result.getBitmap(bitmapPool);
              resultBitmap = transformedBitmap == null ? null : transformedBitmap.bitmap;
              final boolean hasAlpha = result.hasAlpha();
              final Bitmap bitmap = resultBitmap;
              cachedBitmap.asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  synchronized (cache) {
                    if (isCancelled()) {
                      return;
                    }
                    if (bitmap == null) {
                      cachedBitmap.loadState = CachedBitmap.LoadState.FAILED;
                      for (ReadyListener callback : cachedBitmap.readyListeners) {
                        callback.onCachedBitmapMissing();
                      }
                    } else {
                      cachedBitmap.bitmap = bitmap;
                      cachedBitmap.hasAlpha = hasAlpha;
                      cachedBitmap.lastUsed = System.nanoTime();
                      cachedBitmap.loadState = CachedBitmap.LoadState.LOADED;
                      // No longer needed once loaded; this also means evictBitmap skips destroy
                      // for loaded entries.
                      cachedBitmap.asyncHelper = null;
                      currentMemoryUsage += cachedBitmap.getMemoryUsage();
                      // might have been evicted.
                      if (cache.containsKey(cachedBitmap.cacheKey)) {
                        for (ReadyListener callback : cachedBitmap.readyListeners) {
                          callback.onCachedBitmapReady(cachedBitmap);
                        }
                      }
                      // Later listeners are called directly by registerReadyListener, because
                      // bitmap is now set; clearReadyListener tolerates the null set.
                      cachedBitmap.readyListeners = null;
                      // The new bitmap may push usage over the limit; the entry itself can be
                      // evicted only if its refCount is 0.
                      sweepCache(cacheSizeLimit); // This might evict, or might not.
                    }
                  }
                }
              });
            }
          }.execute(cachedBitmap.asyncHelper);
        } else {
          // A null result is treated as a failure with a null exception.
          onException(null);
        }
      }

      @Override
      public void onException(Throwable exception) {
        cachedBitmap.asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            synchronized (cache) {
              // The listeners are kept, so a retry from getBitmap can still notify them.
              cachedBitmap.loadState = CachedBitmap.LoadState.FAILED;
              for (ReadyListener callback : cachedBitmap.readyListeners) {
                callback.onCachedBitmapMissing();
              }
            }
          }
        });
      }
    });
  }

  public int getMemoryUsage() {
    synchronized (cache) {
      return currentMemoryUsage;
    }
  }

  public int getBitmapCount() {
    synchronized (cache) {
      return cache.size();
    }
  }

  public int getReferencedBitmapCount() {
    synchronized (cache) {
      int count = 0;
      for (CachedBitmap cachedBitmap : cache.values()) {
        if (cachedBitmap.refCount > 0) {
          count++;
        }
      }
      return count;
    }
  }

  public static class CachedBitmap implements Comparable<CachedBitmap> {

    private Bitmap bitmap;
    private final String cacheKey;
    private boolean hasAlpha;
    private int refCount = 0;
    private long lastUsed;
    private AsyncHelper asyncHelper;
    private Set<ReadyListener> readyListeners = Sets.newHashSet();

    private enum LoadState {
      INIT,     // Initial state.
      LOADING,  // Loading of bitmap was started.
      FAILED,   // Bitmap missing.
      LOADED,   // Bitmap present.
      EVICTED   // No longer in cache.
    }
    private LoadState loadState;

    private CachedBitmap(String cacheKey) {
      this.loadState = LoadState.INIT;
      this.asyncHelper = new AsyncHelper();
      this.cacheKey = cacheKey;
    }

    /**
     * @return number of bytes being used in memory by this bitmap
     */
    public int getMemoryUsage() {
      // Bytes = row bytes × height; e.g. a 100×50 ARGB_8888 bitmap has 400-byte rows, giving
      // 20,000.
      return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }

    public Bitmap bitmap() {
      // Reading the bitmap refreshes lastUsed, which decides the LRU order of eviction.
      lastUsed = System.nanoTime();
      return bitmap;
    }

    public boolean hasAlpha() {
      return hasAlpha;
    }

    private void registerReadyListener(ReadyListener listener) {
      if (bitmap != null) {
        // Called synchronously, possibly inside getBitmap while the cache lock is held.
        listener.onCachedBitmapReady(this);
      } else {
        readyListeners.add(listener);
      }
    }

    private void clearReadyListener(ReadyListener listener) {
      if (readyListeners != null) {
        readyListeners.remove(listener);
      }
    }

    @Override
    public int compareTo(CachedBitmap other) {
      // Ascending lastUsed, so a PriorityQueue polls the least recently used entry first.
      return Longs.compare(lastUsed, other.lastUsed);  // LRU
    }
  }

  /**
   * Ready may fire synchronously from getBitmap or later from the entry's posted load; missing
   * fires on each failed load.
   */
  public interface ReadyListener {
    /**
     * Called when the bitmap for a cached image is ready.
     */
    void onCachedBitmapReady(CachedBitmap cachedBitmap);
    /**
     * Might be called if the bitmap is missing.
     */
    void onCachedBitmapMissing();
  }
}
