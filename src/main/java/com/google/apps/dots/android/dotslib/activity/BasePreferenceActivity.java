/*
 * Base settings screen that wires individual preferences (account, about, terms, privacy,
 * open-source licenses, notifications and developer options) to LocalPreferences and to URL
 * navigation. Subclasses call the setup methods only after loading a preference hierarchy that
 * holds the matching keys, because each setup method uses the result of findPreference without a
 * null check. Listener handles added to prefListenerHandles, such as the account one, are disposed
 * in onDestroy. Start, stop and resume set the app-wide visibility flag and the full-screen state.
 * Static helpers build an abuse-report query string from item, device and package data.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Common functionality for managing a PreferenceActivity.
 */
public class BasePreferenceActivity extends SherlockPreferenceActivity {

  public static final String PARAM_DEVELOPER_MODE = "developerMode";
  public static final String ARTICLE_OR_SECTION_NAME_PARAM = "articleOrSectionName";
  public static final String EDITION_NAME_PARAM = "editionName";
  /**
   * Keyed to this base class and used by the developer listeners and the menu fallback; logd()
   * instead returns a logger for the runtime subclass.
   */
  private static final Logd LOGD = Logd.get(BasePreferenceActivity.class);
  /**
   * Dependencies are fetched from DotsDepend once, when the activity is constructed.
   */
  protected final Navigator navigator = DotsDepend.navigator();
  protected final LocalPreferences prefs = DotsDepend.prefs();
  protected final AndroidUtil util = DotsDepend.util();
  /**
   * Handles returned by prefs.registerListener; each one is disposed in onDestroy so the listeners
   * are released with the activity.
   */
  protected List<Disposable> prefListenerHandles = Lists.newLinkedList();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Home-as-up shows the up arrow, and onOptionsItemSelected turns taps on it into a back press.
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    // getActionBarTitle returns a string resource id, not text, and subclasses may override it.
    getSupportActionBar().setTitle(getActionBarTitle());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-applied on every resume, so a status-bar setting changed elsewhere takes effect on
    // return; each branch clears the opposite flag so that only one of the two is ever set.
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
    // Handles are disposed before super.onDestroy runs.
    for (Disposable handle : prefListenerHandles) {
      handle.dispose();
    }

