/*
 * Reference-counted, memory-bounded cache of decoded bitmaps, keyed by attachment id plus
 * transform. getBitmap finds or creates an entry and adds a reference. A new or failed entry
 * starts an asynchronous store fetch and a background decode. Listeners are told, on the entry's
 * AsyncHelper, when it loads, fails or finishes preparing. releaseBitmap drops a reference; when a
 * count reaches zero or a load completes, sweepCache evicts unreferenced entries, oldest lastUsed
 * first, until total bytes fit the limit. The map, reference counts and entry states are changed
 * while holding the lock on the map, and each getBitmap must be paired with one releaseBitmap.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.widget.magazines.CachingBitmapPool;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/*
 * A cache of bitmaps.
 */
public class AttachmentViewCache {
  /**
   * Maps makeKey strings to entries; also the lock object used by every public method and every
   * posted result.
   */
  private final Map<String, CachedBitmap> cache;

  /**
   * Null when poolSizeKB <= 0; then evicted bitmaps are recycled rather than handed back, and
   * decoding receives a null pool.
   */
  private final CachingBitmapPool bitmapPool;
  /**
   * Byte limit used by sweeps, e.g. 2048 KB gives 2,097,152 bytes.
   */
  private final int cacheSizeLimit;
  /**
   * Sum of memoryUsage over loaded entries; raised when a decode lands, lowered on eviction.
   */
  private int currentMemoryUsage = 0;

  public AttachmentViewCache(Context context, int cacheSizeKB, int poolSizeKB) {
    cacheSizeLimit = cacheSizeKB * 1024;
    bitmapPool = (poolSizeKB <= 0) ? null :
        new CachingBitmapPool(DotsDepend.util(), poolSizeKB);
    cache = Maps.newHashMap();
  }

  /**
   * Called synchronously from getBitmap for a ready entry, otherwise from runnables posted to the
   * entry's AsyncHelper.
   */
  public interface ReadyListener {
    void onCachedBitmapReady(CachedBitmap image);
    void onCachedBitmapMissing();
  }

  /**
   * Same id under different transforms gets separate entries; equality relies on
   * Transform.toString.
   */
  private String makeKey(String id, Transform t) {
    return id + "/" + t.toString();
  }

  /**
   * Gets a bitmap from the cache, starting to load it if it is not available yet.
   */
  public CachedBitmap getBitmap(String id, Transform transform, ReadyListener listener) {
    // A null transform is resolved first so that it shares a key with requests naming the
    // preferred transform explicitly.
    if (transform == null) {
      transform = AttachmentUtil.getPreferredTransform(id, false);
    }
    String cacheKey = makeKey(id, transform);
    synchronized (cache) {
      CachedBitmap cachedBitmap = cache.get(cacheKey);
      if (cachedBitmap == null) {
        // A fresh entry is in INIT, so it falls into the fetch branch below.
        cachedBitmap = createCachedBitmap(id, transform, cacheKey);
      }

      switch (cachedBitmap.loadState) {
        // Need to asynchronously load it from the store first. It won't be ready
        // right away.
        case INIT:
        // FAILED entries are fetched again on every request.
        case FAILED:{
          fetchCachedBitmap(cachedBitmap, id, transform);
          if (listener != null) {
            cachedBitmap.registerReadyListener(listener);
          }
          break;
        }

        // No new attempt to load, but still not ready.
        case LOADING:
        case PREPARING:
          if (listener != null) {
            cachedBitmap.registerReadyListener(listener);
          }
          break;

          // We've got it! However, we might need to prepare() it first.
        case LOADED: {
          if (listener != null) {
            // A purgeable bitmap with no current holder is re-prepared with prepareToDraw before
            // the listener hears of it; otherwise the listener is called right here while the lock
            // is held.
            if (transform.getPurgeable()
                && cachedBitmap.refCount <= 0) {
              cachedBitmap.registerReadyListener(listener);
              prepareCachedBitmap(cachedBitmap);
            } else {
              listener.onCachedBitmapReady(cachedBitmap);
            }
          }
          break;
        }
        case EVICTED:
      }
      // The reference is counted in every state, including while loading, so sweeps skip the entry
      // until the caller releases it.
      ++cachedBitmap.refCount;
      return cachedBitmap;
    }
  }

  /**
   * This should always be called after a getBitmap if refcounting is to work correctly.
   */
  public void releaseBitmap(CachedBitmap cachedBitmap, AttachmentViewCache.ReadyListener listener) {
    synchronized (cache) {
      // A release without a matching get throws IllegalStateException.
      Preconditions.checkState(cachedBitmap.refCount > 0);
      if (listener != null) {
        // Keeps the released caller's listener from being called later.
        cachedBitmap.clearReadyListener(listener);
      }
      --cachedBitmap.refCount;
      if (cachedBitmap.refCount == 0) {
        // Only a zero count makes an entry newly evictable, so sweeping is skipped otherwise.
        sweepCache(cacheSizeLimit);
      }
    }
  }

