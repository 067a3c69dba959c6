/*
 * Drives DelayedRunnable on the main looper by posting twice in each of modes 0 to 3. After each
 * pair it advances Robolectric's clock one millisecond at a time until the single run comes, so
 * each returned value is the delay the pending run ended up with. Another test cancels a pending
 * run, checks that nothing runs, and checks that a later post is scheduled as new.
 */
package com.google.apps.dots.android.dotslib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * What each of postDelayed's modes does when a run is already pending, on the main looper with
 * Robolectric's clock advanced by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayedRunnableTest {
  private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
  /**
   * Counts the runs; runAfter resets it to zero after each check so the cases stay independent.
   */
  private int runs;
  private final DelayedRunnable delayed =
      new DelayedRunnable(new Handler(Looper.getMainLooper()), () -> runs++);

  /**
   * Posts twice, the second time with mode; returns how long after the posts the single run came.
   * The run must leave nothing pending, so the next call starts afresh.
   */
  private long runAfter(long firstDelay, int mode, long secondDelay) {
    long start = SystemClock.uptimeMillis();
    delayed.postDelayed(firstDelay, mode);
    delayed.postDelayed(secondDelay, mode);
    // Steps of 1 ms give the run's time to the millisecond. The 10 s cap ends the loop if no run
    // ever comes, and the count check below then fails.
    while (runs == 0 && SystemClock.uptimeMillis() - start < 10_000) {
      looper.idleFor(Duration.ofMillis(1));
    }
    long at = SystemClock.uptimeMillis() - start;
    // Drains anything still queued, so a second run would be counted and caught by the assertion
    // below.
    looper.idleFor(Duration.ofSeconds(10));
    assertEquals(1, runs);
    runs = 0;
    return at;
  }

  @Test
  public void eachModeSettlesAPendingRunItsOwnWay() {
    // 0 keeps the pending run.
    assertEquals(100, runAfter(100, 0, 300));
    assertEquals(100, runAfter(100, 0, 10));
    // 1 takes the later time.
    assertEquals(300, runAfter(100, 1, 300));
    assertEquals(100, runAfter(100, 1, 10));
    // 2 takes the earlier time.
    assertEquals(100, runAfter(100, 2, 300));
    assertEquals(10, runAfter(100, 2, 10));
    // 3 takes the new time.
    assertEquals(300, runAfter(100, 3, 300));
    assertEquals(10, runAfter(100, 3, 10));
  }

  @Test
  public void cancelDropsThePendingRun() {
    delayed.postDelayed(100, 0);
    delayed.cancel();
    looper.idleFor(Duration.ofSeconds(1));
    assertEquals(0, runs);
    // Nothing is pending any more, so mode 0 schedules anew.
    assertEquals(50, runAfter(50, 0, 50));
  }
}
