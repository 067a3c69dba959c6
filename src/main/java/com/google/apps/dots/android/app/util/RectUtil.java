/*
 * Static helpers that measure Android rectangles or change them in place.
 */
package com.google.apps.dots.android.app.util;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtil {

  public static void intersectWith(RectF intersection, RectF newRect) {
    // An empty newRect empties the result even if it overlaps. A failed intersect also leaves
    // intersection empty instead of unchanged.
    if (newRect.isEmpty() || !intersection.intersect(newRect)) {
      intersection.setEmpty();
    }
  }

  public static boolean contains(RectF viewport, RectF rect) {
    // An empty rect counts as contained in any viewport.
    return rect.isEmpty() ? true : viewport.contains(rect);
  }

  public static float areaOf(RectF rect) {
    return rect.width() * rect.height();
  }

  public static boolean isEmpty(RectF rect) {
    // Area-based, so any rect with zero width or zero height counts as empty.
    return RectUtil.areaOf(rect) == 0.0f;
  }

  public static void scale(RectF rect, float scale) {
    rect.left *= scale;
    rect.top *= scale;
    rect.right *= scale;
    rect.bottom *= scale;
  }
  
  public static void divide(Rect rect, int scale) {
    // Integer division truncates toward zero, so a left of 7 divided by 2 becomes 3; a scale of
    // zero throws ArithmeticException.
    rect.left /= scale;
    rect.top /= scale;
    rect.right /= scale;
    rect.bottom /= scale;
  }
  
  public static void round(RectF rect) {
    rect.left = Math.round(rect.left);
    rect.top = Math.round(rect.top);
    rect.right = Math.round(rect.right);
    rect.bottom = Math.round(rect.bottom);
  }
}
