/*
 * Combines two disallow-intercept requests and forwards their OR to the view's parent: one the
 * view makes for itself, and one a child makes of it. An ACTION_DOWN passed to onTouchEvent clears
 * both flags, so each gesture starts with interception allowed until a request sets a flag again.
 * callParentDisallowIntercept then passes the combined value on.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class DisallowInterceptHelper {
  public boolean selfRequestsParentDisallowIntercept;
  public boolean childRequestsSelfDisallowIntercept;

  public void onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      selfRequestsParentDisallowIntercept = childRequestsSelfDisallowIntercept = false;
    }
  }

  public void requestParentDisallowInterceptFromSelf(boolean disallowIntercept) {
    selfRequestsParentDisallowIntercept = disallowIntercept;
  }

  public void requestSelfDisallowInterceptFromChild(boolean disallowIntercept) {
    childRequestsSelfDisallowIntercept = disallowIntercept;
  }

  public void callParentDisallowIntercept(View view) {
    ViewParent parent = view.getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(
          selfRequestsParentDisallowIntercept || childRequestsSelfDisallowIntercept);
    }
  }
}
