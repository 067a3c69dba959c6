/*
 * Places each child at a rectangle from its LayoutParams, offset by this view's own content area.
 * In onLayout a child's extent is either the whole frame or its location rounded out to pixels. A
 * NativeWidget child is told through setContentArea where its location sits inside that extent.
 * The child is then laid out at the extent. The extent is cleared afterwards, so every pass
 * derives it again.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class FramePartView extends NativeWidgetViewGroup {
  private final RectF tempRect = new RectF();

  public static class LayoutParams extends ViewGroup.LayoutParams {
    public final RectF location = new RectF();
    public Rect derivedExtent = new Rect();
    public boolean matchParentExtent;

    public LayoutParams(RectF location, boolean matchParentBounds) {
      super(WRAP_CONTENT, WRAP_CONTENT);
      this.location.set(location);
      this.matchParentExtent = matchParentBounds;
    }
  }

  public FramePartView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      View child = getChildAt(i);
      // Each child gets this view's own measure specs unchanged; actual placement comes only from
      // onLayout.
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      View child = getChildAt(i);
      LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

      Rect derivedExtent = layoutParams.derivedExtent;
      RectF location = layoutParams.location;
      RectF contentArea = getContentArea();

      // Set up the extent.
      if (derivedExtent.isEmpty()) {
        if (layoutParams.matchParentExtent) {
          derivedExtent.set(0, 0, getWidth(), getHeight());
        } else {
          tempRect.set(layoutParams.location);
          // Locations are relative to the content area, so they shift by its top-left corner. For
          // example, location (10, 20, 110, 70) with the content area at (5, 5) rounds out to
          // extent (15, 25, 115, 75).
          tempRect.offset(contentArea.left, contentArea.top);
          tempRect.roundOut(derivedExtent);
        }
      }

      // Do crazy extent mode
      if (CRAZY_EXTENT_MODE) {
        // When the flag is set, each extent grows by 0 to 255 pixels horizontally and vertically.
        // The amounts come from the low and next byte of the LayoutParams hash code. The content
        // area passed below subtracts the extent's corner, so the content stays at its location.
        derivedExtent.inset(-(layoutParams.hashCode() & 0xFF), -((layoutParams.hashCode() >> 8) & 0xFF));
      }

      // Inform this child of its location.
      if (child instanceof NativeWidget) {
        ((NativeWidget) child).setContentArea(
            /* Desired location within the parent */
            location.left + contentArea.left - /* Offset for extent */ derivedExtent.left,
            location.top + contentArea.top - derivedExtent.top,
            location.right + contentArea.left - derivedExtent.left,
            location.bottom + contentArea.top - derivedExtent.top);
      }

      // Layout this child. The position should be relative to the parent.
      child.layout(derivedExtent.left, derivedExtent.top, derivedExtent.right, derivedExtent.bottom);

      // Setting extent to empty will cause it to be re-computed on the next pass.
      derivedExtent.setEmpty();
    }
  }

  public static boolean CRAZY_EXTENT_MODE = false;
}
