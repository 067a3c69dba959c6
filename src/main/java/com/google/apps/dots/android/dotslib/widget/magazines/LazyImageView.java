package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native Widget for lazily loading down-sampled bitmaps. Handles lifecycle and interaction with the
 * bitmapPool. Displays the image as a set of smaller tile bitmaps. Subclasses provide the bitmaps
 * for a given sample size and receive them back when they are no longer needed.
 */
public abstract class LazyImageView extends View implements NativeWidget {

  /**
   * Compared against the per-application memory class. At or below this value, opaque images
   * decode as 16-bit RGB_565.
   */
  public static final int USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD = 64;

  // Dimensions
  private BitmapInfo bitmapInfo;
  private boolean isLoaded;
  private boolean isLaidOut;
  private boolean isDestroyed;

  // Tiles
  private final List<Tile> tiles = Lists.newArrayList();
  static final AtomicInteger drawnSizePx = new AtomicInteger();

  // Pooling/utils
  protected final AsyncHelper asyncHelper;
  protected final CachingBitmapPool bitmapPool;
  protected final NativeBodyContext nbContext;
  final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);

  // General.
  private final Paint paint;
  private final TileUpdater tileUpdater = new TileUpdater(this);
  private int alpha = 255;

  public LazyImageView(Context context, NativeBodyContext nbContext) {
    super(context);
    this.nbContext = nbContext;
    asyncHelper = nbContext.getAsyncHelper();
    bitmapPool = DotsDepend.bitmapPool();
    paint = new Paint();
    paint.setAntiAlias(false);
    paint.setFilterBitmap(true);
    AnimationUtil.tagHandlesAlpha(this);
  }

  /**
   * The image's width and height must be set, but does not need to be loaded into memory (The
   * ImagePartView fetches the Bitmaps based on this information using the CachingBitmapPool.)
   */

  protected void setBitmapInfo(final BitmapInfo bitmapInfo) {
    // bitmapInfo and the tiles change only inside this posted runnable. A result that arrives
    // after detach is dropped.
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        if (!isDestroyed) {
          LazyImageView.this.bitmapInfo = bitmapInfo;
          if (bitmapInfo != null) {
            tileUpdater.update();
          } else {
            // A null info still goes through setTiles, so a missing or failed image also reports
            // load complete.
            setTiles(Collections.<Tile>emptyList());
          }
        }
      }
    });
  }

  BitmapInfo getBitmapInfo() {
    return bitmapInfo;
  }

  /**
   * Posts onLoadComplete() to run on the async helper.
   */

  private void postOnLoadComplete() {
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        onLoadComplete();
      }
    });
  }

  /**
   * Subclasses should override this method to retrieve bitmaps for the given sample size.
   */

  protected abstract Bitmap getBitmap(int sampleSize);

  /**
   * Subclasses should override this method to receive down-sampled Bitmaps back for caching.
   */

  protected abstract void releaseBitmap(Bitmap bitmap, int sampleSize);

  @Override
  protected boolean onSetAlpha(int alpha) {
    Drawable background = getBackground();
    if (background != null) {
      background.setAlpha(alpha);
    }
    this.alpha = alpha;
    // Returning true means this view applies alpha itself, through the background and the paint in
    // onDraw.
    return true;
  }

  /**
   * Return Tiles for object management / cleanup.
   */

  List<Tile> getTiles() {
    return tiles;
  }

  /**
   * Replaces the current Tiles with the provided Tiles and invalidates the current state.
   */

  void setTiles(Collection<Tile> tiles) {
    // The list is replaced even after destroy; only sorting, invalidation and the load callback
    // are skipped.
    this.tiles.clear();
    this.tiles.addAll(tiles);
    if (!isDestroyed) {
      // onDraw paints tiles in Tile's compareTo order.
      Collections.sort(this.tiles);
      invalidate();
      // isLoaded never resets, so onLoadComplete is posted at most once per view.
      if (!isLoaded) {
        isLoaded = true;
        postOnLoadComplete();
      }
    }
  }

  @Override
  public void onTransformChanged() {
    tileUpdater.requestUpdate();
  }

  protected void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }

  @Override
  public void setContentArea(float l, float t, float r, float b) {
    nativeWidgetHelper.setContentArea(l, t, r, b);
  }

  public RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  /**
   * Returns true if this view is ready for tile readjustment.
   */
  boolean isReadyForTileUpdate() {
    // Tiles need both a layout size and image bounds before they can be computed.
    return isLaidOut && bitmapInfo != null;
  }

  @Override
  public boolean isLoadComplete() {
    return isLoaded;
  }

  /**
   * Returns true if this view has been detached from the window. Self-explanatory. Always perform
   * this verification before executing 'child-thread' parallel Callbacks.
   */
  public boolean isDestroyed() {
    return isDestroyed;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Setting the flag first means pending setBitmapInfo runnables and later setTiles calls skip
    // their work. The update request is made with the flag already set.
    isDestroyed = true;
    tileUpdater.requestUpdate();
    nbContext.onDestroyed(this);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    isLaidOut = true;
    if (changed) {
      tileUpdater.requestUpdate();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    tileUpdater.requestUpdate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    paint.setAlpha(alpha);
    // The indexed loop avoids allocating an iterator on every draw.
    for (int i = 0; i < tiles.size(); i++) {
      tiles.get(i).draw(canvas, paint);
    }
  }
}
