/*
 * Animates expanding and collapsing groups. Just before a group changes, it snapshots the whole
 * list into a bitmap. The list then relays out, and a slice of the snapshot is painted over the
 * new layout while the slice slides or shrinks. expandGroup and collapseGroup record pixel
 * positions and schedule an animation. The next layoutChildren reads the post-change positions and
 * starts a CollapseAnimation or ExpandAnimation on the list itself. Each frame rewrites the shared
 * animateBitmap* fields and, for collapse, the child translations, then invalidates so draw
 * overlays the slice. Any new expand, collapse or disabling first cancels a running animation and
 * clears translations.
 */
package com.google.apps.dots.android.currents.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;

/**
 * An ExpandableListView which smoothly animates the expansion and collapse of ListGroupItems.
 * TODO: Consider making this generalizable to all ListViews.
 */
public class AnimatedExpandableListView extends ExpandableListView {

  // A decent guess for the duration and the offset needed to pause background threads to minimize animation jank.
  private static final long ANIMATION_DURATION_MS = 250;
  private boolean enableAnimateExpandCollapse = true;
  /**
   * Group being expanded or collapsed; for collapse, its view's new bottom sets the scroll
   * correction.
   */
  private int animatingGroupIndex;
  /**
   * Group right after the animating one; its view is the first that moves.
   */
  private int movingGroupIndex;
  /**
   * Y where the following content began before the change: the group view's bottom for expand, or
   * the next group's top for collapse (the list height when that group is off screen).
   */
  private int animateStartTop;
  /**
   * Y where that content ends up: the next group's new top after an expand layout, or the group
   * view's old bottom for collapse.
   */
  private int animateEndTop;

  /**
   * Top of the slice copied from the snapshot; it stays fixed for the whole animation.
   */
  private int animateBitmapSrcTop;
  /**
   * Slice height; constant during expand, shrinking to zero during collapse.
   */
  private int animateBitmapDrawHeight;
  /**
   * Draw position of the slice, interpolated each frame from the start top to the end top.
   */
  private int animateBitmapDrawStartTop;
  private int animateBitmapDrawTop;
  private int animateBitmapDrawEndTop;

  /**
   * First child index shifted during collapse; earlier children only take the scroll correction.
   */
  private int animateViewIndexStart;
  /**
   * How far the collapsed group's view moved in the relayout; every child starts offset by its
   * negative and settles at zero.
   */
  private int overallAnimationOffset;

  /**
   * Snapshot of the whole list, reused while the view size stays the same.
   */
  private Bitmap bitmap;
  private Rect bitmapSrcRect;
  private Rect bitmapDstRect;
  private Paint paint;

  private enum AnimationType {
    NONE, EXPAND, COLLAPSE;
  }

  /**
   * Set by expandGroup or collapseGroup and consumed by the next layoutChildren, once the new
   * positions are known.
   */
  private AnimationType scheduledAnimation = AnimationType.NONE;
  /**
   * Not NONE from the start of an animation until its final frame; draw overlays the slice only in
   * that span.
   */
  private AnimationType runningAnimation = AnimationType.NONE;

