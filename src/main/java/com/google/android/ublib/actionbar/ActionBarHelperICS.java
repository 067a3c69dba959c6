/*
 * Builds on the Honeycomb helper's delegation to the platform ActionBar, and uses MenuItem's own
 * action-view methods for search expand and collapse. It also adapts the library's expand listener
 * to the platform one.
 */
package com.google.android.ublib.actionbar;

import android.content.Context;
import android.view.MenuItem;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {
  protected ActionBarHelperICS(UBLibActivity activity) {
    super(activity);
  }

  // ------------------ OVERRIDES -----------------

  @Override
  protected Context getActionBarThemedContext() {
    // Views inflated with this context pick up the action bar's theme rather than the activity's.
    return mActivity.getActionBar().getThemedContext();
  }

  @Override
  public boolean collapseSearchView(MenuItem searchMenuItem) {
    // Passes through the platform result, whereas the Honeycomb parent always reports true.
    return searchMenuItem.collapseActionView();
  }

  @Override
  public boolean expandSearchView(MenuItem searchMenuItem) {
    return searchMenuItem.expandActionView();
  }

  @Override
  public void setOnActionExpandListener(MenuItem item, UBLibOnActionExpandListener listener) {
    item.setOnActionExpandListener(new ActionExpandWrapper(listener));
  }

  /**
   * Each platform callback is forwarded unchanged, return value included.
   */
  private static class ActionExpandWrapper implements MenuItem.OnActionExpandListener {
    final UBLibOnActionExpandListener mInnerListener;

    ActionExpandWrapper(UBLibOnActionExpandListener listener) {
      mInnerListener = listener;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
      return mInnerListener.onMenuItemActionExpand(item);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
      return mInnerListener.onMenuItemActionCollapse(item);
    }
  }
}
