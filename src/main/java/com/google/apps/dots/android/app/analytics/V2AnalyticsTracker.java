/*
 * Sends app lifecycle and content events to the v2 tracker for the account id given at start. The
 * constructor resolves the app name and the package version name, falling back to "unknown" if the
 * package lookup fails. start stores the id and, when it is non-empty, sets the app name, version
 * and preferred language and sends a foreground app_flow event. trackEvent and stop do nothing to
 * the tracker until a non-empty id is stored. trackEvent labels the screen after the most specific
 * content present, sets a slugged page path, then sends either a screen view or a categorized
 * event. stop sends a background event.
 */
package com.google.apps.dots.android.app.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.Translation;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * A class for Google Analytics operations
 */
public class V2AnalyticsTracker implements DotsTracker {
  
  private static final Logd LOGD = Logd.get(V2AnalyticsTracker.class);

  public static final String KEY_APP_ANALYTICS_ID = "GOOGLE_ANALYTICS_ID_V2";
  
  private final GoogleAnalytics googleAnalytics;
  private final String appName;
  private final String appVersion;
  /**
   * Stays null until start, and each start replaces it even with a missing id, which turns off
   * tracking until the next start.
   */
  private String accountId = null;

  public V2AnalyticsTracker(Application context, GoogleAnalytics googleAnalytics) {
    this.googleAnalytics = googleAnalytics;
    appName = context.getString(ResourceResolver.getAppName(context));
    String appVersionLocal = "unknown";
    PackageManager packageManager = context.getPackageManager();
    try {
      PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
      appVersionLocal = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      LOGD.e("Couldn't get info for package %s", context.getPackageName());
    }
    appVersion = appVersionLocal;
  }
  
  @Override
  public void start(Map<String, String> trackingIds) {
    String previousAccountId = accountId;
    accountId = trackingIds.get(KEY_APP_ANALYTICS_ID);
    if (!Strings.isNullOrEmpty(previousAccountId)) {
      LOGD.d("RESTART(%s -> %s)", previousAccountId, accountId);
    } else {
      LOGD.d("START(%s)", accountId);
    }
    if (!Strings.isNullOrEmpty(accountId)) {
      Tracker tracker = googleAnalytics.getTracker(accountId);
      tracker.setAppName(appName);
      tracker.setAppVersion(appVersion);
      tracker.set("language", Translation.getPreferred().toLanguageCode());
      // Sent on every start with a usable id, pairing with the background event sent by stop.
      tracker.trackEvent("app_flow", "foreground", null, 0L);
    }
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent analyticsEvent) {
    if (Strings.isNullOrEmpty(accountId)) {
      LOGD.d("trackEvent(%s) - no account id");
      return;
    }
    LOGD.d("trackEvent(%s) - account id: %s", analyticsEvent.getAnalyticsEventId(), accountId);

    Tracker tracker = googleAnalytics.getTracker(accountId);

    String appScreen = "";
    String appScreenPrefix = "";

    // Later checks override earlier ones, so a post beats a section, a section beats an app, and
    // an app beats a family. Example: section id "TOC" with section name "Contents" and no post id
    // gives "[TOC] Contents"; adding a post id gives "[A] " plus the post title.
    if (analyticsEvent.hasAppFamilyId()) {
      appScreen = analyticsEvent.getAppFamilyName();
    }

    if (analyticsEvent.hasAppId()) {
      appScreen = analyticsEvent.getAppName();
    }

    if (analyticsEvent.hasSectionId()) {
      appScreenPrefix = "S";
      if ("TOC".equals(analyticsEvent.getSectionId())) {
        appScreenPrefix = "TOC";
      }
      appScreen = analyticsEvent.getSectionName();
    }

    if (analyticsEvent.hasPostId()) {
      appScreenPrefix = "A";
      appScreen = analyticsEvent.getPostTitle();
    }

    // Family and app screens carry no bracketed prefix.
    if (!Strings.isNullOrEmpty(appScreenPrefix)) {
      appScreen = String.format("[%s] %s", appScreenPrefix, appScreen);
    }
    
    tracker.setAppScreen(appScreen);
    tracker.set("title", appScreen);
    // The page path is built from the non-empty event name tokens, slugged and joined by '/'.
    tracker.set("page", createPagePath(
        analyticsEvent.getAppFamilyName(),
        analyticsEvent.getAppName(),
        analyticsEvent.getSectionName(),
        analyticsEvent.getPostTitle(),
        analyticsEvent.hasPage() ? Long.toString(analyticsEvent.getPage()) : ""));
    LOGD.d("page = %s", tracker.get("page"));
    // A "view" action sends a screen view. Any other action sends an event with category "general"
    // when none is set and value 0 when absent.
    if (analyticsEvent.getAction().equals("view")) {
      LOGD.d("VIEW '%s'", appScreen);
      tracker.trackView();
    }
    else {
      String category = analyticsEvent.getCategory();
      if (Strings.isNullOrEmpty(category)) {
        category = "general";
      }
      long value = 0;
      if (analyticsEvent.hasValue()) {
        value = analyticsEvent.getValue();
      }
      LOGD.d("EVENT [appScreen: '%s', category: %s, action: %s, label: %s, value: %s]",
          appScreen, category, analyticsEvent.getAction(), analyticsEvent.getLabel(), value);
      tracker.trackEvent(category, analyticsEvent.getAction(), analyticsEvent.getLabel(), value);
    }
  }

  @Override
  public void stop(Map<String, String> trackingIds) {
    LOGD.d("STOP(%s)", accountId);
    if (!Strings.isNullOrEmpty(accountId)) {
      Tracker tracker = googleAnalytics.getTracker(accountId);
      tracker.trackEvent("app_flow", "background", null, 0L);
    }
  }

  /**
   * Skips null or empty parts and has no leading slash. Example: ("Fam", "", "Sec", null, "3")
   * gives "<slug Fam>/<slug Sec>/<slug 3>".
   */
  private String createPagePath(String ... parts) {
    List<String> segs = Lists.newArrayList();
    for (String part : parts) {
      if (!Strings.isNullOrEmpty(part)) {
        segs.add(StringUtil.slug(part));
      }
    }
    return Joiner.on('/').join(segs);
  }
}
