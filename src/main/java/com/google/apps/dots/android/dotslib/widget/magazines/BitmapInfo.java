/*
 * Holds a bitmap's width, height and alpha flag; only the pixel count and the alpha flag are read
 * from outside.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

/**
 * The size of a source bitmap and whether it has an alpha channel, known without decoding it.
 */
public class BitmapInfo {
  private final int width;
  private final int height;
  public final boolean hasAlpha;

  public BitmapInfo(int width, int height, boolean hasAlpha) {
    this.width = width;
    this.height = height;
    this.hasAlpha = hasAlpha;
  }

  public int getNumPixels() {
    // Computed in int, so the product wraps for sizes above about 2.1 billion pixels.
    return width * height;
  }
}
