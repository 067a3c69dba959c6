/*
 * Swaps a view's background for a highlight drawable during touches, then restores the previous
 * background and padding. A press posts highlightAction after a short delay. A release forces the
 * highlight if it has not appeared yet, and keeps it for a minimum time before unhighlighting.
 * Moving outside the view's screen bounds, or a cancel, drops the highlight at once.
 */
package com.google.apps.dots.android.app.widget;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.currentsdev.R;

/**
 * Makes a background Drawable temporarily appear on every touch.
 */
public class HighlightTouchListener implements View.OnTouchListener {

  /**
   * Milliseconds between ACTION_DOWN and showing the highlight.
   */
  private static final int HIGHLIGHT_DELAY = 30;
  /**
   * Minimum milliseconds the highlight stays visible once shown, so even a fast tap produces a
   * visible flash.
   */
  private static final int MIN_UNHIGHLIGHT_DURATION = 50;

  private final View view;
  private final Drawable highlightBackground;
  private Drawable unselectedBackground;
  private int leftPadding;
  private int topPadding;
  private int rightPadding;
  private int bottomPadding;

  private long highlightTime;

  private boolean highlighted;
  private boolean touched;

  /**
   * Screen bounds of the view, captured once after layout. It is null until then, and
   * isEventInView treats null as inside.
   */
  private Rect viewDimensions;

  public HighlightTouchListener(View view, Drawable highlightBackground) {
    this.view = view;
    this.highlightBackground = highlightBackground;
    // Posted so that the location and measured size are read after the view has been laid out, not
    // during construction.
    view.post(new Runnable() {
      @Override
      public void run() {
        int[] location = new int[2];
        HighlightTouchListener.this.view.getLocationOnScreen(location);
        viewDimensions = new Rect(location[0], location[1],
            location[0] + HighlightTouchListener.this.view.getMeasuredWidth(),
            location[1] + HighlightTouchListener.this.view.getMeasuredHeight());
      }
    });
  }

  public HighlightTouchListener(View view, boolean dark) {
    this(view, dark ? new ColorDrawable(view.getResources().getColor(R.color.highlight_dark))
        : new ColorDrawable(view.getResources().getColor(R.color.highlight_light)));
  }

  private boolean isEventInView(MotionEvent event) {
    // Compares raw screen coordinates against the cached bounds, with edges inclusive. The bounds
    // are not refreshed if the view later moves.
    return viewDimensions == null || event.getRawX() >= viewDimensions.left
        && event.getRawX() <= viewDimensions.right && event.getRawY() >= viewDimensions.top
        && event.getRawY() <= viewDimensions.bottom;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touched = true;
        v.removeCallbacks(unhighlightAction);
        v.postDelayed(highlightAction, HIGHLIGHT_DELAY);
        break;
      case MotionEvent.ACTION_UP:
        v.removeCallbacks(highlightAction);
        // touched is still true only if no move outside the view or cancel cleared it, so a tap
        // released before the delay still shows the highlight. If highlightAction already ran,
        // highlight does nothing.
        if (touched) {
          highlight();
          touched = false;
        }
        // The time remaining of the minimum display. Highlighted at 1000 ms and released at 1020
        // ms gives 1000+50-1020 = 30 ms of waiting, while a highlight forced just above gives the
        // full 50.
        long unhighlightDelay = highlightTime + MIN_UNHIGHLIGHT_DURATION
            - SystemClock.uptimeMillis();
        if (unhighlightDelay > 0) {
          v.postDelayed(unhighlightAction, unhighlightDelay);
        } else {
          unhighlight();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (!isEventInView(event)) {
          v.removeCallbacks(highlightAction);
          unhighlight();
          touched = false;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        v.removeCallbacks(highlightAction);
        v.removeCallbacks(unhighlightAction);
        unhighlight();
        touched = false;
        break;
    }
    // Returning false leaves the event unconsumed, so the view's own click and touch handling
    // still run.
    return false;
  }

  protected void highlight() {
    if (!highlighted) {
      leftPadding = view.getPaddingLeft();
      topPadding = view.getPaddingTop();
      rightPadding = view.getPaddingRight();
      bottomPadding = view.getPaddingBottom();
      unselectedBackground = view.getBackground();
      // Setting a background drawable can replace the view's padding with the drawable's own, so
      // the saved padding is reapplied.
      view.setBackgroundDrawable(highlightBackground);
      view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
      highlightTime = SystemClock.uptimeMillis();
      highlighted = true;
    }
  }

  protected void unhighlight() {
    if (highlighted) {
      // The saved background is restored only if the highlight is still the current background, so
      // a background set by other code during the press is kept.
      if (view.getBackground() == highlightBackground) {
        view.setBackgroundDrawable(unselectedBackground);
      }
      unselectedBackground = null;
      view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
      highlighted = false;
    }
  }

  private Runnable highlightAction = new Runnable() {
    @Override
    public void run() {
      highlight();
    }
  };

  private Runnable unhighlightAction = new Runnable() {
    @Override
    public void run() {
      unhighlight();
    }
  };
}
