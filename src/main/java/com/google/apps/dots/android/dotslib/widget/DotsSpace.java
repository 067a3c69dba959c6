/*
 * onMeasure reports the size last given to setDimensions, ignoring the parent's measure specs;
 * both values start at 0, so the view takes no room until set.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.view.View;

/**
 * An empty view of set dimensions, whatever room its parent offers. Unlike android.widget.Space,
 * it draws its background.
 */
public class DotsSpace extends View {
  private int width;
  private int height;

  public DotsSpace(Context context) {
    super(context);
  }

  public void setDimensions(int width, int height) {
    this.width = width;
    this.height = height;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(width, height);
  }
}
