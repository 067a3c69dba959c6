/*
 * A draggable rows list whose rows carry String values, such as the app family ids from
 * DraggableSubscriptionRow; both constructors pass the enclosing ScrollView to the base class.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DraggableSubscriptionRowsListView extends DraggableRowsListView<String> {

  public DraggableSubscriptionRowsListView(Context context, ScrollView scrollView) {
    super(context, scrollView);
  }

  public DraggableSubscriptionRowsListView(Context context, AttributeSet attrs,
      ScrollView scrollView) {
    super(context, attrs, scrollView);
  }
}
