package com.google.apps.dots.android.currents.util;

import android.os.Build;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;

/**
 * Works around ActionBar layout problems when an action view is expanded. On expand, a standard
 * navigation mode is switched to list mode; on collapse, the navigation mode recorded by
 * {@link #updateDesiredNavigationMode()} is restored.
 */
public class ActionBarFixinOnActionExpandListener implements MenuItem.OnActionExpandListener {

  private final DotsActivity activity;
  // -1 means no navigation mode is waiting to be restored.
  private int desiredNavigationMode = -1;

  public ActionBarFixinOnActionExpandListener(DotsActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    ActionBar actionBar = activity.getSupportActionBar();
    // Restores only when a mode was recorded and differs from the current one. If they already
    // match, the recorded value is kept rather than reset to -1.
    if (desiredNavigationMode != -1
        && actionBar.getNavigationMode() != desiredNavigationMode) {
      // The navigation mode is restored in a later pass, after the collapse has been handled.
      activity.asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          activity.getSupportActionBar().setNavigationMode(desiredNavigationMode);
          // Clearing here means a later collapse does nothing until updateDesiredNavigationMode()
          // records a mode again.
          desiredNavigationMode = -1;
        }
      });
    }
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    // Only strictly above Honeycomb, and only from standard mode; tab and list modes are left as
    // they are.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      }
    }
    return true;
  }

  /**
   * Call this while the bar shows the mode to return to, before an expand switches it to list
   * mode.
   */
  public void updateDesiredNavigationMode() {
    desiredNavigationMode = activity.getSupportActionBar().getNavigationMode();
  }
}
