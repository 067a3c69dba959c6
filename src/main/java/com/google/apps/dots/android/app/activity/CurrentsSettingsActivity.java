/*
 * Builds the settings screen from an XML resource and binds each entry to the stored app
 * preferences. Each setup method finds its preference by key and creates an anonymous
 * CheckBoxPreferenceInitializer or ListPreferenceInitializer. That initializer's getCurrentValue
 * and setNewValue read and write the matching prefs field. The language list is sorted and filled
 * before its initializer is created. The offline-image entry stores nothing and only shows an
 * explanatory dialog. Every setup call depends on addPreferencesFromResource having run first.
 */
package com.google.apps.dots.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.app.preference.ListPreferenceInitializer;
import com.google.apps.dots.android.app.preference.PreferenceKeys;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.Translation;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity for modifying application settings.
 */
public class CurrentsSettingsActivity extends BasePreferenceActivity {

  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inflation must come first, because every setup method below calls findPreference for an
    // entry defined in this resource.
    addPreferencesFromResource(R.xml.settings_currents);

    setupAccountPreference();
    setupTranslationPreference();
    setupShowReadPostsPreference();
    setupShowPickOfTheWeekPreference();
    setupEnableSyncPreference();
    setupSyncIfOnlyIfChargingPreference();
    setupSyncOnlyIfWifiPreference();
    setupImageSyncPreference();
    setupDeveloperPreference();
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.settings;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    // Only the home item is handled here, by going back; any other item falls through to the base
    // class.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  protected void setupTranslationPreference() {
    // Get a sorted list of all the visible translations.
    List<Translation> translations = Lists.newArrayList(Translation.getVisible());
    // A Collator orders the display names by the current locale's rules instead of by raw
    // character codes.
    Collections.sort(translations, new Comparator<Translation>() {
      private final Collator collator = Collator.getInstance();

      public int compare(Translation lhs, Translation rhs) {
        return collator.compare(lhs.getDisplayName(CurrentsSettingsActivity.this),
            rhs.getDisplayName(CurrentsSettingsActivity.this));
      }
    });
    ListPreference preference = (ListPreference) findPreference(PreferenceKeys.keys.TRANSLATION);
    // The two arrays are parallel: index i holds one translation's capitalized display name and
    // its language code.
    CharSequence[] entries = new CharSequence[translations.size()];
    CharSequence[] entryValues = new CharSequence[translations.size()];
    int i = 0;
    // Convert those translations appropriately for the ListPreference.
    for (Translation translation : translations) {
      entries[i] = StringUtil.capitalize(translation.getDisplayName(this));
      entryValues[i] = translation.toLanguageCode();
      i++;
    }

    preference.setEntries(entries);
    preference.setEntryValues(entryValues);

    // Entries and values are set before the initializer is created, so the list already has its
    // choices when the stored value is applied.
    new ListPreferenceInitializer(preference, "preferredLanguage") {
      @Override
      protected String getCurrentValue() {
        return prefs.getPreferredLanguage();
      }

      @Override
      protected void setNewValue(String value) {
        prefs.setPreferredLanguage(value);
      }

      @Override
      protected void update() {
        // The stored language code is set as the list's value, and the same code is turned back
        // into a Translation to build the summary text with its display name.
        String value = getCurrentValue();
        Translation translation = Translation.fromLanguageCode(value);
        listPreference.setValue(value);
        listPreference.setSummary(CurrentsSettingsActivity.this.getString(
            R.string.translation_title_description,
            translation.getDisplayName(CurrentsSettingsActivity.this)));
      }
    };
  }

  protected void setupShowReadPostsPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_READ_POSTS);

    new CheckBoxPreferenceInitializer(preference, "showReadPosts") {
      @Override
      protected boolean getCurrentValue() {
        // Flip the stored value so that the box represents whether read posts are hidden
        return !prefs.getShowReadPosts();
      }

      @Override
      protected void setNewValue(boolean value) {
        // Flip the stored value so that the box represents whether read posts are hidden
        prefs.setShowReadPosts(!value);
      }
    };
  }

  protected void setupShowPickOfTheWeekPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_PICK_OF_THE_WEEK);

    new CheckBoxPreferenceInitializer(preference, "showPickOfTheWeek") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getShowPickOfTheWeek();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setShowPickOfTheWeek(value);
      }
    };
  }

  protected void setupEnableSyncPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.ENABLE_SYNC);

    new CheckBoxPreferenceInitializer(preference, "syncEnabled") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncEnabled();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncEnabled(value);
      }
    };
  }

  protected void setupSyncIfOnlyIfChargingPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SYNC_ONLY_IF_CHARGING);

    new CheckBoxPreferenceInitializer(preference, "syncOnlyIfCharging") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfCharging();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncOnlyIfCharging(value);
      }
    };
  }

  protected void setupSyncOnlyIfWifiPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.WIFI_ONLY);

    // The Wi-Fi-only checkbox is backed by the unmetered-network sync setting.
    new CheckBoxPreferenceInitializer(preference, "syncOnlyIfUnmeteredNetwork") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfUnmeteredNetwork();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncOnlyIfUnmeteredNetwork(value);
      }
    };
  }

  protected void setupImageSyncPreference() {
    Preference preference = findPreference(PreferenceKeys.keys.OFFLINE_IMAGE);
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The dialog is cancelable, and its OK button only dismisses it; no preference value is
        // changed.
        new AlertDialog.Builder(CurrentsSettingsActivity.this)
            .setCancelable(true)
            .setMessage(R.string.offline_hint)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .create().show();

        // The click is reported as handled, so no other click action runs for this entry.
        return true;
      }
    });
  }
}
