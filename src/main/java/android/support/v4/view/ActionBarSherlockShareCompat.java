/*
 * Adapts ShareCompat's menu-item setup to ActionBarSherlock items. configureMenuItem either gives
 * the item's ShareActionProvider a history file and the builder's intent, or falls back to putting
 * the builder's chooser intent on the item itself.
 */
package android.support.v4.view;

import android.app.Activity;
import android.support.v4.app.ShareCompat;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * ShareCompat.configureMenuItem for ActionBarSherlock menu items.
 */
public class ActionBarSherlockShareCompat {
  /** The share history file name prefix that ShareCompat uses. */
  private static final String HISTORY_FILENAME_PREFIX = ".sharecompat_";

  /**
   * Points the item's ShareActionProvider at the builder's intent and returns the provider. An
   * item without one gets the builder's chooser intent instead, and null is returned.
   */
  public static ShareActionProvider configureMenuItem(MenuItem item,
      ShareCompat.IntentBuilder shareIntent, Activity activity) {
    ActionProvider provider = item.getActionProvider();
    // instanceof is also false for null, so an item with no action provider at all takes the
    // chooser fallback.
    if (!(provider instanceof ShareActionProvider)) {
      item.setIntent(shareIntent.createChooserIntent());
      return null;
    }
    ShareActionProvider shareProvider = (ShareActionProvider) provider;
    // Keying the file on the activity's full class name gives each activity class its own share
    // history.
    shareProvider.setShareHistoryFileName(
        HISTORY_FILENAME_PREFIX + activity.getClass().getName());
    // The provider gets the plain intent, not a chooser, because it lists the share targets
    // itself.
    shareProvider.setShareIntent(shareIntent.getIntent());
    return shareProvider;
  }

  private ActionBarSherlockShareCompat() {
  }
}
