/*
 * Shows one library category as a divider-less list backed by LibraryListViewAdapter, with a menu
 * entry for searching apps. The category comes from the CATEGORY_EXTRA name when given, otherwise
 * from the last category stored in preferences. onPause stores its ordinal back, and onDestroy
 * closes the adapter and requests a library sync. Pending work on the async helper is cancelled at
 * creation and again before search opens.
 */
package com.google.apps.dots.android.app.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.app.widget.home.LibraryListViewAdapter;
import com.google.common.base.Strings;

/**
 * A simplified activity for viewing a library category and adding of subscriptions from that
 * category.
 */
public class LibraryManagementActivity extends DotsActivity {

  // Intent extra for specifying the category to initially show.
  public static String CATEGORY_EXTRA = "categoryExtra";

  private DotsCategory currentCategory;
  private ListView resultList;
  private LibraryListViewAdapter adapter;

  private void dotsDepend() {
    resultList = (ListView) DotsDepend.getView(this, R.id.result_list);
    util = DotsDepend.getInstance(AndroidUtil.class);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extra must be the exact name of a DotsCategory constant, since valueOf throws
    // IllegalArgumentException for any other non-empty string.
    String selectedCategoryName = getIntent().getStringExtra(CATEGORY_EXTRA);
    if (!Strings.isNullOrEmpty(selectedCategoryName)) {
      currentCategory = DotsCategory.valueOf(selectedCategoryName);
    } else {
      currentCategory = prefs.getLastLibraryManagementCategory();
    }
    setContentView(R.layout.add_more);
    dotsDepend();
    cancelSearchIfNeeded();
    resultList.setDivider(null);
    resultList.setDividerHeight(0);
    // A cache color hint of 0 makes the list treat its background as transparent while scrolling,
    // instead of painting a solid color.
    resultList.setCacheColorHint(0);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());
    adapter = new LibraryListViewAdapter(this, currentCategory);
    resultList.setAdapter(adapter);
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // Blogs take a dedicated title string instead of the category's titleResource; this expects
    // currentCategory to be set.
    int titleId =
        (currentCategory == DotsCategory.BLOGS) ? R.string.category_blogs
            : currentCategory.titleResource;
    setActivityTitle(titleId);
  }

  private void setActivityTitle(int stringId) {
    // The chosen category title is inserted into the add_category format string.
    getSupportActionBar().setTitle(getString(R.string.add_category, getString(stringId)));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Save the library state before pausing.
    if (currentCategory != null) {
      // Stored as the enum ordinal, so reordering DotsCategory constants changes which category a
      // saved value maps back to.
      prefs.setInt("libraryCurrentCategory", currentCategory.ordinal());
    }
  }

  @Override
  public void onDestroy() {
    // The adapter is closed before the superclass teardown, and the library sync is requested with
    // no result receiver.
    adapter.close();
    // Request a library sync when leaving.
    syncUtil.requestLibrarySync(null);
    super.onDestroy();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
        | ActionBar.DISPLAY_USE_LOGO;
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.library_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as handled, so the home and search branches return true; only other items take the
    // superclass result.
    boolean menuItemHandled = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.search_apps) {
      showSearch();
    } else {
      menuItemHandled = super.onOptionsItemSelected(item);
    }
    return menuItemHandled;
  }

  public void showSearch() {
    // Pending helper tasks are cancelled before the search screen opens.
    cancelSearchIfNeeded();
    navigator.showSearchApps(this);
  }

  private void cancelSearchIfNeeded() {
    // cancelAll stops every task on this activity's async helper, not just search work.
    asyncHelper.cancelAll();
  }
}
