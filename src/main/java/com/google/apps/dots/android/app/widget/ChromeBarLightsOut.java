/*
 * Provides the lights-out chrome bar: all layout and behavior come from ChromeBarBase, and this
 * class only chooses each icon's drawable.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Bottom chrome bar with lights out.
 */
public class ChromeBarLightsOut extends ChromeBarBase {

  public ChromeBarLightsOut(Context context) {
    this(context, null, 0);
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
