/*
 * Exposes a Bridge object to page JavaScript as dots_nbbridge and loads a helper script from the
 * content provider into the page. The constructor registers the bridge, injectInto runs a loader
 * URL in the page, and detachFrom unregisters the bridge where the platform allows. Clicks the
 * page reports as unhandled are posted to the Handler's thread and go to the WebView's parent if
 * it is a NativeWidgetParent; otherwise they toggle the activity's chrome.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;

/**
 * Crazy Javascript Interface Mixin: allows injecting a nativebody (API compliant) callback interface
 * into a webview. Currently, it only allows the nativeAssets to indicate when the "Unhandled Click"
 * event is fired.
 */
public class JavascriptInterfaceInjector {

  public static final String DOTS_NBBRIDGE = "dots_nbbridge";
  private final Bridge bridge;
  private static final String DOTS_NBBRIDGE_JS_URI =
      DotsContentUris.contentUri() + "/synced/nbInterface.js";
  /**
   * Appends a script element for the nbInterface.js URI only if no script with that src is already
   * present, so repeated injectInto calls don't load it twice.
   */
  private static final String DOTS_NBBRIDGE_JS_LOADER =
      "javascript:(function(s){"
      + "if(!document.querySelectorAll('script[src=\"'+s+'\"]').length){"
      + "var e=document.createElement('script');e.src=s;document.lastChild.appendChild(e)}})('"
      + "" + DOTS_NBBRIDGE_JS_URI + "')";

  public static class Bridge {
    /**
     * Bound to the Looper of the thread that builds the Bridge; JavaScript interface calls arrive
     * on another thread, so view work is posted back here.
     */
    private final Handler handler = new Handler();
    private final Runnable unhandledClickRunnable;

    private Bridge(final DotsActivity context, final WebView webView) {
      unhandledClickRunnable = new Runnable() {
        @Override
        public void run() {
          // The parent is looked up at click time, so a WebView moved to another parent routes to
          // the new one.
          ViewParent parent = webView.getParent();
          if (parent instanceof NativeWidgetParent) {
            ((NativeWidgetParent) parent).onUnhandledClick();
          } else {
            context.toggleChromeVisibility();
          }
        }
      };
    }

    /**
     * Without this annotation the method isn't callable from page script on API 17 and above.
     */
    @JavascriptInterface
    public void onUnhandledClick() {
      handler.post(unhandledClickRunnable);
    }
  }

  /**
   * Constructs and adds the interface to the WebView.
   */
  public JavascriptInterfaceInjector(DotsActivity context, WebView webView) {
    bridge = new Bridge(context, webView);
    webView.addJavascriptInterface(bridge, DOTS_NBBRIDGE);
  }

  public void injectInto(WebView webView) {
    webView.loadUrl(DOTS_NBBRIDGE_JS_LOADER);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void detachFrom(WebView webView) {
    // removeJavascriptInterface exists only from API 11 on; on older platforms the bridge stays
    // registered.
    if (Build.VERSION.SDK_INT >= 11) {
      webView.removeJavascriptInterface(DOTS_NBBRIDGE);
    }
  }
}
