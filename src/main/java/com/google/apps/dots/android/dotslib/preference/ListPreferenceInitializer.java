/*
 * Binds a list preference to a stored string that subclasses read with getCurrentValue and write
 * with setNewValue. Every refresh reads the value in the background and then sets both the
 * selected value and the summary, both on registration and after each user change.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.preference.ListPreference;
import android.preference.Preference;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;

/**
 * Initializes a ListPreference to write changes back into the DB.
 */
public abstract class ListPreferenceInitializer extends PreferenceInitializer {
  protected final ListPreference listPreference;

  public ListPreferenceInitializer(ListPreference listPreference, String prefKey) {
    super(prefKey);
    this.listPreference = listPreference;
    initialize();
  }

  @Override
  protected void initialize() {
    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Store the new value, then refresh the displayed value and summary
        setNewValue((String)newValue);
        update();
        return true;
      }
    });
    super.initialize();
  }

  protected abstract String getCurrentValue();

  protected abstract void setNewValue(String newValue);

  @Override
  protected void update() {
    // Disk read happens on the DISK queue; the preference is touched only in onPostExecute after
    // the value is available.
    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DISK) {
      @Override
      protected String doInBackground() {
        return getCurrentValue();
      }

      @Override
      protected void onPostExecute(final String result) {
        listPreference.setValue(result);
        // The summary shows the stored value string itself, not the matching entry label from the
        // list.
        listPreference.setSummary(result);
      }
    }.execute();
  }
}
