/*
 * Builds a full-size vertical layout holding one centred text view. It shows the section's
 * call-to-action text, or the contribute hint string when the section has none. The DotsWidget
 * callbacks are no-ops, so scrolling and status listeners have no effect on it.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.protos.dots.DotsShared;

/**
 * Shows a section's call to action text, or a default contribute hint when the section has none.
 */
public class CallToActionWidget extends LinearLayout implements DotsWidget {

  @Override
  public void scrollToPageFraction(float pageFraction) {
    // Do nothing.
  }

  public CallToActionWidget(Context context, DotsShared.Section section) {
    super(context);
    setLayoutParams(new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setOrientation(VERTICAL);
    TextView textView = new TextView(context);
    textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    if (section.hasCallToAction()) {
      textView.setText(section.getCallToAction());
    } else {
      textView.setText(R.string.contribute_hint);
    }
    textView.setGravity(Gravity.CENTER);

    // Resolves the theme's textLarge attribute and converts its dimension to whole pixels using
    // the display metrics. The size is then set in px, so no further scaling is applied.
    TypedValue fontValue = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.textLarge, fontValue, true);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.complexToDimensionPixelSize(
        fontValue.data, context.getResources().getDisplayMetrics()));

    addView(textView);
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener delegate) {
    // Nothing to do here.
  }

}
