/*
 * Draws another drawable's bitmap, tinted with the tile action color through a multiply color
 * filter, and drops the tint while the drawable is pressed or focused. The tint filter is static
 * and shared by every instance. It is built lazily by the first constructor call or by
 * getNormalFilter.
 */
package com.google.apps.dots.android.currents.drawable;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.apps.currentsdev.R;

/**
 * Bitmap drawable tinted with the tile action color, except while pressed or focused.
 */
public class TileActionIconDrawable extends BitmapDrawable {

  /**
   * Built from whichever Resources arrives first; later Resources objects are not consulted.
   */
  private static ColorFilter normalFilter;
  private ColorFilter currentFilter;

  public TileActionIconDrawable(Resources res, Drawable baseDrawable) {
    // The base drawable must be a BitmapDrawable, or this cast throws ClassCastException.
    super(res, ((BitmapDrawable) baseDrawable).getBitmap());
    setupIfNeeded(res);
  }

  @Override
  public boolean isStateful() {
    // Returning true makes the framework call onStateChange when the view's state changes.
    return true;
  }

  private static void setupIfNeeded(Resources res) {
    if (normalFilter == null) {
      int color = res.getColor(R.color.tile_action_text_color);
      normalFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
  }

  @Override
  protected boolean onStateChange(int[] stateSet) {

    ColorFilter newColorFilter = normalFilter;
    // Any pressed or focused entry clears the tint. For example, {state_enabled, state_pressed}
    // gives null, while {state_enabled} keeps normalFilter.
    for (int state : stateSet) {
      if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
        newColorFilter = null;
      }
    }
    boolean changed = false;
    // Filters are compared by reference. currentFilter starts null, so the first unpressed state
    // applies the tint. Returning true only on a real change tells the caller to redraw.
    if (newColorFilter != currentFilter) {
      currentFilter = newColorFilter;
      setColorFilter(currentFilter);
      changed = true;
    }
    return changed;
  }

  public static ColorFilter getNormalFilter(Resources res) {
    setupIfNeeded(res);
    return normalFilter;
  }

}
