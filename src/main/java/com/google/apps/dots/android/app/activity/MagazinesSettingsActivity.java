/*
 * Builds the magazines settings screen from an XML preference resource and binds several check
 * boxes to stored preferences. Each setup method finds a CheckBoxPreference by key and wraps it in
 * an anonymous CheckBoxPreferenceInitializer. Its getCurrentValue maps the stored value to a
 * checked state, and its setNewValue maps a change back to a stored value. The setup methods look
 * preferences up by key, so they must run after addPreferencesFromResource. A help item in the
 * options menu opens help through the navigator.
 */
package com.google.apps.dots.android.app.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.preference.PreferenceKeys;
import com.google.apps.dots.android.app.provider.DatabaseConstants;

public class MagazinesSettingsActivity extends BasePreferenceActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the preferences from an XML resource.
    addPreferencesFromResource(R.xml.preference_magazines);

    setupAccountPreference();
    setupAutomaticDownloadPreference();
    setupUnmeteredNetworksPreference();
    setupNotificationPreference();
    setupStatusBarPreference();
    setupDeveloperPreference();
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.settings;
  }

  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    super.onCreateOptionsMenu(menu);

    com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.magazines_settings_menu, menu);
    // Returning true lets the inflated settings menu be shown.
    return true;
  }

  // onOptionsItemSelected happens when a menu item is clicked.
  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    if (item.getItemId() == R.id.menu_help) {
      navigator.showHelp(this, null, null, null);
      return true;
    }
    // Any item other than help is left to the base class.
    return super.onOptionsItemSelected(item);
  }

  protected void setupAutomaticDownloadPreference() {
    CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(
        PreferenceKeys.keys.AUTOMATIC_DOWNLOAD);
    new CheckBoxPreferenceInitializer(checkBox, "initialArchiveMode") {
      @Override
      protected boolean getCurrentValue() {
        // Checked only when new editions are set to DOWNLOAD; any other archive mode shows as
        // unchecked.
        return prefs.getInitialArchiveMode() == DatabaseConstants.ArchiveMode.DOWNLOAD;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        // Unchecking stores DONT_DOWNLOAD, so the box only ever writes one of these two modes.
        prefs
            .setInitialArchiveMode(newValue ? DatabaseConstants.ArchiveMode.DOWNLOAD
                : DatabaseConstants.ArchiveMode.DONT_DOWNLOAD);
      }
    };
  }

  protected void setupUnmeteredNetworksPreference() {
    CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(
        PreferenceKeys.keys.WIFI_ONLY);
    new CheckBoxPreferenceInitializer(checkBox, "contentDownloadMode") {
      @Override
      protected boolean getCurrentValue() {
        // Checked only for the unmetered-only mode, so any other stored mode reads as unchecked.
        return prefs.getContentDownloadMode()
            == LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        // Unchecking stores DOWNLOAD_CONTENT_ALWAYS.
        LocalPreferences.ContentDownloadMode downloadMode = newValue
            ? LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY
            : LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS;
        prefs.setContentDownloadMode(downloadMode);
      }
    };
  }

  protected void setupStatusBarPreference() {
    final CheckBoxPreference statusBar = (CheckBoxPreference) findPreference(
        PreferenceKeys.keys.STATUS_BAR);
    // The option is offered only when the device has a status bar and does not use the sliding
    // status bar. Otherwise it is removed from the screen and never shown.
    if (util.deviceHasStatusBar() && !util.useSlidingStatusBar()) {
      new CheckBoxPreferenceInitializer(statusBar, "showStatusBar") {
        @Override
        protected boolean getCurrentValue() {
          return prefs.getShouldShowStatusBar();
        }

        @Override
        protected void setNewValue(boolean newValue) {
          prefs.setShouldShowStatusBar(newValue);
        }
      };
    } else {
      // Remove the status bar preference if it is not supported on this device.
      getPreferenceScreen().removePreference(statusBar);
    }
  }

}
