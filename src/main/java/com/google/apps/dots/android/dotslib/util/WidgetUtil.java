package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.google.common.base.Objects;

public class WidgetUtil {

  /**
   * An untouched Paint used as the template for resetting other paints.
   */
  private static Paint clearedPaint = new Paint();

  /**
   * Sets the text value as long as the desired text differs from the current value.
   */
  public static void fastSetText(TextView textView, String text) {
    // getText returns a CharSequence, so styled text with the same characters is not equal to the
    // String and is set again.
    if (!textView.getText().equals(text)) {
      textView.setText(text);
    }
  }
  
  @SuppressLint("NewApi")
  public static void fastSetBackgroundColor(View view, int color) {
    // ColorDrawable.getColor exists only from Honeycomb, so older releases always set the color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && view.getBackground() instanceof ColorDrawable) {
      ColorDrawable bgDrawable = (ColorDrawable) view.getBackground();
      if (bgDrawable.getColor() == color) {
        return;
      }
    }
    view.setBackgroundColor(color);
  }

  public static void clearPaint(Paint paint) {
    paint.set(clearedPaint);
  }
  
  /**
   * transitively checks if an updated view is visible
   */
  public static boolean isVisible(View view) {
    if (view.getWindowVisibility() != View.VISIBLE) {
      return false;
    }
    // Walks up the parents: any ancestor that is not VISIBLE gives false. Reaching a parent that
    // is not a View, such as the root, gives true.
    while (view.getVisibility() == View.VISIBLE) {
      ViewParent parent = view.getParent();
      if (parent instanceof View) {
        view = (View) parent;
      } else {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the tag for the specified view. Handles null views for simpler usage.
   */
  public static Object getTag(View view) {
    return (view == null) ? null : view.getTag();
  }

  public static Class<?> getTagClass(View view) {
    Object tag = getTag(view);
    return (tag == null) ? null : tag.getClass();
  }

  /**
   * Return the view as long as it has the specified tag, null otherwise. This is useful in
   * circumstances where a tag specifies the identity of a recycled view.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T checkConvertViewTag(View view, Object tag) {
    // A null view has a null tag, so a null tag matches both a null view and a view without a tag.
    return (!Objects.equal(getTag(view), tag)) ? null : (T) view;
  }

  /**
   * Return the view as long as its tag is of exactly the specified tagClass, null otherwise.
   * This is useful in circumstances where types of the views being recycled differ in
   * ancillary ways.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T checkConvertViewTagClass(View view, Class<?> tagClass) {
    // Requires the exact class; a subclass of tagClass does not match.
    return (!Objects.equal(getTagClass(view), tagClass)) ? null : (T) view;
  }
}
