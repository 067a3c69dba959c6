package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * A {@link StateTrackingOnScrollListener} that temporarily pauses the background task queues
 * while the list is scrolling.
 */
public class JankBustinOnScrollListener extends StateTrackingOnScrollListener {
  private final static Logd LOGD = Logd.get(JankBustinOnScrollListener.class);

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Every scroll callback while moving renews the pause, so queues resume only after scrolling
    // stops.
    if (isScrolling()) {
      LOGD.v("Bustin the jank!");
      DotsAsyncTask.pauseQueuesTemporarily();
    }
  }
}
