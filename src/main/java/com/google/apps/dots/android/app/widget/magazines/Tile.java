/*
 * Places a bitmap over a rectangle of document space and maps between the bitmap's pixel rectangle
 * (srcRect) and that document region with a FILL rect-to-rect matrix. getCanvas lets callers draw
 * in document coordinates into the bitmap, and draw paints the bitmap back onto a canvas that is
 * already in document coordinates. Tiles are ordered by zDepth.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.apps.dots.android.app.util.BitmapPool;
import com.google.common.base.Objects;

/**
 * Tiles are {@link Comparable} based on their zDepth.
 * 
 */
class Tile implements Comparable<Tile> {

  private final RectF region;
  private final Bitmap bitmap;
  private final RectF srcRect;
  /**
   * Shared scratch matrix: getCanvas and draw each overwrite it before use, so neither depends on
   * the other's earlier value.
   */
  private final Matrix matrix = new Matrix();

  private float zDepth;

  public Tile(RectF documentRect, Bitmap bitmap) {
    // Copied, so later changes to the caller's rect do not move the tile.
    this.region = new RectF(documentRect);
    this.bitmap = bitmap;
    this.srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setRegion(RectF rect) {
    this.region.set(rect);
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

  /** The bitmap density in bitmap pixels per document pixel. */
  public float getDensity() {
    // Takes the lower density of the two axes. For example, a 256 by 256 bitmap over a region 128
    // wide and 256 tall gives min(2, 1) = 1. A zero-width or zero-height region makes the float
    // division infinite.
    return Math.min(
        srcRect.width() / region.width(),
        srcRect.height() / region.height());
  }

  /** Returns a {@link Canvas} for the tile's bitmap in document space. */
  public Canvas getCanvas() {
    Canvas canvas = new Canvas(bitmap);
    canvas.clipRect(srcRect);
    // Maps the document region onto the bitmap's pixels, and the clip keeps drawing inside the
    // bitmap bounds.
    matrix.setRectToRect(region, srcRect, Matrix.ScaleToFit.FILL);
    canvas.concat(matrix);
    return canvas;
  }

  /**
   * The canvas must have a document matrix loaded.
   */
  public void draw(Canvas canvas, Paint paint) {
    // Maps in the opposite direction to getCanvas, stretching the bitmap's pixels over the tile's
    // document region.
    matrix.setRectToRect(srcRect, region, Matrix.ScaleToFit.FILL);
    canvas.drawBitmap(bitmap, matrix, paint);
  }

  public void release(BitmapPool bitmapPool) {
    bitmapPool.releaseBitmap(bitmap);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("bitmap", bitmap)
        .add("region", region)
        .add("zDepth", zDepth)
        .add("srcRect", srcRect)
        .toString();
  }

  @Override
  public int compareTo(Tile t) {
    return Float.compare(zDepth, t.zDepth);
  }
}
