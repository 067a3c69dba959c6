/*
 * Scales its content area to fit the view, keeping the content's aspect ratio and centering it,
 * and turns taps that stay within touch slop into unhandled-click callbacks. Each event first
 * updates a per-trace slop flag, then goes to the gesture detector, then to the children. Once the
 * flag is set, this view intercepts the rest of the trace and its own onTouchEvent stops
 * consuming.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Letterboxes its contents for zooming. Perceives taps.
 */
public class RootPartView extends FramePartView {
  private float letterboxScale;
  private final GestureDetector gestureDetector;
  private boolean wasOutsideSlopInTrace;
  private boolean isInGesture;
  private final TouchSlopInterceptor touchSlopInterceptor;

  public RootPartView(final Context context) {
    super(context);
    touchSlopInterceptor = new TouchSlopInterceptor(context);
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent ev) {
        // A tap counts only when this view's own onTouchEvent has been receiving the trace and no
        // event in it left the slop.
        if (isInGesture && !wasOutsideSlopInTrace) {
          RootPartView.this.onUnhandledClick();
        }
        return true;
      }
    });
  }

  public void letterboxForContentRect(RectF contentRect) {
    // Example: a 1000x600 view and a 500x500 content rect give scale min(2, 1.2) = 1.2, a 600x600
    // area, left 200, top 0, right 800 and bottom 600.
    letterboxScale = Math.min(getWidth() / contentRect.width(), getHeight() / contentRect.height());
    float letterboxedWidth = letterboxScale * contentRect.width();
    float letterboxedHeight = letterboxScale * contentRect.height();
    float letterboxedLeft = FloatMath.floor((getWidth() - letterboxedWidth) / 2);
    float letterboxedTop = FloatMath.floor((getHeight() - letterboxedHeight) / 2);
    float letterboxedRight = letterboxedLeft + letterboxedWidth;
    float letterboxedBottom = letterboxedTop + letterboxedHeight;
    setContentArea(letterboxedLeft, letterboxedTop, letterboxedRight, letterboxedBottom);
  }

  protected float getLetterboxScale() {
    return letterboxScale;
  }

  /*
   * A child disallowing interception restarts the slop tracking.
   */
  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    if (disallowIntercept) {
      touchSlopInterceptor.reset();
    }
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
  }

  /*
   * Tracks slop for the whole trace before children see the event.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean outsideSlop = touchSlopInterceptor.isNextEventOutsideSlop(ev);
    // A down starts a new trace, so the flag is cleared even when the down itself is reported
    // outside slop.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      wasOutsideSlopInTrace = false;
    } else {
      wasOutsideSlopInTrace |= outsideSlop;
    }
    gestureDetector.onTouchEvent(ev);
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return wasOutsideSlopInTrace;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    isInGesture = true;
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isInGesture = false;
        break;
    }
    return !wasOutsideSlopInTrace;
  }
}
