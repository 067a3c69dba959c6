/*
 * Holds one AttachmentViewCache per CacheName in a static array indexed by ordinal, sized at
 * startup by initCaches, and forwards get and release calls to the matching cache. initCaches must
 * run before getBitmap or releaseBitmap with a non-null image, or the slot is still null and the
 * call throws NullPointerException. clearCaches and logMemoryUsage skip or zero-fill empty slots.
 * A timer can log per-cache memory every ten seconds.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;

import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.shared.DeviceCategory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A registry / manager for AttachmentViewCaches.
 */
public class AttachmentViewCacheManager {
  private static final Logd LOGD = Logd.get(AttachmentViewCacheManager.class);

  // Values passed to scaleForMemoryClass when sizing each cache.
  private static final int MAGAZINE_TILE_MEMORY_BYTES_PER_PIXEL = 5;
  private static final int GOTO_MENU_MEMORY_BYTES_PER_PIXEL = 3;
  private static final int MAGAZINE_HOMETHUMB_MEMORY_BYTES_PER_PIXEL = 10;
  private static final int SCRUBBER_MEMORY_BYTES_PER_PIXEL = 15;
  private static final int STANDARD_ICONS_MEMORY_BYTES_PER_PIXEL = 3;

  private static Timer statsTimer;

  public enum CacheName {
    POST_TILE, GOTO_MENU, ICONS, MAGAZINES_HOME_THUMBS, SCRUBBER
  }

  private static final boolean ENABLE_LOG_TIMER = false;

  /**
   * Creates the timer once; it first runs after 10 seconds and then every 10 seconds on its own
   * thread, reading stats through the caches' synchronized getters.
   */
  private static void setupStatsTimerIfNeeded() {
    if (statsTimer == null) {
      statsTimer = new Timer("AttachmentViewCacheManager");
      statsTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          logMemoryUsage();
        }
      }, 10000L, 10000L);
    }
  }

  /**
   * Slots stay null until initCaches; the array is public and mutable.
   */
  public static AttachmentViewCache[] caches = new AttachmentViewCache[CacheName.values().length];

  private static void addCache(Context context, CacheName name, int cacheSizeKB) {
    // Pool size 0 means no bitmap pool, so evicted bitmaps are recycled.
    addCache(context, name, cacheSizeKB, 0);
  }

  private static void addCache(Context context, CacheName name, int cacheSizeKB, int poolSizeKB) {
    LOGD.i("Creating cache: %s, cache size: %d, pool size: %d",
        name, cacheSizeKB, poolSizeKB);
    caches[name.ordinal()] = new AttachmentViewCache(context, cacheSizeKB, poolSizeKB);
  }

  /**
   * Each size in KB comes from scaleForMemoryClass with a base value and a bytes-per-pixel factor;
   * every cache here uses the no-pool overload.
   */
  public static void initCaches(Context context, AndroidUtil util) {
    if (util.getDeviceCategory() == DeviceCategory.PHONE) {
    }
    addCache(context, CacheName.POST_TILE,
        util.scaleForMemoryClass(2000, MAGAZINE_TILE_MEMORY_BYTES_PER_PIXEL));
    addCache(context, CacheName.GOTO_MENU,
        util.scaleForMemoryClass(500, GOTO_MENU_MEMORY_BYTES_PER_PIXEL));
    addCache(context, CacheName.ICONS,
        util.scaleForMemoryClass(1000, STANDARD_ICONS_MEMORY_BYTES_PER_PIXEL));
    addCache(context, CacheName.MAGAZINES_HOME_THUMBS,
        util.scaleForMemoryClass(5000, MAGAZINE_HOMETHUMB_MEMORY_BYTES_PER_PIXEL));
    addCache(context, CacheName.SCRUBBER,
        util.scaleForMemoryClass(1000, SCRUBBER_MEMORY_BYTES_PER_PIXEL));
  }

  public static AttachmentViewCache.CachedBitmap getBitmap(CacheName key, String attachmentId, Transform
      transform, AttachmentViewCache.ReadyListener listener) {
    return caches[key.ordinal()].getBitmap(attachmentId, transform, listener);
  }

  public static void releaseBitmap(CacheName key, AttachmentViewCache.CachedBitmap image, AttachmentViewCache.ReadyListener readyListener) {
    // A null image is ignored so callers can release unconditionally, even when they never
    // obtained a bitmap.
    if (image != null) {
      caches[key.ordinal()].releaseBitmap(image, readyListener);
    }
  }

  public static void clearCaches() {
    for (int i = 0; i < caches.length; i++) {
      AttachmentViewCache cache = caches[i];
      if (cache != null) {
        cache.clearCache();
      }
    }
  }

  /**
   * Sums bytes across all caches, counting uninitialized slots as 0, and logs each cache's usage,
   * entry count and referenced count.
   */
  public static void logMemoryUsage() {
    int count = 0;
    for (CacheName cacheName : CacheName.values()) {
      AttachmentViewCache cache = caches[cacheName.ordinal()];
      int usage = cache == null ? 0 : cache.getMemoryUsage();
      count += usage;
      LOGD.ii("Cache %s is using %d bytes (%d bitmaps, %d still referenced).", cacheName, usage,
          cache == null ? 0 : cache.getBitmapCount(),
          cache == null ? 0 : cache.getReferencedBitmapCount());
    }
    LOGD.ii("Total memory used: %d bytes.", count);
  }

}
