package com.google.android.ublib.actionbar;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

/**
 * Action bar helper that delegates to the platform {@link ActionBar}.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {
  protected ActionBarHelperHoneycomb(UBLibActivity activity) {
    super(activity);
  }

  // ------------------ ACTION BAR ----------------

  private ActionBar getActionBar() {
    // The platform action bar, which is null when the window has none.
    return mActivity.getActionBar();
  }

  /**
   * This returns the activity itself; the ICS helper returns the action bar's themed context
   * instead.
   */
  protected Context getActionBarThemedContext() {
    return mActivity;
  }

  // ------------------ PUBLIC API ----------------

  @Override
  public void setTitle(CharSequence title) {
    getActionBar().setTitle(title);
  }

  @Override
  public void setCustomView(View view) {
    getActionBar().setCustomView(view);
  }

  @Override
  public void show() {
    getActionBar().show();
  }

  @Override
  public void hide() {
    getActionBar().hide();
  }

  @Override
  public void setBackgroundDrawable(Drawable drawable) {
    getActionBar().setBackgroundDrawable(drawable);
  }

  @Override
  public void setDisplayOptions(int options) {
    getActionBar().setDisplayOptions(options);
  }

  @Override
  public void setDisplayOptions(int options, int mask) {
    getActionBar().setDisplayOptions(options, mask);
  }

  @Override
  public View getActionView(MenuItem menuItem) {
    return menuItem.getActionView();
  }

  @Override
  public boolean collapseSearchView(MenuItem searchMenuItem) {
    // The item's action view must be a SearchView. Always reports success; iconifying stands in
    // for collapsing.
    final SearchView searchView = (SearchView) searchMenuItem.getActionView();
    searchView.setIconified(true);
    return true;
  }

  @Override
  public boolean expandSearchView(MenuItem searchMenuItem) {
    final SearchView searchView = (SearchView) searchMenuItem.getActionView();
    searchView.setIconified(false);
    return true;
  }

  /**
   * Action expand listeners are not supported here; ignore this.
   */
  @Override
  public void setOnActionExpandListener(MenuItem item, UBLibOnActionExpandListener listener) {
    // NOP
  }

  /**
   * False means content view calls go to the platform; the methods below are never needed.
   */
  @Override
  boolean overridesContentView() {
    // Honeycomb and onwards automatically provide the top-level content container
    // view, so we wouldn't need to do this.
    return false;
  }

  @Override
  void setActivityContentView(int layoutResID) {
    // No-op; this is handled for us by ActionBar.
  }

  @Override
  void setActivityContentView(View view, ViewGroup.LayoutParams params) {
    // No-op; this is handled for us by ActionBar.
  }

  @Override
  void addActivityContentView(View view, ViewGroup.LayoutParams params) {
    // No-op; this is handled for us by ActionBar.
  }
}
