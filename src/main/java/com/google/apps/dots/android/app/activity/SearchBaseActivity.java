/*
 * Shared base for search screens. setUp inflates the search layout, binds the list, empty and
 * progress views, reads the query from the intent extra, then calls refresh, which runs the
 * subclass's doSearch. onCreate and onNewIntent both go through setUp, so a new search intent
 * rebuilds the screen and runs a new search. The action bar's home button behaves like back.
 */
package com.google.apps.dots.android.app.activity;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;

/**
 * Super class for all Search activities.
 */
public abstract class SearchBaseActivity extends DotsActivity {
  protected TextView emptyView;
  protected ListView listView;
  protected String query;
  protected View searchingView;

  protected void dotsDepend() {
    listView = (ListView) DotsDepend.getView(this, android.R.id.list);
    emptyView = (TextView) DotsDepend.getView(this, android.R.id.empty);
    searchingView = (View) DotsDepend.getView(this, android.R.id.progress);
    // Optional, so query can be null when the intent carries no search text.
    query = DotsDepend.getOptionalStringExtra(this, SearchManager.QUERY);
  }

  @Override
  protected void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    setUp();
  }

  protected void setUp() {
    setContentView(R.layout.search);

    dotsDepend();

    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setSelector(R.drawable.flat_list_selector);
    // The empty view starts hidden, and subclasses reveal it once results are known.
    emptyView.setVisibility(View.GONE);

    refresh();
  }

  @Override
  protected void setUpActionBar(View actionBarView) {
    super.setUpActionBar(actionBarView);
    getActionBarHelper().setDisplayOptions(
        ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
        ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean wasProcessed = false;

    switch (item.getItemId()) {
      // The action bar home button behaves like back. Every other item reports false and is left
      // unhandled.
      case android.R.id.home:
        onBackPressed();
        wasProcessed = true;
        break;
    }

    return wasProcessed;
  }

  @Override
  protected void refresh() {
    // Every refresh reruns the subclass search with the current query.
    doSearch();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setUp reads the query extra again, so it uses the intent the activity currently holds.
    setUp();
  }

  /**
   * Called from refresh on every setUp. Subclasses perform the search and fill listView, emptyView
   * and searchingView.
   */
  protected abstract void doSearch();
}
