package com.google.apps.dots.android.dotslib.widget;

/**
 * Interface for objects that support full screen mode.
 */
public interface FullScreenSupport {
  boolean isFullScreen();
  /**
   * Passing true enters full screen mode and false leaves it.
   */
  void setFullScreen(boolean fullscreen);
}
