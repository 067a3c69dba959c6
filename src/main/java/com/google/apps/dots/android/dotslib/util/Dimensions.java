/*
 * Holds an immutable width and height pair of non-negative ints. The int constructor enforces
 * this, and every other constructor either delegates to it or copies an already checked instance.
 * Static factories read sizes from views, rects, images and bitmaps. tryParse returns null instead
 * of throwing on negative input. equals and hashCode depend on both fields, so instances work as
 * map keys.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

/**
 * A generic dimension class, generally in dots pixels.
 */
public class Dimensions {
  public final int width;
  public final int height;
  
  public Dimensions(float width, float height) {
    // Float values truncate toward zero before the check, so -0.5 becomes 0 and is accepted.
    this((int) width, (int) height);
  }
  
  public Dimensions(int width, float height) {
    this(width, (int) height);
  }
  
  public Dimensions(float width, int height) {
    this((int) width, height);
  }
  
  public Dimensions(int width, int height) {
    Preconditions.checkArgument(width >= 0, "width cannot be negative");
    Preconditions.checkArgument(height >= 0, "height cannot be negative");
    this.width = width;
    this.height = height;
  }
  
  public Dimensions(Dimensions dims) {
    this.width = dims.width;
    this.height = dims.height;
  }
  
  public static Dimensions fromView(View view) {
    return new Dimensions(view.getWidth(), view.getHeight());
  }
  
  public static Dimensions fromViewMeasured(View view) {
    return new Dimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
  }
  
  public static Dimensions fromRect(Rect rect) {
    return new Dimensions(rect.width(), rect.height());
  }
  
  public static Dimensions fromRect(RectF rect) {
    return new Dimensions(rect.width(), rect.height());
  }
  
  public static Dimensions fromImage(DotsShared.Item.Value.Image image) {
    return new Dimensions(image.getWidth(), image.getHeight());
  }
  
  public static Dimensions fromBitmap(Bitmap bitmap) {
    return bitmap == null ? null : new Dimensions(bitmap.getWidth(), bitmap.getHeight());
  }
  
  public static Dimensions fromBitmapDrawable(ImageView view) {
    // The view's drawable must be a BitmapDrawable or null, or the cast throws ClassCastException.
    // A null view or drawable yields null.
    BitmapDrawable drawable = view == null ? null : (BitmapDrawable) view.getDrawable();
    return drawable == null ? null : fromBitmap(drawable.getBitmap());
  }
  
  public static Dimensions tryParse(int width, int height) {
    return (width >= 0 && height >= 0) ? new Dimensions(width, height) : null;
  }
  
  /*
   * Returns true if this is at least as large as the other dimension in both
   * width and height.
   */
  public boolean contains(Dimensions other) {
    return width >= other.width && height >= other.height;
  }
  
  public Dimensions divide(int n) {
    // Integer division truncates: 101x50 divided by 2 gives 50x25. n = 0 throws
    // ArithmeticException.
    return new Dimensions(width / n, height / n);
  }
  
  public Dimensions safeSubtract(int x, int y) {
    // Clamps at zero so the result stays valid: 10x5 minus (4, 8) gives 6x0.
    return new Dimensions(Math.max(0, width - x), Math.max(0, height - y));
  }
  
  public int area() {
    return width * height;
  }
  
  @Override
  public String toString() {
    return String.format("[%sx%s]", width, height);
  }
  
  @Override
  public int hashCode() {
    // Equal dimensions hash equally, but distinct ones can collide: 1x100000 and 2x0 both give
    // 200000.
    return width * 100000 + height;
  }
  
  @Override
  public boolean equals(Object other) {
    return other instanceof Dimensions &&
        ((Dimensions) other).width == width &&
        ((Dimensions) other).height == height;
  }
  
  public boolean isEmpty() {
    // Empty requires both sides to be zero, so 0x5 is not empty.
    return width == 0 && height == 0;
  }
  
  public float getAspectRatio() {
    // Zero width wins and returns 0, even for 0x0. Otherwise zero height returns Float.MAX_VALUE
    // instead of dividing by zero.
    return width == 0 ? 0f : (height == 0 ? Float.MAX_VALUE : (float) width / (float) height);
  }
  
  public static boolean isNullOrEmpty(Dimensions dim) {
    return dim == null || dim.isEmpty();
  }
}
