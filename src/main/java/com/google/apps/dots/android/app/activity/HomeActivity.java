/*
 * Home screen that hosts a HomeWidget with Library and Trending tabs. On API 11 and above, an
 * action bar drop-down list switches tabs, and every tab change retitles the manage menu item
 * through changeManageContent. Lifecycle calls are forwarded to the widget for resume, pause and
 * instance state. onResume reapplies the fullscreen window flags whenever the status-bar
 * preference has changed since it was last applied.
 */
package com.google.apps.dots.android.app.activity;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.DotsInstrumentation.ScenarioTag;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.widget.home.HomeWidget;
import com.google.apps.dots.android.app.widget.home.HomeWidget.Tab;

/**
 * {@link DotsActivity} which shows our app's home.
 */
public class HomeActivity extends DotsActivity {

  private AndroidUtil util;

  private HomeWidget homeWidget;
  /**
   * Holds the inverse of the status-bar preference as last applied. onResume compares it with the
   * current preference to detect a change.
   */
  private boolean shouldShowFullScreen;

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    homeWidget = (HomeWidget) DotsDepend.getView(this, R.id.homeWidget);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      // Records the BACK_HOME scenario as finished whenever the home window regains focus.
      DotsInstrumentation.after(ScenarioTag.BACK_HOME);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.home_activity);
    dotsDepend();

    shouldShowFullScreen = !prefs.getShouldShowStatusBar();

    // Tab changes made inside the widget keep the menu title in step.
    homeWidget.setOnChangeTab(new Runnable() {
      @Override
      public void run() {
        changeManageContent();
      }
    });
    // Restores the widget's tab state from the saved bundle.
    homeWidget.restoreInstanceState(savedInstanceState);
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  private void changeManageContent() {
    // Does nothing until the options menu exists. onCreateOptionsMenu and onResume call this again
    // later.
    if (optionsMenu != null) {
      // Library and NONE share the long edit-apps title, Trending gets its own title, and any
      // other tab gets the generic manage-content title.
      if (homeWidget.getCurrentTab() == HomeWidget.Tab.LIBRARY
          || homeWidget.getCurrentTab() == HomeWidget.Tab.NONE) {
        optionsMenu.findItem(R.id.menu_manage_editions).setTitle(R.string.edit_apps_title_long);
      } else if (homeWidget.getCurrentTab() == HomeWidget.Tab.TRENDING) {
        optionsMenu.findItem(R.id.menu_manage_editions).setTitle(R.string.manage_trending);
      } else {
        optionsMenu.findItem(R.id.menu_manage_editions).setTitle(R.string.manage_content);
      }
    }
  }

  @Override
  protected void setUpActionBar(View actionBarView) {
    super.setUpActionBar(actionBarView);
    // The list navigation uses ActionBar APIs that exist only from API level 11, so older devices
    // get the base action bar only.
    if (Build.VERSION.SDK_INT >= 11) {
      final android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {

        @Override
        public int getCount() {
          return 2;
        }

        @Override
        public Object getItem(int position) {
          // Position 0 is Library and every other position is Trending, matching the mapping in
          // onNavigationItemSelected.
          if (position == 0) {
            return getResources().getString(R.string.library);
          }
          return getResources().getString(R.string.trending);
        }

        @Override
        public long getItemId(int position) {
          return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // A new TextView is built on each call and convertView is ignored. The closed action bar
          // shows this plain version.
          TextView view = new TextView(HomeActivity.this);
          view.setText((String) getItem(position));
          view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
              .getDimensionPixelSize(R.dimen.home_action_bar_item_text_size));
          view.setGravity(Gravity.CENTER_VERTICAL);
          return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
          // Drop-down rows reuse the plain view and add a fixed row height and side padding from
          // dimension resources.
          View view = getView(position, convertView, parent);
          int height = getResources().getDimensionPixelSize(R.dimen.home_action_bar_item_height);
          view.setLayoutParams(new AbsListView.LayoutParams(
              AbsListView.LayoutParams.MATCH_PARENT, height));
          int px = getResources().getDimensionPixelSize(R.dimen.home_action_bar_item_side_padding);
          view.setPadding(px, 0, px, 0);
          return view;
        }
      };
      getActionBarHelper().setDisplayOptions(
          ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

      getActionBar().setListNavigationCallbacks(adapter, new OnNavigationListener() {

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
          // Returning true marks the selection as handled after the widget switches tabs.
          homeWidget.changeTab(
              itemPosition == 0 ? HomeWidget.Tab.LIBRARY : HomeWidget.Tab.TRENDING);
          return true;
        }
      });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // homeWidget is assigned in onCreate, and this guard skips saving widget state when it is
    // still null.
    if (homeWidget != null) {
      homeWidget.saveInstanceState(outState);
    }
  }

  @Override
  protected void refresh() {
  }

  @Override
  public void onResume() {
    super.onResume();
    homeWidget.resume();
    // Acts only when the preference has changed. For example, if the status bar was shown (stored
    // false) and is now hidden, false == false, so the window goes fullscreen and the stored value
    // becomes true. If the preference is unchanged, the flags are left as they are.
    if (shouldShowFullScreen == prefs.getShouldShowStatusBar()) {
      if (!prefs.getShouldShowStatusBar()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      shouldShowFullScreen = !prefs.getShouldShowStatusBar();
    }
    changeManageContent();
  }

  @Override
  public void onPause() {
    super.onPause();
    homeWidget.pause();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.currents_home_menu, menu);
    boolean toReturn = super.onCreateOptionsMenu(menu);
    // Run after the menu is inflated so the manage title matches the current tab as soon as the
    // menu appears.
    changeManageContent();
    return toReturn;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean wasProcessed = super.onOptionsItemSelected(item);
    // Items the superclass handles are left alone. Otherwise this switch reports true for the two
    // known items and false for the rest.
    if (!wasProcessed) {
      wasProcessed = true;
      Tab currentTab = homeWidget.getCurrentTab();
      switch (item.getItemId()) {
        case R.id.menu_manage_editions:
          // Manage content opens in library mode only when the Library tab is current.
          navigator.showManageContent(this, currentTab == HomeWidget.Tab.LIBRARY);
          break;
        case R.id.menu_add_edition:
          if (currentTab == HomeWidget.Tab.LIBRARY) {
            navigator.showLibraryManagement(this);
          } else {
            navigator.showManageContent(this, false);
          }
          break;
        default:
          wasProcessed = false;
      }
    }
    return wasProcessed;
  }
}
