/*
 * Shared helper that a View-based native widget delegates to. It computes the view's transform up
 * to the window and measures how much of a stored content rectangle is on screen or how far it
 * lies from the screen. It forwards transform and load-completion queries down to NativeWidget
 * children, and forwards clicks, zoom attempts and load completion up to a NativeWidgetParent. The
 * content area set through setContentArea feeds both measurements, which return 0 until it has a
 * positive mapped area. The static scratch Matrix and RectF are shared by every instance without
 * locking, so concurrent calls would overwrite each other's intermediate values.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.EventSupport;

/**
 * Intended as a mix-in for to-be-Natives of View-or-subclass type.
 */
class NativeWidgetHelper {
  
  /**
   * Scratch objects reused across calls and instances to avoid allocation; each use overwrites the
   * previous contents.
   */
  private static Matrix tempMatrix = new Matrix();
  private static RectF tempRectF = new RectF();

  /*
   * The view we shadow for.
   */
  private final View view;

  /*
   * Non-null iff the view we shadow for is a ViewGroup.
   */
  private final ViewGroup viewGroup;

  /*
   * Views-coord bounds of the logical content portion of the view, in Views coords.
   */
  private final RectF contentArea = new RectF();

  /*
   * The rectangle representing the bounds of the screen.
   */
  private final RectF screenRect = new RectF();

  public NativeWidgetHelper(View view) {
    this.view = view;
    this.viewGroup = (view instanceof ViewGroup) ? (ViewGroup) view : null;
    DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
    // Screen bounds are captured once from display metrics at construction and are not updated
    // afterwards.
    screenRect.set(0f, 0f, dm.widthPixels, dm.heightPixels);
  }
  
  /**
   * Walks up the parent chain. Each step appends the view's offset in its parent. A
   * NativeWidgetParent then applies its own layout-to-view mapping, and a plain View parent has
   * its scroll subtracted. The loop stops once the parent is not a View. Example: a child at
   * (10,20) in a parent at (5,5) scrolled by (0,50), under an unscrolled root at the origin, maps
   * by a translation of (15,-25).
   */
  public static void getGlobalTransform(View view, Matrix dst) {
    View part = view;
    dst.reset();
    for (;;) {
      dst.postTranslate(part.getLeft(), part.getTop());
      ViewParent vp = part.getParent();
      if (vp != null) {
        if (vp instanceof NativeWidgetParent) {
          ((NativeWidgetParent) vp).applyLayoutToViewCoordsTransform(dst);
        } else if (vp instanceof View) {
          dst.postTranslate(-((View) vp).getScrollX(), -((View) vp).getScrollY());
        }
      }
      if (!(vp instanceof View)) {
        break;
      }
      part = (View) vp;
    }
  }

  /**
   * Default mapping for a NativeWidgetParent: it only undoes this view's scroll, which matches
   * what getGlobalTransform does for a plain View parent.
   */
  public final void applyDefaultLayoutToViewCoordsTransform(Matrix dst) {
    dst.postTranslate(-view.getScrollX(), -view.getScrollY());
  }

  public static float getTransformScale(View view) {
    getGlobalTransform(view, tempMatrix);
    return MatrixUtil.getMatrixScale(tempMatrix);
  }
  
  public boolean isVisible() {
    return WidgetUtil.isVisible(view);
  }

  /**
   * Divides the visible area by the full mapped area of the content rectangle. With
   * respectClipping, a rounded-out copy of the content area is clipped by the parent, and the
   * result stays empty when there is no parent. Without it, the mapped rectangle is intersected
   * with the screen. A zero or negative mapped area returns 0 and avoids dividing by zero.
   * Example: content mapped to 200x100 with half past the screen edge gives 10000/20000 = 0.5.
   */
  public float getVisibleFraction(boolean respectClipping) {
    RectF tempRect = tempRectF;
    Matrix matrix = tempMatrix;

    getGlobalTransform(view, matrix);
    tempRect.set(contentArea);
    matrix.mapRect(tempRect);
    float area = RectUtil.areaOf(tempRect);
    if (area > 0) {
      if (respectClipping) {
        Rect rect = new Rect();
        ViewParent parent = view.getParent();
        if (parent != null) {
          contentArea.roundOut(rect);
          // getChildVisibleRect returns false when the child is fully clipped, and emptying the
          // rect then makes the fraction 0.
          if (!parent.getChildVisibleRect(view, rect, null)) {
            rect.setEmpty();
          }
        }
        tempRect.set(rect);
      } else {
        RectUtil.intersectWith(tempRect, screenRect);
      }
      return RectUtil.areaOf(tempRect) / area;
    }
    return 0;
  }

  public float getSwipeDistanceToScreen() {
    getGlobalTransform(view, tempMatrix);
    return getSwipeDistanceToScreen(tempMatrix);
  }

  /**
   * Gap between two 1-D intervals, or 0 when they overlap. Example: screen [0,1080] and content
   * [1200,1800] give max(1200-1080, 0-1800, 0) = 120.
   */
  private static float intervalMargin(float dstStart, float dstEnd, float intervalStart, float intervalEnd) {
    return Math.max(Math.max(intervalStart - dstEnd, dstStart - intervalEnd), 0);
  }

  /**
   * Adds the horizontal and vertical gaps, each divided by the screen size on that axis. Content
   * one screen width to the side adds 1.0, and overlap on an axis adds 0. Example: 120px right of
   * a 1080px-wide screen and overlapping vertically gives about 0.11.
   */
  public float getSwipeDistanceToScreen(Matrix matrix) {
    RectF tempRect = tempRectF;
    tempRect.set(contentArea);
    matrix.mapRect(tempRect);
    float distanceX = intervalMargin(0, screenRect.width(), tempRect.left, tempRect.right);
    float distanceY = intervalMargin(0, screenRect.height(), tempRect.top, tempRect.bottom);
    return (distanceX / screenRect.width()) + (distanceY / screenRect.height());
  }
  
  /**
   * Only direct NativeWidget children are told; deeper descendants are reached only if those
   * children forward the call themselves.
   */
  public final void onTransformChanged() {
    if (viewGroup != null) {
      for (int i = 0; i < viewGroup.getChildCount(); ++i) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget) {
          ((NativeWidget) child).onTransformChanged();
        }
      }
    }
  }

  /**
   * Returns true for a non-ViewGroup or when there are no NativeWidget children. Otherwise it
   * stops at the first direct NativeWidget child that is not complete.
   */
  public final boolean isLoadComplete() {
    if (viewGroup != null) {
      for (int i = 0; i < viewGroup.getChildCount(); ++i) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget) {
          if (!((NativeWidget) child).isLoadComplete()) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * These three events go one level up and are dropped when the direct parent is not a
   * NativeWidgetParent.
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

  /**
   * The rectangle is in this view's own coordinates. getContentArea returns the live field, so
   * changing it changes what the visibility methods measure.
   */
  public final void setContentArea(float left, float top, float right, float bottom) {
    contentArea.set(left, top, right, bottom);
  }

  public final RectF getContentArea() {
    return contentArea;
  }

  /**
   * Sends the event with the same arguments to each direct child that implements EventSupport.
   */
  public void notify(String eventUri, Object... args) {
    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof EventSupport) {
        ((EventSupport) child).notify(eventUri, args);
      }
    }
  }

}
