package com.google.apps.dots.android.dotslib.async;

import android.os.Handler;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Simple class which handles management of the post and submit methods. Keeps track of all
 * executing tasks and posted runnables to ensure proper cancelation.
 */
public class AsyncHelper {
  private static final Logd LOGD = Logd.get(AsyncHelper.class);

  private final Set<QueueTask> queueTasks = Sets.newHashSet();
  private final Set<DotsAsyncTask<?, ?, ?>> dotsAsyncTasks = Sets.newHashSet();
  private final Set<Future<?>> futures = Sets.newHashSet();
  private boolean destroyed;

  /**
   * main handler. Subclasses can call this directly, but all methods in AsyncHelpers should
   * generally be preferred
   */
  public final Handler handler = new DotsAsyncTask.InternalHandler();

  /**
   * Permanently shuts down the AsyncHelpers - all methods will fail.
   */
  public synchronized void destroy() {
    // cancelAll must run before destroyed is set, because it returns early once destroyed is true.
    cancelAll();
    destroyed = true;
  }

  /**
   * Cancels all current and pending asynchronous tasks
   */
  public void cancelAll() {
    List<QueueTask> qts;
    List<DotsAsyncTask<?, ?, ?>> ats;
    List<Future<?>> futs;
    // The sets are copied and cleared under the lock. Cancel callbacks that call
    // unregisterInternal then touch only the emptied sets, never the lists being iterated.
    synchronized (this) {
      if (destroyed) {
        return;
      }
      // A null token removes every pending post and postDelayed runnable on this handler.
      handler.removeCallbacksAndMessages(null);

      qts = Lists.newArrayList(queueTasks);
      queueTasks.clear();
      ats = Lists.newArrayList(dotsAsyncTasks);
      dotsAsyncTasks.clear();
      futs = Lists.newArrayList(futures);
      futures.clear();
    }
    // Cancelations run outside of the sync lock.
    for (QueueTask t : qts) {
      LOGD.i("CANCEL QueueTask: %s", t);
      t.cancel();
    }
    for (DotsAsyncTask<?, ?, ?> t : ats) {
      LOGD.i("CANCEL DotsAsyncTask: %s", t);
      t.cancel(true);
    }
    for (Future<?> f : futs) {
      LOGD.i("CANCEL Future: %s", f);
      f.cancel(true);
    }
  }

  /**
   * Similar to Handler.post, except that the runnable is tracked and canceled appropriately once
   * AsyncHelper tasks are stopped. May return false if the runnable could not be scheduled to run.
   */
  public synchronized boolean post(Runnable r) {
    // Returns false after destroy without posting anything.
    return !destroyed && handler.post(r);
  }

  /**
   * Like {@link #post} except when called from the main thread, runs runnable immediately.
   */
  public boolean fastPost(Runnable r) {
    if (destroyed) {
      return false;
    }
    // On the handler's own looper thread the runnable runs before fastPost returns, so callers
    // must allow for synchronous execution.
    if (handler.getLooper().getThread().equals(Thread.currentThread())) {
      r.run();
      return true;
    } else {
      return handler.post(r);
    }
  }

  /**
   * Like {@link #post}, except delayed.
   */
  public synchronized boolean postDelayed(Runnable r, long delayMillis) {
    return !destroyed && handler.postDelayed(r, delayMillis);
  }

  /**
   * Similar to Handler.removeCallbacks
   */
  public synchronized void removeCallbacks(Runnable r) {
    if (!destroyed) {
      handler.removeCallbacks(r);
    }
  }

