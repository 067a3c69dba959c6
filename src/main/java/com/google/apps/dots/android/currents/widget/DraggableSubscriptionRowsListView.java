/*
 * Fixes the row data type to String, so getData returns the ids of rows such as
 * DraggableSubscriptionRow in display order.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Use this view if you're dealing with subscriptions
 */
public class DraggableSubscriptionRowsListView extends DraggableRowsListView<String> {

  public DraggableSubscriptionRowsListView(Context context, ScrollView scrollView) {
    super(context, scrollView);
  }

  public DraggableSubscriptionRowsListView(Context context, AttributeSet attrs,
      ScrollView scrollView) {
    super(context, attrs, scrollView);
  }
}
