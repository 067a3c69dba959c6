package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;

import com.google.apps.dots.android.dotslib.widget.EventSupport;

/**
 * A common API for NativeWidget containers. Events passed to notify go on to the children.
 */
public interface NativeWidgetParent extends EventSupport {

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
