/*
 * Lists the results of a search query taken from the launching intent. setUp runs on create and
 * again for each new intent, each time replacing the content with a fresh SearchResultListView.
 * When the device is offline it shows a toast and finishes instead. On Honeycomb and later, the
 * search menu item becomes a collapsible SearchView in the action bar. On older versions, choosing
 * the item asks the navigator to open app search.
 */
package com.google.apps.dots.android.app.activity;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.app.widget.home.SearchResultListView;

/**
 * Shows the results of a search query in a list.
 */
public class SearchActivity extends DotsActivity {
  private SearchResultListView resultList;
  /**
   * Set once in onCreate from the platform version. Both onCreateOptionsMenu and
   * onOptionsItemSelected branch on it.
   */
  private boolean useSearchView = false;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    useSearchView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    setUp();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setUp();
  }

  protected void setUp() {
    resultList = new SearchResultListView(this);
    int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    resultList.setPadding(0, actionBarHeight, 0, 0);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());
    setContentView(resultList);
    // Require the user to have internet connectivity to allow search.
    if (!isDeviceOnline()) {
      Toast.makeText(this, R.string.search_offline, Toast.LENGTH_SHORT).show();
      // The list is already the content view at this point. The return skips setting a query on an
      // activity that is finishing.
      finish();
      return;
    }

    // The query extra is optional, so the list may receive null.
    String query = DotsDepend.getOptionalStringExtra(this, "query");
    resultList.setQuery(query);
  }

  @Override
  public void onDestroy() {
    if (resultList != null) {
      resultList.close();
    }
    // Pending asynchronous work is cancelled so none of it runs after the activity is gone.
    asyncHelper.cancelAll();
    super.onDestroy();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return com.actionbarsherlock.app.ActionBar.DISPLAY_HOME_AS_UP
        | com.actionbarsherlock.app.ActionBar.DISPLAY_USE_LOGO
        | com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_TITLE
        | com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_HOME;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.library_management_menu, menu);

    // Bind the search action to a search view.
    com.actionbarsherlock.view.MenuItem searchItem = menu.findItem(R.id.search_apps);
    if (useSearchView) {
      searchItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM |
          com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      // Binds the SearchView to this activity's searchable configuration from the SearchManager.
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchItem.setActionView(searchView);
    }
    return super.onCreateOptionsMenu(menu);
  }

  // onOptionsItemSelected happens when a menu item is clicked.
  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      SearchActivity.this.onBackPressed();
    } else if (item.getItemId() == R.id.search_apps) {
      // With a SearchView the item expands in place, so only older versions navigate. The item
      // counts as handled either way.
      if (!useSearchView) {
        navigator.showSearchApps(this);
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

}
