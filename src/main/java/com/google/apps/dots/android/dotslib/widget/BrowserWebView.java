package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * A WebView for browsing pages, with back-key navigation through its history.
 */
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
    // Back walks the page history first. At the first page, the key goes to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
      goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  private void init() {
    // Every construction path reaches init, so each instance counts once as started.
    DotsDepend.webViewTracker().startWebView();

    WebSettings settings = getSettings();
    // No local file access. With multiple windows off, links that ask for a new window load in
    // this view.
    settings.setAllowFileAccess(false);
    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setSupportMultipleWindows(false);

    LOGD.d("userAgent: %s", settings.getUserAgentString());
  }

  /**
   * Causes content to fit the size of the WebView, But content appears in small print as a result
   * (leaving it to the content creator to provide any 'text that works on any screen size' support).
   */
  public void setUseWideViewport() {
    WebSettings settings = getSettings();
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Enter and exit are paired with attach and detach, so the tracker sees each display period.
    DotsDepend.webViewTracker().enterWebView();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    DotsDepend.webViewTracker().exitWebView();
  }
}