    super.onDestroy();
  }

  /**
   * Descendants override this, as appropriate
   */
  protected int getActionBarTitle() {
    return ResourceResolver.getLongAppName();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    // The up arrow behaves like back, and every other item falls through to the superclass.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  protected void setupAccountPreference() {
    // A preference with the ACCOUNT key must already be loaded, or updater.run below fails on a
    // null preference.
    final Preference preference = findPreference(PreferenceKeys.keys.ACCOUNT);
    // Rebuilds the summary from the current account, showing the no-account placeholder string
    // when prefs returns null.
    Runnable updater = new Runnable() {
      @Override
      public void run() {
        Account account = prefs.getAccount();
        String name = account != null ? account.name : getString(R.string.no_account_selected);
        preference.setSummary(name);
      }
    };
    // Runs once immediately so the summary is correct before any change event arrives.
    updater.run();
    // Re-runs whenever the "account" preference changes, and keeps the handle for disposal in
    // onDestroy.
    prefListenerHandles.add(prefs.registerListener(updater, "account"));
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Regular "switch account" activity
        navigator.showAccounts(BasePreferenceActivity.this, null);
        // Returning true marks the click as consumed.
        return true;
      }
    });
  }

  protected void setupAboutAppPreference() {
    Preference preference = findPreference(PreferenceKeys.keys.ABOUT);
    preference.setTitle(AndroidUtil.getAppName(this));
    preference.setSummary(AndroidUtil.getAppSubtitle(this));
  }

  protected void setupTermsOfServicePreference() {
    findPreference(PreferenceKeys.keys.TERMS_OF_SERVICE).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The terms path is appended to the API base by launchProducerUrl.
        launchProducerUrl(R.string.terms_of_service_url);
        return true;
      }
    });
  }

  protected void setupNotificationPreference() {
    CheckBoxPreference preference =
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.NOTIFICATION);
    // Maps the checkbox to the notification mode: NOTIFICATIONS_ENABLED reads as checked and any
    // other mode reads as unchecked.
    new CheckBoxPreferenceInitializer(preference, "notificationMode") {

      @Override
      protected boolean getCurrentValue() {
        return prefs.getNotificationMode()
            == LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setNotificationMode(newValue
            ? LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED
            : LocalPreferences.NotificationMode.NOTIFICATIONS_DISABLED);
        // Turning notifications off also zeroes the stored last-notification time, while turning
        // them on leaves it unchanged.
        if (!newValue) {
          prefs.setLastNotificationTime(0L);
        }
      }
    };
  }

  protected void setupPrivacyPolicyPreference() {
    findPreference(PreferenceKeys.keys.PRIVACY_POLICY).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchProducerUrl(R.string.google_privacy_policy_url);
        return true;
      }
    });
  }

  protected void setupOpenSourcePreference() {
    findPreference(PreferenceKeys.keys.OPEN_SOURCE_LICENSES).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Unlike terms and privacy, the licenses string is used as a complete URL with no API
        // prefix.
        launchUrl(R.string.open_source_licenses_url);
        return true;
      }
    });
  }

  protected void launchProducerUrl(int urlStringResource) {
    // Plain concatenation with no separator, so with base B and resource path P the result is
    // exactly B followed by P, and either the base or the resource has to supply any slash.
    String url = DotsDepend.urlResolver().getApiUrl() + getString(urlStringResource);
    logd().d("Launching producer url: " + url);
    navigator.showUrl(this, url);
  }

  private void launchUrl(int urlStringResource) {
    String url = getString(urlStringResource);
    logd().d("Launching url: " + url);
    navigator.showUrl(this, url);
  }

  protected Logd logd() {
    // Looked up by runtime class, so messages from a subclass carry the subclass's logger.
    return Logd.get(getClass());
  }

  /**
   * Derived activities can choose their own way of setting up the preference
   */
  protected boolean isDeveloperPreferenceEnabled() {
    // Defaults to a boolean resource, and subclasses may override it.
    return DotsDepend.getBooleanResource(R.bool.enable_developer_options);
  }

  protected void setupDeveloperPreference() {
    final String serverType = prefs.getServerType();
    // Shown when enabled or when the server type is anything but "prod", including null, since
    // "prod".equals(null) is false.
    if (isDeveloperPreferenceEnabled() || !"prod".equals(serverType)) {
      // Must run before the findPreference calls below, which look up keys defined in this
      // resource.
      addPreferencesFromResource(R.xml.settings_developer);

      final ListPreference serverTypePref = (ListPreference) findPreference(PreferenceKeys.keys.SERVER_TYPE);
      // Value and summary both start from the stored server type.
      serverTypePref.setValue(serverType);
      serverTypePref.setSummary(serverType);
      serverTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          // The listener saves the value to prefs and updates the summary itself, then returns
          // false so the ListPreference does not apply the change to its own state; the toast asks
          // the user to restart the app.
          prefs.setServerType((String) newValue);
          serverTypePref.setSummary((String) newValue);
          return false;
        }
      });

      final String serverCustomUrl = prefs.getCustomServer();
      final EditTextPreference serverCustomUrlPref =
          (EditTextPreference) findPreference(PreferenceKeys.keys.SERVER_CUSTOM);
      serverCustomUrlPref.setSummary(serverCustomUrl);
      // The summary is set even when the URL is null or empty, but the editor text is only
      // replaced when the URL is non-empty.
      if (!Strings.isNullOrEmpty(serverCustomUrl)) {
        serverCustomUrlPref.setText(serverCustomUrl);
      }
      serverCustomUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          prefs.setCustomServer((String) newValue);
          serverCustomUrlPref.setSummary((String) newValue);
          // Returning false again leaves storage to prefs.setCustomServer.
          return false;
        }
      });
    }
    // Only the enabled flag gates this part, and a non-prod server alone does not. When the flag
    // is on, the block above has already added settings_developer, so the lookups here find their
    // keys.
    if (isDeveloperPreferenceEnabled()) {
      CheckBoxPreference readingPositionSyncPreference =
          (CheckBoxPreference) findPreference(PreferenceKeys.keys.READING_POSITION_SYNC);
      new CheckBoxPreferenceInitializer(readingPositionSyncPreference,
          "readingPositionSync") {

        @Override
        protected boolean getCurrentValue() {
          return prefs.useReadingPositionSync();
        }

        @Override
        protected void setNewValue(boolean newValue) {
          prefs.setReadingPositionSync(newValue);
        }
      };

      // Country override preference

      final String countryOverrideUrl = prefs.getCountryOverride();
      final EditTextPreference countryOverrideUrlPref =
          (EditTextPreference) findPreference(PreferenceKeys.keys.COUNTRY_OVERRIDE);
      countryOverrideUrlPref.setSummary(countryOverrideUrl);
      // As with the custom server, the editor text is set only for a non-empty override.
      if (!Strings.isNullOrEmpty(countryOverrideUrl)) {
        countryOverrideUrlPref.setText(countryOverrideUrl);
      }
      countryOverrideUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing country to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app",
              Toast.LENGTH_LONG).show();
          prefs.setCountryOverride((String) newValue);
          countryOverrideUrlPref.setSummary((String) newValue);
          // Returning false leaves storage to prefs.setCountryOverride.
          return false;
        }
      });

    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result = false;
    // A NullPointerException from the superclass dispatch is logged as a warning, and the method
    // then returns false.
    try {
      result = super.onMenuItemSelected(featureId, item);
    } catch (NullPointerException e) {
      LOGD.w(e, "Unknown exception featureId:%d, mi:%s",
          featureId,
          item);
    }
    return result;
  }

  /** Construct the query string for issue report categorization. */
  public static String constructAbuseParams(String itemId, String itemName, String abuseItemType,
      Context context) {
    // A null or empty item name is replaced with the app's long name.
    if (Strings.isNullOrEmpty(itemName)) {
      itemName = getAppName(context);
    }
    String os = "android";
    String device = Build.MODEL;
    String osRelease = Build.VERSION.RELEASE;
    // The numeric version code, converted to a string by concatenation.
    String appVersion = getVersionCode(context) + "";
    String abuseParams = abuseItemType;
    // Insertion order is kept, so keys always appear as i, t, o, d, r, v, n.
    Map<String, String> params = Maps.newLinkedHashMap();
    params.put("i", itemId);
    params.put("t", itemName); // Edition name
    params.put("o", os);
    params.put("d", device);
    params.put("r", osRelease);
    params.put("v", appVersion);
    params.put("n", abuseParams);
    StringBuilder queryString = new StringBuilder();
    for (Map.Entry<String, String> p : params.entrySet()) {
      // The first pair gets '?' and later pairs get '&'. For example, item "42" named "My Edition"
      // starts "?i=42&t=My+Edition&o=android".
      queryString.append(queryString.length() == 0 ? '?' : '&');
      queryString.append(p.getKey()).append('=');
      try {
        // Null values become empty strings, giving pairs like "i=". URLEncoder turns spaces into
        // '+'. UTF-8 must be supported by every Java platform, so the catch is not expected to
        // run; if it did, the key would be left with no value.
        queryString.append(URLEncoder.encode(Strings.nullToEmpty(p.getValue()), "UTF-8"));
      } catch (UnsupportedEncodingException ignored) {
      }
    }
    return queryString.toString();
  }

  private static int getVersionCode(Context context) {
    PackageInfo pinfo = getPackageInfo(context);
    return pinfo.versionCode;
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      // Looks up this app's own package; NameNotFoundException is rethrown unchecked.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** Get human-readable app name. */
  public static String getAppName(Context context) {
    int nameResId = ResourceResolver.getLongAppName();
    String name = context.getString(nameResId);
    return name;
  }
}
