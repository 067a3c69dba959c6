/*
 * Settings screen that loads a preferences XML and binds each entry to a stored setting. Most
 * checkboxes use CheckBoxPreferenceInitializer subclasses, each mapping the checkbox to a single
 * prefs getter and setter. The language list is filled with the visible translations sorted by
 * localized name and bound through ListPreferenceInitializer. The offline-image entry stores
 * nothing and only shows a hint dialog; the account and developer setups are inherited.
 */
package com.google.apps.dots.android.currents.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.activity.BasePreferenceActivity;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.ListPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CurrentsSettingsActivity extends BasePreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the setup calls, because each one finds its preference by key in this
    // hierarchy.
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
    boolean handled = true;
    item.getItemId();
    // Up in the action bar behaves like back; every other item goes to super.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  protected void setupTranslationPreference() {
    List<Translation> translations = Lists.newArrayList(Translation.getVisible());
    // Collator sorts using the default locale's rules, so accented or mixed-case names sort in
    // natural order rather than by char code. The comparator creates it once and reuses it for
    // every comparison.
    Collections.sort(translations, new Comparator<Translation>() {
      private final Collator collator = Collator.getInstance();

      @Override
      public int compare(Translation lhs, Translation rhs) {
        return collator.compare(lhs.getDisplayName(CurrentsSettingsActivity.this),
            rhs.getDisplayName(CurrentsSettingsActivity.this));
      }
    });

    ListPreference preference = (ListPreference) findPreference(PreferenceKeys.keys.TRANSLATION);
    // Parallel arrays in which index i holds the capitalized display name and the language code of
    // the same translation.
    CharSequence[] entries = new CharSequence[translations.size()];
    CharSequence[] entryValues = new CharSequence[translations.size()];
    int i = 0;
    for (Translation t : translations) {
      entries[i] = StringUtil.capitalize(t.getDisplayName(this));
      entryValues[i++] = t.toLanguageCode();
    }
    preference.setEntries(entries);
    preference.setEntryValues(entryValues);

    // Overrides update so that, besides selecting the stored code, the summary names the current
    // language.
    new ListPreferenceInitializer(preference, "preferredLanguage") {
      @Override
      protected String getCurrentValue() {
        return prefs.getPreferredLanguage();
      }

      @Override
      protected void setNewValue(String newValue) {
        prefs.setPreferredLanguage(newValue);
      }

      @Override
      protected void update() {
        String code = getCurrentValue();
        // Maps the stored code back to a Translation so the summary can show its localized display
        // name.
        Translation translation = Translation.fromLanguageCode(code);
        listPreference.setValue(code);
        listPreference.setSummary(getString(R.string.translation_title_description,
            translation.getDisplayName(CurrentsSettingsActivity.this)));
      }
    };
  }

  protected void setupShowReadPostsPreference() {
    CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_READ_POSTS);
    // So a checked box means the stored showReadPosts value is false.
    new CheckBoxPreferenceInitializer(preference, "showReadPosts") {
      @Override
      protected boolean getCurrentValue() {
        // The checkbox shows the inverse of the stored setting.
        return !prefs.getShowReadPosts();
      }

      @Override
      protected void setNewValue(boolean newValue) {
        // The checkbox shows the inverse of the stored setting.
        prefs.setShowReadPosts(!newValue);
      }
    };
  }

  protected void setupShowPickOfTheWeekPreference() {
    CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_PICK_OF_THE_WEEK);
    new CheckBoxPreferenceInitializer(preference, "showPickOfTheWeek") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getShowPickOfTheWeek();
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setShowPickOfTheWeek(newValue);
      }
    };
  }

  protected void setupEnableSyncPreference() {
    CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.ENABLE_SYNC);
    new CheckBoxPreferenceInitializer(preference, "syncEnabled") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncEnabled();
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setSyncEnabled(newValue);
      }
    };
  }

  protected void setupSyncIfOnlyIfChargingPreference() {
    CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.SYNC_ONLY_IF_CHARGING);
    new CheckBoxPreferenceInitializer(preference, "syncOnlyIfCharging") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfCharging();
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setSyncOnlyIfCharging(newValue);
      }
    };
  }

  protected void setupSyncOnlyIfWifiPreference() {
    CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.WIFI_ONLY);
    // The WIFI_ONLY checkbox reads and writes the unmetered-network sync setting.
    new CheckBoxPreferenceInitializer(preference, "syncOnlyIfUnmeteredNetwork") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfUnmeteredNetwork();
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setSyncOnlyIfUnmeteredNetwork(newValue);
      }
    };
  }

  // Shows a hint dialog about offline content when the preference is clicked.
  protected void setupImageSyncPreference() {
    Preference preference = findPreference(PreferenceKeys.keys.OFFLINE_IMAGE);
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference pref) {
        // A cancelable dialog whose OK button only dismisses it; returning true marks the click as
        // handled.
        final AlertDialog dlg = new AlertDialog.Builder(CurrentsSettingsActivity.this)
            .setCancelable(true)
            .setMessage(R.string.offline_hint)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg1, int which) {
                dlg1.dismiss();
              }
            }).create();
        dlg.show();
        return true;
      }
    });
  }
}
