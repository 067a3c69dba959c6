package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.common.base.Supplier;

/**
 * Displays contents as soon as the extent of this part is brought near the viewport.
 */
public class ExpanderView extends NativeWidgetViewGroup {
  private static final ViewGroup.LayoutParams CHILD_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  /**
   * Hysteresis: the child is created below 1.0 and removed only above 1.5. A view resting between
   * the two thresholds keeps its current state instead of being rebuilt on every check.
   */
  private static final float NEAR_SWIPE_DISTANCE = 1.0f;
  private static final float FAR_SWIPE_DISTANCE = 1.5f;

  /**
   * Time interval before content is updated whenever new display parameters become available.
   */
  private static final int UPDATE_EXISTENCE_DELAY = 250;

  private boolean exists;
  // True when we know whether the final destination exists or not, and therefore are able to say
  // whether or not we are loaded.
  private boolean checkedExistsInitially;
  private boolean isLoadComplete;
  private final Supplier<View> supplier;
  private final DelayedRunnable updateExistenceRunnable = new DelayedRunnable(new Handler(), new Runnable() {
    @Override
    public void run() {
      float swipeDistance = nativeWidgetHelper.getSwipeDistanceToScreen();
      if (exists && swipeDistance > FAR_SWIPE_DISTANCE) {
        // The expander holds at most one child, at index 0, and exists tracks whether it is there.
        removeViewAt(0);
        exists = false;
      } else if (!exists && swipeDistance < NEAR_SWIPE_DISTANCE) {
        View expanderChild = supplier.get();
        // The supplier gives no view for a part it could not build; the part is left out.
        if (expanderChild != null) {
          expanderChild.setLayoutParams(CHILD_LAYOUT_PARAMS);
          addView(expanderChild);
          exists = true;
        }
      }
      // nativeWidgetHelper.onLoadComplete() can't be set in the onLoadComplete() callback because
      // checkedExistsInitially may flip to true only after this callback completes.
      if (!checkedExistsInitially) {
        // Runs once, even when no child was created, so an expander far from the screen still
        // reports loaded.
        checkedExistsInitially = true;
        nativeWidgetHelper.onLoadComplete();
      }
    }
  });

  public ExpanderView(Context context, NativeBodyContext nbContext, Supplier<View> supplier) {
    super(context, nbContext);
    this.supplier = supplier;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (exists) {
      View child = getChildAt(0);
      // Child fills this view. Layout coordinates are relative to this view, hence r - l and b -
      // t.
      child.layout(0, 0, r - l, b - t);
      if (child instanceof NativeBodyDotsWidget) {
        RectF contentArea = getContentArea();
        ((NativeBodyDotsWidget) child).setContentArea(contentArea.left, contentArea.top, contentArea.right,
            contentArea.bottom);
      }
    }
    // The first check runs with no delay so that load completion is not held back. Later layouts
    // and transform changes wait UPDATE_EXISTENCE_DELAY.
    updateExistenceRunnable.postDelayed(checkedExistsInitially ? UPDATE_EXISTENCE_DELAY : 0, 2);
  }

  @Override
  public void onTransformChanged() {
    super.onTransformChanged();
    updateExistenceRunnable.postDelayed(checkedExistsInitially? UPDATE_EXISTENCE_DELAY : 0, 2);
  }

  @Override
  public boolean isLoadComplete() {
    // Latched: once true it stays true, even if the child is later removed and rebuilt.
    isLoadComplete = isLoadComplete || (checkedExistsInitially && super.isLoadComplete());
    return isLoadComplete;
  }

  @Override
  public void onUnhandledClick() {
    nativeWidgetHelper.onUnhandledClick();
  }

  @Override
  public void onZoomAttempt() {
    nativeWidgetHelper.onZoomAttempt();
  }

  @Override
  public void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }

  @Override
  public void notify(String eventName, Object... optionalArgs) {
    nativeWidgetHelper.notify(eventName, optionalArgs);
  }
}
