package com.google.apps.dots.android.app.animation;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.widget.StateTrackingOnScrollListener;
import com.google.apps.dots.android.app.widget.TabloidView;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Applies a row-slide animation to a {@link android.widget.ListView} on each of its rows when it gets updated with new
 * data.
 */
public class ListViewRowAnimator extends StateTrackingOnScrollListener {
  /**
   * Holds adapter item ids and per-tile keys. It is never cleared, so each entry animates at most
   * once for the life of this listener.
   */
  private Set<Long> animated = Sets.newHashSet();
  private Rect tmpRect = new Rect();
  private boolean isFirstAnimation = true;
  private int animateBelowPosition = Integer.MIN_VALUE;
  private float animationOffsetPx = DotsDepend.getInstance(AndroidUtil.class).getPixelsFromDips(50);

  @Override
  public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Runs only on Ice Cream Sandwich or later, and only when the list has items and at least one
    // visible row.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && totalItemCount != 0
        && visibleItemCount != 0) {
      // Resets when the threshold fell more than one row behind, or when not scrolling, so rows
      // already on screen don't animate. Example: firstVisibleItem 10 and 5 visible rows give a
      // threshold of 15.
      if (animateBelowPosition < firstVisibleItem - 1 || !isScrolling()) {
        // We missed an update, so start animating from here, or we aren't scrolling.
        animateBelowPosition = firstVisibleItem + visibleItemCount;
      }
      ListAdapter adapter = listView.getAdapter();

      // Loop through all of the visible rows and try to animate each one.
      // We keep track of what we have already animated and so this call is idempotent.
      for (int i = 0; i < visibleItemCount; i++) {
        int currentAdapterPosition = firstVisibleItem + i;
        // Only animate if we have passed animateBelowPosition. This prevents double animation.
        if (currentAdapterPosition >= animateBelowPosition) {
          Long itemId = adapter.getItemId(currentAdapterPosition);
          if (!animated.contains(itemId)) {
            View uiView = listView.getChildAt(i);
            animateView(uiView, itemId, currentAdapterPosition);
          }
        }
      }

      // A view sliding into position must not be clipped by the list; this is only set once.
      if (isFirstAnimation) {
        AnimationUtil.setClipChildrenForSlideAnimation(listView);
        isFirstAnimation = false;
      }
    }
  }

  /**
   * Only TabloidView rows animate. Other views are neither animated nor recorded, so they are
   * checked again on every scroll.
   */
  private void animateView(View uiView, Long itemId, int itemPosition) {
    if (uiView instanceof TabloidView) {
      TabloidView tabloidView = (TabloidView) uiView;
      for (int tileIdx = 0; tileIdx < tabloidView.getChildCount(); tileIdx++) {
        // The key combines tile index and row id, so each tile in a row animates once.
        long tileItemId = Objects.hashCode(tileIdx, itemId);
        if (animated.contains(tileItemId)) {
          continue;
        }
        View tileView = tabloidView.getChildAt(tileIdx);
        // Tiles not on screen are skipped and stay eligible on a later scroll.
        boolean visible = tileView.getGlobalVisibleRect(tmpRect);
        if (visible) {
          AnimationUtil.setClipChildrenForSlideAnimation(tabloidView);
          AnimationUtil.slideInFromBottom(tileView, animationOffsetPx);
          animated.add(tileItemId);
          // Increase the range of animated position to avoid double animation.
          animateBelowPosition = Math.max(itemPosition, animateBelowPosition);
        }
      }
    }
  }
}
