/*
 * Builds the Magazines settings screen from the preference_magazines XML and binds each checkbox
 * to a stored value in prefs. Each setup method finds its CheckBoxPreference by key and creates an
 * anonymous CheckBoxPreferenceInitializer. Its getCurrentValue turns the stored mode into a
 * checked state, and its setNewValue turns a checked state back into a mode. The Help menu item
 * opens the help screen, and every other item goes to the superclass.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;

/**
 * Settings screen for Magazines.
 */
public class MagazinesSettingsActivity extends BasePreferenceActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before the setup calls, because each of them finds its preference by key in the
    // hierarchy inflated here. Without it, findPreference would return null.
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
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.magazines_settings_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Help is handled here. Every other item, the home button included, is left to the superclass,
    // whose result is returned.
    boolean eventHandled = false;
    if (item.getItemId() == R.id.menu_help) {
      navigator.showHelp(this, null, null, null);
      eventHandled = true;
    } else {
      eventHandled = super.onOptionsItemSelected(item);
    }
    return eventHandled;
  }

  protected void setupAutomaticDownloadPreference() {
    // The cast assumes the XML declares this key as a CheckBoxPreference.
    CheckBoxPreference downloadPref =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.AUTOMATIC_DOWNLOAD);
    // The initializer is created and not stored; it has no other reference in this class.
    new CheckBoxPreferenceInitializer(downloadPref, "initialArchiveMode") {
      @Override
      protected boolean getCurrentValue() {
        // The box is checked only when the initial archive mode is DOWNLOAD; any other stored mode
        // shows it unchecked.
        return MagazinesSettingsActivity.this.prefs.getInitialArchiveMode()
            == DatabaseConstants.ArchiveMode.DOWNLOAD;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        // The box only ever writes one of two modes. Checked writes DOWNLOAD and unchecked writes
        // DONT_DOWNLOAD.
        MagazinesSettingsActivity.this.prefs.setInitialArchiveMode(
            newValue ? DatabaseConstants.ArchiveMode.DOWNLOAD
                : DatabaseConstants.ArchiveMode.DONT_DOWNLOAD);
      }
    };
  }

  protected void setupUnmeteredNetworksPreference() {
    CheckBoxPreference unmeteredNetworksPref =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.WIFI_ONLY);
    new CheckBoxPreferenceInitializer(unmeteredNetworksPref, "contentDownloadMode") {
      @Override
      protected boolean getCurrentValue() {
        // Checked means content downloads only on unmetered networks. For example,
        // DOWNLOAD_CONTENT_ALWAYS shows as unchecked.
        return MagazinesSettingsActivity.this.prefs.getContentDownloadMode()
            == LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        // Unchecking writes DOWNLOAD_CONTENT_ALWAYS, so the two states map to exactly two modes.
        MagazinesSettingsActivity.this.prefs.setContentDownloadMode(newValue
            ? LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY
            : LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS);
      }
    };
  }

  protected void setupStatusBarPreference() {
    CheckBoxPreference statusBarPref =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.STATUS_BAR);
    // The preference is removed when the device has no status bar or uses the sliding status bar.
    // It is bound to the stored value only when neither applies.
    if (!util.deviceHasStatusBar() || util.useSlidingStatusBar()) {
      getPreferenceScreen().removePreference(statusBarPref);
    } else {
      new CheckBoxPreferenceInitializer(statusBarPref, "showStatusBar") {
        @Override
        protected boolean getCurrentValue() {
          // Unlike the other two preferences, this one is a plain boolean with no mode mapping.
          return MagazinesSettingsActivity.this.prefs.getShouldShowStatusBar();
        }

        @Override
        protected void setNewValue(boolean newValue) {
          MagazinesSettingsActivity.this.prefs.setShouldShowStatusBar(newValue);
        }
      };
    }
  }
}
