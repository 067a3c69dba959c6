/*
 * A V2 tracker that always reports under the system analytics ID. start copies the caller's
 * parameters, overwrites GOOGLE_ANALYTICS_ID_V2 with that ID, and then delegates to the parent.
 */
package com.google.apps.dots.android.app.analytics;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class InternalAnalyticsTracker extends V2AnalyticsTracker {
  private final Map<String, String> paramOverrides;

  public InternalAnalyticsTracker(Application context, GoogleAnalytics googleAnalytics, AndroidUtil util) {
    super(context, googleAnalytics);
    paramOverrides = ImmutableMap.of("GOOGLE_ANALYTICS_ID_V2", util.getSystemAnalyticsId());
  }

  @Override
  public void start(Map<String, String> urlParams) {
    // substitute the internal analytics ID, regardless of what the protocol client specified.
    Map<String, String> mergedParams = Maps.newHashMap(urlParams);
    // putAll runs after the copy, so the override replaces any caller-supplied ID, and the
    // caller's map is never modified.
    mergedParams.putAll(paramOverrides);
    super.start(mergedParams);
  }

}
