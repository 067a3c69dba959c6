/*
 * Shows the editions of one category, taken from the launching intent's extra or, when that is
 * null or empty, from the stored preference. onCreate sets currentCategory and hands it to a
 * LibraryListViewAdapter. setUpActionBar reads currentCategory for the title, so it relies on
 * onCreate having set it. onPause saves the category's ordinal, and onDestroy closes the adapter
 * and then requests a library sync.
 */
package com.google.apps.dots.android.currents.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.adapter.LibraryListViewAdapter;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.common.base.Strings;

public class LibraryManagementActivity extends DotsActivity {

  public static final String CATEGORY_EXTRA = "categoryExtra";

  private ListView resultList;

  private LibraryListViewAdapter adapter;

  private DotsCategory currentCategory;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String categoryExtra = getIntent().getStringExtra(CATEGORY_EXTRA);
    if (!Strings.isNullOrEmpty(categoryExtra)) {
      // valueOf needs the exact enum constant name, such as "NEWS", and throws
      // IllegalArgumentException for any other non-empty string.
      currentCategory = DotsCategory.valueOf(categoryExtra);
    } else {
      currentCategory = prefs.getLastLibraryManagementCategory();
    }
    setContentView(R.layout.add_more);

    resultList = (ListView) DotsDepend.getView(this, R.id.result_list);
    // Drops any async work still queued on asyncHelper before the list is wired up.
    cancelSearchIfNeeded();
    resultList.setDivider(null);
    resultList.setDividerHeight(0);
    resultList.setCacheColorHint(0);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());

    adapter = new LibraryListViewAdapter(this, currentCategory);
    resultList.setAdapter(adapter);

  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // BLOGS uses its own string here instead of the category's titleResource; every other category
    // uses titleResource.
    setActivityTitle(currentCategory == DotsCategory.BLOGS ? R.string.category_blogs : currentCategory
        .titleResource);
  }

  private void setActivityTitle(int titleResource) {
    // The category title is filled into the add_category format string.
    getSupportActionBar().setTitle(getString(R.string.add_category, getString(titleResource)));
  }

  @Override
  public void onPause() {
    super.onPause();
    // The ordinal depends on the declaration order of DotsCategory, so reordering that enum
    // changes what a saved value refers to.
    if (currentCategory != null) {
      prefs.setInt("libraryCurrentCategory", currentCategory.ordinal());
    }
  }

  /**
   * When leaving LibraryManagementActivity, always do a library sync request.
   */
  @Override
  public void onDestroy() {
    // The adapter is closed before the sync request and before the superclass tears down the
    // activity.
    adapter.close();
    syncUtil.requestLibrarySync(null);
    super.onDestroy();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return 15;
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.library_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Defaults to handled, so only items other than home and search reach the superclass.
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.search_apps) {
      showSearch();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  public void showSearch() {
    // Pending async work is cancelled before navigating to the search screen.
    cancelSearchIfNeeded();
    CurrentsDepend.currentsNavigator().showSearchApps(this);
  }

  // Cancel the current queued search, if possible.
  private void cancelSearchIfNeeded() {
    asyncHelper.cancelAll();
  }

}
