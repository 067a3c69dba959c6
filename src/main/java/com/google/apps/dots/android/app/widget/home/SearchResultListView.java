package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;

/**
 * List of search results for the home gallery search view, with sectioned results
 */
public class SearchResultListView extends ExpandableListView {

  private final SearchResultListViewAdapter adapter;

  public SearchResultListView(Context context) {
    this(context, null);
  }

  public SearchResultListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchResultListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setDivider(null);
    setChildDivider(null);
    setDividerHeight(0);
    setVerticalFadingEdgeEnabled(false);
    setVisibility(VISIBLE);
    setChildIndicator(null);
    setGroupIndicator(null);
    setCacheColorHint(0); // Prevent black background on scroll
    setSelector(R.drawable.flat_list_selector);
    setBackgroundColor(Color.WHITE);

    // setup adapter
    adapter = new SearchResultListViewAdapter((DotsActivity) context, this);
    setAdapter(adapter);
    setOnChildClickListener(adapter);
  }

  /**
   * The new query goes to the adapter before group 0 is expanded.
   */
  public void setQuery(String query) {
    adapter.setQuery(query);
    // Expand the first group for the new query
    expandGroup(0);
  }

  /**
   * Delegates to the adapter; the list view does no cleanup of its own.
   */
  public void close() {
    adapter.close();
  }
}
