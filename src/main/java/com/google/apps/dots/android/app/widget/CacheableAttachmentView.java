/*
 * Shows an attachment image taken from a named bitmap cache and holds the cache entry only while
 * the view is attached, or at all times when loadEvenIfDetached is set. Every load goes through
 * reloadBitmap. It clears the current image, releases any entry held, then requests a new one when
 * an id is set and loading is allowed. The cache reports back through onCachedBitmapReady or
 * onCachedBitmapMissing, and either one runs the optional runWhenImageSet callback. Attach, detach
 * and temporary-detach events flip isAttached first and then acquire or release, so reloadBitmap
 * sees the new state.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.store.Transform;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * DotsImageView configured for loading attachment images from the cache.
 */
public class CacheableAttachmentView extends DotsImageView
    implements AttachmentViewCache.ReadyListener {
  /**
   * Every get and release call goes to this cache, so the entry must be released to the same cache
   * it came from.
   */
  private final AttachmentViewCacheManager.CacheName cacheName;

  private boolean isAttached = false;

  private enum ImageViewMode {NORMAL, ATTACHMENT}

  /**
   * While the mode is NORMAL, reloadBitmap does nothing, so the view behaves as a plain
   * DotsImageView until setAttachmentIdPx is first called.
   */
  private ImageViewMode mode = ImageViewMode.NORMAL;
  private String attachmentId;
  /**
   * A non-null value means a cache entry is held and must be released before the field is cleared
   * or replaced.
   */
  private AttachmentViewCache.CachedBitmap cachedBitmap;
  private Transform transform;
  private Runnable runWhenImageSet;
  private boolean loadEvenIfDetached;

  public CacheableAttachmentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    String cornerMask = DotsDepend.getStyledStringAttribute(attrs, defStyle, 0,
        R.styleable.CacheableAttachmentView, 1);
    // The attribute text must name a CacheName constant: a missing value fails this check, and an
    // unknown name makes valueOf throw IllegalArgumentException.
    Preconditions.checkState(cornerMask != null);
    cacheName = AttachmentViewCacheManager.CacheName.valueOf(cornerMask);
  }

  public CacheableAttachmentView(Context context, AttachmentViewCacheManager.CacheName cacheName) {
    super(context);
    this.cacheName = cacheName;
  }

  public CacheableAttachmentView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  /**
   * A Runnable to run when the cached bitmap has been set.
   */
  public void setRunWhenImageSet(Runnable runWhenImageSet) {
    this.runWhenImageSet = runWhenImageSet;
  }

  /** Sets the attachment to load, transformed to the given pixel dimensions. */
  public void setAttachmentIdPx(
      String attachmentId, int width, int height, boolean resizeForPerformance) {
    setAttachmentIdPx(attachmentId,
        new Transform.Builder().dimensions(width, height).performance(resizeForPerformance).build());
  }

  public void setAttachmentIdPx(String attachmentId, Transform transform) {
    mode = ImageViewMode.ATTACHMENT;
    // A repeat of the same non-null id is ignored, and its transform is not taken. A null id
    // always reloads, which clears the image and loads nothing.
    if (attachmentId == null || !attachmentId.equals(this.attachmentId)) {
      this.attachmentId = attachmentId;
      this.transform = transform;
      reloadBitmap();
    }
  }

  @Override
  public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap bitmap) {
    this.cachedBitmap = bitmap;
    setImageBitmap(bitmap.bitmap());
    if (runWhenImageSet != null) {
      runWhenImageSet.run();
    }
  }

  @Override
  public void onCachedBitmapMissing() {
    if (runWhenImageSet != null) {
      runWhenImageSet.run();
    }
  }

  public void setLoadEvenIfDetached(boolean loadEvenIfDetached) {
    if (loadEvenIfDetached != this.loadEvenIfDetached) {
      this.loadEvenIfDetached = loadEvenIfDetached;
      // Turning the flag on loads when nothing is held. Turning it off while detached calls
      // reloadBitmap, which releases the entry and, with loading now disabled, requests nothing.
      if (loadEvenIfDetached && cachedBitmap == null) {
        reloadBitmap();
      } else if (!loadEvenIfDetached && cachedBitmap != null && !isAttached) {
        reloadBitmap();
      }
    }
  }

  private void reloadBitmap() {
    // Throws IllegalStateException when called off the main thread.
    Preconditions.checkState(Thread.currentThread() == getContext().getMainLooper().getThread());
    if (mode != ImageViewMode.NORMAL) {
      setImageDrawable(null);
      if (cachedBitmap != null) {
        AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
        cachedBitmap = null;
      }
      markLoadStart();
      // For example, a detached view with loadEvenIfDetached false only releases and clears here;
      // after the next attach it loads.
      boolean loadEnabled = loadEvenIfDetached || isAttached;
      if (!Strings.isNullOrEmpty(attachmentId) && loadEnabled) {
        cachedBitmap = AttachmentViewCacheManager.getBitmap(cacheName, attachmentId, transform, this);
      }
    }
  }

  private void releaseBitmap() {
    if (cachedBitmap != null) {
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    isAttached = false;
    super.onDetachedFromWindow();
    // The drawable keeps pointing at the old bitmap after release; onDraw handles the case where
    // that bitmap has been recycled.
    if (!loadEvenIfDetached) {
      releaseBitmap();
    }
  }

  @Override
  public void onStartTemporaryDetach() {
    isAttached = false;
    super.onStartTemporaryDetach();
    if (!loadEvenIfDetached) {
      releaseBitmap();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    isAttached = true;
    super.onAttachedToWindow();
    // A reattach reloads only when nothing is held, so a view kept loaded by loadEvenIfDetached
    // keeps its entry.
    if (cachedBitmap == null) {
      reloadBitmap();
    }
  }

  @Override
  public void onFinishTemporaryDetach() {
    isAttached = true;
    super.onFinishTemporaryDetach();
    if (cachedBitmap == null) {
      reloadBitmap();
    }
  }

  @Override
  public boolean isOpaque() {
    // The view claims opacity only while an entry is held and its bitmap has no alpha, so a view
    // with no image is never treated as opaque.
    return cachedBitmap != null && !cachedBitmap.hasAlpha();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    boolean recycledAndUnbound = false;
    if (!isAttached && !loadEvenIfDetached) {
      // Drawn while detached with a recycled bitmap: load it just for this draw, then release it.
      Drawable drawable = getDrawable();
      if (drawable instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && bitmap.isRecycled()) {
          recycledAndUnbound = true;
          reloadBitmap();
        }
      }
    }
    super.onDraw(canvas);
    // This drops the entry that reloadBitmap took above, so a detached view holds nothing once the
    // draw is done.
    if (recycledAndUnbound) {
      releaseBitmap();
    }
  }

}
