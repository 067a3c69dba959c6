package com.google.apps.dots.android.app.preference;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;

/**
 * A preference initializer to set up (and update) CheckBoxPreferences.
 */
public abstract class CheckBoxPreferenceInitializer extends PreferenceInitializer {

  private final CheckBoxPreference checkBoxPreference;

  public CheckBoxPreferenceInitializer(CheckBoxPreference checkBoxPreference, String prefKey) {
    super(prefKey);
    this.checkBoxPreference = checkBoxPreference;
    // Called after the field is set, because initialize() and update() use it. Subclass fields are
    // not assigned yet at this point.
    initialize();
  }

  /**
   * {@code getCurrentValue} should be overridden to specify the current boolean value for the given
   * preference. It will not be called on the UI thread.
   */
  protected abstract boolean getCurrentValue();

  /**
   * {@code setNewValue} should be overridden to set the new boolean value for the given preference.
   */
  protected abstract void setNewValue(boolean newValue);

  @Override
  protected void initialize() {
    checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The checkbox reports its new state as a Boolean. Returning true lets the preference keep
        // the change.
        setNewValue((Boolean) newValue);
        return true;
      }
    });
    super.initialize();
  }

  @Override
  protected void update() {
    // Reads the value on the DISK queue, then applies it to the checkbox in onPostExecute.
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
