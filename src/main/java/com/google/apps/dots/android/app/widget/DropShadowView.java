/*
 * Draws the tile background nine-patch as a shadow frame that extends past a target rectangle by
 * the drawable's left padding. Callers position it with layoutAroundRect, and onDraw fetches the
 * drawable again and stretches it over the whole view.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.google.android.apps.currentsdev.R;

/**
 * A view type that makes it easy to place a drop shadow view around another view.
 */
public class DropShadowView extends View {

  /**
   * The outset applied on every side, taken from the nine-patch's left padding only.
   */
  private int dropShadowPixelSize;

  public DropShadowView(Context context) {
    super(context);
    NinePatchDrawable dropShadowDrawable = (NinePatchDrawable) getResources().getDrawable(
        R.drawable.tile_background_without_shadow);
    Rect padding = new Rect();
    dropShadowDrawable.getPadding(padding);
    dropShadowPixelSize = padding.left;
    // Padding above 5 px is reduced by one, so 8 becomes 7, while 5 or less is kept as is.
    if (dropShadowPixelSize > 5) {
      // Shave off one pixel.
      dropShadowPixelSize -= 1;
    }
    setBackgroundColor(Color.TRANSPARENT);
  }

  public void layoutAroundRect(Rect rect) {
    // Copies the rect so the caller's rect is left unchanged; a negative inset grows it. With a 7
    // px outset, (10,10,110,60) becomes (3,3,117,67).
    rect = new Rect(rect);
    rect.inset(-dropShadowPixelSize, -dropShadowPixelSize);
    layout(rect.left, rect.top, rect.right, rect.bottom);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable dropShadowDrawable = getResources().getDrawable(
        R.drawable.tile_background_without_shadow);
    Rect drawingRect = new Rect();
    this.getDrawingRect(drawingRect);
    dropShadowDrawable.setBounds(drawingRect);
    dropShadowDrawable.draw(canvas);
  }

}
