package com.google.apps.dots.android.dotslib.widget;

/**
 * View supplying its background colour.
 */
public interface BackgroundColorSupport {
  /**
   * Returns a boxed Integer, so callers must handle null.
   */
  Integer getBackgroundColor();
}
