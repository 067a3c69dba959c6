/*
 * Accumulates per-key elapsed-time statistics for profiling. The static start, stop and cancel
 * calls look up a Timing in a shared map keyed by name, and only start creates one. Each instance
 * records call count, total, min, max and last durations. A measurement needs start() before
 * stop(). stop() folds the interval into the stats and logs a line, at warning level when the
 * interval exceeds the threshold. summary() logs every key's stats in name order.
 */
package com.google.apps.dots.android.dotslib.util;

import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Timing {
  
  private static final String TAG = Timing.class.getSimpleName();
  /**
   * Shared by all callers and filled only by start(key, ...); entries are never removed.
   */
  private static HashMap<String, Timing> timings = Maps.newHashMap();
  private final String name;
  private int callCount;
  /**
   * Zero means no measurement is running; stop() and cancel() both reset it to 0.
   */
  private long lastStartTime;
  private long lastTime;
  private long minTime = Long.MAX_VALUE;
  private long maxTime = 0;
  private long totalTime;
  private int warnCount;
  private long warnTime;
  /**
   * In milliseconds, unlike the nanosecond durations; Long.MAX_VALUE means no warning ever fires.
   */
  private long warningThreshold = Long.MAX_VALUE;
  
  public Timing(String name, long warningThreshold) {
    this.name = name;
    this.warningThreshold = warningThreshold;
  }
  
  public static Timing start(String key) {
    return start(key, Long.MAX_VALUE);
  }

  /**
   * The threshold counts only when the key is first seen; later calls reuse the existing instance
   * and ignore it. A repeated start restarts the interval.
   */
  public static Timing start(String key, long warningThreshold) {
    Timing timing = timings.get(key);
    if (timing == null) {
      timing = new Timing(key, warningThreshold);
      timings.put(key, timing);
    }
    timing.start();
    return timing;
  }
  
  public static Timing stop(String key) {
    return stop(key, true);
  }
  
  /**
   * Returns null for an unknown key after logging a warning, so callers must check before using
   * the result.
   */
  public static Timing stop(String key, boolean log) {
    Timing timing = timings.get(key);
    if (timing == null) {
      Log.w(TAG, "Timing not found: " + key);
    } else {
      timing.stop(log);
    }
    return timing;
  }
  
  public static Timing cancel(String key) {
    Timing timing = timings.get(key);
    if (timing == null) {
      Log.w(TAG, "Timing not found: " + key);
    } else {
      timing.cancel();
    }
    return timing;
  }
  
  public static void summary() {
    Log.i(TAG, "------- Timing Dump --------");
    List<String> keys = Lists.newArrayList(timings.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      Log.i(TAG, timings.get(key).toString());
    }
    Log.i(TAG, "----------------------------");
  }
  
  public void start() {
    lastStartTime = System.nanoTime();
  }
  
  public void stop() {
    stop(true);
  }

  public void stop(boolean log) {
    if (lastStartTime == 0) {
      Log.w(TAG, "Got a stop() without a start for key: " + name);
      return;
    } else {
      callCount++;
      long now = System.nanoTime();
      lastTime = now - lastStartTime;
      minTime = Math.min(lastTime, minTime);
      maxTime = Math.max(lastTime, maxTime);
      totalTime += lastTime;
      lastStartTime = 0;
      
      // Log.
      int logLevel = Log.VERBOSE;
      // Truncated milliseconds are compared, so with a threshold of 1, a 1.9 ms run (1 after
      // truncation) stays verbose, and only 2 ms or more warns.
      if (nanoToMs(lastTime) > warningThreshold) {
        logLevel = Log.WARN;
        warnTime += lastTime;
        warnCount++;
      }
      if (log) {
        Log.println(logLevel, TAG, toString());
      }
    }
  }
  
  public void cancel() {
    lastStartTime = 0;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name)
      .append(" - calls: ").append(callCount);
    if (callCount > 0) {
      // Averages use integer division: 3 calls totalling 10 ms print avg 3.
      sb.append(", time: ").append(nanoToMs(totalTime))
        .append(", avg: ").append(nanoToMs(totalTime / callCount))
        .append(", min: ").append(nanoToMs(minTime))
        .append(", max: ").append(nanoToMs(maxTime))
        .append(", last: ").append(nanoToMs(lastTime));
    }
    if (warnCount > 0) {
      sb.append(", warns:").append(warnCount)
        .append(", warnavg: ").append(nanoToMs(warnTime / warnCount));
    }
    return sb.toString();
  }
  
  private long nanoToMs(long nanos) {
    return nanos / 1000000;
  }
}
