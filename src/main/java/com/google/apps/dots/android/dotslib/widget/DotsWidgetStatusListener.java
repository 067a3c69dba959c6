package com.google.apps.dots.android.dotslib.widget;

/**
 * Interface that allows widgets to provide status updates to listeners.
 */
public interface DotsWidgetStatusListener {
  public void navigateForward();
  public void navigateBackward();
  /**
   * Reports position i out of pageCount; historical is passed through from the widget.
   */
  public void updatePageNumber(int i, int pageCount, boolean historical);
  /** The view is being over-scrolled. */
  public void setIsOverScrolling(boolean over);
  /** The widget has begun loading. */
  public void onLoadStart(String url);
  /** The widget has finished loading. */
  public void onLoadComplete();
}
