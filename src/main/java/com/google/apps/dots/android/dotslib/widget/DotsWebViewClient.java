package com.google.apps.dots.android.dotslib.widget;

import android.annotation.TargetApi;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.apps.dots.android.dotslib.uri.UriDispatcher;

/**
 * A custom WebViewClient that applies special handling of URIs.
 */
public class DotsWebViewClient extends WebViewClient {

  /**
   * No-op hooks for subclasses to override.
   */
  public void onLayoutChange(int pageCount, boolean isDone, int pageWidth, int pageHeight) {
  }

  public void onReady() {
  }

  /**
   * Intercepting requests needs API 11. Any file:/ URL outside android_asset and android_res gets
   * an empty response with null type, encoding and data; anything else takes the default path.
   */
  @TargetApi(11)
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    /**
     * Block anything under file:/ other than file:///android_asset or file:///android_res
     */
    if (url != null && url.startsWith("file:/") && !url.startsWith("file:///android_asset")
        && !url.startsWith("file:///android_res")) {
      /** Return an empty response. */
      return new WebResourceResponse(null, null, null);
    } else {
      return super.shouldInterceptRequest(view, url);
    }
  }

  /**
   * Returning true stops the WebView loading the URL itself, so the dispatcher's result decides
   * that.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // This gets called whenever the url is about to get loaded (upon e.g. a
    // link click from the webview)
    return UriDispatcher.showUriExternallyOrInBrowserActivity(view.getContext(), url);
  }

}
