package com.google.apps.dots.shared;

public class SharedClientTimeUtil {

  /**
   * Results earlier than 365 days after the epoch (31,536,000,000 ms) become 0.
   */
  public static long getLocalTime(long elapsedTimeMillis, long now) {
    long localTime = now - elapsedTimeMillis;
    if (localTime < 31536000000L) { // treat times within the first year after the epoch as unknown
      localTime = 0;
    }
    return localTime;
  }

  /**
   * Clamped so a localTime later than now gives 0, never a negative value.
   */
  public static long getElapsedTime(long localTime, long now) {
    return Math.max(now - localTime, 0);
  }
}
