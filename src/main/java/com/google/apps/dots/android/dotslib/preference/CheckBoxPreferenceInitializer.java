/*
 * Binds a checkbox preference to a stored boolean that subclasses read with getCurrentValue and
 * write with setNewValue. User changes are written through setNewValue, and the base class
 * refreshes the checkbox whenever the stored key changes.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;

/**
 * Initializes a CheckBoxPreference to write changes back into the preference DB
 */
public abstract class CheckBoxPreferenceInitializer extends PreferenceInitializer {

  private final CheckBoxPreference checkBoxPreference;

  public CheckBoxPreferenceInitializer(CheckBoxPreference checkBoxPreference, String prefKey) {
    super(prefKey);
    this.checkBoxPreference = checkBoxPreference;
    initialize();
  }

  protected void initialize() {
    checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        setNewValue((Boolean)newValue);
        // Returning true accepts the change, so the checkbox keeps the state the user picked.
        return true;
      }
    });
    super.initialize();
  }

  protected abstract boolean getCurrentValue();

  protected abstract void setNewValue(boolean newValue);

  @Override
  protected void update() {
    // The stored value is read on the DISK queue, and setChecked runs only in onPostExecute once
    // that read has finished.
    new ResultAsyncTask<Boolean>(DotsAsyncTask.Queue.DISK) {
      @Override
      protected Boolean doInBackground() {
        return getCurrentValue();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        checkBoxPreference.setChecked(result);
      }
    }.execute();
  }
}
