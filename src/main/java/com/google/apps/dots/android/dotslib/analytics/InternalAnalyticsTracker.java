/*
 * Tracker that starts like V2AnalyticsTracker but always sets the GOOGLE_ANALYTICS_ID_V2 start
 * parameter to the system analytics id from AndroidUtil.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class InternalAnalyticsTracker extends V2AnalyticsTracker {
  private final Map<String, String> paramOverrides;

  public InternalAnalyticsTracker(Context context,
      GoogleAnalytics googleAnalytics, AndroidUtil androidUtil) {
    super(context, googleAnalytics);
    paramOverrides =
        ImmutableMap.of("GOOGLE_ANALYTICS_ID_V2", androidUtil.getSystemAnalyticsId());
  }

  @Override
  public void start(Map<String, String> startParams) {
    // Copies the caller's map and applies the override after it, so the override wins over any
    // value passed in. ImmutableMap.of in the constructor rejects a null id.
    Map<String, String> params = Maps.newHashMap(startParams);
    params.putAll(paramOverrides);
    super.start(params);
  }
}
