/*
 * Tracks one touch gesture for a view, using the device's touch slop and maximum fling velocity
 * and a density-scaled fling threshold. When a caller passes each event to onStartTouchEvent, then
 * reads deltas, then passes it to onEndTouchEvent, getDeltaX/Y measure from the previous MOVE and
 * getTotalDeltaX/Y from the DOWN point. The VelocityTracker is obtained on the first event and
 * recycled on UP or CANCEL, so getFlingDirection returns NONE once the gesture has ended.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Provides useful helper methods when handling touch events.
 * 
 */
public class MotionHelper {
  private final Context appContext;
  private float touchSlop;
  private int maximumFlingVelocity;
  private float snapVelocity;
  private VelocityTracker velocityTracker = null;

  private float startMotionX = 0;
  private float startMotionY = 0;
  private float lastMotionX = 0;
  private float lastMotionY = 0;

  public enum FlingDirection {
    NONE, LEFT, RIGHT, UP, DOWN;
  }

  /**
   * In dp per second; init scales it by screen density.
   */
  private static final int UNSCALED_SNAP_VELOCITY = 500;

  public MotionHelper(Context context) {
    appContext = context.getApplicationContext();
    init();
  }

  private void init() {
    ViewConfiguration configuration = ViewConfiguration.get(appContext);
    touchSlop = configuration.getScaledTouchSlop();
    maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    // For example, a density of 2.0 gives a threshold of 1000 px/s.
    snapVelocity = UNSCALED_SNAP_VELOCITY * appContext.getResources().getDisplayMetrics().density;
  }

  public float getTouchSlop() {
    return touchSlop;
  }

  public void onStartTouchEvent(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        startMotionX = event.getX();
        startMotionY = event.getY();
        lastMotionX = startMotionX;
        lastMotionY = startMotionY;
        break;
    }
  }

  public void onEndTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        lastMotionX = event.getX();
        lastMotionY = event.getY();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        // After UP or CANCEL the origin is reset, so until the next DOWN every delta is measured
        // from (0, 0).
        startMotionX = 0;
        startMotionY = 0;
        lastMotionX = 0;
        lastMotionY = 0;
        break;
    }
  }

  public FlingDirection getFlingDirection() {
    FlingDirection fling = FlingDirection.NONE;
    if (velocityTracker != null) {
      // Units of 1000 give pixels per second, the same units as snapVelocity, capped at the system
      // maximum.
      velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
      float xVelocity = velocityTracker.getXVelocity();
      float yVelocity = velocityTracker.getYVelocity();
      // The faster axis decides the direction, and ties go to the horizontal axis. With a 1000
      // px/s threshold, x = -1200 and y = 300 gives LEFT, while x = 300 and y = 900 gives NONE
      // even though y dominates.
      if (Math.abs(yVelocity) > Math.abs(xVelocity)) {
        if (yVelocity > snapVelocity) {
          fling = FlingDirection.DOWN;
        } else if (yVelocity < -snapVelocity) {
          fling = FlingDirection.UP;
        }
      } else {
        if (xVelocity > snapVelocity) {
          fling = FlingDirection.RIGHT;
        } else if (xVelocity < -snapVelocity) {
          fling = FlingDirection.LEFT;
        }
      }
    }
    return fling;
  }

  public boolean getDidScrollX(MotionEvent event) {
    // The cast truncates the distance before it is compared with the slop, so a move of 8.9 px
    // counts as 8.
    return (int) Math.abs(event.getX() - startMotionX) > touchSlop;
  }

  public boolean getDidScrollY(MotionEvent event) {
    return (int) Math.abs(event.getY() - startMotionY) > touchSlop;
  }

  public float getDeltaX(MotionEvent event) {
    return event.getX() - lastMotionX;
  }

  public float getDeltaY(MotionEvent event) {
    return event.getY() - lastMotionY;
  }

  public float getTotalDeltaX(MotionEvent event) {
    return event.getX() - startMotionX;
  }

  public float getTotalDeltaY(MotionEvent event) {
    return event.getY() - startMotionY;
  }

}
