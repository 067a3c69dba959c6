/*
 * Lays out children in a virtual layout space and shows it in the view through a transform matrix.
 * The translation part of that transform is kept in the view's scroll position, which is whole
 * pixels, and the rest stays in the matrix. Drawing applies the matrix to the canvas. Touch events
 * pass through the inverse before reaching children. Visible-rect queries map through the matrix.
 * Viewport moves fit a layout rectangle to the content area, either at once through setTransform
 * or over time, with a Scroller used as a clock and a MatrixInterpolator producing the in-between
 * matrices.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.MotionEventUtil;

/**
 * Frame part view whose virtual layout area is conveyed to the viewport through a transform
 * matrix, which is applied to drawing and touch events of its children. Supports setting and
 * animating the viewport onto a rectangle of the layout space.
 */
public class TransformView extends FramePartView {

  /**
   * The scroller only measures progress: its x position divided by this distance gives the
   * interpolation fraction from 0 to 1.
   */
  private static final int SCROLLER_FAKE_DISTANCE = 256;

  private final Matrix matrix = new Matrix();
  private MatrixInterpolator interpolator;
  private Scroller scroller;
  /**
   * Scratch objects reused across calls, which is why these methods must not be re-entered.
   */
  private final RectF tempRect = new RectF();
  private final float[] points = new float[2];

  public TransformView(Context context, NativeBodyContext nbContext) {
    super(context, nbContext);
  }

  public void setTransform(Matrix matrix) {
    this.matrix.set(matrix);

    // The rounded translation is moved out of the matrix into the scroll position, and
    // getTransform adds it back. For example, a translation of (12.6, -3.2) leaves (-0.4, -0.2) in
    // the matrix with scroll (-13, 3).
    MatrixUtil.getMatrixTranslation(matrix, points);
    int scrollX = Math.round(points[0]);
    int scrollY = Math.round(points[1]);
    this.matrix.postTranslate(-scrollX, -scrollY);
    scrollTo(-scrollX, -scrollY);

    onTransformChanged();
    invalidate();
  }

  public void getTransform(Matrix matrix) {
    matrix.set(this.matrix);
    matrix.postTranslate(-getScrollX(), -getScrollY());
  }

  public void getInverseTransform(Matrix inverse) {
    Matrix tempMatrix = TempPool.getMatrix();
    getTransform(tempMatrix);
    // TempPool matrices are borrowed and must be released after use, as here.
    tempMatrix.invert(inverse);
    TempPool.release(tempMatrix);
  }

  public float getTransformScale() {
    return MatrixUtil.getMatrixScale(matrix);
  }

  protected void getViewPointInLayoutCoordinates(float[] point) {
    Matrix tempMatrix = TempPool.getMatrix();
    getInverseTransform(tempMatrix);
    tempMatrix.mapPoints(point);
    TempPool.release(tempMatrix);
  }

  protected void getContentUpperLeftInLayoutCoordinates(float[] point) {
    RectF contentArea = getContentArea();
    point[0] = contentArea.left;
    point[1] = contentArea.top;
    getViewPointInLayoutCoordinates(point);
  }

  @Override
  public void applyLayoutToViewCoordsTransform(Matrix matrix) {
    matrix.postConcat(this.matrix);
    matrix.postTranslate(-getScrollX(), -getScrollY());
  }

