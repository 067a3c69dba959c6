/*
 * Gives ViewGroup-based native widgets a common base that hands transform changes, load
 * completion, clicks, zoom attempts and the content area to one NativeWidgetHelper built around
 * this view. Subclasses inherit this delegation and add only their own layout and drawing.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;

/**
 * Superclass for ViewGroups which implement NativeWidget
 */
abstract class NativeWidgetViewGroup extends ViewGroup implements NativeWidget, NativeWidgetParent {
  /**
   * Created during field initialization with this view, so it exists before any constructor body
   * runs, and subclasses reach it through the protected field.
   */
  protected final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);

  public NativeWidgetViewGroup(Context context) {
    super(context);
  }

  @Override
  public void onTransformChanged() {
    nativeWidgetHelper.onTransformChanged();
  }

  @Override
  public void applyLayoutToViewCoordsTransform(Matrix output) {
    // Uses the helper's default mapping; a subclass that needs a different layout-to-view mapping
    // overrides this method.
    nativeWidgetHelper.applyDefaultLayoutToViewCoordsTransform(output);
  }

  @Override
  public boolean isLoadComplete() {
    return nativeWidgetHelper.isLoadComplete();
  }

  @Override
  public void setContentArea(float left, float top, float right, float bottom) {
    nativeWidgetHelper.setContentArea(left, top, right, bottom);
  }

  protected RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  @Override
  public void onUnhandledClick() {
    nativeWidgetHelper.onUnhandledClick();
  }

  @Override
  public void onZoomAttempt() {
    nativeWidgetHelper.onZoomAttempt();
  }

  @Override
  public void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }
}
