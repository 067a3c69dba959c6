/*
 * Holds one bitmap tile with the region it covers and a depth used for ordering. draw stretches
 * the whole bitmap onto the region. getCanvas gives a canvas whose drawing, expressed in region
 * coordinates, lands in the bitmap. The shared matrix is rebuilt on each of those calls.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.common.base.MoreObjects;

/**
 * A little struct for holding onto the information for a single tile.
 */
class Tile implements Comparable<Tile> {
  private final RectF region;
  private final Bitmap bitmap;
  // The region of the bitmap being tiled. Constant at (0, 0, bitmap.getWidth(), bitmap.getHeight())
  private final RectF srcRect;
  private float zDepth;
  private final Matrix matrix = new Matrix();

  public Tile(RectF region, Bitmap bitmap) {
    // The region is copied, but getRegion hands out the live copy, so changes made through it move
    // the tile.
    this.region = new RectF(region);
    this.bitmap = bitmap;
    srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setRegion(RectF region) {
    this.region.set(region);
  }

  public RectF getRegion() {
    return region;
  }

  public void setZDepth(float zDepth) {
    this.zDepth = zDepth;
  }

  public float getZDepth() {
    return zDepth;
  }

  public float getDensity() {
    // Bitmap pixels per region unit, taking the smaller axis: a 256x256 bitmap over a 512x128
    // region gives min(0.5, 2) = 0.5.
    return Math.min(srcRect.width() / region.width(), srcRect.height() / region.height());
  }

  public void draw(Canvas canvas, Paint paint) {
    // FILL stretches each axis on its own, so the bitmap's aspect ratio is not kept.
    matrix.setRectToRect(srcRect, region, Matrix.ScaleToFit.FILL);
    canvas.drawBitmap(bitmap, matrix, paint);
  }

  /**
   * Returns a canvas that can be used to draw into the bitmap for this tile directly.
   */
  public Canvas getCanvas() {
    Canvas c = new Canvas(bitmap);
    c.clipRect(srcRect);
    // Inverse of the draw mapping, from region coordinates into bitmap pixels; drawing is clipped
    // to the bitmap.
    matrix.setRectToRect(region, srcRect, Matrix.ScaleToFit.FILL);
    c.concat(matrix);
    return c;
  }

  public void release(BitmapPool bitmapPool) {
    // After this the bitmap belongs to the pool, so the tile must not be drawn again.
    bitmapPool.releaseBitmap(bitmap);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("bitmap", bitmap).add("region", region)
        .add("zDepth", zDepth).add("srcRect", srcRect).toString();
  }

  @Override
  public int compareTo(Tile another) {
    // Sorting puts lower depths first.
    return Float.compare(zDepth, another.zDepth);
  }
}