  @Override
  public boolean getChildVisibleRect(View child, Rect r, Point offset) {
    // Converts the child rectangle to this view's layout space, maps it through the matrix, rounds
    // it outward and removes the scroll. The offset is mapped the same way. The result is then
    // clipped to this view, and the parent is queried only when the clip is not empty.
    r.offset(child.getLeft(), child.getTop());
    tempRect.set(r);

    matrix.mapRect(tempRect);
    tempRect.roundOut(r);
    r.offset(-getScrollX(), -getScrollY());

    if (offset != null) {
      offset.x += child.getLeft();
      offset.y += child.getTop();
      points[0] = offset.x;
      points[1] = offset.y;
      matrix.mapPoints(points);
      offset.x = Math.round(points[0]) - getScrollX();
      offset.y = Math.round(points[1]) - getScrollY();
    }

    ViewParent parent = getParent();
    return r.intersect(0, 0, getWidth(), getHeight())
        && (parent == null || parent.getChildVisibleRect(this, r, offset));
  }

  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect r) {
    // Rather than mapping the child's dirty rectangle through the matrix, the whole view area is
    // reported dirty.
    location[0] = getScrollX();
    location[1] = getScrollY();
    r.set(0, 0, getWidth(), getHeight());
    return super.invalidateChildInParent(location, r);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    onTransformChanged();
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // Only the matrix is applied here, because the framework has already translated the canvas by
    // the scroll, so the combined mapping equals getTransform.
    canvas.concat(matrix);
    super.dispatchDraw(canvas);
    canvas.restoreToCount(save);
  }

  private MotionEvent preTransformedMotionEvent;
  private MotionEvent transformedMotionEvent;

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The previous copy and the transformed event are kept until the next dispatch, so
    // getPreTransformedMotionEvent stays valid until then.
    if (preTransformedMotionEvent != null) {
      preTransformedMotionEvent.recycle();
      transformedMotionEvent.recycle();
    }
    preTransformedMotionEvent = MotionEvent.obtain(ev);

    Matrix tempInverse = TempPool.getMatrix();
    getInverseTransform(tempInverse);
    // ViewGroup adds the scroll offset again when mapping touches to children, so it is subtracted
    // here first to cancel that out.
    tempInverse.postTranslate(-getScrollX(), -getScrollY());
    transformedMotionEvent = MotionEventUtil.transform(ev, tempInverse);
    TempPool.release(tempInverse);

    return super.dispatchTouchEvent(transformedMotionEvent);
  }

  protected MotionEvent getPreTransformedMotionEvent() {
    return preTransformedMotionEvent;
  }

  public void scrollToPoint(float x, float y, float scale) {
    RectF contentArea = getContentArea();
    // The viewport rectangle is the content area size divided by the scale; for example, an
    // 800x600 area at scale 2 gives a 400x300 rectangle anchored at (x, y).
    tempRect.set(x, y, x + (contentArea.width() / scale), y + (contentArea.height() / scale));
    scrollToRect(tempRect);
  }

  public void animateScrollToPoint(float x, float y, float scale) {
    RectF contentArea = getContentArea();
    tempRect.set(x, y, x + (contentArea.width() / scale), y + (contentArea.height() / scale));
    animateScrollToRect(tempRect);
  }

  protected Matrix computeFitRectMatrix(RectF targetRect) {
    Matrix tempMatrix = TempPool.getMatrix();
    Matrix matrix = new Matrix();
    // START scales uniformly with top-left alignment, so after inversion the target rectangle
    // fills the viewport from its top-left. The new matrix belongs to the caller.
    tempMatrix.setRectToRect(getContentArea(), targetRect, Matrix.ScaleToFit.START);
    tempMatrix.invert(matrix);
    TempPool.release(tempMatrix);
    return matrix;
  }

  public void scrollToRect(RectF targetRect) {
    setTransform(computeFitRectMatrix(targetRect));
  }

  /**
   * Animates the scroll so the specified rectangle of the native body virtual layout space
   * becomes the current viewport. The virtual layout space is translated into the view coordinates
   * via {@link #matrix}.
   */
  public void animateScrollToRect(RectF targetRect) {
    animateScrollToTransform(computeFitRectMatrix(targetRect));
  }

  public void animateScrollToTransform(Matrix target) {
    // Starts from the transform as currently shown, so a new animation continues smoothly from
    // where a cancelled one stopped.
    cancelAnimatingScroll();
    Matrix tempMatrix = TempPool.getMatrix();
    getTransform(tempMatrix);
    interpolator = new MatrixInterpolator(tempMatrix, target);
    TempPool.release(tempMatrix);
    scroller = new Scroller(getContext());
    scroller.startScroll(0, 0, SCROLLER_FAKE_DISTANCE, 0);
    invalidate();
  }

  public boolean isAnimatingScroll() {
    return scroller != null;
  }

  public void cancelAnimatingScroll() {
    interpolator = null;
    scroller = null;
  }

  @Override
  public void computeScroll() {
    if (scroller != null) {
      // Once the scroller reports it is finished, t stays 1, so the last frame lands exactly on
      // the target before the animation state is cleared. Mid-way, a currX of 128 gives t = 0.5.
      float t = 1;
      if (scroller.computeScrollOffset()) {
        t = (float) scroller.getCurrX() / SCROLLER_FAKE_DISTANCE;
      }
      Matrix tempMatrix = TempPool.getMatrix();
      interpolator.getInterpolation(t, tempMatrix);
      setTransform(tempMatrix);
      TempPool.release(tempMatrix);
      if (t >= 1) {
        cancelAnimatingScroll();
      }
    }
  }
}
