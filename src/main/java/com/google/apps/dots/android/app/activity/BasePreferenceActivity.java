/*
 * Base settings activity that sets up the action bar with home-as-up navigation, applies the
 * fullscreen preference on every resume and marks the application visible between onStart and
 * onStop. Subclasses call the setup methods to wire individual preferences, each looked up by key
 * in the hierarchy they have already loaded. Listener handles from LocalPreferences are collected
 * in prefListenerHandles and disposed in onDestroy. Developer preferences come from an extra XML
 * resource that is added only when developer options are enabled or the server type is not "prod".
 */
package com.google.apps.dots.android.app.activity;

import android.accounts.Account;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.preference.PreferenceKeys;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Disposable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base settings screen with account, legal, notification and developer preferences.
 */
public class BasePreferenceActivity extends SherlockPreferenceActivity {

  private static final Logd LOGD = Logd.get(BasePreferenceActivity.class);

  /**
   * These three collaborators are obtained from DotsDepend when the instance is constructed,
   * before onCreate runs.
   */
  protected final Navigator navigator = DotsDepend.getInstance(Navigator.class);
  protected final LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
  protected final AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);

  public static final String EDITION_NAME_PARAM = "editionName";
  public static final String ARTICLE_OR_SECTION_NAME_PARAM = "articleOrSectionName";
  public static final String PARAM_DEVELOPER_MODE = "developerMode";

  /**
   * Holds one Disposable per listener registered through prefs; each is disposed in onDestroy.
   */
  protected List<Disposable> prefListenerHandles = Lists.newLinkedList();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayOptions(
        ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
            | ActionBar.DISPLAY_SHOW_TITLE);
    getSupportActionBar().setTitle(getActionBarTitle());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each branch adds one of the two window flags and clears the other, so exactly one applies.
    // Running in onResume makes a changed status-bar preference take effect when the user returns.
    if (!prefs.getShouldShowStatusBar()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    DotsApplication.setVisible(true);
  }

  @Override
  public void onStop() {
    super.onStop();
    DotsApplication.setVisible(false);
  }

  @Override
  public void onDestroy() {
    // Disposing before super.onDestroy stops preference listeners from updating views of a
    // destroyed activity.
    for (Disposable handle : prefListenerHandles) {
      handle.dispose();
    }
    super.onDestroy();
  }

  protected int getActionBarTitle() {
    return ResourceResolver.getLongAppName(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // The action bar's home button behaves like the back key; other items go to the superclass.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  protected void setupAccountPreference() {
    // The ACCOUNT preference must exist in the loaded hierarchy; a missing one fails when its
    // summary is set.
    final Preference preference = (Preference) findPreference(PreferenceKeys.keys.ACCOUNT);
    // Update account preference field.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Account account = prefs.getAccount();
        String summary = (account != null) ? account.name : 
            getString(R.string.no_account_selected);
        preference.setSummary(summary);
      }
    };

    // Runs once immediately to set the initial summary, then again on each "account" change,
    // showing either the account name or a no-account text.
    runnable.run();
    prefListenerHandles.add(prefs.registerListener(runnable, "account"));
    preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        navigator.showAccounts(BasePreferenceActivity.this, null);
        return true;
      }
    });
  }

  protected void setupAboutAppPreference() {
    final Preference preference = (Preference) findPreference(PreferenceKeys.keys.ABOUT);
    preference.setTitle(AndroidUtil.getAppName(this));
    preference.setSummary(AndroidUtil.getAppSubtitle(this));
  }

  protected void setupTermsOfServicePreference() {
    Preference preference = (Preference) findPreference(PreferenceKeys.keys.TERMS_OF_SERVICE);
    preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchProducerUrl(R.string.terms_of_service_url);
        return true;
      }
    });
  }

  protected void setupNotificationPreference() {
    CheckBoxPreference notificationPreference = (CheckBoxPreference) findPreference(PreferenceKeys.keys.NOTIFICATION);
    // The checkbox is on only when the mode equals NOTIFICATIONS_ENABLED. Turning it off also
    // resets the last notification time to 0.
    new CheckBoxPreferenceInitializer(notificationPreference,
        "notificationMode") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getNotificationMode() ==
            LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED;
      }

      @Override
      protected void setNewValue(boolean enabled) {
        prefs.setNotificationMode(enabled ? LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED
            : LocalPreferences.NotificationMode.NOTIFICATIONS_DISABLED);
        if (!enabled) {
          prefs.setLastNotificationTime(0);
        }
      }
    };
  }

  protected void setupPrivacyPolicyPreference() {
    Preference privacyPolicyPreference = (Preference) findPreference(
        PreferenceKeys.keys.PRIVACY_POLICY);
    privacyPolicyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchProducerUrl(R.string.google_privacy_policy_url);
        return true;
      }
    });
  }

  protected void setupOpenSourcePreference() {
    Preference preference = (Preference) findPreference(PreferenceKeys.keys.OPEN_SOURCE_LICENSES);
    preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchUrl(R.string.open_source_licenses_url);
        return true;
      }
    });
  }

  /**
   * The resource string is appended directly to the API URL with no separator added. launchUrl, by
   * contrast, opens the resource string unchanged.
   */
  protected void launchProducerUrl(int urlResId) {
    final UrlResolver urlResolver = DotsDepend.getInstance(UrlResolver.class);
    String urlString = urlResolver.getApiUrl() + getString(urlResId);
    logd().d("Launching producer url: " + urlString);
    navigator.showUrl(this, urlString);
  }

  private void launchUrl(int urlResId) {
    String urlString = getString(urlResId);
    logd().d("Launching url: " + urlString);
    navigator.showUrl(this, urlString);
  }

  /**
   * Looks up the logger by runtime class, so messages from a subclass carry the subclass's name.
   */
  protected Logd logd() {
    return Logd.get(getClass());
  }

  protected boolean isDeveloperPreferenceEnabled() {
    return DotsDepend.getBooleanResource(R.bool.enable_developer_options);
  }

  protected void setupDeveloperPreference() {
    // Check the actual preferences
    final String serverType = prefs.getServerType();
    // Show developer preferences, if configuration allows.
    if (isDeveloperPreferenceEnabled() || !"prod".equals(serverType)) {
      // Added when developer options are on or the server type differs from "prod"; a null server
      // type also counts, because "prod".equals(null) is false.
      addPreferencesFromResource(R.xml.settings_developer);
      // Server Type.
      final ListPreference serverTypePref = (ListPreference) findPreference(
          PreferenceKeys.keys.SERVER_TYPE);
      serverTypePref.setValue(serverType);
      serverTypePref.setSummary(serverType);
      // The listener returns false, so the ListPreference does not store the value itself. The new
      // type is written through prefs and shown as the summary, and the restart toast signals that
      // it applies only after a restart.
      serverTypePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          prefs.setServerType((String) newValue);
          serverTypePref.setSummary((String) newValue);
          return false;
        }
      });

      // Custom server.
      final String serverCustomUrl = prefs.getCustomServer();
      final EditTextPreference serverCustomUrlPref = (EditTextPreference) findPreference(
          PreferenceKeys.keys.SERVER_CUSTOM);
      serverCustomUrlPref.setSummary(serverCustomUrl);
      // The summary is always set, even to null or empty, but the edit text is prefilled only when
      // a custom server is present.
      if (!Strings.isNullOrEmpty(serverCustomUrl)) {
        serverCustomUrlPref.setText(serverCustomUrl);
      }
      // As with the server type, returning false leaves storage to prefs.setCustomServer.
      serverCustomUrlPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          prefs.setCustomServer((String) newValue);
          serverCustomUrlPref.setSummary((String) newValue);
          return false;
        }
      });
    }

    // Reading position sync.
    if (isDeveloperPreferenceEnabled()) {
      // These preferences appear only when developer options are enabled. That condition also
      // satisfies the earlier one, so settings_developer has already been added and these keys can
      // be found.
      CheckBoxPreference readingPositionSyncPreference = (CheckBoxPreference) findPreference(
          PreferenceKeys.keys.READING_POSITION_SYNC);
      new CheckBoxPreferenceInitializer(readingPositionSyncPreference,
          "readingPositionSync") {
        @Override
        protected boolean getCurrentValue() {
          return prefs.useReadingPositionSync();
        }

        @Override
        protected void setNewValue(boolean value) {
          prefs.setReadingPositionSync(value);
        }
      };

      // Country override
      final String countryOverrideUrl = prefs.getCountryOverride();
      final EditTextPreference countryOverrideUrlPref = (EditTextPreference) findPreference(
          PreferenceKeys.keys.COUNTRY_OVERRIDE);
      countryOverrideUrlPref.setSummary(countryOverrideUrl);
      if (!Strings.isNullOrEmpty(countryOverrideUrl)) {
        countryOverrideUrlPref.setText(countryOverrideUrl);
      }
      // Returning false skips the preference's own persistence; the override is stored through
      // prefs, and the summary is updated by hand.
      countryOverrideUrlPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing country to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          prefs.setCountryOverride((String) newValue);
          countryOverrideUrlPref.setSummary((String) newValue);
          return false;
        }
      });
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem mi) {
    // A NullPointerException from the menu handling is logged and treated as unhandled.
    try {
      return super.onMenuItemSelected(featureId, mi);
    } catch (NullPointerException e) {
      LOGD.w(e, "Unknown exception featureId:%d, mi:%s", featureId, mi);
      return false;
    }
  }

}
