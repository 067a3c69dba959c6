package com.google.apps.dots.android.app.widget;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.shared.DeviceCategory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a central copy of all individual {@link AttachmentViewCache}s, indexed by
 * {@link CacheName}.
 */
public class AttachmentViewCacheManager {

  /**
   * A list of all the possible cache names. This is used to conveniently define caches by enum type
   * which MUST be unique in order to avoid cache collisions.
   */
  public enum CacheName {
    POST_TILE,
    GOTO_MENU,
    ICONS,
    MAGAZINES_HOME_SMALL_THUMBS,
    MAGAZINES_HOME_THUMBS,
    SCRUBBER
  }

  private static final boolean ENABLE_LOG_TIMER = false;

  private static final Logd LOGD = Logd.get(AttachmentViewCacheManager.class);
  /**
   * Indexed by CacheName ordinal, so the array has one slot per enum value. Slots stay null until
   * initCaches fills them, and getBitmap and releaseBitmap dereference the slot without a check,
   * so they must not run before initCaches.
   */
  public static AttachmentViewCache[] caches = new AttachmentViewCache[CacheName.values().length];
  private static Timer statsTimer;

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
   * Creates the cache with a pool size of 0.
   */
  private static void addCache(Context context, CacheName cacheName, int cacheSizeKb) {
    addCache(context, cacheName, cacheSizeKb, 0);
  }

  private static void addCache(Context context, CacheName cacheName, int cacheSizeKb,
      int poolSizeKb) {
    LOGD.i("Creating cache: %s, cache size: %d, pool size: %d", cacheName, cacheSizeKb, poolSizeKb);
    // Replaces any cache already in this slot, so calling initCaches again swaps every cache for a
    // new, empty one.
    caches[cacheName.ordinal()] = new AttachmentViewCache(context, cacheSizeKb, poolSizeKb);
  }

  public static void initCaches(Context context) {
    AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);
    if (util.getDeviceCategory() == DeviceCategory.PHONE) {
      // TODO: If this is the phone tab layout, trim your caches?
    }

    // Setup all the individual caches.
    addCache(context, CacheName.POST_TILE, util.scaleForMemoryClass(2000, 5));
    addCache(context, CacheName.GOTO_MENU, util.scaleForMemoryClass(500, 3));
    addCache(context, CacheName.ICONS, util.scaleForMemoryClass(1000, 3));
    addCache(context, CacheName.MAGAZINES_HOME_SMALL_THUMBS, util.scaleForMemoryClass(3000, 3));
    addCache(context, CacheName.MAGAZINES_HOME_THUMBS, util.scaleForMemoryClass(1000, 3));
    addCache(context, CacheName.SCRUBBER, util.scaleForMemoryClass(1000, 3));
  }

  /** Proxy method for accessing a static cache instance. */
  public static AttachmentViewCache.CachedBitmap getBitmap(CacheName cacheName, String attachmentId,
      Transform transform, AttachmentViewCache.ReadyListener listener) {
    return caches[cacheName.ordinal()].getBitmap(attachmentId, transform, listener);
  }

  /** Proxy method for accessing a static cache instance. */
  public static void releaseBitmap(CacheName cacheName, AttachmentViewCache.CachedBitmap cachedBitmap,
      AttachmentViewCache.ReadyListener listener) {
    // A null bitmap is ignored, so callers can release unconditionally.
    if (cachedBitmap != null) {
      caches[cacheName.ordinal()].releaseBitmap(cachedBitmap, listener);
    }
  }

  /**
   * Unrefs all of the bitmap references used in each {@link AttachmentViewCache}, placing all of
   * them back into the bitmap pool.
   */
  public static void clearCaches() {
    // Skips slots that were never created, so this can run before initCaches.
    for (int i = 0; i < caches.length; i++) {
      AttachmentViewCache cache = caches[i];
      if (cache != null) {
        cache.clearCache();
      }
    }
  }

  /** Iterates through the caches and logs the memory usage of each. */
  public static void logMemoryUsage() {
    int totalMemUsage = 0;
    for (CacheName cacheName : CacheName.values()) {
      AttachmentViewCache cache = caches[cacheName.ordinal()];
      // A missing cache counts as 0 bytes and 0 bitmaps in the total.
      int memUsed = (cache == null) ? 0 : cache.getMemoryUsage();
      totalMemUsage += memUsed;
      LOGD.ii("Cache %s is using %d bytes (%d bitmaps, %d still referenced).", cacheName, memUsed,
          (cache == null) ? 0 : cache.getBitmapCount(),
          (cache == null) ? 0 : cache.getReferencedBitmapCount());
    }
    LOGD.ii("Total memory used: %d bytes.", totalMemUsage);
  }
}
