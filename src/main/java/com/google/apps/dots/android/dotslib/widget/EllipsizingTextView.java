/*
 * Both constructors turn on end ellipsizing after DotsTextView has applied its font; the line
 * limit itself comes from the attributes or setMaxLines, not from this class.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A DotsTextView that ends text cut off by its line limit with an ellipsis, on one line or many.
 */
public class EllipsizingTextView extends DotsTextView {
  public EllipsizingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setEllipsize(TextUtils.TruncateAt.END);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setEllipsize(TextUtils.TruncateAt.END);
  }
}
