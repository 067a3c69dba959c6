/*
 * Keeps a snapshot of a LazyImageView's global transform, content area and on-screen visible part
 * of that area. update writes the snapshot under lock, and copyAndClean copies it out under the
 * same lock. The dirty flag is set by each update and cleared by each copy.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewParent;

import com.google.apps.dots.android.app.util.RectUtil;

/**
 * DisplayParams is used to maintain and communicate global information about the current display
 * state to all NativeWidgets.
 */
class DisplayParams {
  /**
   * Scratch objects reused instead of allocating; tempMatrix and tempRect are filled in update
   * before the lock is taken.
   */
  private final Rect tempRect = new Rect();
  private final RectF tempRectF = new RectF();
  private final Matrix tempMatrix = new Matrix();

  /** Lock should be held to access the provided member variables. */
  public final Object lock = new Object();

  public final Matrix globalTransform = new Matrix();
  public final RectF contentArea = new RectF();
  public final RectF visibleArea = new RectF();
  public boolean dirty;

  /** Update params from the provided LazyImageView. */
  public void update(LazyImageView imageView) {
    NativeWidgetHelper.getGlobalTransform(imageView, tempMatrix);

    ViewParent parent = imageView.getParent();
    RectF contentArea = imageView.getContentArea();
    Rect visibleRect = tempRect;
    contentArea.roundOut(visibleRect);

    // The visible rect starts as the content area rounded out to whole pixels, and
    // getChildVisibleRect clips it. The result is false when nothing shows or when there is no
    // parent.
    boolean hasVisibleArea = //
        parent != null && parent.getChildVisibleRect(imageView, visibleRect, null);

    synchronized (lock) {
      dirty = true;
      globalTransform.set(tempMatrix);
      this.contentArea.set(imageView.getContentArea());
      if (hasVisibleArea) {
        // Map the visible rect from screen space back into content space.
        Matrix invMatrix = tempMatrix;
        // tempMatrix can hold the inverse because its forward value was already copied into
        // globalTransform.
        globalTransform.invert(invMatrix);
        this.visibleArea.set(visibleRect);
        invMatrix.mapRect(this.visibleArea);
        RectUtil.intersectWith(this.visibleArea, this.contentArea);
      } else {
        this.visibleArea.setEmpty();
      }
    }
  }

  public void copyAndClean(DisplayParams that) {
    synchronized (lock) {
      this.dirty = false;
      that.globalTransform.set(this.globalTransform);
      that.contentArea.set(this.contentArea);
      that.visibleArea.set(this.visibleArea);
    }
  }

  public float computeSwipeDistance(float screenWidth, float screenHeight) {
    synchronized (lock) {
      tempRectF.set(contentArea);
      globalTransform.mapRect(tempRectF);
      // How far the transformed content lies off screen on each axis, zero when it overlaps. For
      // example, a right edge at -540 on a 1080-wide screen gives xDistance 540, adding 0.5 screen
      // widths.
      float xDistance = Math.max(0, Math.max(0 - tempRectF.right, tempRectF.left - screenWidth));
      float yDistance = Math.max(0, Math.max(0 - tempRectF.bottom, tempRectF.top - screenHeight));
      return xDistance / screenWidth + yDistance / screenHeight;
    }
  }
}
