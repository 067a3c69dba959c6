/*
 * Runs sync node processors one node at a time on the shared sync executor, always taking the head
 * of a priority queue. enqueue stamps a processor with the current freshness cookie and submits a
 * Processor task. Each task polls one processor, runs its next node, puts it back if it is
 * unfinished, and then submits another task, so work continues until the queue is empty. cancel
 * bumps the cookie and sets a flag that the next task acts on by cancelling stale processors,
 * while a thrown failure cancels every processor with a result code. Queue, flag and cookie state
 * are guarded by lock.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.PriorityQueue;

/**
 * A queue for sync node processors. Sync node processors are processed in priority order on the
 * sync executor.
 */
public class SyncProcessorQueue {

  private static final Logd LOGD = Logd.get(SyncProcessorQueue.class);

  /**
   * Guards queue, active, checkCancelled and freshnessCookie; getStuckMs also reads
   * currentNodeStartedNs under it.
   */
  private final Object lock = new Object();
  /**
   * Ordered by SyncNodeProcessor's natural ordering, which decides which processor poll hands out
   * next.
   */
  private final PriorityQueue<SyncNodeProcessor> queue = new PriorityQueue<>();
  /**
   * True while a polled processor runs outside the queue, so isFinished does not mistake an empty
   * queue mid-node for completion.
   */
  private boolean active = false;
  /**
   * Advanced by cancel; processors stamped with an older value count as stale when
   * cancelStaleProcessors runs.
   */
  private int freshnessCookie = 0;
  /**
   * Set by cancel and cleared by any drain; shutdownNow waits for it to go false.
   */
  private boolean checkCancelled = false;
  private boolean isShutdown;
  /**
   * Zero means no node is running.
   */
  private long currentNodeStartedNs;

  public SyncProcessorQueue(Context context) {}

  public void enqueue(SyncNodeProcessor processor) {
    // After shutdown, new processors are dropped without being queued or reported.
    if (isShutdown) {
      return;
    }
    synchronized (lock) {
      processor.setFreshnessCookie(freshnessCookie);
      queue.add(processor);
    }
    // One task per enqueue; a task that finds the queue empty simply ends.
    DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
  }

  public void onProcessorFinished(SyncNodeProcessor processor) {}

