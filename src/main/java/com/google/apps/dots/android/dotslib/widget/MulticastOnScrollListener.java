/*
 * An AbsListView holds one scroll listener; setting this as that listener lets several listeners
 * each receive every scroll-state change and scroll call, with the same arguments.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * An OnScrollListener that passes each call on to every listener added to it, in the order added.
 */
public class MulticastOnScrollListener implements AbsListView.OnScrollListener {
  /**
   * No check for duplicates or nulls: a listener added twice is called twice, and a null entry
   * throws NullPointerException when a callback reaches it.
   */
  private final List<AbsListView.OnScrollListener> listeners = Lists.newArrayList();

  public void add(AbsListView.OnScrollListener listener) {
    listeners.add(listener);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    for (AbsListView.OnScrollListener listener : listeners) {
      listener.onScrollStateChanged(view, scrollState);
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    for (AbsListView.OnScrollListener listener : listeners) {
      listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }
}
