/*
 * Recycles bitmaps through two stores: an LRU cache of keyed bitmaps that callers take back by
 * key, and an unkeyed pool of mutable bitmaps matched by width, height and config. Both limits are
 * kilobyte budgets scaled from the app's memory class and capped at 50000 KB. Bitmaps evicted from
 * the cache move into the pool when mutable and are recycled otherwise. The pool recycles its
 * oldest entries when over budget. A request checks the pool, then mutable cached bitmaps, and can
 * then allocate a new bitmap.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A bitmap pool that is backed by an LRU cache of keyed bitmaps.
 */
public class CachingBitmapPool implements BitmapPool {
  private static final Logd LOGD = Logd.get(CachingBitmapPool.class);
  private static final float CACHE_MEMORY_CLASS_FRACTION = 0.4f;
  private static final float POOL_MEMORY_CLASS_FRACTION = 0.1f;
  // There is a maximum of 50MB cache and pool, regardless of original memory class.
  private static final int CACHE_MAX_SIZE_LIMIT_KB = 50000;
  private static final int POOL_MAX_SIZE_LIMIT_KB = 50000;
  private final LinkedList<Bitmap> pool = Lists.newLinkedList();
  private final Object lock = new Object();
  // Can be reduced when there is memory pressure
  private int poolKiloByteCount = 0;
  private int poolMaxSizeKb;
  /**
   * Sized in kilobytes, because sizeOf returns each bitmap's KB count. size() and the budget are
   * therefore KB totals.
   */
  private final LruCache<String, Bitmap> cache;

  public CachingBitmapPool(AndroidUtil androidUtil) {
    // With a 64 MB memory class the cache gets 64 * 0.4 * 1024 = 26214 KB. At 256 MB the product
    // exceeds the cap, so 50000 KB is used.
    this(androidUtil, computeScaledSizeKb(androidUtil, CACHE_MEMORY_CLASS_FRACTION, CACHE_MAX_SIZE_LIMIT_KB));
  }