  /**
   * Polls every 5 ms until a worker has drained stale processors or maxCancelTimeout ms pass, then
   * resets the executor; if the queue was already finished and no earlier cancel is pending, the
   * loop ends at once.
   */
  public void shutdownNow(long maxCancelTimeout) {
    isShutdown = true;
    cancel();
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start < maxCancelTimeout) {
      try {
        synchronized (lock) {
          if (!checkCancelled) {
            break;
          }
        }
        // An interrupt only cuts this sleep short; polling continues until the timeout.
        Thread.sleep(5);
      } catch (InterruptedException e) {}
    }
    long took = System.currentTimeMillis() - start;
    LOGD.d("Stopping the queue took %d ms", took);
    DotsAsyncTask.Queue.SYNC.shutdownAndResetExecutorNow();
  }

  private class Processor implements Runnable {
    @Override
    public void run() {
      process();
    }
  }

  private void process() {
    SyncNodeProcessor processor;
    synchronized (lock) {
      // Checked before polling so a processor made stale by cancel is not picked for another node.
      if (checkCancelled) {
        cancelStaleProcessors();
      }
      processor = queue.poll();
      if (processor != null) {
        // Set in the same locked block as poll, so a processor is never seen as neither queued nor
        // active.
        active = true;
      }
    }
    if (processor != null) {
      // Runs outside the lock so enqueue, cancel and isFinished are not blocked during a long
      // node.
      process(processor);
      synchronized (lock) {
        if (!processor.isFinished()) {
          queue.add(processor);
        }
        active = false;
      }
      if (processor.isFinished()) {
        onProcessorFinished(processor);
      }
      // Only resubmitted when work was found; a task that polls nothing ends the chain.
      DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
    }
  }

  /**
   * Success leaves drain false. Any thrown failure cancels this processor and every queued one
   * with a result code; the code defaults to RESULT_ERROR.
   */
  private void process(SyncNodeProcessor processor) {
    // Starts true so any throw, caught by a specific handler or by Throwable, leads to a drain in
    // finally.
    boolean drain = true;
    int drainResult = DotsSyncService.RESULT_ERROR;
    try {
      // Read by getStuckMs to report how long the current node has been running.
      currentNodeStartedNs = System.nanoTime();
      processor.syncNextNode();
      drainResult = DotsSyncService.RESULT_SUCCESS;
      drain = false;
    } catch (OfflineSyncException e) {
      drainResult = DotsSyncService.RESULT_OFFLINE;
    } catch (HttpSyncException e) {
      drainResult = DotsSyncService.RESULT_NETWORK_ERROR;
    } catch (ParsingSyncException e) {
      drainResult = DotsSyncService.RESULT_NETWORK_ERROR;
    } catch (ForbiddenSyncException e) {
      drainResult = DotsSyncService.RESULT_FORBIDDEN;
    } catch (InvalidAuthSyncException e) {
      drainResult = DotsSyncService.RESULT_AUTH_ERROR;
    } catch (UpgradeRequiredSyncException e) {
      drainResult = DotsSyncService.RESULT_UPGRADE_REQUIRED;
    } catch (LowSpaceLeftSyncException e) {
      drainResult = DotsSyncService.RESULT_LOW_SPACE;
    } catch (SyncException e) {
      LOGD.w(e, "Caught a fatal sync exception");
      drainResult = DotsSyncService.RESULT_ERROR;
      // SyncResponseNode wraps a NoSpaceLeftException in a plain SyncException, so that case ends
      // up here as RESULT_NO_SPACE.
      if (e.getCause() instanceof NoSpaceLeftException) {
        drainResult = DotsSyncService.RESULT_NO_SPACE;
      }
    } catch (Throwable e) {
      LOGD.e(e, "Caught unexpected error");
      drainResult = DotsSyncService.RESULT_ERROR;
    } finally {
       // Reset before draining so getStuckMs reports 0 once the node has ended, however it ended.
       currentNodeStartedNs = 0;
      if (drain) {
        LOGD.ii("Cancelling sync with result code " + drainResult);
        // Passes the failing processor, which was polled out of the queue, so it is cancelled
        // along with the rest.
        cancelAndDrainProcessors(drainResult, processor, false);
      }
    }
  }

  /**
   * Called from process() with lock held; Java monitors are reentrant, so the nested synchronized
   * block does not deadlock.
   */
  private void cancelStaleProcessors() {
    cancelAndDrainProcessors(DotsSyncService.RESULT_CANCELLED, null, true);
  }

  private void cancelAndDrainProcessors(int resultCode, SyncNodeProcessor current,
      boolean onlyStaleProcessors) {
    synchronized (lock) {
      if (current != null) {
        queue.add(current);
      }
      // First cancel all processors involved
      List<SyncNodeProcessor> cancelledProcessors = Lists.newArrayList();
      // Cancelling in one pass and removing in a second avoids changing the PriorityQueue while
      // iterating it.
      for (SyncNodeProcessor processor : queue) {
        boolean cancelled = true;
        if (onlyStaleProcessors) {
          cancelled = processor.cancelIfStale(freshnessCookie, resultCode);
        } else {
          processor.cancel(resultCode);
        }
        if (cancelled) {
          onProcessorFinished(processor);
          cancelledProcessors.add(processor);
        }
      }
      // Then remove from the queue any that, well, were cancelled
      for (SyncNodeProcessor processor : cancelledProcessors) {
        queue.remove(processor);
      }
      // Cleared after either kind of drain, so a failure drain also answers a pending cancel
      // request.
      checkCancelled = false;
    }
  }

  public boolean isFinished() {
    synchronized (lock) {
      return queue.isEmpty() && !active;
    }
  }

  public void cancel() {
    synchronized (lock) {
      // The cookie only advances when there is work: with cookie 3 and a queued processor stamped
      // 3, cancel makes it 4, and the next task passes 4 to that processor's cancelIfStale.
      if (!isFinished()) {
        freshnessCookie++;
        checkCancelled = true;
      }
    }
  }

  public long getStuckMs() {
    synchronized (lock) {
      // Nanoseconds to milliseconds: a node started 2,500,000,000 ns ago reports 2500.
      return (currentNodeStartedNs == 0) ? 0 : (System.nanoTime() - currentNodeStartedNs) / 1000000;
    }
  }

  public String getStackTrace() {
    // The one-slot array makes enumerate copy at most one thread from the sync group, and the
    // trace is taken from that thread.
    Thread[] threads = new Thread[1];
    if (DotsAsyncTask.Queue.SYNC.threadGroup().enumerate(threads) == 0) {
      return "Thread not found";
    }
    return AndroidUtil.getStackTrace(threads[0]);
  }

}
