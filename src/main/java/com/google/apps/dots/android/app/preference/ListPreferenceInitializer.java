package com.google.apps.dots.android.app.preference;

import android.preference.ListPreference;
import android.preference.Preference;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;

/**
 * A preference initializer to set up (and update) ListPreferences.
 */
public abstract class ListPreferenceInitializer extends PreferenceInitializer {

  /**
   * Protected so subclasses can reach the preference, for example to set its entries.
   */
  protected final ListPreference listPreference;

  public ListPreferenceInitializer(ListPreference listPreference, String prefKey) {
    super(prefKey);
    this.listPreference = listPreference;
    // Called after the field is set, because initialize() and update() use it. Subclass fields are
    // not assigned yet here.
    initialize();
  }

  /**
   * {@code getCurrentValue} should be overridden to specify the current String value for the given
   * preference. It will not be called on the UI thread.
   */
  protected abstract String getCurrentValue();

  /**
   * {@code setNewValue} should be overridden to set the new String value for the given preference.
   */
  protected abstract void setNewValue(String newValue);

  @Override
  protected void initialize() {
    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        setNewValue((String) newValue);
        // Re-reads the value right after storing it, so the shown value and summary come from
        // getCurrentValue() rather than the raw choice.
        update();
        return true;
      }
    });
    super.initialize();
  }

  @Override
  protected void update() {
    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DISK) {
      @Override
      protected String doInBackground() {
        return getCurrentValue();
      }
      @Override
      protected void onPostExecute(String result) {
        listPreference.setValue(result);
        // The summary shows the stored value string itself.
        listPreference.setSummary(result);
      }
    }.execute();
  }
}
