/*
 * Builds the help screen from a preference resource and wires each entry to a click action,
 * retitling or removing entries when AndroidUtil reports the magazines variant. onCreate reads
 * three optional intent extras, replaces missing ones with empty strings, and hands them to the
 * abuse entry. When that entry is clicked, the query string from constructAbuseParams is appended
 * to a resource URL and opened through launchProducerUrl. launchProducerUrl prefixes the API base
 * URL from UrlResolver before passing the result to navigator. constructAbuseParams and getAppName
 * are static, so they can be used without this activity.
 */
package com.google.apps.dots.android.app.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.google.android.apps.currents.R;
import com.google.api.client.util.escape.CharEscapers;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.PreferenceKeys;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

public class CurrentsHelpActivity extends BasePreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String appIdTemp = DotsDepend.getOptionalStringExtra(this, "appId");
    // Missing extras become empty strings; an empty app name later makes constructAbuseParams fall
    // back to the application's long name.
    final String appId = (appIdTemp == null) ? "" : appIdTemp;
    String appNameTemp = DotsDepend.getOptionalStringExtra(this, "editionName");
    final String appName = (appNameTemp == null) ? "" : appNameTemp;
    String articleSectionNameTemp =
        DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");

    final String articleSectionName =
        (articleSectionNameTemp == null) ? "" : articleSectionNameTemp;

    // The resource must be inflated before the setup methods run, because each one looks up its
    // preference by key.
    addPreferencesFromResource(R.xml.help_currents);

    maybeSetupCustomerServicePreference();
    setupFeedbackPreference();
    setupAbusePreference(appId, appName, articleSectionName);
    maybeSetupCopyrightPreference();
    setupTermsOfServicePreference();
    setupPrivacyPolicyPreference();
    maybeRemoveUsagePolicyPreference();
    setupOpenSourcePreference();
    setupAboutAppPreference();
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.help;
  }

  private void maybeSetupCustomerServicePreference() {
    // In the magazines variant the entry opens the customer-support URL; otherwise it is removed
    // from the screen entirely.
    if (AndroidUtil.isMagazinesFromContext(this)) {
      findPreference(PreferenceKeys.keys.CUSTOMER_SUPPORT).setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
              launchProducerUrl(R.string.magazines_customer_support_uri);
              return true;
            }
          });
    } else {
      getPreferenceScreen().removePreference(findPreference(PreferenceKeys.keys.CUSTOMER_SUPPORT));
    }
  }

  private void setupAbusePreference(final String appId, final String appName,
      final String articleSectionName) {
    Preference abusePreference = findPreference(PreferenceKeys.keys.ABUSE);
    if (AndroidUtil.isMagazinesFromContext(this)) {
      abusePreference.setTitle(R.string.report_inappropriate_content);
      abusePreference.setSummary("");
    }
    abusePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        // Don't launch the abuse report url for 'monkeys'.
        if (!ActivityManager.isUserAMonkey()) {
          // The magazines variant uses its own inappropriate-content URL; every other build uses
          // the abuse report URL, and both receive the same query string.
          launchProducerUrl(getString(AndroidUtil.isMagazinesFromContext(
              CurrentsHelpActivity.this) ? R.string.magazines_inappropriate_content_uri
              : R.string.report_abuse_url)
              + constructAbuseParams(appId, appName, articleSectionName, CurrentsHelpActivity.this));
        }
        return true;
      }
    });
  }

  /**
   * Static method for use by other activities; given the id of an edition the user is
   * currently reading, and the current activity, construct the params for sending a user
   * to the abuse report page.
   */
  public static String constructAbuseParams(String appId, String appName,
      String articleSectionName, Context context) {

    final String editionId = appId;
    final String editionName =
        Strings.isNullOrEmpty(appName) ? getAppName(context) : appName;
    final String os = "android";
    final String deviceModel = Build.MODEL;
    final String osVersion = Build.VERSION.RELEASE;
    final String appVersion = getVersionCode(context) + "";

    final String articleOrSectionName = articleSectionName;

    // A linked map keeps insertion order, so the query always reads i, t, o, d, r, v, n. For
    // example, appId "x1", name "News" and an empty section give
    // "?i=x1&t=News&o=android&d=<model>&r=<release>&v=<code>&n=".
    Map<String, String> queryParams = Maps.newLinkedHashMap();
    queryParams.put("i", editionId);
    queryParams.put("t", editionName);
    queryParams.put("o", os);
    queryParams.put("d", deviceModel);
    queryParams.put("r", osVersion);
    queryParams.put("v", appVersion);
    queryParams.put("n", articleOrSectionName);
    StringBuilder queryString = new StringBuilder();
    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
      // The first parameter is preceded by '?' and every later one by '&'.
      queryString.append(queryString.length() == 0 ? '?' : '&');
      queryString.append(queryParam.getKey());
      queryString.append('=');
      // Only values are escaped, and null values become empty; the one-letter keys are appended
      // unchanged.
      queryString.append(CharEscapers.escapeUriQuery(Strings.nullToEmpty(queryParam.getValue())));
    }

    return queryString.toString();
  }

  private void maybeSetupCopyrightPreference() {
    if (AndroidUtil.isMagazinesFromContext(this)) {
      findPreference(PreferenceKeys.keys.COPYRIGHT).setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
              launchProducerUrl(R.string.magazines_copyright_issue_uri);
              return true;
            }
          });
    } else {
      getPreferenceScreen().removePreference(findPreference(PreferenceKeys.keys.COPYRIGHT));
    }
  }

  private void setupFeedbackPreference() {
    Preference feedbackPreference = findPreference(PreferenceKeys.keys.FEEDBACK);
    if (AndroidUtil.isMagazinesFromContext(this)) {
      feedbackPreference.setTitle(R.string.give_product_feedback);
      feedbackPreference.setSummary("");
    }
    feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        navigator.sendFeedback(CurrentsHelpActivity.this);
        return true;
      }
    });
  }

  @SuppressWarnings("deprecation")
  private void maybeRemoveUsagePolicyPreference() {
    // The usage-policy entry sits inside the additional-info category, so it is removed from that
    // category rather than from the screen.
    if (AndroidUtil.isMagazinesFromContext(this)) {
      PreferenceCategory category =
          (PreferenceCategory) findPreference(PreferenceKeys.keys.ADDITIONAL_INFO);
      category.removePreference(findPreference(PreferenceKeys.keys.USAGE_POLICY));
    }
  }

  protected void launchProducerUrl(String url) {
    // The argument is appended directly to the API base URL with no separator added.
    String producerUrl = DotsDepend.getInstance(UrlResolver.class).getApiUrl() + url;
    logd().d("Launching producer url: " + producerUrl);
    navigator.showUrl(CurrentsHelpActivity.this, producerUrl);
  }

  @SuppressWarnings("deprecation")
  private static int getVersionCode(Context context) {
    PackageInfo pinfo = getPackageInfo(context);
    return pinfo.versionCode;
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is converted to an unchecked exception, so callers such as
      // getVersionCode do not have to handle it.
      throw new RuntimeException(e);
    }
  }

  public static String getAppName(Context context) {
    // The string resource id comes from ResourceResolver, and the resolved string is returned.
    return context.getString(ResourceResolver.getLongAppName(context));
  }

}
