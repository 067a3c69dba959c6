/*
 * Extends ImageView with two features that share no state: a fade-in started from
 * setImageDrawable, and pinch zoom in matrix mode. For fading, markLoadStart records an uptime.
 * The next non-null drawable compares that time against the threshold and then clears it. For
 * zoom, centerInside must be called first. It and onLayout fit the image through
 * applyCenterInside. onTouchEvent then feeds a lazily made ScaleGestureDetector whose
 * ScaleListener rewrites the shared matrix, keeping the scale between the fit scale and MAX_ZOOM
 * times it and keeping the image inside or covering the view through translateInterval.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.util.Dimensions;

/**
 * An ImageView that can fade a newly set image in, always or only when its load was slow, and
 * that lets the user pinch-scale the image while it is in matrix mode (see {@link #centerInside}).
 */
public class DotsImageView extends ImageView {

  /** When a newly set image fades in. */
  public enum FadeInType {
    NEVER,
    ALWAYS,
    /** Only when more than the slow-load threshold has passed since {@link #markLoadStart}. */
    IF_SLOW_LOAD
  }

  private static final int DEFAULT_FADE_IN_DURATION_MS = 300;
  private static final int DEFAULT_FADE_IN_SLOW_LOAD_THRESHOLD_MS = 100;
  /** How far the user may zoom in, relative to the centered-inside scale. */
  private static final float MAX_ZOOM = 4f;

  // The ImageView constructor may call setImageDrawable before these are initialized, so they are
  // only compared with ==.
  private FadeInType fadeIn = FadeInType.NEVER;
  private int fadeInDuration = DEFAULT_FADE_IN_DURATION_MS;
  private int fadeInSlowLoadThreshold = DEFAULT_FADE_IN_SLOW_LOAD_THRESHOLD_MS;
  /** Uptime of the last markLoadStart, or -1 when no load is pending. */
  private long loadStartMillis = -1;

  /**
   * Scratch objects reused by applyCenterInside, onScale and getScaledDimensions; each use
   * overwrites them first, so none carries state from one call to the next.
   */
  private final Matrix matrix = new Matrix();
  private final RectF rect = new RectF();
  private final float[] matrixValues = new float[9];
  /**
   * Made on the first touch that arrives in matrix mode with a drawable, and kept for every later
   * gesture.
   */
  private ScaleGestureDetector scaleDetector;
  /** Set by centerInside; the image is centered again whenever the view's size changes. */
  private boolean centerInside;

  public DotsImageView(Context context) {
    super(context);
  }

  public DotsImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setFadeIn(FadeInType fadeIn) {
    this.fadeIn = fadeIn;
  }

  public void setFadeInDuration(int fadeInDurationMs) {
    this.fadeInDuration = fadeInDurationMs;
  }

  public void setFadeInSlowLoadThreshold(int thresholdMs) {
    this.fadeInSlowLoadThreshold = thresholdMs;
  }

