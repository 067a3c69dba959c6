package com.google.apps.dots.android.currents.animation;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.widget.StateTrackingOnScrollListener;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * An on-scroll listener for list views which animates rows as they scroll into view.
 */
public class ListViewRowAnimator extends StateTrackingOnScrollListener {
  private Set<Long> animated = Sets.newHashSet();
  private Rect tmpRect = new Rect();
  private boolean isFirstAnimation = true;
  /**
   * Rows at or after this position animate. Starting at Integer.MIN_VALUE makes the first call
   * always reset it.
   */
  private int animateBelowPosition = Integer.MIN_VALUE;
  private float animationOffsetPx = DotsDepend.util().getPixelsFromDips(50);

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // No row animations run below Ice Cream Sandwich.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return;
    }

    if (totalItemCount == 0 || visibleItemCount == 0) {
      return;
    }
    if (animateBelowPosition < firstVisibleItem - 1 || !isScrolling()) {
      // If we're skipping over visible items (scroll position was changed some other way)
      // or if we're not scrolling, reset animateBelowPosition to effectively disable animations.
      animateBelowPosition = firstVisibleItem + visibleItemCount;
    }
    final ListAdapter adapter = view.getAdapter();
    for (int i = 0; i < visibleItemCount; i++) {
      int position = firstVisibleItem + i;
      if (position >= animateBelowPosition) {
        Long itemId = adapter.getItemId(position);
        // Each id animates at most once, even if its row scrolls out and back in.
        if (!animated.contains(itemId)) {
          View child = view.getChildAt(i);
          animateView(child, itemId, position);
        }
      }
    }

    // Only on the first pass, prepare the list's clipping for the slide animation.
    if (isFirstAnimation) {
      AnimationUtil.setClipChildrenForSlideAnimation(view);
      isFirstAnimation = false;
    }
  }

  private void animateView(View view, Long itemId, int position) {
    // Only tabloid rows animate, one tile at a time. Any other row view is left as is.
    if (view instanceof TabloidView) {
      TabloidView tabloidView = (TabloidView) view;
      // Animate each of its tabloid tiles.
      for (int i = 0; i < tabloidView.getChildCount(); i++) {
        // Here we compute a composite id for the tabloid tile, which is a combination of its index
        // and the tabloid's row id.
        long tabloidTileId = Objects.hashCode(i, itemId);
        if (!animated.contains(tabloidTileId)) {
          view = tabloidView.getChildAt(i);
          // Only tiles currently on screen animate; tiles still off screen are retried on a later
          // scroll.
          if (view.getGlobalVisibleRect(tmpRect)) {
            AnimationUtil.setClipChildrenForSlideAnimation(tabloidView);
            AnimationUtil.slideInFromBottom(view, animationOffsetPx);
            animated.add(tabloidTileId);
            // Raising the threshold to this row keeps earlier rows from animating while the rest
            // of this row can still animate.
            animateBelowPosition = Math.max(position, animateBelowPosition);
          }
        }
      }
    }
  }
}
