/*
 * Lays out children at float locations given relative to its content area. Each child is placed on
 * an integer rectangle, and NativeWidget children are told where their content lies inside that
 * rectangle.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view-side implementation of Frame.
 */
public class FramePartView extends NativeWidgetViewGroup {
  public static final boolean CRAZY_EXTENT_MODE = false;

  public static class LayoutParams extends ViewGroup.LayoutParams {
    public final RectF location;
    /**
     * The integer rectangle, in this frame's coordinates, on which the child is laid out.
     */
    public Rect derivedExtent;
    public boolean matchParentExtent;

    public LayoutParams(RectF location, boolean matchParentExtent) {
      super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.location = new RectF();
      this.derivedExtent = new Rect();
      this.location.set(location);
      this.matchParentExtent = matchParentExtent;
    }
  }

  public FramePartView(Context context, NativeBodyContext nbContext) {
    super(context, nbContext);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      // Each child is measured with the frame's own specs; its final bounds come from onLayout.
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  private final RectF tempRect = new RectF();

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      // Every child must carry FramePartView.LayoutParams, or this cast fails.
      LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
      Rect derivedExtent = layoutParams.derivedExtent;
      RectF location = layoutParams.location;
      RectF contentArea = getContentArea();
      // Compute an integer rectangle that approximates "location".
      if (derivedExtent.isEmpty()) {
        // Derive an extent only if it hasn't already been populated.
        if (layoutParams.matchParentExtent) {
          derivedExtent.set(0, 0, getWidth(), getHeight());
        } else {
          tempRect.set(layoutParams.location);
          tempRect.offset(contentArea.left, contentArea.top);
          tempRect.roundOut(derivedExtent);
        }
      }
      // Example: location (10.5, 20.25, 50.5, 60.75) with content origin (5, 5) rounds out to
      // extent (15, 25, 56, 66), so the child's content area is (0.5, 0.25, 40.5, 40.75).
      if (child instanceof NativeWidget) {
        ((NativeWidget) child).setContentArea(
            location.left + contentArea.left - derivedExtent.left,
            location.top + contentArea.top - derivedExtent.top,
            location.right + contentArea.left - derivedExtent.left,
            location.bottom + contentArea.top - derivedExtent.top);
      }
      child.layout(derivedExtent.left, derivedExtent.top, derivedExtent.right, derivedExtent.bottom);
      // Cleared so that the next pass derives the extent again from the current location and
      // content area.
      derivedExtent.setEmpty();
    }
  }
}
