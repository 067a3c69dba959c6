/*
 * Shows search results for the optional "query" extra in a SearchResultListView. setUp runs from
 * both onCreate and onNewIntent, so each new search intent rebuilds the list. When the device is
 * offline, setUp shows a toast and finishes instead of querying. On API 11 and above, the search
 * menu item gets a collapsible search action view. On older versions, selecting the item opens the
 * app search screen through the navigator. onDestroy closes the list and cancels asyncHelper work.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.home.SearchResultListView;

/**
 * Activity wrapper for SearchResultListView.
 */

public class SearchActivity extends DotsActivity {

  // Flag to turn on recent search features
  private static final boolean ENABLE_RECENT_SEARCHES = false;

  private SearchResultListView resultList;
  /**
   * Set in onCreate before setUp and before the menu is built, since onCreateOptionsMenu and
   * onOptionsItemSelected both branch on it.
   */
  private boolean useSearchView = false;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    useSearchView = Build.VERSION.SDK_INT >= 11;
    setUp();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setUp();
  }

  @Override
  public int getActivityTheme() {
    return DotsDepend.util().getTheme(prefs, false);
  }

  protected void setUp() {
    // Each call builds a new list and sets it as the content, so a new intent replaces the
    // previous results rather than adding to them.
    resultList = new SearchResultListView(this);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());
    setContentView(resultList);

    String query = DotsDepend.getOptionalStringExtra(this, "query");
    // query may be null. When the device is offline, the activity finishes without ever passing
    // the query to the list.
    if (!isDeviceOnline()) {
      Toast.makeText(this, R.string.search_offline, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      resultList.setQuery(query);
    }
  }

  @Override
  public void onDestroy() {
    if (resultList != null) {
      // The list is closed and pending async work cancelled before super.onDestroy.
      resultList.close();
    }
    asyncHelper.cancelAll();
    super.onDestroy();
  }


  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
        | ActionBar.DISPLAY_SHOW_HOME;
  }

  @TargetApi(11)
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.library_management_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.search_apps);
    // The API 11 check matches the @TargetApi(11) annotation that permits the action view calls.
    if (useSearchView) {
      searchItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      searchItem.setActionView(getSearchView());
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Defaults to true, so home and search_apps report handled even when the search view exists
    // and nothing is done here.
    boolean eventHandled = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.search_apps) {
      if (!useSearchView) {
        navigator.showSearchApps(this);
      }
    } else {
      eventHandled = super.onOptionsItemSelected(item);
    }
    return eventHandled;
  }

  @Override
  protected int onVisibility() {
    // Only layout stability is requested here, unlike the fullscreen flags used by outline mode.
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

}
