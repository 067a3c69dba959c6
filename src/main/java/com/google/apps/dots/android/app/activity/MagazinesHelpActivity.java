package com.google.apps.dots.android.app.activity;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.util.AndroidUtil;

/**
 * An activity for viewing Magazines help content.
 */
public class MagazinesHelpActivity extends BrowserActivity {
  private static final String TAG = MagazinesHelpActivity.class.getSimpleName();

  private String appName;
  private String articleSectionName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // appId is a field inherited from BrowserActivity, overwritten here after super.onCreate has
    // run.
    this.appId = DotsDepend.getOptionalStringExtra(this, "appId");
    if (this.appId == null) {
      this.appId = "";
    }

    this.appName = DotsDepend.getOptionalStringExtra(this, "editionName");
    if (this.appName == null) {
      this.appName = "";
    }

    this.articleSectionName =
        DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");
    if (this.articleSectionName == null) {
      this.articleSectionName = "";
    }
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    getSupportActionBar().setTitle(getString(R.string.help));
    getSupportActionBar().setSubtitle(AndroidUtil.getAppSubtitle(MagazinesHelpActivity.this));
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.magazines_help_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as unhandled, so an item not matched below returns false and is not passed on to the
    // superclass.
    boolean menuItemHandled = false;

    item.getItemId();

    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_customer_support) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_customer_support_uri)));
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_feedback) {
      navigator.sendFeedback(MagazinesHelpActivity.this);
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_abuse) {
      // The abuse link appends query parameters, built by CurrentsHelpActivity from the three
      // extras, to the URI with the API prefix.
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_inappropriate_content_uri)
          + CurrentsHelpActivity.constructAbuseParams(appId, appName, articleSectionName,
              MagazinesHelpActivity.this)));
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_copyright) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_copyright_issue_uri)));
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_tos) {
      launchUrl(prependApiUrl(getString(R.string.terms_of_service_url)));
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_privacy) {
      launchUrl(prependApiUrl(getString(R.string.google_privacy_policy_url)));
      menuItemHandled = true;
    } else if (item.getItemId() == R.id.menu_open_source) {
      // The open source licenses URL is used as written, without the API base in front.
      launchUrl(getString(R.string.open_source_licenses_url));
      menuItemHandled = true;
    }
    return menuItemHandled;
  }

  protected String prependApiUrl(String url) {
    // Plain concatenation with no separator added, so any slash between base and path must already
    // be in one of the two strings.
    return DotsDepend.getInstance(UrlResolver.class).getApiUrl() + url;
  }

  /**
   * Logs the full URL at debug level and opens it through the navigator's showUrl;
   * launchUrlExternal differs only by calling showUrlExternal.
   */
  protected void launchUrl(String url) {
    Log.d(TAG, "Launching url: " + url);
    navigator.showUrl(this, url);
  }

  protected void launchUrlExternal(String url) {
    Log.d(TAG, "Launching url externally: " + url);
    navigator.showUrlExternal(this, url);
  }
}
