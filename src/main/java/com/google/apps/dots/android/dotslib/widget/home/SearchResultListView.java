/*
 * Shows search results in an expandable list backed by a SearchResultListViewAdapter. The
 * constructor strips dividers, fading edges and group and child indicators, and sets a white
 * background. The adapter also handles child clicks. setQuery passes the query to the adapter and
 * expands group 0.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;

public class SearchResultListView extends ExpandableListView {
  private final SearchResultListViewAdapter adapter;

  public SearchResultListView(Context context) {
    this(context, null);
  }

  public SearchResultListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchResultListView(Context context, AttributeSet atts, int defStyle) {
    super(context, atts, defStyle);
    // Remove dividers and Fading.
    setDivider(null);
    setChildDivider(null);
    setDividerHeight(0);
    setVerticalFadingEdgeEnabled(false);
    // Show as app opens.
    setVisibility(View.VISIBLE);

    // Remove default indicators for child/parent.
    setChildIndicator(null);
    setGroupIndicator(null);
    setCacheColorHint(0);
    setSelector(R.drawable.flat_list_selector);
    setBackgroundColor(Color.WHITE);

    // The context must be a DotsActivity; any other context makes this cast throw
    // ClassCastException.
    adapter = new SearchResultListViewAdapter((DotsActivity) context, this);
    setAdapter(adapter);
    setOnChildClickListener(adapter);
  }

  public void setQuery(String query) {
    adapter.setQuery(query);
    // Group 0 is expanded again after every query.
    expandGroup(0);
  }

  public void close() {
    adapter.close();
  }
}
