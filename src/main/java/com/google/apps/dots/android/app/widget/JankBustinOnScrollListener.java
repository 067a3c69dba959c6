package com.google.apps.dots.android.app.widget;

import android.widget.AbsListView;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.util.Logd;

/**
 * A scroll listener that temporarily pauses {@link DotsAsyncTask} queues while the user is
 * scrolling, to reduce jank from background work running alongside the UI thread.
 */
public class JankBustinOnScrollListener extends StateTrackingOnScrollListener {

  private static final Logd LOGD = Logd.get(JankBustinOnScrollListener.class);

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Every scroll callback during a scroll renews the pause, so queues stay paused for as long as
    // scrolling lasts.
    if (isScrolling()) {
      LOGD.v("Bustin the jank!");
      DotsAsyncTask.pauseQueuesTemporarily();
    }
  }
}
