/*
 * Shows a text label inside a FrameLayout; reset puts its gravity back to centre, whatever it was
 * set to before.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The label the screensaver shows when it has nothing else to show.
 */
public class ZeroStateView extends TextView {

  public ZeroStateView(Context context) {
    super(context);
  }

  /** Puts the label back in the middle of its parent. */
  public void reset() {
    ((FrameLayout.LayoutParams) getLayoutParams()).gravity = Gravity.CENTER;
    // Writing the layout params field in place does not lay the view out again by itself, so
    // requestLayout is needed for the new gravity to apply. The cast also requires the parent to
    // be a FrameLayout.
    requestLayout();
  }
}
