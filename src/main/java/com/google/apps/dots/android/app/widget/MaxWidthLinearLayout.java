/*
 * A LinearLayout whose measured width is capped by an android:maxWidth value given in XML in dip
 * units. The constructor parses the attribute once into maxWidth, with -1 meaning no cap.
 * onMeasure converts the cap to pixels through AndroidUtil and narrows the incoming width spec
 * before the normal measure.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LinearLayout which accepts a maximum width.
 */
public class MaxWidthLinearLayout extends LinearLayout {

  private static final String TAG = MaxWidthLinearLayout.class.getSimpleName();

  private static final String ANDROID_RESOURCES = "http://schemas.android.com/apk/res/android";
  private static final String MAX_WIDTH_ATTRIBUTE = "maxWidth";

  /**
   * The cap in dips, fixed at construction. It is -1 when the attribute is absent, unparseable or
   * in another unit.
   */
  private final int maxWidth;

  private AndroidUtil util;

  private void dotsDepend() {
    util = DotsDepend.util();
  }

  public MaxWidthLinearLayout(Context context) {
    super(context);
    dotsDepend();
    this.maxWidth = -1;
  }

  public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    dotsDepend();
    this.maxWidth = getMaxWidth(attrs);
  }

  /**
   * Takes an AttributeSet and looks for a maxWidth attribute.
   * Attempts to return the maxWidth in DIPs.
   */
  private int getMaxWidth(AttributeSet attrs) {
    String maxWidth = attrs.getAttributeValue(ANDROID_RESOURCES, MAX_WIDTH_ATTRIBUTE);
    if (maxWidth == null) {
      return -1;
    }
    // Splits the value into a number and a letter unit, so "320dip" gives 320 and dip. Values such
    // as "320" do not match and return -1 without a warning.
    Matcher m = Pattern.compile("([\\d\\.]+)([a-z]+)", Pattern.CASE_INSENSITIVE).matcher(
        maxWidth);
    if (m.matches()) {
      try {
        String units = m.group(2);
        // Don't know how to convert any other units!
        if (!"dip".equalsIgnoreCase(units)) {
          // Any other unit, including "dp" or "px", lands in the catch below and is logged,
          // leaving the cap off.
          throw new UnsupportedOperationException("Only dip supported");
        }
        // Fractions are truncated, so "320.7dip" yields 320. A malformed number such as "1.2.3dip"
        // throws, is logged, and returns -1.
        return (int) Float.parseFloat(m.group(1));
      } catch (Exception e) {
        Log.w(TAG, String.format("Unable to parse %s:", MAX_WIDTH_ATTRIBUTE), e);
      }
    }
    return -1;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (maxWidth < 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      int mode = MeasureSpec.getMode(widthMeasureSpec);
      int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
      // Only the size is lowered and the mode is kept. A 1200 px spec with a 320 dip cap at 2x
      // density becomes 640 px.
      int adjustedMaxWidth = (int) util.getPixelsFromDips(maxWidth);
      int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);
      int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);
      super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
    }
  }
}
