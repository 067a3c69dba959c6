/*
 * Wraps any Runnable so that it runs on a thread at background priority, for work that should not
 * compete with the UI.
 */
package com.google.apps.dots.android.dotslib.async;

import android.os.Process;

/**
 * Lowers the calling thread to background priority, then runs the wrapped runnable.
 */
public class SetBackgroundPriorityRunnable implements Runnable {
  private final Runnable runnable;

  public SetBackgroundPriorityRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    // The priority stays on the thread after run returns, so a pooled worker keeps running later
    // tasks at background priority.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    runnable.run();
  }
}
