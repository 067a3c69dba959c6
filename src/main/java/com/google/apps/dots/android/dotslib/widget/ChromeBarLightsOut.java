/*
 * Lights-out variant of the chrome bar, differing from its base only by picking each icon's
 * lights-out drawable.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Chrome bar shown in lights-out mode, using the lights-out icon variants.
 */
public class ChromeBarLightsOut extends ChromeBarBase {

  public ChromeBarLightsOut(Context context) {
    this(context, null);
  }

  public ChromeBarLightsOut(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarLightsOut(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getIconResource(Icon icon) {
    return icon.lightsOutIconResId;
  }
}
