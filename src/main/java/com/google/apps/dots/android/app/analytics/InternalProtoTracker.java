/*
 * Stores each analytics event as a row by inserting it through the content resolver at
 * ANALYTICS_LOG_EVENTS. start and stop only log the tracking app family read from the URL
 * parameters.
 */
package com.google.apps.dots.android.app.analytics;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsShared;

import java.util.Map;

public class InternalProtoTracker implements DotsTracker {

  private static final Logd LOGD = Logd.get(InternalProtoTracker.class);

  public static String TRAKING_APP_FAMILY_ID_KEY = "trackingAppFamily";

  private final Application context;

  public InternalProtoTracker(Application context) {
    this.context = context;
  }

  @Override
  public void start(Map<String, String> urlParams) {
    // Null when the key is absent; the value is only logged.
    String trackingAppFamily = urlParams.get(TRAKING_APP_FAMILY_ID_KEY);
    LOGD.d("START: %s", trackingAppFamily);
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    // The synthetic URL is built only when debug logging is on, so normal tracking skips that
    // formatting work.
    if (LOGD.isEnabled()) {
      String syntheticUrl = V1AnalyticsTracker.analyticsEventToUrl(event, "analytics:");
      LOGD.d("trackEvent(%s)", syntheticUrl);
    }
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = DatabaseConstants.AnalyticsEvents.toContentValues(event);
    // A blocking provider insert on the calling thread. When called through MultiTracker, that
    // thread has been checked not to be the main thread.
    resolver.insert(DotsContentUris.ANALYTICS_LOG_EVENTS, values);
  }

  @Override
  public void stop(Map<String, String> urlParams) {
    String trackingAppFamily = urlParams.get(TRAKING_APP_FAMILY_ID_KEY);
    LOGD.d("STOP: %s", trackingAppFamily);
  }
}
