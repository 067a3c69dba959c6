/*
 * Turns touches on the widget list into chrome-bar actions: a release after a horizontal or
 * vertical scroll hides the bar, while a plain tap toggles it. MotionHelper is told when each
 * event starts and ends so it can judge whether the gesture scrolled.
 */
package com.google.apps.dots.android.app.widget;

import android.view.MotionEvent;

import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.util.MotionHelper;

/**
 * Handles touch events on the widget list.
 */
public class PagedWidgetListTouchListener {
  private final DotsActivity activity;
  private final MotionHelper motionHelper;

  public PagedWidgetListTouchListener(DotsActivity activity) {
    this.activity = activity;
    motionHelper = new MotionHelper(activity);
  }

  public boolean onTouchEvent(MotionEvent ev) {
    motionHelper.onStartTouchEvent(ev);
    boolean consumed = false;
    switch (ev.getAction()) {
      case MotionEvent.ACTION_UP:
        if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
          activity.hideChromeBar();
        } else {
          activity.toggleChromeVisibility();
        }
        consumed = true;
        break;
      case MotionEvent.ACTION_DOWN:
        // Consuming the down event is what makes the matching up event arrive here.
        consumed = true;
        break;
    }
    // Called after the switch so the scroll checks above still see the gesture's state before this
    // event is recorded.
    motionHelper.onEndTouchEvent(ev);
    return consumed;
  }
}
