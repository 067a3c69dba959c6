package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that can run Runnables synchronously when posting from the handler's own thread,
 * instead of queueing them.
 */
public class FastHandler extends Handler {
  public FastHandler() {
    super();
  }

  public FastHandler(Callback callback) {
    super(callback);
  }

  public FastHandler(Looper looper) {
    super(looper);
  }

  public FastHandler(Looper looper, Callback callback) {
    super(looper, callback);
  }

  public void fastPost(Runnable runnable) {
    Looper looper = getLooper();
    // On the handler's own thread, the runnable runs before fastPost returns and ahead of messages
    // already queued. On other threads it is queued.
    if (looper.getThread().equals(Thread.currentThread())) {
      runnable.run();
    } else {
      post(runnable);
    }
  }
}
