/*
 * Ignores every drawing and state call, so it can stand wherever a Drawable is required and show
 * nothing.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws nothing, e.g. to turn off a list selector.
 */
public class EmptyDrawable extends Drawable {
  @Override
  public void draw(Canvas canvas) {}

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}

  @Override
  public int getOpacity() {
    // Reports that it covers nothing beneath it.
    return PixelFormat.TRANSPARENT;
  }
}
