package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * A variant of the Android {@code OnScrollListener} interface that supports queries about
 * the current scroll state.
 */
public abstract class StateTrackingOnScrollListener implements OnScrollListener {
  /**
   * Starts idle, so isScrolling() is false until the first state callback arrives.
   */
  private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

  @Override
  public void onScrollStateChanged(AbsListView v, int scrollState) {
    // Subclasses that override this must call super, or the queries below go stale.
    this.scrollState = scrollState;
  }

  @Override
  public abstract void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                int totalItemCount);

  public boolean isScrolling() {
    return scrollState != OnScrollListener.SCROLL_STATE_IDLE;
  }

  public int getScrollState() {
    return scrollState;
  }
}
