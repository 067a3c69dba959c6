package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Matrix;

/**
 * A common API for NativeWidget containers
 */
public interface NativeWidgetParent {

  /**
   * Applies local layout transform to the given Matrix.
   *
   * @param output The result is written to this parameter.
   */
  public void applyLayoutToViewCoordsTransform(Matrix output);

  /**
   * A click reaches the scroller.
   */
  public void onUnhandledClick();

  /**
   * We think the user wants to zoom the document or a part within it.
   */
  public void onZoomAttempt();

  /**
   * The loading widget loaded its content.
   */
  public void onLoadComplete();
}
