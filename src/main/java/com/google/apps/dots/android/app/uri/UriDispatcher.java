/*
 * Decides how to open a URI string. It first offers the URI to a non-browser app through an
 * ACTION_VIEW intent. Failing that, http(s) URIs are shown through Navigator, in-app for Magazines
 * and in an external browser otherwise. Navigator is looked up from DotsDepend on each call.
 */
package com.google.apps.dots.android.app.uri;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Navigator;

import java.util.regex.Pattern;

public class UriDispatcher {
  /**
   * Supported HTTP(s) URIs for showing in a browser.
   */
  private static final Pattern HTTP =
      Pattern.compile("https?://.+", Pattern.CASE_INSENSITIVE);

  /**
   * The || short-circuits, so the browser path runs only when no non-browser app took the URI. The
   * method returns false when neither path handles it.
   */
  public static boolean showUriExternallyOrInBrowserActivity(
      final Context context, final String uri) {
    return startNonBrowserActivityIfAvailable(context, uri)
        || showUriIfHttp(context, uri);
  }

  public static boolean isHttp(String uri) {
    return HTTP.matcher(uri).matches();
  }

  /**
   * Shows the uri if it's http(s), in the app for Magazines and externally otherwise.
   * 
   * @return Whether the uri was shown or not.
   */
  public static boolean showUriIfHttp(final Context context, String uri) {
    if (!isHttp(uri)) {
      return false;
    }
    Navigator navigator = DotsDepend.getInstance(Navigator.class);
    if (AndroidUtil.isMagazinesFromContext(context)) {
      navigator.showUrl(context, uri);
    } else {
      navigator.showUrlExternal(context, uri);
    }
    return true;
  }

  public static boolean startNonBrowserActivityIfAvailable(final Context context,
      final String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    Navigator navigator = DotsDepend.getInstance(Navigator.class);
    // The activity starts only if Navigator reports a non-browser handler for this intent;
    // otherwise nothing is launched and false is returned.
    if (navigator.isNonBrowserIntentAvailable(context, intent)) {
      context.startActivity(intent);
      return true;
    }
    return false;
  }
}
