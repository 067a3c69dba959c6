package com.google.apps.dots.android.dotslib.analytics;

import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Tracking that's relevant to Currents or the Libraries it depends on.
 */
public interface DotsTracker {
  /**
   * MultiTracker, which fans these calls out, requires them off the main thread.
   */
  void start(Map<String, String> urlParams);

  void trackEvent(DotsShared.AnalyticsEvent event);

  void stop(Map<String, String> urlParams);
}
