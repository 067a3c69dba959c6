/*
 * Turns analytics events into page-view URLs plus up to three custom variables and sends them
 * through a GoogleAnalyticsTracker session. start begins a session only when the params carry a
 * non-empty analytics id, and sets the active flag. trackEvent records nothing unless that flag is
 * set, and stop only clears it. trackEvent builds a path from the event's custom prefix strings or
 * from its family, app, section and post names, then appends whitelisted extra data as query
 * parameters. It fills a Vars slot table from the event ids and hands both to track, which sets
 * each custom variable before recording the page view.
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

public class PublisherAnalyticsTracker implements DotsTracker {

  private static final Logd LOGD = Logd.get(PublisherAnalyticsTracker.class);
  /**
   * Limit on the encoded length of a custom variable's name and value together; track trims the
   * value by the excess.
   */
  private static final int CUSTOM_VAR_MAX_PAIR_LENGTH = 64;

  /**
   * Each variable has a fixed 1-based slot and a scope; Vars indexes by slot - 1, so a slot must
   * lie between 1 and MAX_SLOTS.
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
   * Holds the custom-variable values for one page view, keyed by Var, while slots records which
   * Var occupies each slot so that no two share one.
   */
  public static class Vars {
    private Var slots[] = new Var[Var.MAX_SLOTS];
    private Map<Var, String> values = new HashMap<Var, String>();

    private Vars() {
      Arrays.fill(slots, null);
    }

    public Vars set(Var key, String value) {
      // A taken slot throws, and that includes setting the same Var twice on one Vars.
      if (slots[key.slot - 1] != null) {
        throw new IllegalStateException("Tracking variable " + key.name()
            + " conflicts with  tracking variable " + slots[key.slot - 1].name() + " in slot "
            + key.slot);
      }
      slots[key.slot - 1] = key;
      values.put(key, value);
      return this;
    }
  }

  public static final String ANALYTICS_ID_KEY = "GOOGLE_ANALYTICS_ID";
  public static final String MAGAZINES_BASE_PATH = "magazines";
  public static final String CURRENTS_BASE_PATH = "currents";
  public static final String LOG_TAG = "CurrentsAnalytics";
  private static final Set<String> queryParamsWhiteList =
      Sets.newHashSet("mode", "resultNum", "settings");

  private String getBasePath() {
    return (util.isMagazines()) ? MAGAZINES_BASE_PATH : CURRENTS_BASE_PATH;
  }

  private static void track(GoogleAnalyticsTracker tracker, String url, Vars vars) {
    LOGD.d("TRACK [url: '%s', vars: '%s'", url, vars.values);

    // Set the custom variables.
    for (Var var : vars.values.keySet()) {
      if (var != null) {
        String name = var.name();
        String value = vars.values.get(var);
        // Example: if the encoded name and value come to 70 characters, overLength is 6 and six
        // characters are cut from the end of value; the excess is measured on the encoded pair but
        // trimmed from the raw value.
        int overLength = AnalyticsParameterEncoder.encode(name + value).length()
            - CUSTOM_VAR_MAX_PAIR_LENGTH;
        // When value is no longer than the excess, it is sent unchanged rather than emptied.
        if (overLength > 0 && value.length() > overLength) {
          value = value.substring(0, value.length() - overLength);
        }
        // A rejected variable only logs a warning; the page view below is still tracked.
        if (!tracker.setCustomVar(var.slot, name, value, var.scope)) {
          Log.w(LOG_TAG, "Error setting custom var with name: " + name + ", value: " + value);
        }
      }
    }

    // Track the request for a screen.
    tracker.trackPageView(url);
  }

  private final GoogleAnalyticsTracker tracker;
  private final Application context;
  private final AndroidUtil util;
  /**
   * Set by start once a session begins; while it is false, trackEvent records nothing.
   */
  boolean active = false;

  public PublisherAnalyticsTracker(Application context, GoogleAnalyticsTracker tracker,
      AndroidUtil util) {
    this.tracker = tracker;
    this.context = context;
    this.util = util;
  }

  /**
   * Builds /basePath/family/app/section/post from the non-null names, each slug-encoded, then
   * always adds "?" and the optional action and page. Example: with only page 3 set, a Currents
   * build gives /currents?page=3; with only an action set, the result ends in "&".
   */
  private String url(String appFamilyName, String appName, String sName, String postTitle,
      String action, Integer page) {
    Joiner j = Joiner.on("/");
    // Joining an empty string first makes the path start with "/".
    String path = j.join("", getBasePath());
    if (appFamilyName != null) {
      path = j.join(path, StringUtil.slugAndEncode(appFamilyName));
    }
    if (appName != null) {
      path = j.join(path, StringUtil.slugAndEncode(appName));
    }
    if (sName != null) {
      path = j.join(path, StringUtil.slugAndEncode(sName));
    }
    if (postTitle != null) {
      path = j.join(path, StringUtil.slugAndEncode(postTitle));
    }
    path += "?";

    if (action != null) {
      path += "action=" + URLEncoder.encode(action) + "&";
    }
    if (page != null) {
      path += "page=" + page;
    }
    return path;
  }

  @Override
  public void start(Map<String, String> params) {
    // Calling start while active runs stop first, so the flag is cleared before a new id is tried.
    if (active) {
      stop(params);
    }
    String id = params.get(ANALYTICS_ID_KEY);
    // Without a non-empty id no session starts and active stays false.
    if (!Strings.isNullOrEmpty(id)) {
      LOGD.d("START(%s)", id);
      tracker.startNewSession(id, context);
      active = true;
    }
  }

  // Return prefix of the form /basePath/name1/name2/../nameN
  private String customPrefix(List<String> names) {
    Joiner j = Joiner.on("/");
    String path = j.join("", getBasePath());
    for (String name : names) {
      path = j.join(path, StringUtil.slugAndEncode(name));
    }
    return path;
  }

  private boolean includeNameAsQueryParam(String name) {
    return queryParamsWhiteList.contains(name);
  }

  private String appendQueryParams(String url,
      List<DotsShared.AnalyticsEvent.NameValuePair> additionalData) {
    for (DotsShared.AnalyticsEvent.NameValuePair pair : additionalData) {
      String name = pair.getName();
      String value = pair.getValue();
      // Only whitelisted names are added, and only when both name and value are non-null. Each
      // pair is preceded by "?" or "&" unless the url already ends with one.
      if (name != null && value != null && includeNameAsQueryParam(name)) {
        if (!url.contains("?")) {
          url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
          url += "&";
        }
        // Name and value are both slug-encoded, not just URL-encoded.
        url = url + StringUtil.slugAndEncode(name) + "=" + StringUtil.slugAndEncode(value);
      }
    }
    return url;
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    if (active) {
      String url;
      // Custom prefix strings take precedence, and the event's names, action and page are ignored;
      // such URLs have no query part until appendQueryParams adds one.
      if (event.getCustomPrefixStringsCount() > 0) {
        url = customPrefix(event.getCustomPrefixStringsList());
      } else {
        url =
            url(event.getAppFamilyName(),
                event.getAppName(),
                event.getSectionName(),
                event.getPostTitle(),
                event.getAction(),
                event.hasPage() ? event.getPage() : null);
      }
      
      // Append whitelisted additional data as query params
      url = appendQueryParams(url, event.getAdditionalDataList());

      // Each id goes to its own slot (1, 2 or 3), so these set calls cannot conflict.
      Vars vars = new Vars();
      if (event.hasAppId()) {
        vars.set(Var.APP_ID, event.getAppId());
      }
      if (event.hasSectionId()) {
        vars.set(Var.SECTION_ID, event.getSectionId());
      }
      if (event.hasPostId()) {
        vars.set(Var.POST_ID, event.getPostId());
      }
      track(tracker, url, vars);
    }
  }

  @Override
  public void stop(Map<String, String> params) {
    LOGD.d("STOP");
    if (active) {
      active = false;
      LOGD.d("Stopping tracker session");
    }
  }
}
