/*
 * Turns each analytics event into a slash-separated page path with a query string, attaches custom
 * variables for the app, section and post ids, and records it as a page view on the v1 tracker.
 * trackEvent builds the path through analyticsEventToUrl, which uses either the event's custom
 * prefix strings or its family, app, section and post names plus action and page, then appends
 * whitelisted extra data as query parameters. A Vars instance collects slot-keyed values, and
 * track trims each one to fit the pair length limit before setting it. hitCounter counts hits
 * since the last successful dispatch, and reaching MAX_HITS triggers a bulk dispatch.
 */
package com.google.apps.dots.android.app.analytics;

import android.app.Application;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsParameterEncoder;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks analytics events through the v1 Google Analytics tracker.
 */
public class V1AnalyticsTracker implements DotsTracker {

  /**
   * Each constant fixes the 1-based custom-variable slot and the scope passed to setCustomVar; all
   * three use scope 3. A slot above MAX_SLOTS would index past the Vars array.
   */
  public enum Var {
    APP_ID(1, 3),
    SECTION_ID(2, 3),
    POST_ID(3, 3);

    public static final int MAX_SLOTS = 5;

    public int slot;
    public int scope;

    private Var(int slot, int scope) {
      this.slot = slot;
      this.scope = scope;
    }
  }

  /**
   * Class for tracking custom variables that help establish the context of a user experience.
   */
  public static class Vars {
    private Var[] slots = new Var[Var.MAX_SLOTS];
    private Map<Var, String> values = new HashMap<Var, String>();

    private Vars() {
      Arrays.fill(slots, null);
    }

    /**
     * Claims the key's slot and stores its value, returning this for chaining. Setting the same
     * key twice, or two keys sharing a slot, throws IllegalStateException, so a fresh Vars is
     * needed for each event.
     */
    public Vars set(Var key, String value) {
      if (slots[key.slot - 1] != null) {
        throw new IllegalStateException("Tracking variable " + key.name() + " conflicts with " +
            " tracking variable " + slots[key.slot - 1].name() + " in slot " + key.slot);
      }
      slots[key.slot - 1] = key;
      values.put(key, value);
      return this;
    }
  }

  /**
   * Limit on the encoded length of a custom variable's name and value taken together.
   */
  private static final int CUSTOM_VAR_MAX_PAIR_LENGTH = 64;

  private static final Logd LOGD = Logd.get(V1AnalyticsTracker.class);

  public static final String KEY_WEB_ANALYTICS_ID = "GOOGLE_ANALYTICS_ID_WEB";
  public static final String CURRENTS_BASE_PATH = "currents";
  public static final String MAGAZINES_BASE_PATH = "magazines";
  public static final String LOG_TAG = "CurrentsAnalytics";

  /**
   * Maximum number of track-pageview hits to accumulate before bulk dispatching.
   */
  private static final int MAX_HITS = 300;

  private final GoogleAnalyticsTracker tracker;
  private final Application context;
  private final AndroidUtil util;
  /**
   * Page views tracked since the last dispatch that returned true.
   */
  private int hitCounter = 0;

  public V1AnalyticsTracker(Application context, GoogleAnalyticsTracker tracker,
      AndroidUtil util) {
    this.tracker = tracker;
    this.context = context;
    this.util = util;
  }

  private String getBasePath() {
    return util.isMagazines() ? MAGAZINES_BASE_PATH : CURRENTS_BASE_PATH;
  }

  /**
   * Registers a new tracking event Sets the required custom vars and tracks a page view using the
   * provided tracker
   */
  private static void track(GoogleAnalyticsTracker tracker, String url, Vars vars) {
    LOGD.d("TRACK [url: '%s', vars: '%s'", url, vars.values);
    for (Var key : vars.values.keySet()) {
      if (key != null) {
        String name = key.name();
        String val = vars.values.get(key);
        // Google Analytics has a max length limit of 64 characters for the custom name-value pair.
        // (That is, pairLength(name) + pairLength(val) <= 64). In cases where this length is
        // exceeded, we will trim the value accordingly.
        int pairLength = AnalyticsParameterEncoder.encode(name + val).length();
        // Example: if name plus value encodes to 70 characters, stringToTrim is 6 and six raw
        // characters are cut from the end of the value. A value no longer than the overshoot is
        // sent untrimmed.
        int stringToTrim = pairLength - CUSTOM_VAR_MAX_PAIR_LENGTH;
        if (stringToTrim > 0 && val.length() > stringToTrim) {
          val = val.substring(0, val.length() - stringToTrim);
        }
        // A failed setCustomVar is only logged; the page view below is still sent.
        if (!tracker.setCustomVar(key.slot, name, val, key.scope)) {
          Log.w(LOG_TAG, "Error setting custom var " + "with name: " + name + ", value: " + val);
        }
      }
    }
    // Sent after every custom variable is set, so they apply to this hit.
    tracker.trackPageView(url);
  }

