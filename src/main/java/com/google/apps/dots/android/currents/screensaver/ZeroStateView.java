package com.google.apps.dots.android.currents.screensaver;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Random;

/**
 * The label the screensaver shows when it has nothing else to show. So as not to burn into the
 * screen, it starts in the middle of its parent and moves to a random place there every so often.
 */
public class ZeroStateView extends TextView {
  private static final long MOVE_INTERVAL_MS = 60 * 1000;

  private final Random random = new Random();
  private boolean centerOnLayout;
  private final Runnable move = new Runnable() {
    @Override
    public void run() {
      place(random.nextFloat(), random.nextFloat());
      postDelayed(this, MOVE_INTERVAL_MS);
    }
  };

  public ZeroStateView(Context context) {
    super(context);
  }

  /** Puts the label back in the middle of its parent, and restarts the moves from there. */
  public void reset() {
    removeCallbacks(move);
    centerOnLayout = true;
    requestLayout();
    postDelayed(move, MOVE_INTERVAL_MS);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (centerOnLayout) {
      centerOnLayout = false;
      place(0.5f, 0.5f);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(move);
    super.onDetachedFromWindow();
  }

  /** Moves the label to the given fractions of the room its parent leaves it on each axis. */
  private void place(float fractionX, float fractionY) {
    View parent = (View) getParent();
    if (parent != null) {
      setTranslationX(fractionX * Math.max(0, parent.getWidth() - getWidth()));
      setTranslationY(fractionY * Math.max(0, parent.getHeight() - getHeight()));
    }
  }
}
