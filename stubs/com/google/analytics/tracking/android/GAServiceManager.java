// Stand-in for the analytics SDK (v2) dispatcher. Hits stay in their Tracker, as there is nowhere
// to send them.
package com.google.analytics.tracking.android;

public class GAServiceManager {
  private static final GAServiceManager INSTANCE = new GAServiceManager();

  /** Seconds between dispatches; zero or less means hits go out only on dispatch(). */
  private int dispatchPeriod;

  private GAServiceManager() {
  }

  public static GAServiceManager getInstance() {
    return INSTANCE;
  }

  public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
    // Only stored here; the SDK schedules automatic dispatches at this period.
    dispatchPeriod = dispatchPeriodInSeconds;
  }

  /**
   * Sends nothing: the hits stay kept in their Tracker.
   */
  public void dispatch() {
  }
}
