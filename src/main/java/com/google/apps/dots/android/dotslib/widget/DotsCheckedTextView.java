/*
 * Checked text view whose XML-inflated constructors also apply the typeface chosen by the DotsFont
 * font attribute.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/** 
 * A DotsCheckedTextView simply adds Dots typeface assignment to a regular CheckedTextView. 
 */
public class DotsCheckedTextView extends CheckedTextView {
  /**
   * No font attribute is read on this path.
   */
  public DotsCheckedTextView(Context context) {
    super(context);
  }

  public DotsCheckedTextView(Context context, AttributeSet attrs) {
    // Unlike DotsButton, this passes 0 as the default style attribute, so the theme contributes no
    // default style here.
    this(context, attrs, 0);
  }

  public DotsCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public DotsCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr);
    DotsFont.applyTo(this, attrs, defStyleAttr, defStyleRes);
  }
}
