package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The RootPartView is responsible for responding to touches within the content area and for
 * letterboxing the content.
 */
public class RootPartView extends FramePartView {

  private final TouchSlopInterceptor touchSlopInterceptor;
  private final GestureDetector gestureDetector;
  private boolean wasOutsideSlopInTrace;

  // The active letterbox scale: the ratio of screen pixels to document-space pixels.
  private float letterboxScale = 1.0f;

  // Whether a full touch gesture is in progress.
  private boolean isInGesture;

  public RootPartView(Context context) {
    super(context, null);
    touchSlopInterceptor = new TouchSlopInterceptor(context);
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if (isInGesture && !wasOutsideSlopInTrace) {
          onUnhandledClick();
        }
        return true;
      }
    });
  }

  public void letterboxForContentRect(RectF contentRect) {
    // The smaller ratio makes the whole content fit. For example, a 1000x800 view with 500x500
    // content gives min(2, 1.6) = 1.6, an 800x800 area, left = 100, top = 0.
    letterboxScale = Math.min(getWidth() / contentRect.width(), getHeight() / contentRect.height());
    float width = letterboxScale * contentRect.width();
    float height = letterboxScale * contentRect.height();
    // Position the post with exact pixel alignment to simplify positioning the image background,
    // slide transitions, etc.
    float left = (float) Math.floor((getWidth() - width) / 2);
    float top = (float) Math.floor((getHeight() - height) / 2);
    float right = left + width;
    float bottom = top + height;
    setContentArea(left, top, right, bottom);
  }

  protected float getLetterboxScale() {
    return letterboxScale;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallow) {
    // Use this method as the code-path by which the touch slop interceptor gets informed that
    // touches should not be intercepted.
    touchSlopInterceptor.setInterceptable(!disallow);
    super.requestDisallowInterceptTouchEvent(disallow);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    boolean isOutsideSlop = touchSlopInterceptor.isNextEventOutsideSlop(event);
    // The flag is sticky for one trace: once any later event leaves the slop, it stays true until
    // the next ACTION_DOWN. The down event's own result never counts.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      wasOutsideSlopInTrace = false;
    } else {
      wasOutsideSlopInTrace |= isOutsideSlop;
    }
    // Runs before super dispatch, so on ACTION_UP onSingleTapUp still sees isInGesture set by
    // earlier events; onTouchEvent clears it only afterwards. The detector sees every event, even
    // ones a child consumes.
    gestureDetector.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Takes the gesture away from children once the trace has moved beyond the slop.
    return wasOutsideSlopInTrace;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    isInGesture = true;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isInGesture = false;
    }
    // This view keeps the rest of the trace only while it stays within the slop.
    return !wasOutsideSlopInTrace;
  }
}
