/*
 * Decides, one touch event at a time, whether a gesture has moved farther than the platform's
 * scaled touch slop from where it began. The first event after construction or reset, and every
 * ACTION_DOWN, records the reference point; later ACTION_MOVE events are measured against it by
 * straight-line distance, and any other action reports false.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Helper class that intercepts when a series of touch events moves more than TouchSlop total.
 */
public class TouchSlopInterceptor {
  private final int touchSlop;
  private float touchSlopReferenceX;
  private float touchSlopReferenceY;
  private boolean hasTouchSlopReference;

  public TouchSlopInterceptor(Context context) {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void reset() {
    hasTouchSlopReference = false;
  }

  @SuppressWarnings("AndroidJdkLibsChecker")
  public boolean isNextEventOutsideSlop(MotionEvent ev) {
    boolean outsideSlop;
    // With no reference yet, even a move event only becomes the new reference and reports false.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || !hasTouchSlopReference) {
      // A genuinely brand new touch stream is coming in.
      hasTouchSlopReference = true;
      touchSlopReferenceX = ev.getX();
      touchSlopReferenceY = ev.getY();
      outsideSlop = false;
    } else {
      if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
        float moveX = ev.getX();
        float moveY = ev.getY();
        float deltaX = moveX - touchSlopReferenceX;
        float deltaY = moveY - touchSlopReferenceY;
        float totalDelta = (float) Math.hypot(deltaX, deltaY);
        // The test is strictly greater: with a slop of 16, a move 12 right and 9 down (distance
        // 15) stays inside, while 12 and 16 (distance 20) is outside.
        outsideSlop = totalDelta > touchSlop;
      } else {
        outsideSlop = false;
      }
    }
    return outsideSlop;
  }
}
