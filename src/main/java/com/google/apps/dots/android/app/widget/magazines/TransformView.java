/*
 * Draws its children through a matrix and splits each transform into a small residual matrix plus
 * the view's own integer scroll, so the effective transform is the matrix followed by a shift of
 * minus the scroll. setTransform moves the rounded translation into scrollTo, and drawing,
 * visible-rect queries and layout mapping apply the matrix and then the scroll. Incoming touches
 * are mapped back through the inverse so children see layout coordinates, and the raw copy is kept
 * for subclasses. Animated scrolls drive a MatrixInterpolator from a Scroller's progress inside
 * computeScroll, and each step goes through setTransform.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.google.apps.dots.android.app.util.MatrixUtil;
import com.google.apps.dots.android.app.util.MotionEventUtil;

/**
 * A FramePartView that can be scrolled using a transform.
 */
public class TransformView extends FramePartView {
  /**
   * Arbitrary span for the Scroller to animate across; only the fraction of it covered is used, as
   * the interpolation factor.
   */
  private static final int SCROLLER_FAKE_DISTANCE = 256;
  /**
   * Holds the transform with its rounded translation removed; the removed part lives in the view's
   * scroll.
   */
  private final Matrix matrix = new Matrix();
  private MotionEvent preTransformedMotionEvent;
  private MotionEvent transformedMotionEvent;
  private final RectF tempRect = new RectF();
  private final float[] points = new float[2];
  private MatrixInterpolator interpolator;
  private Scroller scroller;

  public TransformView(Context context) {
    super(context);
  }

  public void setTransform(Matrix transform) {
    matrix.set(transform);

    // Scroll the active view to be inside the content area.
    // Using the version of getMatrixTranslation that takes a fill allows us to re-use the same
    // float array.
    MatrixUtil.getMatrixTranslation(transform, points);
    // A translation of (-120.4, 35.6) rounds to (-120, 36). The stored matrix shifts by (120,
    // -36), leaving (-0.4, -0.4), and the scroll becomes (120, -36), whose negation in
    // getTransform restores the whole translation.
    int expectedScrollX = Math.round(points[0]);
    int expectedScrollY = Math.round(points[1]);

    matrix.postTranslate(-expectedScrollX, -expectedScrollY);
    scrollTo(-expectedScrollX, -expectedScrollY);
    onTransformChanged();
    invalidate();
  }

  public void getTransform(Matrix outMatrix) {
    outMatrix.set(matrix);
    // Undoes the split made in setTransform, so the result equals the matrix last passed to it.
    outMatrix.postTranslate(-getScrollX(), -getScrollY());
  }

  public void getInverseTransform(Matrix outMatrix) {
    Matrix matrix = TempPool.getMatrix();
    getTransform(matrix);
    //noinspection ResultOfMethodCallIgnored
    matrix.invert(outMatrix);
    TempPool.release(matrix);
  }

  public float getTransformScale() {
    return MatrixUtil.getMatrixScale(matrix);
  }

  /**
   * Maps a point from view coordinates into layout coordinates using the inverse transform,
   * including the view's current scroll.
   */
  protected void getViewPointInLayoutCoordinates(float[] coords) {
    Matrix inverseTransform = TempPool.getMatrix();
    getInverseTransform(inverseTransform);
    inverseTransform.mapPoints(coords);
    TempPool.release(inverseTransform);
  }

  protected void getContentUpperLeftInLayoutCoordinates(float[] coords) {
    RectF contentArea = getContentArea();
    coords[0] = contentArea.left;
    coords[1] = contentArea.top;
    getViewPointInLayoutCoordinates(coords);
  }

  @Override
  public void applyLayoutToViewCoordsTransform(Matrix matrix) {
    matrix.postConcat(this.matrix);
    matrix.postTranslate(-getScrollX(), -getScrollY());
  }

  @Override
  public boolean getChildVisibleRect(View child, Rect r, Point offset) {
    boolean visibleAndVisible;
    // The rect arrives in child coordinates. It is shifted into this view's layout coordinates,
    // mapped through the residual matrix, rounded outward to whole pixels, and then shifted by
    // minus the scroll.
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

    // intersect clips r to this view's bounds. The parent is asked only when something is left,
    // and it gets r and offset in this view's coordinates.
    boolean intersectsWithThisView = r.intersect(0, 0, getWidth(), getHeight());
    // Now call the parent only if this return true;
    ViewParent parent = getParent();
    if (!intersectsWithThisView || (parent != null && !parent.getChildVisibleRect(this, r, offset))) {
      visibleAndVisible = false;
    } else {
      visibleAndVisible = true;
    }
    return visibleAndVisible;
  }

  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    // Children are drawn transformed, so invalidate the whole visible area of this view.
    location[0] = getScrollX();
    location[1] = getScrollY();
    dirty.set(0, 0, getWidth(), getHeight());

