/*
 * NativeWidget views delegate shared behavior to this helper. It computes the transform from a
 * view's coordinates to its outermost ancestor and uses it to measure how much of the view's
 * content area lies on screen. Transform changes and load checks go down to direct NativeWidget
 * children. Clicks, zoom attempts and load completion go up to a direct NativeWidgetParent. The
 * scratch matrix and rectangle are static and shared by every instance, so these methods must be
 * called from one thread.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.app.util.MatrixUtil;
import com.google.apps.dots.android.app.util.RectUtil;

/**
 * Collect common behavior that could be seen as a mix-in for NativeWidget implementors.
 */
class NativeWidgetHelper {
  /**
   * Shared scratch objects; getTransformScale and getFractionOnScreen overwrite them on each call.
   */
  private static Matrix tempMatrix = new Matrix();
  private static RectF tempRectF = new RectF();
  private final View view;
  private final ViewGroup viewGroup;
  private final RectF contentArea = new RectF();
  /**
   * The full display size in pixels, read once in the constructor.
   */
  private final RectF screenRect = new RectF();

  public NativeWidgetHelper(View view) {
    this.view = view;
    this.viewGroup = (view instanceof ViewGroup) ? (ViewGroup) view : null;
    DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
    screenRect.set(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
  }

  /**
   * Writes into output the Matrix that maps the coordinates
   * of the given view to the coordinates of its outermost ancestor.
   */
  public static void getGlobalTransform(View view, Matrix output) {
    output.reset();
    // Each step adds the part's offset in its parent, then the parent's own transform: a
    // NativeWidgetParent applies its own, and any other View subtracts its scroll. For example,
    // top 30 under a parent scrolled down 50 gives a net y of -20. The loop stops at the first
    // parent that is not a View.
    for (View part=view;;) {
      output.postTranslate(part.getLeft(), part.getTop());
      ViewParent parent = part.getParent();
      if (parent != null) {
        if (parent instanceof NativeWidgetParent) {
          ((NativeWidgetParent) parent).applyLayoutToViewCoordsTransform(output);
        } else if (parent instanceof View) {
          output.postTranslate(-((View) parent).getScrollX(), -((View) parent).getScrollY());
        }
      }
      if (!(parent instanceof View)) {
        break;
      }
      part = (View) parent;
    }
  }

  /**
   * A convenience method.
   */
  public final void applyDefaultLayoutToViewCoordsTransform(Matrix output) {
    // Undoes the view's scroll, matching what getGlobalTransform applies for an ordinary parent
    // View.
    output.postTranslate(-view.getScrollX(), -view.getScrollY());
  }

  /**
   * Don't expect to call this too much. Returns the scale percentage of the layout-to-device-pixels
   * transform.
   */
  public static float getTransformScale(View view) {
    getGlobalTransform(view, tempMatrix);
    return MatrixUtil.getMatrixScale(tempMatrix);
  }

  /**
   * Returns 0 if none of this part is visible. 1 if the entire part is visible.
   */
  public float getFractionOnScreen() {
    RectF transformedContentArea = tempRectF;
    Matrix globalTransform = tempMatrix;
    getGlobalTransform(view, globalTransform);
    transformedContentArea.set(contentArea);
    globalTransform.mapRect(transformedContentArea);
    float viewRectArea = RectUtil.areaOf(transformedContentArea);
    float fractionOnScreen = 0;
    // A zero-area content area returns 0 instead of dividing by zero. Otherwise the area is
    // clipped to the screen and compared: a 100x100 area with half off screen gives 5000 / 10000 =
    // 0.5.
    if (viewRectArea > 0f) {
      RectUtil.intersectWith(transformedContentArea, screenRect);
      fractionOnScreen = RectUtil.areaOf(transformedContentArea) / viewRectArea;
    }
    return fractionOnScreen;
  }

  public final void onTransformChanged() {
    if (viewGroup != null) {
      // Only direct children are notified; deeper widgets are reached through their own parents.
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget) {
          ((NativeWidget) child).onTransformChanged();
        }
      }
    }
  }

  /**
   * False as soon as any direct NativeWidget child is incomplete; a view with no such children
   * counts as complete.
   */
  public final boolean isLoadComplete() {
    if (viewGroup != null) {
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget && !((NativeWidget) child).isLoadComplete()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The click is forwarded only to a direct NativeWidgetParent; otherwise nothing happens.
   */
  public final void onUnhandledClick() {
    ViewParent parent = view.getParent();
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onUnhandledClick();
    }
  }

  public final void onZoomAttempt() {
    ViewParent parent = view.getParent();
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onZoomAttempt();
    }
  }

  public final void onLoadComplete() {
    ViewParent parent = view.getParent();
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onLoadComplete();
    }
  }

  public final void setContentArea(float left, float top, float right, float bottom) {
    contentArea.set(left, top, right, bottom);
  }

  /**
   * Returns the helper's own rectangle, so changes by the caller alter the stored area.
   */
  public final RectF getContentArea() {
    return contentArea;
  }
}
