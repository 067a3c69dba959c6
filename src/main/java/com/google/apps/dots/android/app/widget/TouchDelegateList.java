package com.google.apps.dots.android.app.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A {@link TouchDelegate} that can have a list of subdelegates. Various
 * {@link View}s can register for the touches to be intercepted through this delegate. Entries may
 * overlap, dispatch order is the order of add() calls.
 */
public class TouchDelegateList extends TouchDelegate {

  private List<TouchDelegate> delegates = Lists.newArrayList();

  public TouchDelegateList(View delegateView) {
    // Empty bounds so the base delegate never claims a touch itself, and all dispatch goes through
    // the list.
    super(new Rect(0, 0, 0, 0), delegateView);
  }

  public void add(Rect rect, View view) {
    delegates.add(new TouchDelegate(rect, view));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean wasTouching = false;
    // Stops at the first delegate that handles the event, so earlier entries win where rects
    // overlap. Returns false when none handle it.
    for (TouchDelegate delegate : delegates) {
      if (delegate.onTouchEvent(event)) {
        wasTouching = true;
        break;
      }
    }
    return wasTouching;
  }
}
