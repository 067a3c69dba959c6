/*
 * Builds the help screen from a preferences XML and attaches click behaviour to its feedback,
 * abuse-report, content-problem, legal, open-source and about entries, mostly through inherited
 * setup helpers. Optional intent extras naming the app, the edition and the article or section are
 * read once, with null replaced by an empty string, and are captured by the two report listeners.
 * A report click appends parameters built from those values to a path taken from a string
 * resource, and then opens the result under the API server URL.
 */
package com.google.apps.dots.android.currents.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.preference.Preference;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.BasePreferenceActivity;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;

/**
 * Help Activity for Currents: encapsulates all miscellaneous help, legal and feedback/abuse links.
 */
public class CurrentsHelpActivity extends BasePreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // For abuse reporting.
    String srcAppId = DotsDepend.getOptionalStringExtra(this, "appId");
    // Null becomes an empty string so that the values passed to constructAbuseParams are never
    // null.
    if (srcAppId == null) {
      srcAppId = "";
    }
    String srcEditionName = DotsDepend.getOptionalStringExtra(this, "editionName");
    if (srcEditionName == null) {
      srcEditionName = "";
    }
    String srcArticleName = DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");
    if (srcArticleName == null) {
      srcArticleName = "";
    }
    // Final copies are needed so the anonymous listeners can capture them.
    final String appId = srcAppId;
    final String editionName = srcEditionName;
    final String articleOrSectionName = srcArticleName;

    // Must run before the setup calls, because each one looks up its preference by key in the
    // loaded hierarchy.
    addPreferencesFromResource(R.xml.help_currents);

    setupFeedbackPreference();
    setupAbusePreference(appId, editionName, articleOrSectionName);
    setupReportContentProblemPreference(appId, editionName, articleOrSectionName);
    setupTermsOfServicePreference();
    setupPrivacyPolicyPreference();
    setupOpenSourcePreference();
    setupAboutAppPreference();
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.help;
  }

  private void setupAbusePreference(final String appId, final String editionName,
      final String articleOrSectionName) {
    Preference abusePreference = findPreference(PreferenceKeys.keys.ABUSE);
    abusePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Opens nothing while the UI is driven by the monkey test tool, yet still returns true so
        // the click counts as handled.
        if (!ActivityManager.isUserAMonkey()) {
          launchProducerUrl(getString(R.string.report_abuse_url)
              + constructAbuseParams(appId, editionName, articleOrSectionName,
                  CurrentsHelpActivity.this));
        }
        return true;
      }
    });
  }

  private void setupReportContentProblemPreference(final String appId, final String editionName,
      final String articleOrSectionName) {
    Preference contentPreference = findPreference(PreferenceKeys.keys.REPORT_CONTENT_PROBLEM);
    contentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (!ActivityManager.isUserAMonkey()) {
          launchProducerUrl(getString(R.string.report_content_problem_url)
              + constructAbuseParams(appId, editionName, articleOrSectionName,
                  CurrentsHelpActivity.this));
        }
        return true;
      }
    });
  }

  private void setupFeedbackPreference() {
    Preference feedbackPreference = findPreference(PreferenceKeys.keys.FEEDBACK);
    feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        navigator.sendFeedback(CurrentsHelpActivity.this);
        return true;
      }
    });
  }

  // Opens a url relative to the API server.
  protected void launchProducerUrl(String url) {
    // The relative path is appended to the API base URL, so "/x" opens the API URL followed by
    // "/x".
    url = DotsDepend.urlResolver().getApiUrl() + url;
    logd().d("Launching producer url: " + url);
    navigator.showUrl(this, url);
  }

}
