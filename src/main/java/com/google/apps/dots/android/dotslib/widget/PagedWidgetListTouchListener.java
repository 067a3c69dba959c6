/*
 * Turns touches on a paged list into chrome changes on the activity. A MotionHelper is fed each
 * event before and after it is handled. On release, a scroll in either axis hides the chrome bar;
 * a plain tap toggles its visibility.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.view.MotionEvent;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.MotionHelper;

/**
 * Touch listener that toggles or hides the activity's chrome on tap or scroll.
 */
public class PagedWidgetListTouchListener {
  private final DotsActivity activity;
  private final MotionHelper motionHelper;
  
  public PagedWidgetListTouchListener(DotsActivity activity) {
    this.activity = activity;
    this.motionHelper = new MotionHelper(activity);
  }

  public boolean onTouchEvent(MotionEvent ev) {
    boolean eventHandled = false;
    motionHelper.onStartTouchEvent(ev);
    // Compares the raw action value, so pointer actions carrying an index match none of the cases.
    switch (ev.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // Reporting DOWN as handled tells the caller this listener wants the rest of the gesture.
      eventHandled = true;
      break;
    case MotionEvent.ACTION_MOVE:
      
      break;
    case MotionEvent.ACTION_UP:
      if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
        activity.hideChromeBar();
      } else {
        activity.toggleChromeVisibility();
      }
      eventHandled = true;
      break;
    case MotionEvent.ACTION_CANCEL:
      break;
    case MotionEvent.ACTION_OUTSIDE:
      break;
    }
    // Runs on every path, pairing with onStartTouchEvent above.
    motionHelper.onEndTouchEvent(ev);
    return eventHandled;
  }
}
