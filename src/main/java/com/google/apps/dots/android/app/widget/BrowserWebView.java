/*
 * WebView with JavaScript on, file access off, plugins loaded on demand and a single window, whose
 * back key steps back through its own page history.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.apps.dots.android.app.util.Logd;

public class BrowserWebView extends WebView {
  private static final Logd LOGD = Logd.get(BrowserWebView.class);

  public BrowserWebView(Context context) {
    this(context, null);
  }

  public BrowserWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BrowserWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    // Back is consumed while there is history; at the first page it goes to super so the host can
    // handle it.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
      goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  private void init() {
    WebSettings settings = getSettings();
    settings.setAllowFileAccess(false);
    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    settings.setJavaScriptEnabled(true);

    settings.setSupportMultipleWindows(false);
    LOGD.d("userAgent: %s", settings.getUserAgentString());
  }

  /**
   * Opt-in wide viewport with overview mode, which starts pages zoomed out to fit the screen
   * width.
   */
  public void setUseWideViewport() {
    final WebSettings settings = getSettings();
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
  }

}
