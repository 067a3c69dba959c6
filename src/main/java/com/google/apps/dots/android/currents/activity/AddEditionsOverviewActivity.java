/*
 * Screen for browsing editions to add, shown as an always-expanded grouped list, or as a centered
 * offline message when there is no network. The choice is made once in onCreate from the current
 * connectivity. After that, connectivity events registered while the window is attached tear down
 * the root frame and rebuild whichever view fits the new state. The action bar offers a search
 * item that leaves for the app search screen.
 */
package com.google.apps.dots.android.currents.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.adapter.CurrentsHomeAddEditionsListViewAdapter;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;

public class AddEditionsOverviewActivity extends DotsActivity
    implements DotsConnectivityManager.EventHandler {
  /**
   * Single container whose children are swapped between the offline message and the list, so
   * rebuilding only means clearing it.
   */
  private FrameLayout rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = new FrameLayout(this);
    rootView.setBackgroundColor(getResources().getColor(R.color.currents_home_background));
    setContentView(rootView);

    // Only the state at creation is checked here; later changes arrive through lostConnectivity
    // and connectivityIsBack.
    if (!connectivityManager.isConnected()) {
      setupOfflineView();
    } else {
      setupListView();
    }
  }

  @Override
  public int getActivityTheme() {
    return DotsDepend.util().getTheme(prefs, false);
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    getSupportActionBar().setTitle(getString(DotsCategory.ADD.titleResource));
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  /**
   * Inflated without a parent and then added, so repeated calls after removeAllViews never stack
   * duplicate messages.
   */
  private void setupOfflineView() {
    View offlineMessage = LayoutInflater.from(this).inflate(R.layout.centered_text, null);
    ((TextView) offlineMessage.findViewById(R.id.label))
        .setText(R.string.edition_search_offline);
    rootView.addView(offlineMessage);
  }

  /**
   * A fresh list and adapter are built on every call, so reconnecting reloads the content instead
   * of reusing a stale adapter.
   */
  private void setupListView() {
    ExpandableListView listView = new ExpandableListView(this);
    rootView.addView(listView);
    listView.setDivider(null);
    listView.setChildDivider(null);
    listView.setDividerHeight(0);
    listView.setVerticalFadingEdgeEnabled(false);
    listView.setChildIndicator(null);
    listView.setGroupIndicator(null);
    // A transparent cache color hint stops the list from painting a solid background behind rows
    // while scrolling, which would hide the frame's background color.
    listView.setCacheColorHint(0);
    listView.setSelector(R.drawable.flat_list_selector);

    CurrentsHomeAddEditionsListViewAdapter adapter =
        new CurrentsHomeAddEditionsListViewAdapter(this);
    listView.setAdapter(adapter);
    // The adapter also handles group clicks, so click behaviour lives alongside the data.
    listView.setOnGroupClickListener(adapter);
    listView.setOnScrollListener(new JankBustinOnScrollListener());

    // Currently set to always be expanded.
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      listView.expandGroup(i);
    }
  }

  @Override
  public void onAttachedToWindow() {
    // Registration is paired with the unregister in onDetachedFromWindow, so callbacks only arrive
    // while the views they rebuild are attached.
    connectivityManager.registerEventHandler(this);
  }

  @Override
  public void onDetachedFromWindow() {
    connectivityManager.unregisterEventHandler(this);
  }

  @Override
  public boolean lostConnectivity() {
    // Clearing first keeps exactly one child in the frame when switching to the offline view.
    rootView.removeAllViews();
    setupOfflineView();
    return false;
  }

  @Override
  public boolean connectivityIsBack() {
    rootView.removeAllViews();
    setupListView();
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.library_management_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.search_apps);
    // Action views are attached only on API 11 and above. On older devices the item stays a plain
    // menu entry and is handled in onOptionsItemSelected.
    if (searchItem != null && Build.VERSION.SDK_INT >= 11) {
      searchItem.setActionView(getSearchView());

    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    if (item.getItemId() == R.id.search_apps) {
      // Pending async work is cancelled before leaving for search, so results never land on this
      // screen after navigation.
      asyncHelper.cancelAll();
      CurrentsDepend.currentsNavigator().showSearchApps(this);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

}
