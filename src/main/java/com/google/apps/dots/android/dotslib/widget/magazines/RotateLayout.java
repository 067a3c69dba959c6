/*
 * Rotates its first child by a multiple of 90 degrees for both drawing and touch input.
 * setOrientation stores a normalized angle and requests layout. Measure and layout swap width and
 * height for 90 and 270, so the child gets its unrotated size. dispatchDraw rotates the canvas by
 * the negated angle, and dispatchTouchEvent maps events through the matching inverse transform, so
 * both stay in the child's own coordinates.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.MotionEventUtil;

/**
 * Layout container for rotating its single child.
 */
public class RotateLayout extends ViewGroup {

  /**
   * Reused on every touch event; setTranslate resets it before each rotation.
   */
  private final Matrix matrix = new Matrix();

  private int orientation;

  public RotateLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Sets the orientation to rotate the view's contents.  Must be a multiple
   * of 90.
   */
  public void setOrientation(int orientation) {
    // Normalizes into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
    orientation %= 360;
    if (orientation < 0) {
      orientation += 360;
    }
    // Layout is requested only when the normalized angle actually changes.
    if (this.orientation != orientation) {
      this.orientation = orientation;
      requestLayout();
    }
  }

  public int getOrientation() {
    return orientation;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      int width = r - l;
      int height = b - t;
      if (orientation % 180 == 0) {
        child.layout(0, 0, width, height);
      } else {
        // Swap width and height
        child.layout(0, 0, height, width);
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int width = getWidth();
    int height = getHeight();
    switch (orientation) {
      case 0:
        matrix.setTranslate(0, 0);
        break;
      case 90:
        // For 90 degrees, a screen point (x, y) is shifted to (x, y - height), then rotated to
        // (height - y, x), which lies inside the child's swapped height-by-width bounds.
        matrix.setTranslate(0, -height);
        break;
      case 180:
        matrix.setTranslate(-width, -height);
        break;
      case 270:
        matrix.setTranslate(-width, 0);
        break;
    }
    matrix.postRotate(orientation);
    MotionEvent newEvent = MotionEventUtil.transform(ev, matrix);
    boolean handled = super.dispatchTouchEvent(newEvent);
    // The transformed copy is recycled here once dispatch returns.
    newEvent.recycle();
    return handled;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();
    int width = getWidth();
    int height = getHeight();
    switch (orientation) {
      case 0:
        canvas.translate(0, 0);
        break;
      case 90:
        canvas.translate(0, height);
        break;
      case 180:
        canvas.translate(width, height);
        break;
      case 270:
        canvas.translate(width, 0);
        break;
    }
    // Undoes the touch mapping: with 90 degrees, child point (height - y, x) is drawn back at
    // screen (x, y).
    canvas.rotate(-orientation, 0, 0);
    super.dispatchDraw(canvas);
    canvas.restore();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = 0, h = 0;
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      if (orientation % 180 == 0) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        w = child.getMeasuredWidth();
        h = child.getMeasuredHeight();
      } else {      
        // Measure specs are passed swapped, and the child's measured size is swapped back, for 90
        // and 270.
        measureChild(child, heightMeasureSpec, widthMeasureSpec);
        w = child.getMeasuredHeight();
        h = child.getMeasuredWidth();
      }
    }
    setMeasuredDimension(w, h);
  }

  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    // The whole view is marked dirty, because the child's dirty rectangle is in rotated
    // coordinates and does not line up with this view's.
    dirty.set(0, 0, getWidth(), getHeight());
    return super.invalidateChildInParent(location, dirty);
  }
}
