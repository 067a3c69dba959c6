package com.google.apps.dots.android.app.util;

import static com.google.common.base.Preconditions.checkArgument;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.protos.dots.DotsShared.Item.Value.Image;

/**
 * A representation of two dimensions. Useful anywhere dimensions need to be passed around. This
 * may represent the size of a bounding rectangle.
 */
public class Dimensions {

  public final int width;
  public final int height;

  /**
   * Float arguments are cast to int, truncating toward zero. For example 2.9f becomes 2, and -0.5f
   * becomes 0, which passes the check.
   */
  public Dimensions(float width, float height) {
    this((int) width, (int) height);
  }

  public Dimensions(int width, float height) {
    this(width, (int) height);
  }

  public Dimensions(float width, int height) {
    this((int) width, height);
  }

  /**
   * A negative width or height throws IllegalArgumentException.
   */
  public Dimensions(int width, int height) {
    checkArgument(width >= 0, "width cannot be negative");
    checkArgument(height >= 0, "height cannot be negative");
    this.width = width;
    this.height = height;
  }

  /**
   * No check is needed here because the source instance already passed one.
   */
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

  public static Dimensions fromImage(Image image) {
    return new Dimensions(image.getWidth(), image.getHeight());
  }

  public static Dimensions fromBitmap(Bitmap bitmap) {
    return (bitmap == null) ? null : new Dimensions(bitmap.getWidth(), bitmap.getHeight());
  }

  /**
   * @return the backing Bitmap's dimensions, or null, if the imageView, it's drawable, or its
   * backing Bitmap are null.
   */
  public static Dimensions fromBitmapDrawable(ImageView imageView) {
    // A drawable that is not a BitmapDrawable makes this cast throw ClassCastException.
    BitmapDrawable bitmapDrawable = (imageView == null) ? null : (BitmapDrawable) imageView
        .getDrawable();
    return (bitmapDrawable == null) ? null : fromBitmap(bitmapDrawable.getBitmap());
  }

  /**
   * Unlike the constructor, this returns null for negative values instead of throwing.
   */
  public static Dimensions tryParse(int width, int height) {
    return (width < 0 || height < 0) ? null : new Dimensions(width, height);
  }

  public boolean contains(Dimensions dimensions) {
    return width >= dimensions.width && height >= dimensions.height;
  }

  public Dimensions divide(int val) {
    // Integer division truncates, so [5x3] divided by 2 is [2x1]. A val of 0 throws
    // ArithmeticException.
    return new Dimensions(width / val, height / val);
  }

  // Subtracts, but won't return negative results.
  public Dimensions safeSubtract(int widthVal, int heightVal) {
    return new Dimensions(
        Math.max(0, width - widthVal),
        Math.max(0, height - heightVal));
  }

  public int area() {
    // The int product overflows for very large sizes.
    return width * height;
  }

  @Override
  public String toString() {
    return String.format("[%sx%s]", width, height);
  }

  @Override
  public int hashCode() {
    // For example [3x7] hashes to 300007. Hashes stay distinct while height is below 100000.
    return width * 100000 + height;
  }

  @Override
  public boolean equals(Object otherDimensions) {
    return otherDimensions instanceof Dimensions
        && ((Dimensions) otherDimensions).width == this.width
        && ((Dimensions) otherDimensions).height == this.height;
  }

  /**
   * Tests whether both dimensions of this object are 0.
   */
  public boolean isEmpty() {
    return width == 0 && height == 0;
  }

  /**
   * Returns the aspect ratio of these dimensions. If width or height is 0, the aspect ratio
   * will be defined as 0 (if width is 0) or as {@link Float#MAX_VALUE} (if the height is 0).
   */
  public float getAspectRatio() {
    // Width is checked first, so [0x0] gives 0 rather than MAX_VALUE.
    if (width == 0) {
      return 0;
    } else if (height == 0) {
      return Float.MAX_VALUE;
    }

    return (float) width / (float) height;
  }

  public static boolean isNullOrEmpty(Dimensions dimensions) {
    return dimensions == null || dimensions.isEmpty();
  }

}
