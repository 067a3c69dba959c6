// Stand-in for the analytics SDK (v2) tracker: keeps its fields and every hit the app sends, and
// sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
  private final Map<String, String> fields = new HashMap<String, String>();
  private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

  Tracker(String trackingId) {
    fields.put("trackingId", trackingId);
  }

  public void setAppName(String appName) {
    set("appName", appName);
  }

  public void setAppVersion(String appVersion) {
    set("appVersion", appVersion);
  }

  public void setAppScreen(String appScreen) {
    set("appScreen", appScreen);
  }

  public synchronized void set(String key, String value) {
    fields.put(key, value);
  }

  public synchronized String get(String key) {
    return fields.get(key);
  }

  public void trackView() {
    keepHit("appview", new HashMap<String, String>());
  }

  public void trackEvent(String category, String action, String label, Long value) {
    Map<String, String> event = new HashMap<String, String>();
    event.put("eventCategory", category);
    event.put("eventAction", action);
    event.put("eventLabel", label);
    event.put("eventValue", value == null ? null : value.toString());
    keepHit("event", event);
  }

  /**
   * The hits kept so far, oldest first. Each holds the tracker's fields at the time it was sent,
   * its "hitType" and, for events, the event's category, action, label and value.
   */
  public synchronized List<Map<String, String>> getHits() {
    return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
  }

  /**
   * The SDK sends each hit to Google Analytics; this stub only keeps it in hits, with a copy of
   * the fields at that moment.
   */
  private synchronized void keepHit(String hitType, Map<String, String> params) {
    Map<String, String> hit = new HashMap<String, String>(fields);
    hit.put("hitType", hitType);
    hit.putAll(params);
    hits.add(Collections.unmodifiableMap(hit));
  }
}
