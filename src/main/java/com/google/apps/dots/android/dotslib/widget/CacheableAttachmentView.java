package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * An ImageView that uses the CacheManager to keep Bitmaps cheaply accessible.
 * <p/>
 * Two modes are supported: normal and attachment. In normal mode it behaves like any other image
 * view, loading a resource or taking a drawable. In attachment mode, it loads a bitmap from the
 * local cache identified by an attachment ID.
 * <p/>
 * Clients of CacheableAttachmentView should make sure that views are detached from the containing
 * window when done, and reattached before re-use. This removes a view from the cache-waiting and
 * releases its cache entry, if possible. If called after the attached-to-window state is cleared,
 * clients should use setLoadEvenIfDetached to force the image to load.
 */
public class CacheableAttachmentView extends DotsImageView implements AttachmentViewCache.ReadyListener {

  /**
   * NORMAL makes reloadBitmap do nothing. setAttachmentIdPx switches to ATTACHMENT, and nothing in
   * this class switches back.
   */
  private enum ImageViewMode {
    NORMAL,
    ATTACHMENT
  }

  private String attachmentId;
  private Transform transform;
  private boolean isAttached = false;
  private boolean loadEvenIfDetached;
  private final AttachmentViewCacheManager.CacheName cacheName;
  private AttachmentViewCache.CachedBitmap cachedBitmap;
  private ImageViewMode mode = ImageViewMode.NORMAL;
  private Runnable runWhenImageSet;

  public CacheableAttachmentView(Context ctx, AttributeSet attrs, int defStyle) {
    super(ctx, attrs, defStyle);
    String cacheNameAttribute = DotsDepend.getStyledStringAttribute(attrs, defStyle, 0,
        R.styleable.CacheableAttachmentView, 1);
    // The cache name attribute is required. A missing one fails this check, and an unknown name
    // makes CacheName.valueOf throw, so inflation fails either way.
    Preconditions.checkState(cacheNameAttribute != null);
    cacheName = AttachmentViewCacheManager.CacheName.valueOf(cacheNameAttribute);
  }

  public CacheableAttachmentView(Context ctx, AttributeSet attrs) {
    this(ctx, attrs, 0);
  }

  public CacheableAttachmentView(Context ctx, AttachmentViewCacheManager.CacheName cacheName) {
    super(ctx);
    this.cacheName = cacheName;
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  public void setRunWhenImageSet(Runnable runWhenImageSet) {
    this.runWhenImageSet = runWhenImageSet;
  }

  public void setAttachmentIdPx(String attachmentId, int desiredWidthPx, int desiredHeightPx,
      boolean performance) {
    setAttachmentIdPx(attachmentId, new Transform.Builder().dimensions(desiredWidthPx,
        desiredHeightPx).performance(performance).build());
  }

  public void setAttachmentIdPx(String attachmentId, Transform t) {
    // The mode switches even when the ID is unchanged. A null ID always reloads. The same ID with
    // a different transform does not reload.
    mode = ImageViewMode.ATTACHMENT;
    // Only fetch the bitmap if the attachment ID has changed.
    if (attachmentId == null || !attachmentId.equals(this.attachmentId)) {
      this.attachmentId = attachmentId;
      transform = t;
      reloadBitmap();
    }
  }

  @Override
  public void onCachedBitmapReady(AttachmentViewCache.CachedBitmap cachedBitmap) {
    // Keep the entry so it can be released later and so isOpaque can read its alpha.
    this.cachedBitmap = cachedBitmap;
    setImageBitmap(cachedBitmap.bitmap());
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

  /**
   * Configures a view to continue loading and displaying in the special case where it is detached,
   * such as when clients will use temporary-detachment APIs.
   */
  public void setLoadEvenIfDetached(boolean loadEvenIfDetached) {
    // This block only takes effect when there's a change in the property
    if (loadEvenIfDetached != this.loadEvenIfDetached) {
      this.loadEvenIfDetached = loadEvenIfDetached;
      if (loadEvenIfDetached && cachedBitmap == null) {
        // Immediately grab a reference to a bitmap since the load won't be automatic
        reloadBitmap();
      } else if (!loadEvenIfDetached && cachedBitmap != null && !isAttached) {
        // Drop the bitmap that was only kept because loading while detached was allowed.
        reloadBitmap();
      }
    }
  }

  private void reloadBitmap() {
    // Must run on the main thread. checkState throws IllegalStateException otherwise.
    Preconditions.checkState(Thread.currentThread() == getContext().getMainLooper().getThread());

    if (mode == ImageViewMode.NORMAL) {
      // In normal image mode, this ImageView behaves like any other.
      return;
    }

    // Temporarily take away the bitmap while we're reloading it.
    setImageDrawable(null);

    // If we were previously loading a bitmap, we don't need it anymore.
    if (cachedBitmap != null) {
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
    }

    markLoadStart();

    // While detached and not forced, the view stays empty. onAttachedToWindow or
    // onFinishTemporaryDetach reloads it later.
    boolean shouldLoad = loadEvenIfDetached || isAttached;

    // A null or empty ID leaves the image cleared and cachedBitmap null.
    if (!Strings.isNullOrEmpty(attachmentId) && shouldLoad) {
      // Reacquire bitmap from cache manager to prevent it from being recycled until this view is
      // done with it.
      cachedBitmap = AttachmentViewCacheManager.getBitmap(
          cacheName, attachmentId, transform, this);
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
    // With loadEvenIfDetached set, the entry is kept through detachment.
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
    // Reload only when nothing is held, so an entry kept while detached is reused rather than
    // fetched again.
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
    // With no bitmap held, the view reports itself as not opaque.
    return cachedBitmap != null && !cachedBitmap.hasAlpha();
  }

  // When drawn while detached with an already recycled bitmap, briefly reload it for this draw.
  @Override
  protected void onDraw(Canvas canvas) {
    // The entry is reacquired only for this draw and released right after, so a detached view
    // holds no cache entry afterwards.
    if (!isAttached && !loadEvenIfDetached) {
      Drawable drawable = getDrawable();
      if (drawable instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && bitmap.isRecycled()) {
          reloadBitmap();
          super.onDraw(canvas);
          releaseBitmap();
          return;
        }
      }
    }
    super.onDraw(canvas);
  }
}
