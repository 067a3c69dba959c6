package com.google.apps.dots.android.dotslib.widget;

/**
 * A do-nothing implementation of {@link DotsWidgetStatusListener}.
 */
public class SimpleDotsWidgetStatusListener implements DotsWidgetStatusListener {

  /**
   * Every callback does nothing, so a subclass overrides only the ones it needs.
   */
  @Override
  public void updatePageNumber(int pageNum, int pageCount, boolean isPageCountFinal) {
    // Do nothing.
  }

  @Override
  public void onLoadComplete() {
    // Do nothing.
  }

  @Override
  public void navigateForward() {
    // Do nothing.
  }

  @Override
  public void navigateBackward() {
    // Do nothing.
  }

  @Override
  public void setIsOverScrolling(boolean isOverScrolling) {
    // Do nothing.
  }

  @Override
  public void onLoadStart(String message) {
    // Do nothing.
  }
}
