/*
 * Abstract ViewGroup that is both a NativeWidget and a NativeWidgetParent and delegates each of
 * those interface methods to a NativeWidgetHelper bound to itself. Subclasses supply the layout.
 * On detach from the window, the current NativeBodyContext, if any, is told through onDestroyed.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;

/**
 * Helper implementation of NativeWidget to heap into a ViewGroup.
 */
abstract class NativeWidgetViewGroup extends ViewGroup implements NativeWidget, NativeWidgetParent {
  
  /*
   * Associated NativeWidget context.
   */
  protected NativeBodyContext nbContext;
  
  protected final NativeWidgetHelper nativeWidgetHelper;
  
  public NativeWidgetViewGroup(Context context, NativeBodyContext nbContext) {
    super(context);
    this.nbContext = nbContext;
    // The helper reads display metrics from this view's context, so it is built after super has
    // set up the view.
    this.nativeWidgetHelper = new NativeWidgetHelper(this);
  }
  
  /**
   * Replacing the context changes which context is told on detach; with null, none is told.
   */
  public void setNBContext(NativeBodyContext nbContext) {
    this.nbContext = nbContext;
  }
  
  @Override
  public void onTransformChanged() {
    nativeWidgetHelper.onTransformChanged();
  }
  
  @Override
  public void applyLayoutToViewCoordsTransform(Matrix dst) {
    // Applies only this view's scroll, so children are mapped exactly as under a plain ViewGroup
    // parent.
    nativeWidgetHelper.applyDefaultLayoutToViewCoordsTransform(dst);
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

  @Override
  public void notify(String eventUri, Object... args) {
    nativeWidgetHelper.notify(eventUri, args);
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (nbContext != null) {
      nbContext.onDestroyed(this);
    }
  }

}
