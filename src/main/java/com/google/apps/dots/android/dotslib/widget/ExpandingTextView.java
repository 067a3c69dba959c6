/*
 * Before each measure with a bounded height, sets the line limit to the number of whole lines that
 * fit, then lets TextView measure with that limit.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A DotsTextView that expands to as many whole lines as the height it is given can hold (at least
 * one), ending cut-off text with an ellipsis.
 */
public class ExpandingTextView extends DotsTextView {
  public ExpandingTextView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setEllipsize(TextUtils.TruncateAt.END);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An UNSPECIFIED height offers no size to fill, so the current line limit is kept.
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      int textHeight = MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop()
          - getCompoundPaddingBottom();
      // Example: 100 px offered, 10 px of padding in total and 24 px lines gives 90 / 24 = 3
      // lines; a height shorter than one line still shows one.
      int lines = Math.max(1, textHeight / getLineHeight());
      // setMaxLines requests a layout, so it is only called on a change.
      if (lines != getMaxLines()) {
        setMaxLines(lines);
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