  /**
   * Builds "/basePath" followed by a slug of each non-null name, then a query string. Example:
   * basePath "currents", appName "News", action "view", page 2, others null gives "/currents/<slug
   * of News>?action=view&page=2". The result always contains "?", and it ends in "?" or "&" when
   * page is absent.
   */
  private static String url(String appFamilyName, String appName, String sectionName,
      String postTitle, String action, Integer page, String basePath) {
    Joiner pathJoin = Joiner.on("/");
    String url = pathJoin.join("", basePath);
    if (appFamilyName != null) {
      url = pathJoin.join(url, StringUtil.slugAndEncode(appFamilyName));
    }
    if (appName != null) {
      url = pathJoin.join(url, StringUtil.slugAndEncode(appName));
    }
    if (sectionName != null) {
      url = pathJoin.join(url, StringUtil.slugAndEncode(sectionName));
    }
    if (postTitle != null) {
      url = pathJoin.join(url, StringUtil.slugAndEncode(postTitle));
    }
    // Added unconditionally, so appendQueryParams only adds "&" where needed.
    url += "?";
    if (action != null) {
      url += "action=" + URLEncoder.encode(action) + "&";
    }
    if (page != null) {
      url += "page=" + page;
    }
    return url;
  }

  @Override
  public void start(Map<String, String> trackingIds) {
    // stop here only logs, so this call has no effect on the tracker.
    stop(trackingIds);
    String analyticsId = trackingIds.get(KEY_WEB_ANALYTICS_ID);
    // With a missing or empty id no session is started.
    if (!Strings.isNullOrEmpty(analyticsId)) {
      LOGD.d("START(%s)", analyticsId);
      tracker.startNewSession(analyticsId, context);
    }
  }

  /**
   * Example: ["A", "B"] with "magazines" gives "/magazines/<slug A>/<slug B>". There is no "?", so
   * appendQueryParams adds one before the first parameter.
   */
  private static String customPrefix(List<String> customPrefixStrings, String basePath) {
    Joiner pathJoin = Joiner.on("/");
    String url = pathJoin.join("", basePath);
    for (String s : customPrefixStrings) {
      url = pathJoin.join(url, StringUtil.slugAndEncode(s));
    }
    return url;
  }

  /**
   * Only pairs with these names become query parameters; all others are dropped.
   */
  private static final Set<String> queryParamsWhiteList = Sets.newHashSet("mode", "resultNum",
      "settings");

  private static boolean includeNameAsQueryParam(String name) {
    return queryParamsWhiteList.contains(name);
  }
  
  private static String appendQueryParams(String url,
      List<DotsShared.AnalyticsEvent.NameValuePair> additionalDataList) {
    for (DotsShared.AnalyticsEvent.NameValuePair nvp : additionalDataList) {
      final String nvpName = nvp.getName();
      final String nvpValue = nvp.getValue();
      if (nvpName != null && nvpValue != null && includeNameAsQueryParam(nvpName)) {
        // Adds "?" when the url has no query yet, nothing when it already ends in "?" or "&", and
        // "&" otherwise. Example: "/currents/x?page=2" plus mode=m becomes
        // "/currents/x?page=2&mode=<slug of m>".
        if (url.indexOf('?') < 0) {
          url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
          url += "&";
        }
        url += StringUtil.slugAndEncode(nvpName) + "=" + StringUtil.slugAndEncode(nvpValue);
      }
    }
    return url;
  }

  public static String analyticsEventToUrl(DotsShared.AnalyticsEvent analyticsEvent,
      String basePath) {
    String url;
    // Custom prefix strings replace the name-based path entirely, so action and page are not added
    // in that case.
    if (analyticsEvent.getCustomPrefixStringsCount() > 0) {
      url = customPrefix(analyticsEvent.getCustomPrefixStringsList(), basePath);
    } else {
      // Checking hasPage leaves page null, and adds no page parameter, when the event sets none.
      Integer page = !analyticsEvent.hasPage() ? null : analyticsEvent.getPage();
      url =
          url(analyticsEvent.getAppFamilyName(), analyticsEvent.getAppName(),
              analyticsEvent.getSectionName(), analyticsEvent.getPostTitle(),
              analyticsEvent.getAction(), page, basePath);
    }
    url = appendQueryParams(url, analyticsEvent.getAdditionalDataList());

    return url;
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent analyticsEvent) {
    String url = analyticsEventToUrl(analyticsEvent, getBasePath());
    // A new Vars for each event keeps every slot empty, so the set calls below cannot conflict.
    Vars vars = new V1AnalyticsTracker.Vars();
    if (analyticsEvent.hasAppId()) {
      vars.set(V1AnalyticsTracker.Var.APP_ID, analyticsEvent.getAppId());
    }
    if (analyticsEvent.hasSectionId()) {
      vars.set(V1AnalyticsTracker.Var.SECTION_ID, analyticsEvent.getSectionId());
    }
    if (analyticsEvent.hasPostId()) {
      vars.set(V1AnalyticsTracker.Var.POST_ID, analyticsEvent.getPostId());
    }
    track(tracker, url, vars);
    hitCounter++;
    if (hitCounter >= MAX_HITS) {
      dispatch();
    }
  }

  @Override
  public void stop(Map<String, String> trackingIds) {
    LOGD.d("STOP");
  }

  public void dispatch() {
    // The counter resets only when the tracker reports success. Otherwise it stays at or above
    // MAX_HITS, so the next trackEvent tries again.
    if (tracker.dispatch()) {
      hitCounter = 0;
    }
  }
}
