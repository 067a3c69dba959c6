/*
 * A touch delegate that holds several rectangles, each with its own TouchDelegate and target view,
 * and offers each event to them in the order they were added.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

/** Basic extension to support multiple touch area rectangles. */
public class TouchDelegateList extends TouchDelegate {

  private List<TouchDelegate> delegates = Lists.newArrayList();

  public TouchDelegateList(View dummyParent) {
    // The base delegate gets an empty rectangle; all matching is done in the overridden
    // onTouchEvent.
    super(new Rect(0, 0, 0, 0), dummyParent);
  }

  public void add(Rect bounds, View clickTarget) {
    delegates.add(new TouchDelegate(bounds, clickTarget));
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // The first delegate that handles the event wins, so where bounds overlap the one added
    // earlier takes the event. An empty list returns false.
    for (TouchDelegate delegate : delegates) {
      if (delegate.onTouchEvent(e)) {
        return true;
      }
    }
    return false;
  }
}
