// Stand-in for the analytics SDK (v2) entry point: hands out one Tracker per tracking id. The
// trackers keep what the app sends and send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

  private GoogleAnalytics() {
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  /**
   * The same tracker is returned for the same id, so fields set on it stay for later hits.
   */
  public synchronized Tracker getTracker(String trackingId) {
    Tracker tracker = trackers.get(trackingId);
    if (tracker == null) {
      tracker = new Tracker(trackingId);
      trackers.put(trackingId, tracker);
    }
    return tracker;
  }
}
