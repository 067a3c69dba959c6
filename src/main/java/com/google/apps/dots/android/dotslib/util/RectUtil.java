/*
 * Static helpers that change Android Rect and RectF values in place (clipping, scaling, integer
 * division and rounding of all four edges) or measure their area and emptiness.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtil {
  public static void intersectWith(RectF base, RectF intersector) {
    // An empty intersector or a failed intersect clears base, so base never keeps its old bounds
    // when the two rects do not overlap.
    if (intersector.isEmpty() || !base.intersect(intersector)) {
      base.setEmpty();
    }
  }

  /** Like RectF.contains(), but gracefully handles empty rects to test */
  public static boolean contains(RectF base, RectF other) {
    return other.isEmpty() || base.contains(other);
  }

  public static float areaOf(RectF rect) {
    return rect.width() * rect.height();
  }

  public static boolean isEmpty(RectF rect) {
    return areaOf(rect) == 0;
  }

  public static void scale(RectF rect, float factor) {
    rect.left *= factor;
    rect.top *= factor;
    rect.right *= factor;
    rect.bottom *= factor;
  }


  /**
   * Integer division truncates toward zero: left 7 with denom 2 becomes 3, and a denom of 0 throws
   * ArithmeticException.
   */
  public static void divide(Rect rect, int denom) {
    rect.left /= denom;
    rect.top /= denom;
    rect.right /= denom;
    rect.bottom /= denom;
  }

  /**
   * Rounds each element of the given rectangle.
   */
  public static void round(RectF rect) {
    rect.left = Math.round(rect.left);
    rect.top = Math.round(rect.top);
    rect.right = Math.round(rect.right);
    rect.bottom = Math.round(rect.bottom);
  }

}
