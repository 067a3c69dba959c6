/*
 * A FrameLayout for tile actions that draws a separator line along its top edge. processDrawables
 * must be called on its content to restyle it. That call walks the view tree recursively, wrapping
 * each Button's left compound drawable in a TileActionIconDrawable and tinting each ProgressBar's
 * indeterminate drawable with the normal filter.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.drawable.TileActionIconDrawable;

/**
 * Container for tile actions, drawn with a hairline at the top.
 */
public class TileActionViewBase extends FrameLayout {

  /**
   * Shared by all instances and created by the first one, so its color comes from that instance's
   * resources.
   */
  private static Paint hairlinePaint;

  public TileActionViewBase(Context context) {
    this(context, null);
  }

  public TileActionViewBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TileActionViewBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Full parent width and content height.
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    if (hairlinePaint == null) {
      hairlinePaint = new Paint();
      hairlinePaint.setColor(getResources().getColor(R.color.tile_action_hairline_color));
    }
    // Needed so that onDraw runs and the separator line gets painted.
    setWillNotDraw(false);
  }

  /**
   * Only direct Buttons and ProgressBars are processed; other ViewGroups are searched recursively,
   * and any other views are skipped.
   */
  protected void processDrawables(ViewGroup viewGroup) {
    int count = viewGroup.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof Button) {
        processButtonDrawables((Button) child);
      } else if (child instanceof ProgressBar) {
        processProgressBarDrawables((ProgressBar) child);
      } else if (child instanceof ViewGroup) {
        processDrawables((ViewGroup) child);
      }
    }
  }

  private void processButtonDrawables(Button button) {
    Drawable[] oldDrawables = button.getCompoundDrawables();
    // Only the left drawable (index 0) is wrapped; the top, right and bottom drawables are passed
    // back unchanged. A button with no left drawable is left untouched.
    if (oldDrawables[0] != null) {
      Drawable drawable = new TileActionIconDrawable(getResources(), oldDrawables[0]);
      button.setCompoundDrawablesWithIntrinsicBounds(drawable, oldDrawables[1], oldDrawables[2],
          oldDrawables[3]);
    }
  }

  private void processProgressBarDrawables(ProgressBar progressBar) {
    Drawable drawable = progressBar.getIndeterminateDrawable();
    // mutate() gives this bar its own drawable state, so the color filter does not spread to other
    // users of the same drawable.
    drawable.mutate().setColorFilter(TileActionIconDrawable.getNormalFilter(getResources()));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Draw a hairline separator at the top of the tile action.
    canvas.drawLine(0, 0, getWidth(), 0, hairlinePaint);
  }
}
