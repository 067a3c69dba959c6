package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.RectUtil;

/**
 * Parameters that determine how Body elements should display themselves:
 * <ul>
 * <li>visibility
 * <li>global transform
 * <li>content area
 * <li>visible area
 * </ul>
 */
class DisplayParams {
  /**
   * Held while update() writes and copyAndClean() reads, so a copy always gets one consistent set
   * of values.
   */
  public final Object lock;
  public boolean dirty;
  public final Matrix globalTransform;
  public final RectF contentArea;

  // The portion of the view visible on the screen. This is contentArea
  // with all clipping applied.
  public final RectF visibleArea;

  public float swipeDistance;
  public boolean visible;
  public boolean destroyed;

  DisplayParams() {
    lock = new Object();
    globalTransform = new Matrix();
    contentArea = new RectF();
    visibleArea = new RectF();
  }

  // Temp objects used only in update().
  private final Rect tempRect = new Rect();
  private final Matrix tempMatrix = new Matrix();

  /**
   * Called by native widgets to stream their DisplayParameters to this object.
   */
  public void update(LazyImageView parentView) {
    // Don't put these params in a synchronized block, because they require
    // expensive traversal of parents.
    NativeWidgetHelper.getGlobalTransform(parentView, tempMatrix);
    float tempSwipeDistance = parentView.nativeWidgetHelper.getSwipeDistanceToScreen(tempMatrix);
    ViewParent parent = parentView.getParent();
    RectF tempContentArea = parentView.getContentArea();
    tempContentArea.roundOut(tempRect);
    // getChildVisibleRect() clips tempRect in place to the part of the content area that shows
    // through all parents. A view with no parent counts as not visible.
    boolean contentAreaIsVisible = (parent != null) && parent.getChildVisibleRect(parentView, tempRect, null);

    synchronized (lock) {
      // Marks new values as pending; only copyAndClean() clears it.
      dirty = true;
      visible = parentView.getVisibility() == View.VISIBLE;
      destroyed =  parentView.isDestroyed();
      globalTransform.set(tempMatrix);
      contentArea.set(parentView.getContentArea());
      swipeDistance = tempSwipeDistance;
      if (contentAreaIsVisible) {
        // Using the original transform (globalTransform), map the visible contentArea
        // back into the globally transformed coordinate space.
        globalTransform.invert(tempMatrix);
        visibleArea.set(tempRect);
        tempMatrix.mapRect(visibleArea);
        // Clear unused margins.
        RectUtil.intersectWith(visibleArea, contentArea);
      } else {
        visibleArea.setEmpty();
      }
    }
  }

  /**
   * Copies a consistent snapshot into dst and clears dirty in the same locked step, so only a
   * later update() marks it dirty again.
   */
  public void copyAndClean(DisplayParams dst) {
    synchronized (lock) {
      dirty = false;
      dst.globalTransform.set(globalTransform);
      dst.contentArea.set(contentArea);
      dst.visibleArea.set(visibleArea);
      dst.swipeDistance = swipeDistance;
      dst.visible = visible;
      dst.destroyed = destroyed;
    }
  }
}
