package com.google.apps.dots.android.dotslib.widget.magazines;

/**
 * A native magazine-specific widget.
 */
public interface NativeWidget {
  /**
   * This fires whenever the enclosing NativeWidgetParent's layout transform changes.
   */
  public void onTransformChanged();

  /**
   * Returns true if loading is done for this widget and all its children.
   */
  public boolean isLoadComplete();

  /**
   * Describes the area that this part occupies relative to the nearest
   * NativeWidget ancestor's layout transform.
   */
  public void setContentArea(float left, float top, float right, float bottom);

}
