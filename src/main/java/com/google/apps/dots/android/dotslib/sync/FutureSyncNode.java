/*
 * Waits on a Future by growing a chain of nodes. Each SleepAndRetryNode checks the future, and if
 * it is not done, sleeps 100 ms and adds a new SleepAndRetryNode as its child. started is shared
 * by the whole chain and is set once, so the log shows the total wait time.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.util.Logd;

import java.util.concurrent.Future;

/**
 * A {@code SyncNode} that waits for an asynchronously-operating task to complete, and cancels
 * the task when the node is cancelled.
 */
public class FutureSyncNode extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(FutureSyncNode.class);
  private final Future<?> future;
  private long started;

  public FutureSyncNode(Future<?> future) {
    this.future = future;
    addChild(new SleepAndRetryNode());
  }

  @Override
  public void onCancel() {
    LOGD.i("Cancelled!");
    // The true argument allows the task's running thread to be interrupted.
    future.cancel(true);
  }

  private class SleepAndRetryNode extends BaseSyncNode {

    public SleepAndRetryNode() {
      super();
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      if (started == 0) {
        started = System.currentTimeMillis();
      }
      try {
        if (!future.isDone()) {
          Thread.sleep(100);
          LOGD.i("Been napping for %d ms", System.currentTimeMillis() - started);
          // The sleep is repeated through a new child rather than a loop.
          addChild(new SleepAndRetryNode());
        }
      }
      catch (InterruptedException e) {
        // Ignored.
      }
      return super.syncSelf();
    }
  }
}