  public CachingBitmapPool(AndroidUtil androidUtil, int initialCacheMaxSizeKb) {
    // With a 64 MB memory class, the pool budget is 6553 KB.
    poolMaxSizeKb = computeScaledSizeKb(androidUtil, POOL_MEMORY_CLASS_FRACTION, POOL_MAX_SIZE_LIMIT_KB);

    LOGD.v("Creating %d kB pool, %d kB image cache", poolMaxSizeKb, initialCacheMaxSizeKb);
    cache = new LruCache<String, Bitmap>(initialCacheMaxSizeKb) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return getKiloByteCount(value);
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldVal, Bitmap newVal ) {
        // If an entry is explicitly remove()d, we don't need to recycle it.
        if (evicted) {
          // Evictions reach this branch. Mutable bitmaps move into the pool for reuse, and
          // immutable ones are freed at once.
          if (oldVal.isMutable()) {
            releaseBitmap(oldVal);
          } else {
            oldVal.recycle();
          }
        }
      }
    };
  }

  private static int computeScaledSizeKb(AndroidUtil androidUtil, float fraction, int maxSizeKb) {
    return (int) Math.min(androidUtil.getPerApplicationMemoryClass() * fraction * 1024f, maxSizeKb);
  }

  private int getKiloByteCount(Bitmap bmp) {
    return TransformAttachment.getBitmapSizeKb(bmp);
  }

  public Bitmap getCachedBitmap(String bitmapKey) {
    // Takes the bitmap out of the cache rather than reading it. Removal is not an eviction, so the
    // bitmap comes back intact and the caller owns it until it is released again. Returns null
    // when the key is absent.
    return cache.remove(bitmapKey);
  }

  @Override
  public Bitmap getPoolBitmap(int width, int height, Bitmap.Config config) {
    return getPoolBitmap(width, height, config, false);
  }

  public Bitmap getPoolBitmap(final int width, final int height, final Bitmap.Config config, boolean allocate) {
    LOGD.v("Fetching %d x %d", width, height);
    Bitmap bitmap = null;

    synchronized (lock) {
      for (Iterator<Bitmap> itr = pool.iterator(); itr.hasNext(); ) {
        Bitmap cached = itr.next();
        // Only an exact match on width, height and config is reused. The first match from the
        // front, the most recently released bitmap, wins.
        if (cached.getWidth() == width && cached.getHeight() == height && cached.getConfig() == config) {
          // This will be the pool item return result.
          itr.remove();
          bitmap = cached;
          poolKiloByteCount -= getKiloByteCount(bitmap);
          break;
        }
      }
    }
    if (bitmap == null) { // Look for bitmaps in the pool cache.
      // On a pool miss, fall back to cache entries of the same shape. Only mutable ones qualify,
      // and remove() hands the bitmap out without the eviction handler recycling it.
      synchronized (cache) {
        final Map<String, Bitmap> snapshot = cache.snapshot();
        for (Map.Entry<String, Bitmap> e: snapshot.entrySet()) {
          Bitmap cached = e.getValue();
          if (cached.getWidth() == width && cached.getHeight() == height && cached.getConfig() == config &&
              cached.isMutable()) {
            cache.remove(e.getKey());
            bitmap = cached;
            break;
          }
        }
      }
    }
    if (bitmap == null && allocate) {
      // With no match, a new bitmap is created only when allocate is true; otherwise null is
      // returned.
      bitmap = new RetryWithGC<Bitmap>() {
        @Override
        protected Bitmap work() {
          return Bitmap.createBitmap(width, height, config);
        }
      }.run();
    }
    if (bitmap == null && allocate) {
      LOGD.w("Trouble allocating bitmap %d x %d", width, height);
    }
    logState();
    return bitmap;
  }

  public boolean isOverLimit() {
    return poolKiloByteCount > poolMaxSizeKb;
  }

  private boolean checkIfNotMutable(Bitmap bitmap) {
    if (!bitmap.isMutable()) {
      LOGD.i("Attempted to release a non-mutable bitmap into a bitmap pool");
      bitmap.recycle();
      return true;
    }
    LOGD.v("Releasing %d x %d", bitmap.getWidth(), bitmap.getHeight());
    return false;
  }

  public void releaseBitmap(String bitmapKey, Bitmap bitmap) {
    Preconditions.checkNotNull(bitmapKey);
    Preconditions.checkNotNull(bitmap);
    // Adding can push the cache over its budget, which evicts the least recently used entries
    // through the handler above.
    cache.put(bitmapKey, bitmap);
  }

  @Override
  public void releaseBitmap(Bitmap bitmap) {
    Preconditions.checkNotNull(bitmap);
    if (checkIfNotMutable(bitmap)) {
      return;
    }
    synchronized (lock) {
      // Tends to put most recently used items at front.
      pool.addFirst(bitmap);
      poolKiloByteCount += getKiloByteCount(bitmap);
      // Recycles from the back, the oldest releases, until the pool is within budget. A single
      // bitmap larger than the budget is itself recycled, leaving the pool empty.
      while (isOverLimit()) {
        final Bitmap overLimitBitmap = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(overLimitBitmap);
        overLimitBitmap.recycle();
      }
    }
    logState();
  }

  /**
   * Purges about half of the bitmaps in the pool
   */
  @Override
  public void purge() {
    purge(0.5f);
  }

  public void purge(float fraction) {
    LOGD.v("Purging.");
    int maxSize;
    synchronized (cache) {
      // Remove entries until the cache is down to the given fraction of its size.
      maxSize = (int) (cache.size() * fraction);
      Map<String, Bitmap> snapshot = cache.snapshot();
      for (String key: snapshot.keySet()) {
        // The snapshot runs from least to most recently used, so the oldest entries go first. With
        // a 10000 KB cache and fraction 0.5, removal stops once 5000 KB or less remain. These
        // removals are not evictions, so each bitmap is recycled here.
        Bitmap removedBitmap = cache.remove(key);
        removedBitmap.recycle();
        if (cache.size() <= maxSize) {
          break;
        }
      }
    }
    synchronized (lock) {
      // The pool shrinks the same way from its oldest end, down to the given fraction of its
      // current kilobytes.
      maxSize = (int) (poolKiloByteCount * fraction);
      while (poolKiloByteCount > maxSize) {
        final Bitmap overLimitBitmap = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(overLimitBitmap);
        overLimitBitmap.recycle();
      }
    }
  }

  private void logState() {
    // The cache figure is size(), which counts kilobytes here.
    LOGD.v("%d in pool (%dK), cache size (%dK)", pool.size(), poolKiloByteCount, cache.size());
  }
}
