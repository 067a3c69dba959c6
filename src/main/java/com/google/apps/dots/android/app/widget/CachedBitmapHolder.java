package com.google.apps.dots.android.app.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Helps to manage the lifecycle of a bitmap in a view. Acquire when the bitmap is to be used
 * (e.g., when a view becomes visible) and release when it is no longer needed (e.g., when the view
 * is hidden). If multiple views need access to the same bitmap, the views can add themselves via
 * {@code addView}. The views will be invalidated once the bitmap is available. Removed views
 * must be removed via {@code removeView} to prevent a memory leak.
 */
public class CachedBitmapHolder implements AttachmentViewCache.ReadyListener {

  private final String attachmentId;
  private final AttachmentViewCacheManager.CacheName cacheName;
  private final Transform transform;
  private AttachmentViewCache.CachedBitmap cachedBitmap;
  private boolean acquired = false;
  /**
   * A hash set, so adding the same view twice gives one entry, and one invalidate per ready
   * callback.
   */
  private final Set<View> views = Sets.newHashSet();

  public CachedBitmapHolder(String attachmentId, AttachmentViewCacheManager.CacheName cacheName,
      Transform transform) {
    this.attachmentId = attachmentId;
    this.cacheName = cacheName;
    // A null transform is replaced by the default transform from AndroidUtil.
    this.transform = transform == null ? DotsDepend.getInstance(AndroidUtil.class).getDefaultTransform() : transform;
  }

  public Bitmap getBitmap() {
    // Returns null before acquire, after release, for an empty id, or while the cache has not yet
    // supplied a bitmap.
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

  @Override
  public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap cachedBitmap) {
    // The argument is not stored. Views re-read through getBitmap, which uses the handle returned
    // by acquire.
    for (View view : views) {
      view.invalidate();
    }
  }

  @Override
  public void onCachedBitmapMissing() {
  }

  public boolean isAcquired() {
    return acquired;
  }

  public void acquire() {
    if (!acquired) {
      // An empty id still counts as acquired, with no cache request. getBitmap then returns null.
      if (!Strings.isNullOrEmpty(attachmentId)) {
        cachedBitmap = AttachmentViewCacheManager.getBitmap(cacheName, attachmentId, transform, this);
      }
      acquired = true;
    }
  }

  public void release() {
    if (acquired) {
      // cachedBitmap is null here when acquire saw an empty id.
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
      acquired = false;
    }
  }
}
