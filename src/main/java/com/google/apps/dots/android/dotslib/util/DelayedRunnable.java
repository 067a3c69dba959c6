/*
 * Keeps one wrapper runnable and the time it is due. postDelayed decides by mode whether to leave,
 * move or set that time, and cancel drops it. Both methods and the wrapper lock the same instance,
 * so posts from several threads see one consistent time.
 */
package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs a runnable on a handler after a delay, with at most one run pending. The mode passed to
 * postDelayed says what happens when a run is already pending:
 * <ul>
 * <li>0: keep the pending run (rate limit: one run per delay, however many posts);
 * <li>1: move the run to the later of the two times (extend, e.g. a timeout that each use
 *     restarts);
 * <li>2: move the run to the earlier of the two times (a check that must not be held back by
 *     repeated requests);
 * <li>3: replace the pending run with the new time, earlier or later.
 * </ul>
 */
public class DelayedRunnable {
  private static final int KEEP_PENDING = 0;
  private static final int LATER = 1;
  private static final int EARLIER = 2;
  private static final int REPLACE = 3;

  private final Handler handler;
  private final Runnable runnable;
  /** The uptimeMillis at which the pending run is due; -1 when none is pending. */
  private long scheduledTime = -1;

  private final Runnable wrapper = new Runnable() {
    @Override
    public void run() {
      synchronized (DelayedRunnable.this) {
        // The time is cleared before the task runs, so the task can post itself again and start a
        // fresh schedule.
        scheduledTime = -1;
      }
      runnable.run();
    }
  };

  public DelayedRunnable(Handler handler, Runnable runnable) {
    this.handler = handler;
    this.runnable = runnable;
  }

  public synchronized void postDelayed(long delayMillis, int mode) {
    long time = SystemClock.uptimeMillis() + delayMillis;
    if (scheduledTime != -1) {
      switch (mode) {
        case KEEP_PENDING:
          return;
        case LATER:
          // For example, with a run pending at 1000, a LATER post due at 1500 moves the run to
          // 1500, while one due at 800 keeps 1000.
          if (time <= scheduledTime) {
            return;
          }
          break;
        case EARLIER:
          if (time >= scheduledTime) {
            return;
          }
          break;
        case REPLACE:
          break;
        default:
          throw new IllegalArgumentException("Unknown mode: " + mode);
      }
      // Removal works because the same wrapper object is always the one posted.
      handler.removeCallbacks(wrapper);
    }
    scheduledTime = time;
    handler.postAtTime(wrapper, time);
  }

  public synchronized void cancel() {
    handler.removeCallbacks(wrapper);
    scheduledTime = -1;
  }
}
