package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.BitmapPool;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.RetryWithGC;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A caching LRU pool of bitmaps.
 * <p>
 * Mutable bitmaps cached are candidates for reuse, and may be retrieved through
 * {@link #getPoolBitmap(int, int, android.graphics.Bitmap.Config)}. Immutable bitmaps
 * get recycled when evicted or purged from the cache.
 */
public class CachingBitmapPool implements BitmapPool {
  private static final Logd LOGD = Logd.get(CachingBitmapPool.class);

  // Heap fraction devoted to capping the bitmap pool memory usage. This only includes released
  // bitmaps.
  private static final float MEMORY_CLASS_FRACTION = 0.25f;

  // Heap fraction devoted to caching decoded bitmaps.
  private static final float PAGE_CACHE_MEMORY_CLASS_FRACTION = 0.35f;

  private final LinkedList<Bitmap> pool = Lists.newLinkedList();
  private final Object lock = new Object();
  private final LruCache<String, Bitmap> cache;

  // The per-application memory class in KBs. The pooled bitmaps are capped at
  // MEMORY_CLASS_FRACTION of this amount; bitmaps currently in use are not counted.
  private final int memoryClassKiloBytes;

  // Amount of KBs of memory allocated to pooled bitmaps
  private int poolKiloByteCount = 0;

  /** Purges the instance if we're running low on memory. */
  public static void onLowMemory() {
    // Before setup there is no instance, so nothing is purged.
    if (DotsDepend.isSetupDone()) {
      CachingBitmapPool pool = DotsDepend.getInstance(CachingBitmapPool.class);
      pool.purge();
    }
  }

  public CachingBitmapPool(AndroidUtil androidUtil) {
    // The default cache is 35% of the memory class. A 64MB class gives 0.35 * 65536 = 22937 KB.
    this(androidUtil, (int) (PAGE_CACHE_MEMORY_CLASS_FRACTION *
        androidUtil.getPerApplicationMemoryClass() * 1024));
  }

  public CachingBitmapPool(AndroidUtil androidUtil, int kiloBytes) {
    LOGD.v("Creating %d kB (max) image cache", kiloBytes);
    memoryClassKiloBytes = androidUtil.getPerApplicationMemoryClass() * 1024;
    // sizeOf reports kilobytes, so the maximum size and cache.size() are in KB.
    cache = new LruCache<String, Bitmap>(kiloBytes) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return getKiloByteCount(value);
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Only evictions pool or recycle the bitmap. remove() and replacing an entry under the
        // same key hand ownership to whoever took it out.
        if (evicted) {
          if (oldValue.isMutable()) {
            // Mutable bitmaps go back into the pool for reuse
            releaseBitmap(oldValue);
          } else {
            oldValue.recycle();
          }
        }
      }
    };
  }

  private int getKiloByteCount(Bitmap bitmap) {
    return TransformAttachment.getBitmapSizeKb(bitmap);
  }

  /** Removes and returns a cached bitmap, or null if there is none for the key. */
  public Bitmap getCachedBitmap(String key) {
    // The caller owns the returned bitmap; the cache keeps no reference to it.
    return cache.remove(key);
  }

  /** See {@link #getPoolBitmap(int, int, Bitmap.Config, boolean)}. */
  @Override
  public Bitmap getPoolBitmap(int width, int height, Bitmap.Config config) {
    return getPoolBitmap(width, height, config, false);
  }

  /**
   * Retrieves a bitmap from the bitmap pool or the cache with the specified dimensions and config.
   * <p>
   * If no such bitmap exists and {@code allocateIfNotFound} is true, a new bitmap will be created
   * and returned.
   *
   * @return a bitmap from the pool, or null if there isn't one available and {@code
   *         allocateIfNotFound} is false.
   */
  public Bitmap getPoolBitmap(final int width, final int height, final Bitmap.Config config,
      boolean allocateIfNotFound) {
    LOGD.v("Fetching %d x %d", width, height);
    Bitmap bitmap = null;
    synchronized (lock) {
      for (Iterator<Bitmap> i = pool.iterator(); i.hasNext();) {
        Bitmap poolBitmap = i.next();
        if (poolBitmap.getWidth() == width && poolBitmap.getHeight() == height &&
            poolBitmap.getConfig() == config) {
          i.remove();
          bitmap = poolBitmap;
          poolKiloByteCount -= getKiloByteCount(bitmap);
          break;
        }
      }
    }
    if (bitmap == null) {
      // Holding the cache's monitor keeps the snapshot scan and the remove together.
      synchronized (cache) {
        Map<String, Bitmap> cacheSnapshot = cache.snapshot();
        for (Map.Entry<String, Bitmap> entry : cacheSnapshot.entrySet()) {
          Bitmap cacheBitmap = entry.getValue();
          // Only mutable bitmaps can be drawn into and reused.
          if (cacheBitmap.getWidth() == width && cacheBitmap.getHeight() == height &&
              cacheBitmap.getConfig() == config && cacheBitmap.isMutable()) {
            // An explicit remove does not count as an eviction, so the bitmap is not recycled.
            cache.remove(entry.getKey());
            bitmap = cacheBitmap;
            break;
          }
        }
      }
    }
    if (bitmap == null && allocateIfNotFound) {
      bitmap = new RetryWithGC<Bitmap>() {
        @Override
        protected Bitmap work() {
          return Bitmap.createBitmap(width, height, config);
        }
      }.run();      
    }
    if (bitmap == null && allocateIfNotFound) {
      LOGD.w("Trouble allocating bitmap %d x %d", width, height);
    }
    logState();
    return bitmap;
  }

  public boolean isOverLimit() {
    // A 64MB class gives a pool limit of 0.25 * 65536 = 16384 KB. Bitmaps checked out are not
    // counted.
    return poolKiloByteCount > (MEMORY_CLASS_FRACTION * memoryClassKiloBytes);
  }

  private boolean checkIfNotMutable(Bitmap bitmap) {
    // No point retaining immutable bitmaps since we can't draw into them.
    boolean noop = false;
    if (!bitmap.isMutable()) {
      LOGD.i("Attempted to release a non-mutable bitmap into a bitmap pool");
      // Releasing an immutable bitmap ends its life here.
      bitmap.recycle();
      noop = true;
    } else {
      LOGD.v("Releasing %d x %d", bitmap.getWidth(), bitmap.getHeight());
    }
    return noop;
  }

  /**
   * Puts a bitmap into the image cache.
   *
   * @param path identifier of the bitmap.
   * @param bitmap the data associated with the identifier.
   */
  public void releaseBitmap(String path, Bitmap bitmap) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(bitmap);
    cache.put(path, bitmap);
  }

  /**
   * Instructs the pool that a checked out bitmap is no longer used and eligible for reuse.
   */
  @Override
  public void releaseBitmap(Bitmap bitmap) {
    Preconditions.checkNotNull(bitmap);
    if (checkIfNotMutable(bitmap)) {
      // No point retaining immutable bitmaps since we can't draw into them.
      return;
    }
    // Stuff it into our pool in fifo fashion
    synchronized (lock) {
      // The newest bitmap goes to the head and the oldest is dropped from the tail. A single
      // bitmap larger than the limit is recycled immediately.
      pool.addFirst(bitmap);
      poolKiloByteCount += getKiloByteCount(bitmap);
      // If this puts us over the limit, pull off older bitmaps...
      while (isOverLimit()) {
        Bitmap obsolete = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(obsolete);
        obsolete.recycle();
      }
    }
    logState();
  }

  /**
   * Clears a fixed amount of memory (currently 50%) from the cache and pool. Otherwise, use
   * {@link #purge(float)}
   */
  @Override
  public void purge() {
    purge(0.5f);
  }

  /**
   * Shrinks the cache and pool.
   *
   * @param fraction is the fraction of memory to retain in the cache and pool.
   */
  public void purge(float fraction) {
    LOGD.v("Purging.");
    synchronized (cache) {
      // Sizes are in KB. The snapshot runs from least to most recently used, so the oldest entries
      // go first, and every removed bitmap is recycled, mutable or not. With 20000 KB and fraction
      // 0.5, removal stops at 10000 KB or below.
      int reducedSize = (int) (cache.size() * fraction);
      Map<String, Bitmap> cacheSnapshot = cache.snapshot();
      for (String key : cacheSnapshot.keySet()) {
        Bitmap bitmap = cache.remove(key);
        bitmap.recycle();
        if (cache.size() <= reducedSize) {
          break;
        }
      }
    }

    synchronized (lock) {
      // The pool is also trimmed from its oldest end, down to the given fraction of its current
      // KB.
      int reduced = (int) (poolKiloByteCount * fraction);
      while (poolKiloByteCount > reduced) {
        Bitmap obsolete = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(obsolete);
        obsolete.recycle();
      }
    }
  }

  /** Provide information about the current pool state for debugging purposes. */
  private void logState() {
    LOGD.v("%d in pool (%dK), cache size (%dK)", pool.size(), poolKiloByteCount, cache.size());
  }

}