  /**
   * Removes all unreferenced bitmaps from the cache.
   */
  public void clearCache() {
    synchronized (cache) {
      // A limit of 0 evicts every unreferenced entry.
      sweepCache(0);
    }
  }

  /**
   * Evicts unreferenced bitmaps, least recently used first, until memory usage is within the limit.
   */
  private void sweepCache(int memoryLimit) {
    // Example: usage 3,000,000 against a 2,097,152 limit gives an excess of 902,848 bytes.
    int excessMemory = getMemoryUsage() - memoryLimit;
    if (excessMemory > 0) {
      // Ordered by compareTo, so the least recently used entry is polled first.
      PriorityQueue<CachedBitmap> unusedBitmaps = new PriorityQueue<CachedBitmap>();
      for (Map.Entry<String, CachedBitmap> entry : cache.entrySet()) {
        CachedBitmap cachedBitmap = entry.getValue();
        if (cachedBitmap.refCount == 0) {
          unusedBitmaps.add(cachedBitmap);
        }
      }
      CachedBitmap unusedBitmap = null;
      // Stops once the excess is covered or no unreferenced entry remains; referenced entries are
      // never evicted, so usage can stay above the limit. Example: excess 902,848, evicting
      // 600,000 then 400,000 bytes leaves -97,152 and stops.
      while (excessMemory > 0
        && unusedBitmaps.size() > 0) {
        unusedBitmap = unusedBitmaps.poll();
        excessMemory -= unusedBitmap.getMemoryUsage();
        evictBitmap(unusedBitmap);
      }
    }
  }

  /**
   * Caller holds the lock.
   */
  private void evictBitmap(CachedBitmap cachedBitmap) {
    Preconditions.checkState(cachedBitmap.refCount == 0);
    // While PREPARING, the background prepareToDraw may still be using the bitmap, so it is
    // neither recycled nor pooled.
    if (cachedBitmap.loadState != CachedBitmap.LoadState.PREPARING && cachedBitmap.bitmap != null) {
      if (bitmapPool == null) {
        cachedBitmap.bitmap.recycle();
      } else {
        bitmapPool.releaseBitmap(cachedBitmap.bitmap);
      }
      cachedBitmap.bitmap = null;
      cachedBitmap.hasAlpha = false;
    }
    // Entries that never loaded have memoryUsage 0, so this subtraction leaves the total unchanged
    // for them.
    currentMemoryUsage -= cachedBitmap.memoryUsage;
    cachedBitmap.memoryUsage = 0;
    // EVICTED makes results still posted for this entry return without touching it.
    cachedBitmap.loadState = CachedBitmap.LoadState.EVICTED;
    if (cachedBitmap.asyncHelper != null) {
      cachedBitmap.asyncHelper.destroy();
    }
    cache.remove(cachedBitmap.cacheKey);
  }

  /**
   * Creates a CachedBitmap for an (id, transform) pair.
   * @return the CachedBitmap.
   */
  private CachedBitmap createCachedBitmap(final String id, Transform transform, final String cacheKey) {
    final CachedBitmap cachedBitmap = new CachedBitmap(cacheKey);
    cache.put(cacheKey, cachedBitmap);
    return cachedBitmap;
  }

