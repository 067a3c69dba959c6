package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** A helper class that makes it easier to implement touch slop-based event interception. */
public class TouchSlopInterceptor {

  private final int touchSlop;

  private boolean interceptable;
  private boolean hasTouchSlopReference;
  private float touchSlopReferenceX, touchSlopReferenceY;

  public TouchSlopInterceptor(Context context) {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setInterceptable(boolean interceptable) {
    this.interceptable = interceptable;
    // Dropping the reference makes the next event after re-enabling record a fresh reference
    // instead of measuring from a stale one.
    if (!interceptable) {
      hasTouchSlopReference = false;
    }
  }

  public boolean isNextEventOutsideSlop(MotionEvent ev) {
    // A down event always re-enables interception, starting a new gesture.
    interceptable |= ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    if (!interceptable) {
      // Nothing to do.
      return false;
    } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || !hasTouchSlopReference) {
      // Initialize reference point and don't intercept yet.
      hasTouchSlopReference = true;
      touchSlopReferenceX = ev.getX();
      touchSlopReferenceY = ev.getY();
      return false;
    } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
      // Let's see if we've crossed a threshold.
      float dist = (float) Math.hypot(ev.getX() - touchSlopReferenceX,
          ev.getY() - touchSlopReferenceY);
      // The reference stays fixed, so every later move past the slop returns true, not just the
      // first one.
      return dist > touchSlop;
    } else {
      // Not a down or move event. No action needed.
      return false;
    }
  }

}
