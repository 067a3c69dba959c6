/*
 * Platform button whose XML-inflated constructors also apply the typeface chosen by the DotsFont
 * font attribute.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A DotsButton simply adds DotsFont capability to a regular Button.
 */
public class DotsButton extends Button {
  /**
   * Code-created instances skip DotsFont, so they keep the default typeface.
   */
  public DotsButton(Context context) {
    super(context);
  }

  public DotsButton(Context context, AttributeSet attrs) {
    // The platform buttonStyle serves as the default style attribute, so an XML-inflated instance
    // is styled like a standard button.
    this(context, attrs, android.R.attr.buttonStyle);
  }

  public DotsButton(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  /**
   * defStyleRes is used only for the font attribute lookup; the superclass receives just the first
   * three arguments.
   */
  public DotsButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr);
    DotsFont.applyTo(this, attrs, defStyleAttr, defStyleRes);
  }
}
