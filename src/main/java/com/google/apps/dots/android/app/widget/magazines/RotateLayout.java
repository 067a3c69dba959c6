/*
 * Lays out, draws and routes touches to its first child, rotated by the orientation in degrees. At
 * 90 and 270 degrees the child is measured and laid out with width and height swapped. Drawing
 * translates and then rotates the canvas by the negative orientation, and touch points are mapped
 * back into the child's frame by the opposite translation and rotation.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.app.util.MotionEventUtil;

/**
 * Rotates its child by the given number of degrees.
 */
public class RotateLayout extends ViewGroup {
  private int orientation;
  private final Matrix matrix = new Matrix();

  public RotateLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOrientation(int orientation) {
    // Brings the value into 0..359; for example -90 becomes 270 and 450 becomes 90.
    int normalizedOrientation = orientation % 360;
    if (normalizedOrientation < 0) {
      normalizedOrientation += 360;
    }
    if (this.orientation != normalizedOrientation) {
      this.orientation = normalizedOrientation;
      // Only a real change triggers relayout, because measuring and layout swap dimensions by
      // orientation.
      requestLayout();
    }
  }

  public int getOrientation() {
    return orientation;
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    // Padding goes to the child, rotated to match its frame, and this view keeps none; with no
    // child the call does nothing.
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      switch (orientation) {
        case 0:
          child.setPadding(left, top, right, bottom);
          break;
        case 90:
          child.setPadding(bottom, left, top, right);
          break;
        case 180:
          child.setPadding(right, bottom, left, top);
          break;
        case 270:
          child.setPadding(top, right, bottom, left);
          break;
      }
    }
  }

  @Override
  protected void onLayout(boolean change, int l, int t, int r, int b) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      int width = r - l, height = b - t;
      // Child bounds are in its own unrotated frame, so at 90 and 270 degrees the child gets this
      // view's height as its width.
      if (orientation % 180 == 0) {
        child.layout(0, 0, width, height);
      } else {
        child.layout(0, 0, height, width);
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    MotionEvent transformed = null;
    int w = getWidth();
    int h = getHeight();
    switch (orientation) {
      case 0:
        matrix.setTranslate(0, 0);
        break;
      case 90:
        // Inverts the drawing transform: at 90 degrees a touch at (x, y) becomes child point (h -
        // y, x), which dispatchDraw paints at (x, y).
        matrix.setTranslate(0, -h);
        break;
      case 180:
        matrix.setTranslate(-w, -h);
        break;
      case 270:
        matrix.setTranslate(-w, 0);
        break;
    }
    matrix.postRotate(orientation);
    transformed = MotionEventUtil.transform(event, matrix);
    boolean result = super.dispatchTouchEvent(transformed);
    transformed.recycle();
    return result;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();
    int w = getWidth();
    int h = getHeight();
    switch (orientation) {
      case 0:
        canvas.translate(0, 0);
        break;
      case 90:
        canvas.translate(0, h);
        break;
      case 180:
        canvas.translate(w, h);
        break;
      case 270:
        canvas.translate(w, 0);
        break;
    }
    canvas.rotate(-orientation, 0, 0);
    super.dispatchDraw(canvas);
    canvas.restore();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0, height = 0;
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      if (orientation % 180 == 0) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        width = child.getMeasuredWidth();
        height = child.getMeasuredHeight();
      } else {
        measureChild(child, heightMeasureSpec, widthMeasureSpec);
        width = child.getMeasuredHeight();
        height = child.getMeasuredWidth();
      }
    }
    setMeasuredDimension(width, height);
  }

  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    // Any child invalidation is widened to this whole view, because the child's dirty rect is in
    // rotated coordinates that do not line up with this view's.
    dirty.set(0, 0, getWidth(), getHeight());
    return super.invalidateChildInParent(location, dirty);
  }

}
