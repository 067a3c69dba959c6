/*
 * Records analytics events by inserting each one as a row into the analytics log content provider.
 * It also builds a slash-separated URL form of an event, which here is used only for debug
 * logging. start and stop only log the tracking id found in their parameters. analyticsEventToUrl
 * takes its path either from the event's custom prefix strings or from its app, section and post
 * fields, then appends any additional data pairs whose names are allowed as query parameters.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DotsTracker that "tracks" by inserting an analytics event into the analytics log content
 * provider.
 */
public class InternalProtoTracker implements DotsTracker {

  /**
   * Parameter key under which start and stop look up the tracking id they log.
   */
  public static final String TRAKING_APP_FAMILY_ID_KEY = "trackingAppFamily";

  private static final Logd LOGD = Logd.get(InternalProtoTracker.class);

  /**
   * Only additional-data pairs with exactly these names are appended to the URL; names are matched
   * case-sensitively before slug encoding.
   */
  private static final Set<String> queryParamsWhiteList =
      Sets.newHashSet("mode", "resultNum", "settings");

  private final Context appContext;

  public InternalProtoTracker(Context context) {
    // Keeps the application context, so the tracker does not hold on to a possibly shorter-lived
    // context it was given.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public void start(Map<String, String> parameters) {
    String trackingId = parameters.get(TRAKING_APP_FAMILY_ID_KEY);
    LOGD.d("START: %s", trackingId);
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    // The URL is built only when logging is enabled, so normal tracking skips the string building.
    if (LOGD.isEnabled()) {
      LOGD.d("trackEvent(%s)", analyticsEventToUrl(event, "analytics:"));
    }
    ContentValues cv = DatabaseConstants.AnalyticsEvents.toContentValues(event);
    ContentResolver cr = appContext.getContentResolver();
    cr.insert(DotsContentUris.analyticsLogEvents(), cv);
  }

  @Override
  public void stop(Map<String, String> parameters) {
    String trackingId = parameters.get(TRAKING_APP_FAMILY_ID_KEY);
    LOGD.d("STOP: %s", trackingId);
  }

  public static String analyticsEventToUrl(DotsShared.AnalyticsEvent event, String protocol) {
    String baseUrl;
    // Custom prefix strings, when present, replace the app, section and post segments entirely,
    // and these URLs carry no action or page parameters.
    if (event.getCustomPrefixStringsCount() > 0) {
      baseUrl = customPrefix(event.getCustomPrefixStringsList(), protocol);
    } else {
      baseUrl =
          url(
              event.getAppFamilyName(),
              event.getAppName(),
              event.getSectionName(),
              event.getPostTitle(),
              event.getAction(),
              event.hasPage() ? event.getPage() : null,
              protocol);
    }
    return appendQueryParams(baseUrl, event.getAdditionalDataList());
  }

  private static String customPrefix(List<String> prefixList, String protocol) {
    Joiner j = Joiner.on("/");
    // Joining an empty string with the protocol yields a leading slash, e.g. "/analytics:", and
    // each slug-encoded prefix is then added after another slash.
    String url = j.join("", protocol);
    for (String prefix : prefixList) {
      url = j.join(url, StringUtil.slugAndEncode(prefix));
    }
    return url;
  }

  private static String url(
      String appFamilyName,
      String appName,
      String sectionName,
      String postTitle,
      String action,
      Integer page,
      String protocol) {
    Joiner j = Joiner.on("/");
    String url = j.join("", protocol);
    if (appFamilyName != null) {
      url = j.join(url, StringUtil.slugAndEncode(appFamilyName));
    }
    if (appName != null) {
      url = j.join(url, StringUtil.slugAndEncode(appName));
    }
    if (sectionName != null) {
      url = j.join(url, StringUtil.slugAndEncode(sectionName));
    }
    if (postTitle != null) {
      url = j.join(url, StringUtil.slugAndEncode(postTitle));
    }
    // The query part starts here. With action "view" and no page the result ends in
    // "action=view&", and with neither it ends in a bare "?", and appendQueryParams relies on this
    // to avoid doubling separators.
    url += "?";
    if (action != null) {
      url += "action=" + URLEncoder.encode(action) + "&";
    }
    if (page != null) {
      url += "page=" + page;
    }
    return url;
  }

  private static String appendQueryParams(
      String url, List<DotsShared.AnalyticsEvent.NameValuePair> queryParamList) {
    for (DotsShared.AnalyticsEvent.NameValuePair nvp : queryParamList) {
      String name = nvp.getName();
      String value = nvp.getValue();
      if (name != null && value != null && includeNameAsQueryParam(name)) {
        // Adds "?" when the URL has none, as in the custom prefix case. It adds "&" only after an
        // existing parameter such as "page=2", and adds nothing when the URL already ends in "?"
        // or "&".
        if (url.indexOf('?') < 0) {
          url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
          url += "&";
        }
        url += StringUtil.slugAndEncode(name) + "=" + StringUtil.slugAndEncode(value);
      }
    }
    return url;
  }

  private static boolean includeNameAsQueryParam(String name) {
    return queryParamsWhiteList.contains(name);
  }
}
