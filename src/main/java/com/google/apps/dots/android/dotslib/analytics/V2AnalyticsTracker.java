/*
 * Reports events to Google Analytics v2 under an account id that start reads from its parameters
 * and later calls reuse. start sends a foreground app_flow event and stop a background one.
 * trackEvent turns each event into a screen name and a slugged page path, then sends either a view
 * or a categorized event. With no account id, none of the three sends anything.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * V2 of Google Analytics.
 */
public class V2AnalyticsTracker implements DotsTracker {

  // The parameter key holding the account id for v2 Google Analytics.
  public static final String KEY_APP_ANALYTICS_ID = "GOOGLE_ANALYTICS_ID_V2";

  private static final Logd LOGD = Logd.get(V2AnalyticsTracker.class);

  private String accountId = null;
  private final GoogleAnalytics googleAnalytics;
  private final String appName;
  private final String appVersion;

  public V2AnalyticsTracker(Context appContext, GoogleAnalytics googleAnalytics) {
    this.googleAnalytics = googleAnalytics;

    // Conveniently pull the app name and version from the application.
    appName = appContext.getString(ResourceResolver.getAppName(appContext));
    // Falls back to "unknown" when the package lookup fails, so appVersion is assigned exactly
    // once either way.
    String localAppVersion = "unknown";
    PackageManager pm = appContext.getPackageManager();
    try {
      PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), 0);
      localAppVersion = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      LOGD.e("Couldn't get info for package %s", appContext.getPackageName());
    }
    appVersion = localAppVersion;
  }

  @Override
  public void start(Map<String, String> parameters) {
    String oldAccountId = accountId;
    // A missing key sets accountId to null, which turns off trackEvent and stop until a later
    // start supplies an id.
    accountId = parameters.get(KEY_APP_ANALYTICS_ID);
    if (!Strings.isNullOrEmpty(oldAccountId)) {
      LOGD.d("RESTART(%s -> %s)", oldAccountId, accountId);
    } else {
      LOGD.d("START(%s)", accountId);
    }

    if (!Strings.isNullOrEmpty(accountId)) {
      Tracker tracker = googleAnalytics.getTracker(accountId);
      tracker.setAppName(appName);
      tracker.setAppVersion(appVersion);
      tracker.set("language", Translation.getPreferred().toLanguageCode());
      tracker.trackEvent("app_flow", "foreground", null, 0L);
    }
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    if (Strings.isNullOrEmpty(accountId)) {
      LOGD.d("trackEvent(%s) - no account id", event.getAnalyticsEventId());
      return;
    }
    LOGD.d("trackEvent(%s) - account id: %s", event.getAnalyticsEventId(), accountId);
    Tracker tracker = googleAnalytics.getTracker(accountId);

    // Screen for hits is constructed with [char] descriptor followed by name.
    // Sections are "S", the TOC is "TOC", articles are "A"
    String page = "";
    String screen = "";

    // Later checks override earlier ones, so the most specific level present wins: post over
    // section over app over family.
    if (event.hasAppFamilyId()) {
      screen = event.getAppFamilyName();
    }
    if (event.hasAppId()) {
      screen = event.getAppName();
    }
    if (event.hasSectionId()) {
      page = "S";
      // For example, a section event with id "TOC" and name "Contents" yields screen "[TOC]
      // Contents", while a post titled "Final score" yields "[A] Final score".
      if ("TOC".equals(event.getSectionId())) {
        page = "TOC";
      }
      screen = event.getSectionName();
    }
    if (event.hasPostId()) {
      page = "A";
      screen = event.getPostTitle();
    }
    if (!Strings.isNullOrEmpty(page)) {
      screen = String.format("[%s] %s", page, screen);
    }
    tracker.setAppScreen(screen);

    tracker.set("title", screen);

    // Empty parts are dropped: an event with family "News", section "World", no post and page 2
    // gives slug(News)/slug(World)/slug(2).
    String pagePath = createPagePath(
        event.getAppFamilyName(), event.getAppName(),
        event.getSectionName(), event.getPostTitle(), event.hasPage() ? Long.toString(event.getPage()) : "");
    tracker.set("page", pagePath);
    LOGD.d("page = %s", tracker.get("page"));

    // Only the exact action "view" is sent as a page view. Any other action, including an empty
    // one, becomes an event whose category defaults to "general" and value to 0.
    if (event.getAction().equals("view")) {
      LOGD.d("VIEW '%s'", screen);
      tracker.trackView();
    } else {
      String category = event.getCategory();
      if (Strings.isNullOrEmpty(category)) {
        category = "general";
      }
      long value = 0;
      if (event.hasValue()) {
        value = event.getValue();
      }

      LOGD.d("EVENT [appScreen: '%s', category: %s, action: %s, label: %s, value: %s]", screen,
          category, event.getAction(), event.getLabel(), value);
      tracker.trackEvent(category, event.getAction(), event.getLabel(), value);
    }
  }

  @Override
  public void stop(Map<String, String> parameters) {
    LOGD.d("STOP(%s)", accountId);
    // accountId is kept after stop, so a later start logs RESTART with the old id.
    if (!Strings.isNullOrEmpty(accountId)) {
      Tracker tracker = googleAnalytics.getTracker(accountId);
      tracker.trackEvent("app_flow", "background", null, 0L);
    }
  }

  /**
   * Null or empty parts are skipped before slugging; if all are skipped the result is the empty
   * string.
   */
  private String createPagePath(String... parts) {
    List<String> slugs = Lists.newArrayList();
    for (String part : parts) {
      if (!Strings.isNullOrEmpty(part)) {
        slugs.add(StringUtil.slug(part));
      }
    }
    return Joiner.on('/').join(slugs);
  }
}