  /** Marks the start of a load; the next image set counts as slow if it comes after the threshold. */
  protected void markLoadStart() {
    loadStartMillis = SystemClock.uptimeMillis();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    if (drawable != null) {
      // Example with the default 100 ms threshold: a load marked at uptime 5000 that ends at 5150
      // is slow (150 > 100), but one that ends at 5100 is not, since the test is strict. Without
      // markLoadStart the value is -1, so IF_SLOW_LOAD never fades.
      boolean slowLoad = loadStartMillis >= 0
          && SystemClock.uptimeMillis() - loadStartMillis > fadeInSlowLoadThreshold;
      if (fadeIn == FadeInType.ALWAYS || (fadeIn == FadeInType.IF_SLOW_LOAD && slowLoad)) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(fadeInDuration);
        startAnimation(animation);
      }
      // Cleared after every non-null drawable, faded or not, so one mark covers only the next
      // image; a null drawable leaves the mark pending.
      loadStartMillis = -1;
    }
  }

  /**
   * Switches to matrix mode, in which the image can be pinch-scaled, with the image centered and
   * scaled down (never up) to fit inside the view.
   */
  public void centerInside() {
    centerInside = true;
    setScaleType(ScaleType.MATRIX);
    // Before the first layout the view has no size, so centering waits for onLayout, which
    // reapplies it whenever the bounds change.
    if (getWidth() > 0 && getHeight() > 0) {
      applyCenterInside();
    }
  }

  /** Returns the size at which the image is drawn, or null if there is no image of known size. */
  public Dimensions getScaledDimensions() {
    Drawable drawable = getDrawable();
    if (drawable == null || drawable.getBounds().isEmpty()) {
      return null;
    }
    // Mapping the drawable bounds through the current image matrix gives the drawn size, including
    // any pinch scale.
    rect.set(drawable.getBounds());
    getImageMatrix().mapRect(rect);
    return Dimensions.fromRect(rect);
  }

  /**
   * Returns how far to move the interval [start, end], which is to be moved by delta, so that it
   * stays within the bounds [min, max]: an interval longer than the bounds keeps covering them
   * (delta is clamped), and a shorter one is centered in them.
   */
  public static float translateInterval(float delta, int min, int max, float start, float end) {
    // delta matters only for an interval longer than the bounds. Example with bounds [0, 100]:
    // [10, 60] fits, giving (0 + 100 - 10 - 60) / 2 = 15, which moves it to [25, 75]. [20, 220] is
    // longer, and with delta 0 gives max(-120, min(-20, 0)) = -20, which moves it to [0, 200].
    if (end - start <= max - min) {
      return (min + max - start - end) / 2;
    }
    // Covering the bounds needs start + result <= min and end + result >= max.
    return Math.max(max - end, Math.min(min - start, delta));
  }

  /** Called when a pinch starts. Keeps the parent from taking the gesture over. */
  protected void onScaleBegin() {
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Outside matrix mode or with no image, ImageView handles touches as usual. Otherwise every
    // event is consumed here and ImageView's own touch handling does not run.
    if (getScaleType() != ScaleType.MATRIX || getDrawable() == null) {
      return super.onTouchEvent(event);
    }
    if (scaleDetector == null) {
      scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }
    scaleDetector.onTouchEvent(event);
    return true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // changed is true only when the bounds moved or resized. The scale type check skips
    // recentering once the view has been switched out of matrix mode.
    if (changed && centerInside && getScaleType() == ScaleType.MATRIX) {
      applyCenterInside();
    }
  }

  /** The scale at which the drawable fits inside the view, at most 1. */
  private float getCenterInsideScale(Drawable drawable) {
    // Example: a 2000x1000 image in a 500x400 view gives min(0.25, 0.4) = 0.25, while a 100x50
    // image gives min(5, 8), capped to 1, so small images stay at their natural size.
    return Math.min(1f, Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
        (float) getHeight() / drawable.getIntrinsicHeight()));
  }

  /**
   * A zero or negative intrinsic size would make getCenterInsideScale divide by zero or give a
   * meaningless scale, so callers skip such drawables.
   */
  private boolean hasIntrinsicSize(Drawable drawable) {
    return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
  }

  private void applyCenterInside() {
    Drawable drawable = getDrawable();
    if (!hasIntrinsicSize(drawable)) {
      // Without a usable size, the image matrix is reset instead of being centered.
      setImageMatrix(null);
      return;
    }
    float scale = getCenterInsideScale(drawable);
    matrix.setScale(scale, scale);
    // Example: scale 0.25 on a 2000x1000 image draws 500x250 in a 500x400 view, offset by (0, 75).
    matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
        (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
    setImageMatrix(matrix);
  }

  /**
   * Holds the focus point of the previous scale event, so each onScale call can pan by how far the
   * fingers moved since then.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private float lastFocusX;
    private float lastFocusY;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Starting from the current focus means the first onScale pans only by movement made after
      // the pinch began.
      lastFocusX = detector.getFocusX();
      lastFocusY = detector.getFocusY();
      DotsImageView.this.onScaleBegin();
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      Drawable drawable = getDrawable();
      if (!hasIntrinsicSize(drawable)) {
        return true;
      }
      // Each step builds on the current image matrix. The x scale stands for both axes, since
      // every path here scales uniformly.
      matrix.set(getImageMatrix());
      matrix.getValues(matrixValues);
      float scale = matrixValues[Matrix.MSCALE_X];
      float minScale = getCenterInsideScale(drawable);
      // Clamps the factor so the resulting scale stays between the fit scale and MAX_ZOOM times
      // it. Example: fit 0.25, current 0.9, detector 1.5: the upper bound 1.0 / 0.9 ≈ 1.11 wins,
      // giving scale 1.0.
      float factor = Math.max(minScale / scale,
          Math.min(minScale * MAX_ZOOM / scale, detector.getScaleFactor()));
      float focusX = detector.getFocusX();
      float focusY = detector.getFocusY();
      // Scale about the fingers, and move the image along with them.
      matrix.postScale(factor, factor, focusX, focusY);
      matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
      lastFocusX = focusX;
      lastFocusY = focusY;

      // Maps the image's new on-screen box through translateInterval with zero delta. This pulls a
      // zoomed image back over any gap at the view's edges and centers an axis smaller than the
      // view.
      rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      matrix.mapRect(rect);
      matrix.postTranslate(translateInterval(0, 0, getWidth(), rect.left, rect.right),
          translateInterval(0, 0, getHeight(), rect.top, rect.bottom));
      setImageMatrix(matrix);
      return true;
    }
  }
}
