package com.google.apps.dots.android.app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to integrate currents with mobile app install tracking
 */
public class InstallReceiver extends BroadcastReceiver {
  private static final Logd LOGD = Logd.get(InstallReceiver.class);

  /** Extra passed in the install intent containing the referral info */
  private static final String REFERRER_EXTRA = "referrer";

  /** URL parameter to accept app ID and post ID on startup. */
  private static final String REFERRAL_TOKEN_PARAM = "utm_campaign";

  /**
   * Preferences to store the startup IDs in. Looked up in onReceive.
   */
  protected LocalPreferences prefs;

  private void dotsDepend() {
    prefs = DotsDepend.getInstance(LocalPreferences.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    LOGD.d("onReceive");
    // prefs is fetched on every broadcast, before it is first used.
    dotsDepend();
    Bundle extras = intent.getExtras();
    // With no extras or no referrer extra, nothing is stored.
    String referrerStr = extras == null ? null : extras.getString(REFERRER_EXTRA);
    LOGD.d("invoked with referrer string %s", referrerStr);
    if (referrerStr != null) {
      Map<String, String> referrerParams = parseQueryParams(referrerStr);
      String referralTokenStr = referrerParams.get(REFERRAL_TOKEN_PARAM);
      if (!Strings.isNullOrEmpty(referralTokenStr)) {
        // The campaign is split on '.': the first token is the app family ID and the optional
        // second is the post ID. Example: "fam.p1.x" stores "fam" and "p1" and ignores "x". A
        // non-empty string always yields a first token. With one token, an earlier stored post ID
        // is left as is.
        List<String> tokens = Lists.newArrayList(Splitter.on('.').split(referralTokenStr));
        LOGD.d("setting app family ID to %s", tokens.get(0));
        prefs.setString("startupAppFamilyId", tokens.get(0));
        if (tokens.size() > 1) {
          LOGD.d("setting post ID to %s", tokens.get(1));
          prefs.setString("startupPostId", tokens.get(1));
        }
      }
    }
  }

  /**
   * Convenience method to parse {@code key=value&key2=value2} strings into a map. The string is
   * expected to follow URL escaping rules
   */
  private static Map<String, String> parseQueryParams(String params) {
    Map<String, String> paramValues = new HashMap<String, String>();
    // The whole string is decoded once before splitting, and each key and value is decoded again.
    // Example: "a%3D1%26b%3D2" becomes a=1 and b=2. Pieces without exactly one '=' (such as "a" or
    // "a=b=c") are logged and dropped. For a repeated key, the last value wins.
    for (String escapedParam : Splitter.on('&').split(Uri.decode(params))) {
      List<String> attrParam = Lists.newArrayList(Splitter.on('=').split(escapedParam));
      if (attrParam.size() == 2) {
        paramValues.put(Uri.decode(attrParam.get(0)), Uri.decode(attrParam.get(1)));
      } else {
        Log.w("InstallReceiver", "Got bad attr/value pair " + escapedParam + " in referrer " + params);
      }
    }
    return paramValues;
  }
}