  public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bitmapSrcRect = new Rect();
    bitmapDstRect = new Rect();
    paint = new Paint();
  }

  public AnimatedExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    bitmapSrcRect = new Rect();
    bitmapDstRect = new Rect();
    paint = new Paint();
  }

  public AnimatedExpandableListView(Context context) {
    super(context);
    bitmapSrcRect = new Rect();
    bitmapDstRect = new Rect();
    paint = new Paint();
  }

  /**
   * Whether the platform supports view translation (API level 11 and up).
   */
  private boolean supportsAnimation() {
    return Build.VERSION.SDK_INT >= 11;
  }

  /**
   * Whether expand / collapse animation is both enabled and supported.
   */
  public boolean canAnimateExpandCollapse() {
    return enableAnimateExpandCollapse && supportsAnimation();
  }

  public void setAnimateExpandCollapse(boolean animate) {
    enableAnimateExpandCollapse = animate;
    if (!animate) {
      // Disabling clears any running overlay and translations at once.
      cancelAnimation();
    }
  }

  /**
   * Hook collapse into this class so we always have access to hook layout events.
   */
  @Override
  public boolean collapseGroup(int groupPosition) {
    // Now prepare to draw colliding views until the animation completes.
    boolean willAnimate = false;
    // Cancelling first keeps the overlay and leftover translations out of the snapshot.
    cancelAnimation();
    if (canAnimateExpandCollapse() && isGroupExpanded(groupPosition)) {
      getExpandableListAdapter();
      // Capture this before the change occurs.
      int animateViewIndex = getGroupViewIndex(groupPosition);
      View theAnimateView = getChildAt(animateViewIndex);
      // The following group's view may be off screen; getChildAt then returns null for the
      // out-of-range index.
      int movingIndex = groupPosition + 1;
      int movingViewIndex = getGroupViewIndex(movingIndex);
      View moveView = getChildAt(movingViewIndex);
      if (theAnimateView != null) {
        pauseBackgroundThreads();
        capture();
        // This is the place where items will collide.
        animateStartTop = (moveView == null) ? getHeight() : moveView.getTop();
        // The moving view should end its translation here.
        animateEndTop = theAnimateView.getBottom();
        animatingGroupIndex = groupPosition;
        movingGroupIndex = movingIndex;
        willAnimate = true;
      }
    }
    // Collapse is scheduled only if super reports a change; if capture could not run because the
    // list had zero size, bitmap is null and layoutChildren starts nothing.
    boolean retVal = super.collapseGroup(groupPosition);
    if (retVal && willAnimate) {
      scheduledAnimation = AnimationType.COLLAPSE;
    }
    return retVal;
  }

  public boolean isAnimating() {
    return runningAnimation != AnimationType.NONE;
  }

  @Override
  public boolean expandGroup(int groupPosition) {
    boolean retVal = super.expandGroup(groupPosition);
    // Cancel any in-progress animation.
    cancelAnimation();
    if (retVal && canAnimateExpandCollapse()) {
      // Capture this before the change occurs.
      ExpandableListAdapter adapter = getExpandableListAdapter();
      // Despite its name, this is the expanded group's own view; its bottom is where the newly
      // shown children begin.
      int moveViewIndex = getGroupViewIndex(groupPosition);
      int movingIndex = groupPosition + 1;
      // The view that will be clashing is the one moving.
      View moveView = getChildAt(moveViewIndex);
      // The last group never animates, since no group below it moves into place.
      if (moveView != null && movingIndex < adapter.getGroupCount()) {
        pauseBackgroundThreads();
        capture();
        animateStartTop = moveView.getBottom();
        animatingGroupIndex = groupPosition;
        movingGroupIndex = movingIndex;
        scheduledAnimation = AnimationType.EXPAND;
      }
    }
    return retVal;
  }

  @SuppressLint("NewApi")
  private void cancelAnimation() {
    if (isAnimating()) {
      clearAnimation();
      runningAnimation = AnimationType.NONE;
      // isAnimating can only be true after an animation started, which needs supportsAnimation, so
      // setTranslationY runs only on API 11 and up.
      for (int i = 0; i < getChildCount(); i++) {
        getChildAt(i).setTranslationY(0);
      }
      invalidate();
    }
  }

  @SuppressLint("NewApi")
  @Override
  protected void attachViewToParent(View child, int index, android.view.ViewGroup.LayoutParams params) {
    // Recycled views can be reattached still carrying a translation from an earlier animation.
    if (supportsAnimation()) {
      // Reset any translation left over from a previous animation.
      child.setTranslationY(0);
    }
    super.attachViewToParent(child, index, params);
  }

  @Override
  protected void layoutChildren() {
    super.layoutChildren();

    // Example: group bottom 200, list height 800, next group's new top 600. The snapshot slice
    // from y 200 to 800 is drawn at 200 and slides down to 600, uncovering the new children. If
    // the next group is now off screen, the slice slides to the list height instead.
    if (scheduledAnimation == AnimationType.EXPAND && bitmap != null) {
      scheduledAnimation = AnimationType.NONE;
      int moveViewIndex = getGroupViewIndex(movingGroupIndex);
      View moveView = getChildAt(moveViewIndex);
      runningAnimation = AnimationType.EXPAND;
      animateEndTop = (moveView == null) ? getHeight() : moveView.getTop();
      animateBitmapSrcTop = animateStartTop;
      animateBitmapDrawStartTop = animateStartTop;
      animateBitmapDrawEndTop = animateEndTop;
      animateBitmapDrawHeight = bitmap.getHeight() - animateStartTop;
      startAnimation(new ExpandAnimation());
    }

    if (scheduledAnimation == AnimationType.COLLAPSE && bitmap != null) {
      scheduledAnimation = AnimationType.NONE;
      animateBitmapSrcTop = animateEndTop;
      animateBitmapDrawStartTop = animateBitmapSrcTop;
      animateBitmapDrawEndTop = animateBitmapDrawStartTop;
      // Example: group bottom was 200 and the next group's top was 500. The 300 px of hidden
      // children are copied from y 200 and drawn over the gap. They shrink while the following
      // views, already laid out at 200, start shifted down by 300.
      animateBitmapDrawHeight = animateStartTop - animateEndTop;
      int animateViewIndex = getGroupViewIndex(animatingGroupIndex);
      View theAnimateView = getChildAt(animateViewIndex);
      if (theAnimateView != null) {
        runningAnimation = AnimationType.COLLAPSE;
        // If the relayout moved the group view from 200 to 150, scrollHeight is -50. The slice
        // target becomes 150, and every child starts 50 px lower, at its old place.
        int scrollHeight = theAnimateView.getBottom() - animateEndTop;
        overallAnimationOffset = scrollHeight;
        animateBitmapDrawEndTop += scrollHeight;
        animateViewIndexStart = getGroupViewIndex(movingGroupIndex);
        startAnimation(new CollapseAnimation());
      }
    }
    // Reset on every layout pass, including passes that start nothing.
    animateBitmapDrawTop = animateBitmapDrawStartTop;
  }

  private void pauseBackgroundThreads() {
    // Pauses for 260 ms, the animation length plus a 10 ms margin.
    DotsAsyncTask.pauseQueuesTemporarily(ANIMATION_DURATION_MS + 10);
  }

  /**
   * Gets the child view index of the given group.
   */
  private int getGroupViewIndex(int groupPosition) {
    // Example: one header, flat position 7, first visible 4 gives child index 4. The result can
    // fall outside the children when the group is off screen.
    int firstPosition = getFirstVisiblePosition();
    long packed = getPackedPositionForGroup(groupPosition);
    int flatListPosition = getFlatListPosition(packed);
    return getHeaderViewsCount() + flatListPosition - firstPosition;
  }

  private void capture() {
    // The bitmap is reallocated only when the size changed; a zero-sized list leaves it null.
    if (bitmap != null && (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight())) {
      bitmap.recycle();
      bitmap = null;
    }
    if (bitmap == null) {
      if (getWidth() == 0 || getHeight() == 0) {
        return;
      }
      bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }
    Canvas canvas = new Canvas(bitmap);
    // Goes through this class's draw, which adds no overlay here because no animation is running.
    draw(canvas);
  }

  private void drawBitmap(Canvas canvas) {
    // Source and destination share one height, so the slice is copied unscaled and only its
    // vertical position changes; a zero height draws nothing.
    bitmapSrcRect.left = 0;
    bitmapSrcRect.right = bitmap.getWidth();
    bitmapSrcRect.top = animateBitmapSrcTop;
    bitmapSrcRect.bottom = bitmapSrcRect.top + animateBitmapDrawHeight;
    bitmapDstRect.left = 0;
    bitmapDstRect.right = bitmap.getWidth();
    bitmapDstRect.top = animateBitmapDrawTop;
    bitmapDstRect.bottom = bitmapDstRect.top + animateBitmapDrawHeight;
    canvas.drawBitmap(bitmap, bitmapSrcRect, bitmapDstRect, paint);
  }

  @Override
  public void draw(Canvas canvas) {
    // The overlay is drawn after the children so it covers them.
    super.draw(canvas);
    if (isAnimating() && bitmap != null) {
      drawBitmap(canvas);
    }
  }

  private class CollapseAnimation extends Animation {

    public CollapseAnimation() {
      setDuration(ANIMATION_DURATION_MS);
    }

    @SuppressLint("NewApi")
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // The slice height and the following views' shift both fall from start minus end to 0 as
      // time runs. The scroll correction decays the same way.
      float toApply = (animateStartTop - animateEndTop) * (1.0f - interpolatedTime);
      float toApplyOverall = -overallAnimationOffset * (1.0f - interpolatedTime);
      animateBitmapDrawHeight = (int) Math.floor(toApply);
      animateBitmapDrawTop =
          Math.round(animateBitmapDrawStartTop + (animateBitmapDrawEndTop - animateBitmapDrawStartTop)
              * interpolatedTime);
      // The final frame forces both shifts to exactly 0 so no rounding residue remains, and ends
      // the overlay.
      if (interpolatedTime >= 1) {
        runningAnimation = AnimationType.NONE;
        toApply = 0;
        toApplyOverall = 0;
      }
      // Children from the moving group down get both shifts; earlier children only the scroll
      // correction.
      for (int i = animateViewIndexStart; i < getChildCount(); i++) {
        getChildAt(i).setTranslationY(toApply + toApplyOverall);
      }
      if (overallAnimationOffset != 0) {
        for (int i = 0; i < animateViewIndexStart && i < getChildCount(); i++) {
          getChildAt(i).setTranslationY(toApplyOverall);
        }
      }
      invalidate();
    }
  }

  private class ExpandAnimation extends Animation {

    public ExpandAnimation() {
      setDuration(ANIMATION_DURATION_MS);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Expand only moves the slice; child views stay where layout put them and are covered until
      // the slice passes.
      animateBitmapDrawTop =
          Math.round(animateBitmapDrawStartTop + (animateBitmapDrawEndTop - animateBitmapDrawStartTop)
              * interpolatedTime);
      if (interpolatedTime >= 1) {
        runningAnimation = AnimationType.NONE;
      }
      invalidate();
    }
  }
}
