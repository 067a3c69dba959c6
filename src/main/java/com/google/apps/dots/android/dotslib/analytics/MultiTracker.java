/*
 * Forwards every start, trackEvent and stop call to each wrapped tracker in constructor order. The
 * caller must be off the main thread, and a tracker's failure is logged rather than passed on.
 */
package com.google.apps.dots.android.dotslib.analytics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

public class MultiTracker implements DotsTracker {

  private static final Logd LOGD = Logd.get(MultiTracker.class);

  private final List<DotsTracker> trackers;

  public MultiTracker(DotsTracker... trackers) {
    // Copies the varargs array into a list the class owns.
    this.trackers = Lists.newArrayList(trackers);
  }

  @Override
  public void start(Map<String, String> parameters) {
    // Throws IllegalStateException if called on the main thread; the check runs before any tracker
    // is touched.
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("START");
    for (DotsTracker t : trackers) {
      // Catching Throwable means one failing tracker neither stops the others nor reaches the
      // caller.
      try {
        t.start(parameters);
      } catch (Throwable th) {
        LOGD.e(th, "error starting tracker");
      }
    }
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("trackEvent(%s)", event.getAnalyticsEventId());

    for (DotsTracker t : trackers) {
      try {
        t.trackEvent(event);
      } catch (Throwable th) {
        LOGD.e(th, "error tracking event %s", event);
      }
    }
  }

  @Override
  public void stop(Map<String, String> parameters) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("STOP");
    for (DotsTracker t : trackers) {
      try {
        t.stop(parameters);
      } catch (Throwable th) {
        LOGD.e(th, "error stopping tracker");
      }
    }
  }
}
