package com.google.apps.dots.android.app.sync;

import com.google.apps.dots.android.app.util.Logd;

import java.util.concurrent.Future;

/**
 * A SyncNode that wraps a java.util.concurrent.Future. Sleeps and retries until the future
 * completes.
 */
public class FutureSyncNode extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(FutureSyncNode.class);
  private final Future<?> future;
  private long started;

  public FutureSyncNode(Future<?> future) {
    this.future = future;
    // The first poll. Each poll that finds the future unfinished queues the next one.
    addChild(new SleepAndRetryNode());
  }

  @Override
  public void onCancel() {
    LOGD.i("Cancelled!");
    // Passing true also interrupts the task if it is running.
    future.cancel(true);
  }

  private class SleepAndRetryNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      if (started == 0) {
        // Set on the first poll only, so the logged time covers the whole wait.
        started = System.currentTimeMillis();
      }

      // An interrupt ends the polling without queueing another retry, even if the future is still
      // not done.
      try {
        if (!future.isDone()) {
          // Polls every 100 ms.
          Thread.sleep(100);
          LOGD.i("Been napping for %d ms", System.currentTimeMillis() - started);
          // The retry is queued on the outer node, not on this one.
          FutureSyncNode.this.addChild(new SleepAndRetryNode());
        }
      } catch (InterruptedException e) {
      }
      return super.syncSelf();
    }
  }

}
