/*
 * Tracks one touch gesture at a time. onStartTouchEvent feeds every event to a lazily created
 * VelocityTracker and records the down position, while onEndTouchEvent records each move position
 * or, on up or cancel, recycles the tracker and zeroes the positions. Between those two calls, the
 * scroll and delta queries compare the current event against the start or last position, and
 * getFlingDirection reads the tracker's velocity. getFlingDirection must therefore run before
 * onEndTouchEvent handles up or cancel, since afterwards the tracker is null and the result is
 * always NONE.
 */
package com.google.apps.dots.android.app.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * A helper class for dealing with motion events and determining exactly what
 * kind of a motion event occurrs.
 */
public class MotionHelper {
  public enum FlingDirection {
    NONE,
    LEFT,
    RIGHT,
  }

  /**
   * Density-independent threshold, turned into pixels per second in init.
   */
  private static final int UNSCALED_SNAP_VELOCITY = 500;

  /**
   * Null before the first event and after up or cancel, which makes getFlingDirection return NONE.
   */
  private VelocityTracker velocityTracker = null;
  private float snapVelocity;
  private float touchSlop;
  private int maximumFlingVelocity;

  private float startMotionX = 0;
  private float startMotionY = 0;
  private float lastMotionX = 0;
  private float lastMotionY = 0;

  private final Context context;

  public MotionHelper(final Context context) {
    this.context = context;
    init();
  }

  private void init() {
    final ViewConfiguration config = ViewConfiguration.get(context);
    touchSlop = config.getScaledTouchSlop();
    maximumFlingVelocity = config.getScaledMaximumFlingVelocity();
    // For example, density 1.5 gives a snap velocity of 750 pixels per second.
    snapVelocity = UNSCALED_SNAP_VELOCITY * context.getResources().getDisplayMetrics().density;
  }

  public float getTouchSlop() {
    return touchSlop;
  }

  public void onStartTouchEvent(MotionEvent ev) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    // Every action is added, not only down, so the velocity covers the whole gesture.
    velocityTracker.addMovement(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastMotionX = startMotionX = ev.getX();
        lastMotionY = startMotionY = ev.getY();
        break;
    }
  }

  /**
   * Call this after reading getDeltaX or getDeltaY for the same event, because a move here
   * overwrites the last position they subtract.
   */
  public void onEndTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        // Reset tracking variables on touch up or cancel
        startMotionX = startMotionY = 0;
        lastMotionX = lastMotionY = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        lastMotionX = ev.getX();
        lastMotionY = ev.getY();
        break;
    }
  }

  public FlingDirection getFlingDirection() {
    FlingDirection flingDirection = FlingDirection.NONE;
    if (velocityTracker != null) {
      // Units of 1000 give pixels per second, capped at the scaled maximum fling velocity.
      velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
      final float velocityX = velocityTracker.getXVelocity();
      final float velocityY = velocityTracker.getYVelocity();

      // Only count it as a fling if it is reasonably horizontal
      if (Math.abs(velocityY) > Math.abs(velocityX)) {
        // A mostly vertical motion is never a fling: vx 800 with vy -900 gives NONE even when 800
        // is above the snap velocity.
        flingDirection = FlingDirection.NONE;
      } else if (velocityX > snapVelocity) {
        // Swiping to the right
        flingDirection = FlingDirection.RIGHT;
      } else if (velocityX < -snapVelocity) {
        flingDirection = FlingDirection.LEFT;
      }
    }

    return flingDirection;
  }

  public boolean getDidScrollX(final MotionEvent ev) {
    // The cast truncates the distance, so with a slop of 8, a move of 8.9 pixels counts as 8 and
    // is not a scroll.
    return (int) Math.abs(ev.getX() - startMotionX) > touchSlop;
  }

  public boolean getDidScrollY(final MotionEvent ev) {
    return (int) Math.abs(ev.getY() - startMotionY) > touchSlop;
  }

  public float getDeltaX(final MotionEvent ev) {
    // Measured from the last move recorded by onEndTouchEvent, or from the down position if no
    // move has been recorded.
    return ev.getX() - lastMotionX;
  }

  public float getDeltaY(final MotionEvent ev) {
    return ev.getY() - lastMotionY;
  }

  public float getTotalDeltaX(final MotionEvent ev) {
    return ev.getX() - startMotionX;
  }

  public float getTotalDeltaY(final MotionEvent ev) {
    return ev.getY() - startMotionY;
  }
}