    return super.invalidateChildInParent(location, dirty);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Re-runs onTransformChanged after each layout, as setTransform does after each transform
    // change.
    onTransformChanged();
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // Only the residual matrix is concatenated here; the scroll half is the view's ordinary
    // scroll.
    canvas.concat(matrix);
    super.dispatchDraw(canvas);
    canvas.restoreToCount(saveCount);
  }

  @TargetApi(11)
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The events from the previous dispatch are recycled before new ones are made, so the event
    // returned by getPreTransformedMotionEvent is valid only until the next touch.
    if (preTransformedMotionEvent != null) {
      preTransformedMotionEvent.recycle();
      transformedMotionEvent.recycle();
    }
    preTransformedMotionEvent = MotionEvent.obtain(ev);

    // In order to get the accurate scroll we need to allow for the View's current scroll.
    Matrix matrix = TempPool.getMatrix();
    getInverseTransform(matrix);
    matrix.postTranslate(-getScrollX(), -getScrollY());
    transformedMotionEvent = MotionEventUtil.transform(ev, matrix);
    TempPool.release(matrix);

    // Children receive the mapped copy, not the original event.
    return super.dispatchTouchEvent(transformedMotionEvent);
  }

  protected MotionEvent getPreTransformedMotionEvent() {
    return preTransformedMotionEvent;
  }

  public void scrollToPoint(float x, float y, float scale) {
    RectF contentArea = getContentArea();
    // The target rect starts at (x, y) and spans the content area divided by scale, so the fitted
    // transform ends up at that scale; a 1000-wide area at scale 2 gives a 500-wide rect.
    tempRect.set(x, y, contentArea.width() / scale + x,
        contentArea.height() / scale + y);
    scrollToRect(tempRect);
  }

  public void animateScrollToPoint(float x, float y, float scale) {
    RectF contentArea = getContentArea();
    tempRect.set(x, y, contentArea.width() / scale + x,
        contentArea.height() / scale + y);
    animateScrollToRect(tempRect);
  }

  /**
   * Calculates a transform matrix that fits the given rect into the visible content area.
   * @return a new matrix
   */
  @SuppressWarnings("AndroidJdkLibsChecker")
  protected Matrix computeFitRectMatrix(RectF rect) {
    Matrix start = TempPool.getMatrix();
    Matrix transform = new Matrix();
    // Maps the content area onto rect with uniform scaling, aligned top-left; inverting it gives
    // the transform that maps rect onto the content area. If no inverse exists, the returned
    // matrix stays identity.
    start.setRectToRect(getContentArea(), rect, Matrix.ScaleToFit.START);
    //noinspection ResultOfMethodCallIgnored
    start.invert(transform);
    TempPool.release(start);
    return transform;
  }

  public void scrollToRect(RectF rect) {
    setTransform(computeFitRectMatrix(rect));
  }

  public void animateScrollToRect(RectF rect) {
    animateScrollToTransform(computeFitRectMatrix(rect));
  }

  public void animateScrollToTransform(Matrix target) {
    // The animation starts from the current effective transform, so a new animation that
    // interrupts another continues from the point the old one reached.
    cancelAnimatingScroll();
    Matrix matrix = TempPool.getMatrix();
    getTransform(matrix);
    interpolator = new MatrixInterpolator(matrix, target);
    TempPool.release(matrix);
    scroller = new Scroller(getContext());
    // The Scroller supplies only the timing curve: its x runs from 0 to SCROLLER_FAKE_DISTANCE
    // over its default duration.
    scroller.startScroll(0, 0, SCROLLER_FAKE_DISTANCE, 0);
    // The redraw calls computeScroll, which applies the next frame through setTransform; that
    // method's own invalidate keeps the loop going.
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
      // Once computeScrollOffset reports finished, the factor stays 1, so the last frame lands
      // exactly on the target; at currX 128 of 256 the factor is 0.5.
      float factor = 1f;
      if (scroller.computeScrollOffset()) {
        factor = scroller.getCurrX() / (float) SCROLLER_FAKE_DISTANCE;
      }
      Matrix matrix = TempPool.getMatrix();
      interpolator.getInterpolation(factor, matrix);
      setTransform(matrix);
      TempPool.release(matrix);
      // Clears the animation only after the final transform is applied, which ends the
      // computeScroll loop.
      if (factor >= 1f) {
        cancelAnimatingScroll();
      }
    }
  }
}
