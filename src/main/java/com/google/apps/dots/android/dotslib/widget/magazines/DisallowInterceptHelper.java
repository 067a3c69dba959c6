package com.google.apps.dots.android.dotslib.widget.magazines;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Controls who is doing {@link ViewParent#requestDisallowInterceptTouchEvent(boolean)} calls to whom.  Will generally
 * want to follow the flags set here with a call to the parent method.
 */
public class DisallowInterceptHelper {
  /**
   * Both requests are kept apart so one side clearing its flag cannot cancel the other's.
   */
  public boolean childRequestsSelfDisallowIntercept;
  public boolean selfRequestsParentDisallowIntercept;

  public void onTouchEvent(MotionEvent ev) {
    // Each new gesture starts with both requests cleared.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      childRequestsSelfDisallowIntercept = false;
      selfRequestsParentDisallowIntercept = false;
    }
  }

  /**
   * Records this view's request to its parent and returns true if it changed.
   */
  public boolean requestParentDisallowInterceptFromSelf(boolean disallowIntercept) {
    boolean changed = selfRequestsParentDisallowIntercept != disallowIntercept;
    selfRequestsParentDisallowIntercept = disallowIntercept;
    return changed;
  }

  /**
   * Records a child's request to this view and returns true if it changed.
   */
  public boolean requestSelfDisallowInterceptFromChild(boolean disallowIntercept) {
    boolean changed = childRequestsSelfDisallowIntercept != disallowIntercept;
    childRequestsSelfDisallowIntercept = disallowIntercept;
    return changed;
  }

  /**
   * Calls the parent of the <code>self</code> view (or does nothing if no parent) with
   * a request following the rules the caller sent through
   * {@link #requestParentDisallowInterceptFromSelf} and {@link #requestSelfDisallowInterceptFromChild}.
   */
  public void callParentDisallowIntercept(View self) {
    ViewParent parent = self.getParent();
    if (parent != null) {
      // The parent is told to stop intercepting if either this view or a child asked.
      parent.requestDisallowInterceptTouchEvent(selfRequestsParentDisallowIntercept || childRequestsSelfDisallowIntercept);
    }
  }
}