  /**
   * Fetches the bitmap from the store.
   */
  private void fetchCachedBitmap(final CachedBitmap cachedBitmap, String id, Transform transform) {
    // Set before the request so concurrent getBitmap calls only register listeners instead of
    // fetching again.
    cachedBitmap.loadState = CachedBitmap.LoadState.LOADING;
    DotsDepend.dotsStore().getAttachment(id, transform, cachedBitmap.asyncHelper,
        new DotsCallback<TransformAttachment>() {
      @Override
      public void onSuccess(final TransformAttachment result) {
        // A null attachment is handled like a store failure.
        if (result != null) {
          // Decoding the bitmap is not free: offload to the decode queue.
          new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
            @Override
            public void doInBackground() {
              if (isCancelled()) return;
              // Decoding runs on the DECODE_BITMAP queue and may reuse a bitmap from the pool.
              final TransformAttachment.TransformedBitmap transformedBitmap = result.getBitmap(bitmapPool);
              final Bitmap bitmap = transformedBitmap == null ? null : transformedBitmap.bitmap;
              final boolean hasAlpha = result.hasAlpha();
              // The result is applied back on the entry's helper and under the lock, so state
              // changes stay serialized with getBitmap and releaseBitmap.
              cachedBitmap.asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  synchronized (cache) {
                    if (isCancelled() || cachedBitmap.loadState == CachedBitmap.LoadState.EVICTED) return;
                    if (bitmap == null) {
                      // Listeners are not cleared on failure, so they stay registered for the
                      // retry the next getBitmap starts.
                      cachedBitmap.loadState = CachedBitmap.LoadState.FAILED;
                      for (ReadyListener callback : cachedBitmap.readyListeners) {
                        callback.onCachedBitmapMissing();
                      }
                    } else {
                      cachedBitmap.bitmap = bitmap;
                      // Height times row bytes, e.g. 100 rows of 1,600 bytes give 160,000 bytes.
                      cachedBitmap.memoryUsage = bitmap.getHeight() * bitmap.getRowBytes();
                      cachedBitmap.hasAlpha = hasAlpha;
                      // Marks the entry as just used so the sweep below does not pick it first.
                      cachedBitmap.lastUsed = System.nanoTime();
                      cachedBitmap.loadState = CachedBitmap.LoadState.LOADED;
                      currentMemoryUsage += cachedBitmap.memoryUsage;
                      for (ReadyListener callback : cachedBitmap.readyListeners) {
                        callback.onCachedBitmapReady(cachedBitmap);
                      }
                      cachedBitmap.readyListeners.clear();
                      // A new load may push usage over the limit.
                      sweepCache(cacheSizeLimit);
                    }
                  }
                }
              });
            }
          }.execute(cachedBitmap.asyncHelper);
        } else {
          onException(null);
        }
      }

      @Override
      public void onException(Throwable exception) {
        // Failures are delivered on the same helper as successes and follow the same locking.
        cachedBitmap.asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            synchronized (cache) {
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

  /**
   * Moves LOADED to PREPARING and back; bitmap() returns null while preparing. Caller holds the
   * lock.
   */
  private void prepareCachedBitmap(final CachedBitmap cachedBitmap) {
    Preconditions.checkState(cachedBitmap.refCount == 0);
    Preconditions.checkState(cachedBitmap.loadState == CachedBitmap.LoadState.LOADED);
    cachedBitmap.loadState = CachedBitmap.LoadState.PREPARING;
    new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
      @Override
      protected void doInBackground() {
        if (isCancelled()) return;
        // Done off the posting thread on the decode queue.
        cachedBitmap.bitmap.prepareToDraw();
        cachedBitmap.asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            synchronized (cache) {
              // Drops the result if cancelled or evicted meanwhile.
              if (isCancelled() || cachedBitmap.loadState == CachedBitmap.LoadState.EVICTED) return;
              cachedBitmap.loadState = CachedBitmap.LoadState.LOADED;
              for (ReadyListener callback : cachedBitmap.readyListeners) {
                callback.onCachedBitmapReady(cachedBitmap);
              }
              cachedBitmap.readyListeners.clear();
            }
          }
        });
      }
    }.execute(cachedBitmap.asyncHelper);
  }

  /**
   * Cache entry; its fields are private and are changed by the outer class.
   */
  public static class CachedBitmap implements Comparable<CachedBitmap> {
    private Bitmap bitmap;
    private int memoryUsage;
    /**
     * System.nanoTime of the last load or bitmap() call; orders sweep eviction.
     */
    private long lastUsed;
    private boolean hasAlpha;
    /**
     * Outstanding getBitmap calls not yet released.
     */
    private int refCount = 0;
    private final String cacheKey;
    private LoadState loadState = LoadState.INIT;
    private final Set<ReadyListener> readyListeners = Sets.newHashSet();
    /**
     * One helper per entry; all callbacks and tasks for it run through it, and eviction destroys
     * it.
     */
    private final AsyncHelper asyncHelper = new AsyncHelper();

    private enum LoadState {INIT, LOADING, PREPARING, FAILED, LOADED, EVICTED}

    private CachedBitmap(String cacheKey) {
      this.cacheKey = cacheKey;
    }

    public int getMemoryUsage() {
      return memoryUsage;
    }

    /**
     * Each read refreshes lastUsed, delaying eviction of bitmaps being drawn.
     */
    public Bitmap bitmap() {
      lastUsed = System.nanoTime();
      return loadState == LoadState.PREPARING ? null : bitmap;
    }

    public boolean hasAlpha() {
      return hasAlpha;
    }

    private void registerReadyListener(AttachmentViewCache.ReadyListener listener) {
      readyListeners.add(listener);
    }

    private void clearReadyListener(AttachmentViewCache.ReadyListener listener) {
      if (readyListeners != null) {
        readyListeners.remove(listener);
      }
    }

    /**
     * CachedBitmaps are compared by their usage time.
     */
    @Override
    public int compareTo(CachedBitmap another) {
      // Ascending, so older entries sort first.
      return Longs.compare(this.lastUsed, another.lastUsed);
    }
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

  /**
   * Counts entries with at least one unreleased getBitmap.
   */
  public int getReferencedBitmapCount() {
    synchronized (cache) {
      int count = 0;
      for (CachedBitmap cachedBitmap : cache.values()) {
        if (cachedBitmap.refCount > 0) {
          count ++;
        }
      }
      return count;
    }
  }
}
