/*
 * Runs sync node processors on the shared SYNC executor, each time taking the head of a priority
 * queue ordered by the processors' own natural ordering. Each enqueue and each completed step
 * submits one Processor task, and each task polls at most one processor, runs one syncNextNode
 * step outside the lock, then requeues the processor unless it finished. A failing step cancels
 * and drains every queued processor with a result code picked by exception type. cancel() only
 * flags the queue, so the next task sweeps out processors stamped with an older freshness cookie.
 * Queue, active flag, cookie and sweep flag are read and changed under the one lock object.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.app.provider.NoSpaceLeftException;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.PriorityQueue;

public class SyncProcessorQueue {

  private static final Logd LOGD = Logd.get(SyncProcessorQueue.class);

  /**
   * Guards queue, active, freshnessCookie and checkCancelled; cancel() and process() take it again
   * while already holding it, which Java monitors allow.
   */
  private final Object lock = new Object();
  /**
   * Unbounded; poll() returns whichever processor sorts first under SyncNodeProcessor's own
   * ordering.
   */
  private final PriorityQueue<SyncNodeProcessor> queue = new PriorityQueue<>();
  /**
   * True while a polled processor runs outside the lock, so isFinished() does not report an empty
   * queue as done in the middle of a step.
   */
  private boolean active = false;
  // Bumped on each cancel; processors enqueued with an older value are stale.
  private int freshnessCookie = 0;
  // Whether or not sweep is needed to check for stale tasks.
  private boolean checkCancelled = false;

  private boolean isShutdown;

  /**
   * Zero means no step is running; set just before and cleared just after each syncNextNode call,
   * and read by getStuckMs().
   */
  private long currentNodeStartedNs;

  @SuppressWarnings("unused")
  public SyncProcessorQueue(Context context) {

  }

  /**
   * Stamps the processor with the current cookie so a later cancel() leaves it with an older
   * value, then schedules one more Processor task; calls after shutdownNow are dropped.
   */
  public void enqueue(SyncNodeProcessor syncNode) {
    if (isShutdown) {
      return;
    }
    synchronized (lock) {
      syncNode.setFreshnessCookie(freshnessCookie);
      queue.add(syncNode);
    }
    DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
  }

  public void onProcessorFinished(SyncNodeProcessor syncNode) {
  }

  /**
   * Marks the queue shut down, requests a stale sweep, then gives running tasks up to
   * maxCancelTimeout ms to perform it before the executor is torn down.
   */
  public void shutdownNow(long maxCancelTimeout) {
    isShutdown = true;
    cancel();
    // Wait up to maxCancelTimeout ms for the cancel sweep to run.
    long start = System.currentTimeMillis();
    // Polls every 5 ms and exits early once a sweep has cleared checkCancelled, or at once if
    // cancel() found nothing pending and never set it.
    while (System.currentTimeMillis() - start < maxCancelTimeout) {
      try {
        synchronized (lock) {
          if (!checkCancelled) {
            break;
          }
        }
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }
    long took = System.currentTimeMillis() - start;
    LOGD.d("Stopping the queue took %d ms", took);
    // Runs whether or not the sweep finished within the timeout.
    DotsAsyncTask.Queue.SYNC.shutdownAndResetExecutorNow();
  }

  /**
   * One scheduling step: sweep if a cancel is pending, take the head processor, run one step
   * outside the lock, and requeue it unless it finished.
   */
  private void process() {
    SyncNodeProcessor syncNode = null;

    synchronized (lock) {
      // The sweep runs under the lock before polling, so stale processors are dealt with before
      // the next one is handed out.
      if (checkCancelled) {
        cancelStaleProcessors();
      }
      syncNode = queue.poll();
      if (syncNode != null) {
        active = true;
      }
    }

    // An empty poll schedules nothing further, which ends the chain of Processor tasks until the
    // next enqueue.
    if (syncNode != null) {
      process(syncNode);
      synchronized (lock) {
        // A processor with work left goes back into the queue and competes again by priority with
        // anything added meanwhile.
        if (!syncNode.isFinished()) {
          queue.add(syncNode);
        }
        active = false;
      }
      if (syncNode.isFinished()) {
        onProcessorFinished(syncNode);
      }
      // Each completed step schedules exactly one follow-up task, keeping processing going while
      // the queue has entries.
      DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
    }
  }

  /**
   * Runs one syncNextNode step; any throwable drains the whole queue, this processor included,
   * with the code set by the first matching catch.
   */
  private void process(SyncNodeProcessor syncNode) {
    // Stays true unless syncNextNode returns normally, so the finally block drains the queue only
    // after a failure.
    boolean cancelAndDrain = true;
    int cancelResultCode = 3;

    try {
      // Lets getStuckMs() measure how long this step has been running.
      currentNodeStartedNs = System.nanoTime();
      syncNode.syncNextNode();
      cancelAndDrain = false;
    } catch (OfflineSyncException ose) {
      cancelResultCode = 2;
    } catch (HttpSyncException hse) {
      cancelResultCode = 9;
    } catch (ParsingSyncException pse) {
      cancelResultCode = 9;
    } catch (ForbiddenSyncException fse) {
      cancelResultCode = 5;
    } catch (InvalidAuthSyncException iaese) {
      cancelResultCode = 7;
    } catch (UpgradeRequiredSyncException ure) {
      cancelResultCode = 8;
    } catch (LowSpaceLeftSyncException ignore) {
      cancelResultCode = 10;
    } catch (SyncException se) {
      LOGD.w(se, "Caught a fatal sync exception");
      cancelResultCode = 3;
      // A generic SyncException whose cause is a NoSpaceLeftException gets its own code, as when
      // SyncResponseNode wraps that exception.
      Throwable cause = se.getCause();
      if (cause instanceof NoSpaceLeftException) {
        cancelResultCode = 6;
      }
    } catch (Throwable t) {
      LOGD.e(t, "Caught unexpected error");
      cancelResultCode = 3;
    } finally {
      // Cleared in finally so getStuckMs() reports 0 between steps, even after a failure.
      currentNodeStartedNs = 0;
      if (cancelAndDrain) {
        LOGD.ii("Cancelling sync with result code " + cancelResultCode);
        cancelAndDrainProcessors(cancelResultCode, syncNode, false /* only stale */);
      }
    }
  }

  private void cancelStaleProcessors() {
    cancelAndDrainProcessors(4, null, true /* only stale */);
  }

  /**
   * Cancels either every queued processor plus current, or only those that cancelIfStale judges
   * against the current cookie, reports each through onProcessorFinished, then clears the sweep
   * flag.
   */
  private void cancelAndDrainProcessors(
      int cancelResultCode, SyncNodeProcessor current, boolean onlyStale) {
    synchronized (lock) {
      // The failing processor was already polled off the queue, so it is put back to be cancelled
      // with the rest.
      if (current != null) {
        queue.add(current);
      }
      List<SyncNodeProcessor> canceledNodes = Lists.newArrayList();
      for (SyncNodeProcessor syncNode : queue) {
        if (onlyStale) {
          if (syncNode.cancelIfStale(freshnessCookie, cancelResultCode)) {
            onProcessorFinished(syncNode);
            canceledNodes.add(syncNode);
          }
        } else {
          syncNode.cancel(cancelResultCode);
          onProcessorFinished(syncNode);
          canceledNodes.add(syncNode);
        }
      }
      // Removal runs as a second pass because removing from the PriorityQueue inside its for-each
      // loop would throw ConcurrentModificationException.
      for (SyncNodeProcessor syncNode : canceledNodes) {
        queue.remove(syncNode);
      }
      // Clearing this lets shutdownNow() stop waiting and keeps process() from sweeping again
      // until the next cancel().
      checkCancelled = false;
    }
  }

  /**
   * Done only when nothing is queued and no step sits between its poll and its requeue.
   */
  public boolean isFinished() {
    synchronized (lock) {
      return queue.isEmpty() && !active;
    }
  }

  /**
   * Does nothing once the queue is finished; otherwise bumps the cookie so every processor stamped
   * earlier carries an older value, and flags the next process() call to sweep.
   */
  public void cancel() {
    synchronized (lock) {
      if (!isFinished()) {
        freshnessCookie++;
        checkCancelled = true;
      }
    }
  }

  public long getStuckMs() {
    synchronized (lock) {
      if (currentNodeStartedNs != 0) {
        // Nanoseconds to milliseconds, e.g. 2,500,000,000 ns elapsed gives 2500 ms.
        return (System.nanoTime() - currentNodeStartedNs) / 1000_000;
      }
      return 0;
    }
  }

  public String getStackTrace() {
    Thread[] syncThreads = new Thread[1];

    // enumerate fills at most the one slot, so only the first thread found in the SYNC group is
    // examined; the slot stays null when the group has no live thread.
    DotsAsyncTask.Queue.SYNC.threadGroup().enumerate(syncThreads);
    Thread syncThread = syncThreads[0];
    if (syncThread == null) {
      return "Thread not found";
    } else {
      return AndroidUtil.getStackTrace(syncThread);
    }
  }

  private class Processor implements Runnable {

    @Override
    public void run() {
      process();
    }

  }

}
