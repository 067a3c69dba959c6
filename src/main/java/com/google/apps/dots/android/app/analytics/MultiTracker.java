package com.google.apps.dots.android.app.analytics;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * A {@link DotsTracker} multiplexer. Protects against and logs errors in invocations of each
 * {@link DotsTracker} passed in at construction time. Enforces the policy that all tracking calls
 * be made from off the main thread, so no tracking calls block the user experience.
 */
public class MultiTracker implements DotsTracker {
  private static final Logd LOGD = Logd.get(MultiTracker.class);

  private final List<DotsTracker> trackers;

  public MultiTracker(DotsTracker... trackers) {
    // The varargs are copied into this object's own list; trackers are called in the order given.
    this.trackers = Lists.newArrayList(trackers);
  }

  @Override
  public void start(Map<String, String> urlParams) {
    // On the main thread this throws IllegalStateException before any tracker is called.
    Preconditions.checkState(!DotsDepend.getInstance(AndroidUtil.class).isMainThread());
    LOGD.d("START");
    for (DotsTracker t : trackers) {
      try {
        t.start(urlParams);
      } catch (Throwable th) {
        LOGD.e(th, "error starting tracker");
      }
    }
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    Preconditions.checkState(!DotsDepend.getInstance(AndroidUtil.class).isMainThread());
    LOGD.d("trackEvent(%s)", event.getAnalyticsEventId());
    for (DotsTracker t : trackers) {
      try {
        t.trackEvent(event);
      } catch (Throwable th) {
        // The full event is logged on failure, not just its ID.
        LOGD.e(th, "error tracking event %s", event);
      }
    }
  }

  @Override
  public void stop(Map<String, String> urlParams) {
    Preconditions.checkState(!DotsDepend.getInstance(AndroidUtil.class).isMainThread());
    LOGD.d("STOP");
    for (DotsTracker t : trackers) {
      try {
        t.stop(urlParams);
      } catch (Throwable th) {
        LOGD.e(th, "error stopping tracker");
      }
    }
  }
}
