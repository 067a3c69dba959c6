/*
 * Shows a web page or a piece of raw content in a DotsBrowserWebView that fills the activity. A
 * URL in the intent data takes priority, and otherwise the content and content-type extras are
 * rendered. Pause, resume and destroy are forwarded to the view. The options menu is trimmed by
 * app flavor and by the view's shouldHideLaunchInBrowser. Sharing uses the page's current URL and
 * title. Below Honeycomb, slide transitions are applied on entry and on finish.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.DotsBrowserWebView;
import com.google.common.base.Strings;

/**
 * Generic activity for displaying the contents of an {@link Intent} through a WebView.
 */
public class BrowserActivity extends DotsActivity {
  public static final String EXTRA_CONTENT = "content";
  public static final String EXTRA_CONTENT_TYPE = "contentType";
  private static final Logd LOGD = Logd.get(BrowserActivity.class);
  private DotsBrowserWebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Called after super.onCreate so the slide-in animation replaces the default entry transition
    // on older platforms.
    overrideTransitions();
    Intent intent = getIntent();
    LOGD.d("onCreate(%s)", intent);
    String url = intent.getDataString();
    String content = intent.getStringExtra(EXTRA_CONTENT);
    String contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
    webView = new DotsBrowserWebView(this);
    // Top padding of one default action-bar height keeps the page's top edge below the action bar.
    webView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.action_bar_default_height),
        0, 0);
    // The URL wins when present, and content is used only when the data string is null or empty;
    // content may itself be null.
    if (!Strings.isNullOrEmpty(url)) {
      webView.setUrl(url);
    } else {
      webView.setContent(content, contentType);
    }
    setContentView(webView);
  }

  @Override
  public void finish() {
    super.finish();
    // Placed after super.finish so the slide-out animation overrides the default exit transition.
    overrideTransitions();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Guards the case where onCreate never reached the webView assignment.
    if (webView != null) {
      webView.destroy();
    }
  }

  @Override
  protected void onPause() {
    // The web view is paused before the superclass and resumed after it.
    webView.onPause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP;
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.browser_menu, menu);
    // The magazines flavor keeps fewer items and swaps in a dark web-site icon.
    if (DotsDepend.isMagazines()) {
      // Magazines shows a reduced set of options
      menu.removeItem(R.id.menu_share);
      menu.removeItem(R.id.menu_search);
      menu.removeItem(R.id.menu_sync);
      menu.removeItem(R.id.menu_settings);
      menu.removeItem(R.id.menu_help);
      MenuItem webItem = menu.findItem(R.id.menu_launch_browser);
      webItem.setIcon(R.drawable.web_site_dark);
    }
    // When the view asks to hide launch-in-browser, sharing is removed as well.
    if (webView.shouldHideLaunchInBrowser()) {
      menu.removeItem(R.id.menu_launch_browser);
      menu.removeItem(R.id.menu_share);
    }
    // Do ActionBarSherlock style actionProvider configuration after the menu is done
    // inflating.
    final MenuItem shareItem = menu.findItem(R.id.menu_share);
    if (shareItem != null) {
      final ShareCompat.IntentBuilder intentBuilder = getShareIntentBuilder();
      if (intentBuilder != null) {
        // Posting defers the action-provider setup until after menu creation returns.
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            ActionBarSherlockShareCompat.configureMenuItem(shareItem, intentBuilder,
                BrowserActivity.this);
          }
        });
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      handled = true;
    } else if (item.getItemId() == R.id.menu_launch_browser) {
      String url = webView.getUrl();
      try {
        // On failure the warning is logged and an alert is shown, and handled stays false.
        navigator.showUrlExternal(this, url);
        handled = true;
      } catch (Exception e) {
        LOGD.w(e, "Error showing url: %s", url);
        alert(R.string.launch_in_browser_error);
      }
    } else if (item.getItemId() == R.id.menu_share) {
      ShareCompat.IntentBuilder intentBuilder = getShareIntentBuilder();
      if (intentBuilder != null) {
        // A chooser is started only when one is created; otherwise the item is reported unhandled.
        Intent chooserIntent = intentBuilder.createChooserIntent();
        if (chooserIntent != null) {
          startActivity(chooserIntent);
          handled = true;
        }
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  private ShareCompat.IntentBuilder getShareIntentBuilder() {
    // The share text is built fresh from the view's current URL and title, so it tracks navigation
    // within the page.
    String url = webView.getUrl();
    ShareParams params =
        ShareParams.forLink(this)
            .setUrl(url)
            .setTitle(webView.getTitle());
    ShareMessage shareMessage = ShareMessage.forParams(this, params);
    ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this)
        .setType("text/plain")
        .setText(shareMessage.getShort())
        .setHtmlText(shareMessage.getHtml())
        .setSubject(shareMessage.getSubject());
    return intentBuilder;
  }

  private void overrideTransitions() {
    // On Honeycomb and later the system transitions are left unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
  }
}
