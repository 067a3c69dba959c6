/*
 * Decides when a view has fully entered or fully left the screen, and calls onEnterScreen or
 * onExitScreen once per transition. Layout and transform callbacks each repost one delayed check,
 * and so do visibility callbacks when respectVisibility is set. A burst of changes therefore leads
 * to a single later measurement through nativeWidgetHelper. The tracked state starts off-screen
 * and only changes while the window is visible.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.os.Handler;
import android.view.View;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;

public abstract class ActivatorHelper {
  private boolean isOnScreen;
  private final View view;
  private final NativeWidgetHelper nativeWidgetHelper;
  private final boolean respectBoundaries;
  private final boolean respectVisibility;

  // 250ms debounce before checking the on-screen state.
  private static final int TRIGGER_DELAY = 250;
  /**
   * Every callback below posts this runnable. The check runs on the handler of the thread that
   * built this helper.
   */
  private final DelayedRunnable updateOnScreenRunnable = new DelayedRunnable(new Handler(), new Runnable() {
    @Override
    public void run() {
      updateOnScreen();
    }
  });

  public ActivatorHelper(View view, NativeWidgetHelper nativeWidgetHelper, boolean respectBoundaries, boolean respectVisibility) {
    this.view = view;
    this.nativeWidgetHelper = nativeWidgetHelper;
    this.respectBoundaries = respectBoundaries;
    this.respectVisibility = respectVisibility;
  }

  public void onLayout() {
    updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
  }

  public void onVisibilityChanged() {
    if (respectVisibility) {
      updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
    }
  }

  public void onWindowVisibilityChanged() {
    if (respectVisibility) {
      updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
    }
  }

  public void onTransformChanged() {
    updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
  }

  private void updateOnScreen() {
    // We only do this if the window is visible.
    if (view.getWindowVisibility() == View.VISIBLE) {
      // When visibility is ignored, the view counts as visible and only its fraction on screen
      // matters. When it is respected, an invisible view counts as 0% on screen.
      boolean viewVisible = respectVisibility ? nativeWidgetHelper.isVisible() : true;
      float fractionOnScreen = viewVisible ? nativeWidgetHelper.getVisibleFraction(respectBoundaries) : 0;

      // The gap between 1% and 99% keeps the state from flipping on partial visibility. A view
      // that is 50% on screen keeps whatever state it had.
      if (isOnScreen && fractionOnScreen < 0.01f) {
        isOnScreen = false;
        onExitScreen();
      } else if (!isOnScreen && fractionOnScreen > 0.99f) {
        isOnScreen = true;
        onEnterScreen();
      }
    }
  }

  protected void onExitScreen() {}
  protected void onEnterScreen() {}
}