  /**
   * Submits this callable to the given queue, tracking it as appropriate so it can be canceled
   * after this object is destroyed
   */
  public <T> Future<T> submit(DotsAsyncTask.Queue queue, Callable<T> callable) {
    Future<T> f;
    if (destroyed) {
      // After destroy the callable never runs; callers get an already completed future holding
      // null.
      f = Futures.immediateFuture(null);
    } else {
      WrappedCallable<T> wc = new WrappedCallable<>(callable);
      final Future<T> future = queue.getExecutor().submit(wc);
      // Wraps the executor's future so that cancelling it also removes it from the tracked set.
      f = new Future<T>() {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
          unregisterInternal(this);
          return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
          return future.isCancelled();
        }

        @Override
        public boolean isDone() {
          return future.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
          return future.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
          return future.get(timeout, unit);
        }
      };

      // The wrapper is tracked before setFuture is called, so cancelAll can reach it even if the
      // task is still queued.
      registerInternal(f);
      wc.setFuture(f);
    }
    return f;
  }


  /**
   * Callable that unregisters its future once the call has finished.
   */
  private class WrappedCallable<T> implements Callable<T> {
    private final Callable<T> callable;
    private Future<T> future;
    private boolean called;

    WrappedCallable(Callable<T> callable) {
      this.callable = callable;
    }

    @Override
    public T call() throws Exception {
      try {
        return callable.call();
      } finally {
        // Locks the wrapper, not the AsyncHelper; unregisterInternal then takes the AsyncHelper
        // lock.
        synchronized (this) {
          called = true;
          if (future != null) {
            unregisterInternal(future);
          }
        }
      }
    }

    void setFuture(Future<T> future) {
      synchronized (this) {
        if (!called) {
          this.future = future;
          registerInternal(future);
        } else {
          unregisterInternal(future);
        }
      }
    }
  }


  // ==============================================================
  // Internal registration calls
  // ==============================================================

  /**
   * Registers a future, tracking it so it is canceled automatically
   */
  public synchronized void registerInternal(Future<?> h) {
    futures.add(h);
    LOGD.i("REGISTER Future (%d): %s", futures.size(), h);
  }

  public synchronized void unregisterInternal(Future<?> h) {
    futures.remove(h);
    LOGD.i("UNREGISTER Future (%d): %s", futures.size(), h);
  }

  /**
   * Registers a task with the AsyncHelper for cancelation on {@link #destroy}
   */
  public synchronized void registerInternal(DotsAsyncTask<?, ?, ?> h) {
    // A task registered after destroy is cancelled at once instead of being tracked.
    if (destroyed) {
      h.cancel(true);
    } else {
      dotsAsyncTasks.add(h);
      LOGD.i("REGISTER DotsAsyncTask (%d): %s", dotsAsyncTasks.size(), h);
    }
  }

  public synchronized void unregisterInternal(DotsAsyncTask<?, ?, ?> h) {
    dotsAsyncTasks.remove(h);
    LOGD.i("UNREGISTER DotsAsyncTask (%d): %s", dotsAsyncTasks.size(), h);
  }

  /**
   * Registers a QueueTask with the AsyncHelper for cancelation on {@link #destroy}
   */
  public synchronized void registerInternal(QueueTask h) {
    // As with DotsAsyncTask, registering after destroy cancels the task immediately.
    if (destroyed) {
      h.cancel();
    } else {
      queueTasks.add(h);
      LOGD.i("REGISTER QueueTask (%d): %s", queueTasks.size(), h);
    }
  }

  public synchronized void unregisterInternal(QueueTask h) {
    queueTasks.remove(h);
    LOGD.i("UNREGISTER QueueTask (%d): %s", queueTasks.size(), h);
  }

  /**
   * Only logs; verbose lists class names, otherwise just the three counts.
   */
  public synchronized void dumpState(boolean verbose) {
    if (verbose) {
      LOGD.i("QueueTasks: %d", queueTasks.size());
      for (QueueTask t : queueTasks) {
        LOGD.i("  %s", t.getClass().getSimpleName());
      }
      LOGD.i("DotsAsyncTask: %d", dotsAsyncTasks.size());
      for (DotsAsyncTask<?, ?, ?> t : dotsAsyncTasks) {
        LOGD.i("  %s", t.getClass().getSimpleName());
      }
      LOGD.i("Futures: %d", futures.size());
      for (Future<?> t : futures) {
        LOGD.i("  %s", t.getClass().getSimpleName());
      }
    } else {
      LOGD.i("QueueTasks: %d, DotsAsyncTask: %d, Futures: %d", queueTasks.size(), dotsAsyncTasks.size(), futures.size());
    }
  }
}
