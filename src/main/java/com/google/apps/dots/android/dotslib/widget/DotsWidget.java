package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.util.PageLocation;

/**
 * Each view will implement this interface to support certain interactions.
 */
public interface DotsWidget {

  /**
   * Informs the widget that it should scroll to the given PageLocation.
   */
  public void scrollToPageLocation(PageLocation pageLocation);

  /**
   * Informs the widget that it should scroll to an edge; the widget 
   * should smartly infer which edge to scroll to.
   */
  public void scrollToEdge(boolean direction);

  /**
   * Sets a status listener for this widget.
   */
  public void setStatusListener(DotsWidgetStatusListener statusListener);
}
