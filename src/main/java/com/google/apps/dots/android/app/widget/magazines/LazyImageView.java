/*
 * Draws an image as a sorted list of tiles built by a TileUpdater, while subclasses supply and
 * release the full bitmap. setBitmapInfo posts the image size to the view's thread: non-null
 * starts a tile update and null clears the tiles. Layout changes and transform changes request
 * fresh updates. The first setTiles call marks the view loaded and posts onLoadComplete. Detaching
 * marks the view destroyed and releases every tile to the bitmap pool.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * LazyImageView draws an image as a set of tiles, which are updated when the underlying image
 * changes or the view is laid out or transformed.
 */
public abstract class LazyImageView extends View implements NativeWidget {
  // Member variables accessed from the LazyImageView's thread only.
  private boolean isDestroyed;
  private boolean isLaidOut;
  private boolean isLoaded;
  private final List<Tile> tiles = Lists.newArrayList();

  // Member variables accessed from multiple threads.
  private final NativeWidgetHelper nativeWidgetHelper;
  private final TileUpdater tileUpdater;

  protected final AsyncHelper asyncHelper;
  protected final CachingBitmapPool bitmapPool;
  private final Paint paint;

  private BitmapInfo bitmapInfo;

  public LazyImageView(Context context, AsyncHelper asyncHelper) {
    super(context);
    this.nativeWidgetHelper = new NativeWidgetHelper(this);
    this.tileUpdater = new TileUpdater(this);
    this.asyncHelper = asyncHelper;
    this.bitmapPool = DotsDepend.getInstance(CachingBitmapPool.class);
    this.paint = new Paint();
    paint.setAntiAlias(false);
    paint.setFilterBitmap(true);
  }

  protected void setBitmapInfo(final BitmapInfo bitmapInfo) {
    // Posting keeps bitmapInfo and tiles on the view's thread even when the caller is a background
    // task. The destroyed check drops results that arrive after detach.
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        if (!isDestroyed) {
          LazyImageView.this.bitmapInfo = bitmapInfo;
          if (bitmapInfo != null) {
            tileUpdater.update();
          } else {
            setTiles(Collections.<Tile> emptyList());
          }
        }
      }
    });
  }

  BitmapInfo getBitmapInfo() {
    return bitmapInfo;
  }

  private void postOnLoadComplete() {
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        onLoadComplete();
      }
    });
  }

  List<Tile> getTiles() {
    return tiles;
  }

  /**
   * Memory class at or below which opaque images decode as 16-bit. The field is public and
   * mutable, so it can change at runtime.
   */
  public static int USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD = 64;

  protected abstract Bitmap getBitmap();

  protected abstract void releaseBitmap(Bitmap bitmap);

  /* Must be called from main thread. */
  void setTiles(Collection<Tile> tiles2) {
    Preconditions.checkState(!isDestroyed);

    tiles.clear();
    tiles.addAll(tiles2);
    // Sorting by the tiles' natural order fixes the order in which onDraw paints them.
    Collections.sort(tiles);
    invalidate();

    // Load completion is reported only once, on the first setTiles, even when that list is empty
    // because loading failed.
    if (!isLoaded) {
      isLoaded = true;
      postOnLoadComplete();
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
  public void setContentArea(float left, float top, float right, float bottom) {
    nativeWidgetHelper.setContentArea(left, top, right, bottom);
  }

  public RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  boolean isReadyForTileUpdate() {
    // Tiles can be built only after the view has been laid out once and has image dimensions;
    // setBitmapInfo(null) keeps this false.
    return !isDestroyed && isLaidOut && (bitmapInfo != null);
  }

  @Override
  public boolean isLoadComplete() {
    return isLoaded;
  }

  public boolean isDestroyed() {
    return isDestroyed;
  }

  @Override
  public void onDetachedFromWindow() {
    isDestroyed = true;
    releaseTiles(bitmapPool, tiles);
  }

  /**
   * Releases all tiles. Note that this should be called on LazyImageView's thread.
   */
  public static void releaseTiles(final CachingBitmapPool bitmapPool, Collection<Tile> tiles) {
    for (Tile tile : tiles) {
      tile.release(bitmapPool);
    }
    tiles.clear();
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    isLaidOut = true;
    if (changed) {
      tileUpdater.requestUpdate();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    for (int i = 0; i < tiles.size(); i++) {
      Tile tile = tiles.get(i);
      tile.draw(canvas, paint);
    }
  }
}
