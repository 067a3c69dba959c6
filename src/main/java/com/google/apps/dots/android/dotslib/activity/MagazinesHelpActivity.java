package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;

/**
 * Special Activity for displaying Magazines Help
 */
public class MagazinesHelpActivity extends BrowserActivity {

  private static final String TAG = MagazinesHelpActivity.class.getSimpleName();

  private String appName;
  private String articleSectionName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appId = DotsDepend.getOptionalStringExtra(this, "appId");
    if (appId == null) {
      appId = "";
    }
    appName = DotsDepend.getOptionalStringExtra(this, "editionName");
    if (appName == null) {
      appName = "";
    }
    articleSectionName = DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");
    if (articleSectionName == null) {
      articleSectionName = "";
    }
  }


  // set Action Bar
  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // The title is the fixed help string, and the subtitle comes from AndroidUtil for this
    // activity.
    getSupportActionBar().setTitle(getString(R.string.help));
    getSupportActionBar().setSubtitle(AndroidUtil.getAppSubtitle(this));
  }

  @Override
  protected int onVisibility() {
    // Keeps both bars shown and places the page content below the status bar.
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.magazines_help_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar home item behaves exactly like the Back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (item.getItemId() == R.id.menu_customer_support) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_customer_support_uri)));
      return true;
    } else if (item.getItemId() == R.id.menu_feedback) {
      navigator.sendFeedback(this);
      return true;
    } else if (item.getItemId() == R.id.menu_abuse) {

      // The abuse URL appends parameters built from the three extras; for example, with no
      // editionName extra the name passed is an empty string.
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_inappropriate_content_uri) +
          BasePreferenceActivity.constructAbuseParams(appId, appName, articleSectionName, this)));
      return true;
    } else if (item.getItemId() == R.id.menu_copyright) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_copyright_issue_uri)));
      return true;
    } else if (item.getItemId() == R.id.menu_tos) {
      launchUrl(prependApiUrl(getString(R.string.terms_of_service_url)));
      return true;
    } else if (item.getItemId() == R.id.menu_privacy) {
      launchUrl(prependApiUrl(getString(R.string.google_privacy_policy_url)));
      return true;
    } else if (item.getItemId() == R.id.menu_open_source) {
      launchUrl(getString(R.string.open_source_licenses_url));
      return true;
    }
    // Any other item returns false, leaving it to the default menu handling.
    return false;
  }

  protected String prependApiUrl(String partialUrl) {
    // Plain concatenation with no separator added, so the resource string must supply whatever
    // path joining the base URL needs.
    return DotsDepend.urlResolver().getApiUrl() + partialUrl;
  }

  protected void launchUrl(String url) {
    Log.d(TAG, "Launching url: " + url);
    navigator.showUrl(this, url);
  }


  protected void launchUrlExternal(String url) {
    Log.d(TAG, "Launching url externally: " + url);
    navigator.showUrlExternal(this, url);
  }
}
