package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * This wrapper allows multiple views to share a single reference to a cached bitmap.
 * 
 * {@link CacheableAttachmentView#setAttachmentIdPx(String, int, int, boolean)}, which is the
 * typical way in which views interact with the local attachment view cache, is not threadsafe.
 */
public class CachedBitmapHolder implements AttachmentViewCache.ReadyListener {

  private final String attachmentId;
  private final AttachmentViewCacheManager.CacheName cacheName;
  private final Transform transform;
  private AttachmentViewCache.CachedBitmap cachedBitmap;
  private boolean acquired = false;
  /**
   * A hash set, so adding the same view twice registers it once and one remove drops it.
   */
  private final Set<View> views = Sets.newHashSet();

  public CachedBitmapHolder(String attachmentId, AttachmentViewCacheManager.CacheName cacheName,
      Transform transform) {
    this.attachmentId = attachmentId;
    this.cacheName = cacheName;
    this.transform = (transform == null ? DotsDepend.util().getDefaultTransform() : transform);
  }

  public Bitmap getBitmap() {
    // Null before acquire, after release, and when acquire had no ID to fetch.
    return (acquired && cachedBitmap != null) ? cachedBitmap.bitmap() : null;
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  public void addView(View view) {
    views.add(view);
  }
  public void removeView(View view) {
    views.remove(view);
  }

  /* Invalidates all of the allocated views so that they will attempt to draw this bitmap. */
  @Override
  public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap cachedBitmap) {
    // The bitmap passed in is not stored. Views redraw and pull it through getBitmap.
    for (View view : views) {
      view.invalidate();
    }
  }

  @Override
  public void onCachedBitmapMissing() {}

  public boolean isAcquired() {
    return acquired;
  }

  /**
   * Repeated calls do nothing until release. With an empty ID it still counts as acquired, with no
   * bitmap.
   */
  public void acquire() {
    if (!acquired) {
      if (!Strings.isNullOrEmpty(attachmentId)) {
        cachedBitmap = AttachmentViewCacheManager.getBitmap(cacheName, attachmentId, transform,
            this);
      }
      acquired = true;
    }
  }

  public void release() {
    // At most one release per acquire, and afterwards getBitmap returns null.
    if (acquired) {
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
      acquired = false;
    }
  }
}
