/*
 * Handles an install broadcast that carries a referrer extra, reads the utm_campaign value from it
 * and stores startup hints in preferences. onReceive pulls out the referrer string, and
 * parseQueryParams turns it into a key/value map. parseReferrerString then splits the campaign
 * token on dots: the first part becomes startupAppFamilyId and an optional second part becomes
 * startupPostId.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {
  private static final String REFERRER_EXTRA = "referrer";
  private static final String REFERRAL_TOKEN_PARAM = "utm_campaign";
  private static final Logd LOGD = Logd.get(InstallReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    LOGD.d("onReceive");

    Bundle extras = intent.getExtras();
    String referrerString = extras == null ? null : extras.getString(REFERRER_EXTRA);
    LOGD.d("invoked with referrer string %s", referrerString);

    // Parse the referrer string and pull out the token if we can.
    if (referrerString != null) {
      parseReferrerString(referrerString);
    }
  }

  private void parseReferrerString(String referrerString) {
    Map<String,String> paramMap = parseQueryParams(referrerString);
    // For example, a referrer of utm_source=x&utm_campaign=fam1.post2 stores fam1 as the app
    // family ID and post2 as the post ID. A missing or empty campaign stores nothing.
    String tokenString = paramMap.get(REFERRAL_TOKEN_PARAM);
    if (!Strings.isNullOrEmpty(tokenString)) {
      // Splitting a non-empty string yields at least one part, so get(0) always has a value. Any
      // parts after the second are ignored.
      List<String> ids = Lists.newArrayList(Splitter.on('.').split(tokenString));
      // The first part of the token is the app family ID.
      LOGD.d("setting app family ID to %s", ids.get(0));
      DotsDepend.prefs().setString("startupAppFamilyId", ids.get(0));

      // An optional second part is the post ID.
      if (ids.size() > 1) {
        LOGD.d("setting post ID to %s", ids.get(1));
        DotsDepend.prefs().setString("startupPostId", ids.get(1));
      }
    }
  }


  /**
   * Parses attribute-value pairs from a string containing a query params portion of a URI.
   */
  private static Map<String,String> parseQueryParams(String encodedQueryParams) {
    Map<String,String> result = new HashMap<String,String>();
    // The whole string is decoded before splitting, and each name and value is decoded again
    // afterwards.
    String queryParams = Uri.decode(encodedQueryParams);
    for (String pair : Splitter.on('&').split(queryParams)) {
      List<String> attrValuePair = Lists.newArrayList(Splitter.on('=').split(pair));
      // Pairs that don't split into exactly two pieces, such as a bare flag or a=b=c, are logged
      // and skipped. A repeated name keeps its last value.
      if (attrValuePair.size() == 2) {
        result.put(Uri.decode(attrValuePair.get(0)), Uri.decode(attrValuePair.get(1)));
      } else {
        Log.w("InstallReceiver", "Got bad attr/value pair " + pair + " in referrer " +
            encodedQueryParams);
      }
    }
    return result;
  }
}
