/*
 * A TextView whose constructors pass the attributes and styles on to DotsFont.applyTo once
 * TextView's own construction has finished.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A DotsTextView simply adds DotsFont capability to a regular TextView.
 */
public class DotsTextView extends TextView {
  public DotsTextView(Context context, AttributeSet attrs) {
    // The two-argument form uses the platform's text view style attribute and no style resource.
    this(context, attrs, android.R.attr.textViewStyle, 0);
  }

  /**
   * defStyleRes is used only for the DotsFont lookup. The TextView superclass constructor receives
   * defStyleAttr alone.
   */
  public DotsTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr);
    DotsFont.applyTo(this, attrs, defStyleAttr, defStyleRes);
  }
}
