/*
 * Counts live activities and WebViews to decide when to wipe data that WebView keeps: saved form
 * and login data, cookies and web storage. Data is cleared before the first WebView starts, and
 * again when the counts return to zero. The wipe itself runs only when DotsDepend.isMagazines() is
 * true. Callers must pair each enter or start call with its exit.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * Delete data stored by WebView based on when WebPages were accessed.
 */
public class WebViewTracker {
  private static final Logd LOGD = Logd.get(WebViewTracker.class);
  private final Context appContext;
  private int activityCount;
  private int webViewCount;
  /**
   * Set only by startWebView; exitActivity clears nothing until it is true.
   */
  private boolean hadWebViews; // Was there ever a WebView.

  public WebViewTracker(Context context) {
    appContext = context.getApplicationContext();
    activityCount = 0;
    webViewCount = 0;
    hadWebViews = false;
  }

  private void clearWebViewData() {
    if (DotsDepend.isMagazines()) {
      LOGD.i("Clearing WebView data");
      WebViewDatabase database = WebViewDatabase.getInstance(appContext);
      database.clearFormData();
      database.clearHttpAuthUsernamePassword();
      database.clearUsernamePassword();
      CookieSyncManager.createInstance(appContext);
      CookieManager.getInstance().removeAllCookie();
      WebStorage.getInstance().deleteAllData();
    }
  }

  public void enterActivity() {
    activityCount += 1;
  }

  public void exitActivity() {
    activityCount -= 1;
    if (activityCount == 0 && webViewCount == 0 && hadWebViews) {
      clearWebViewData();
    }
  }

  /**
   * Counts like enterWebView, but on the first call also clears data, so pages start from an empty
   * store.
   */
  public void startWebView() {
    if (!hadWebViews) {
      clearWebViewData();
    }
    webViewCount += 1;
    hadWebViews = true;
  }

  public void enterWebView() {
    webViewCount += 1;
  }

  public void exitWebView() {
    webViewCount -= 1;
    if (webViewCount == 0 && activityCount == 0) {
      clearWebViewData();
    }
  }


}
