package com.google.apps.dots.android.dotslib.uri;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Navigator;

import java.util.regex.Pattern;

/**
 * Helper methods for tactical handling of URIs. Moving forward, try to route navigation through
 * {@link com.google.apps.dots.android.dotslib.util.Navigator}.
 */
public class UriDispatcher {
  private static final Pattern HTTP = Pattern.compile("https?:\\/\\/.+", Pattern.CASE_INSENSITIVE);

  /**
   * Utility to assist modules with showing arbitrary URIs.
   * 
   * @return true if handled, false otherwise (which probably means you should do something else).
   */
  public static boolean showUriExternallyOrInBrowserActivity(Context context, String uri) {
    // A non-browser app gets the URI first. The http fallback runs only if no such app is
    // available, because || short-circuits.
    return startNonBrowserActivityIfAvailable(context, uri) || showUriIfHttp(context, uri);
  }

  public static boolean isHttp(String url) {
    return HTTP.matcher(url).matches();
  }

  /**
   * Utility to assist modules with showing http(s) URIs.
   * 
   * @return true if handled, false otherwise
   */
  public static boolean showUriIfHttp(Context context, String uri) {
    // Non-http schemes are left to the caller, which gets false.
    boolean handled = false;
    if (isHttp(uri)) {
      Navigator navigator = DotsDepend.navigator();
      navigator.showUrlExternal(context, uri);
      handled = true;
    }
    return handled;
  }

  /**
   * Utility to assist modules with showing non-http(s) URIs.
   * 
   * @return true if handled, false otherwise
   */
  public static boolean startNonBrowserActivityIfAvailable(Context context, String uri) {
    // The intent goes through only if the navigator reports that a non-browser handler exists.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (DotsDepend.navigator().isNonBrowserIntentAvailable(context, intent)) {
      context.startActivity(intent);
      return true;
    }
    return false;
  }
}
