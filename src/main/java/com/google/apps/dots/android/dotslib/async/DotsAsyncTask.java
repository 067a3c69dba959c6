package com.google.apps.dots.android.dotslib.async;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generalized version of Android's {@link android.os.AsyncTask}, using a
 * Queue/PausableThreadPoolExecutor to prioritize/limit types of work such as
 * IO, decoding bitmaps and CPU-intensive tasks. See QueueTask for a more
 * limited (in features) but more convenient version of this class.
 */
public abstract class DotsAsyncTask<Params, Progress, Result> {

  private static final Logd LOGD = Logd.get(DotsAsyncTask.class);
  private static final boolean ENABLE_LOG_TIMER = false;

  /**
   * Both flags are only touched on the main thread: pauseQueuesTemporarily checks for it, and the
   * resume runs as a callback on sHandler.
   */
  private static boolean queuesArePaused;
  /**
   * This is an uptimeMillis deadline, the same time base postAtTime uses. It only ever moves
   * forward.
   */
  private static long resumeTime;
  private static Timer statsTimer;

  /**
   * Creates at most one timer, which logs queue sizes every 10 seconds after a first 10 second
   * delay.
   */
  private static void setupDebugTimerIfNeeded() {
    if (statsTimer == null) {
      statsTimer = new Timer("DotsAsyncTask debug");
      statsTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          DotsAsyncTask.logQueueStats();
        }
      }, 10000, 10000);
    }
  }

  public static void logQueueStats() {
    LOGD.ii("**************");
    for (Queue queue : Queue.values()) {
      LOGD.ii("Queue %s task count: %d", queue, queue.getExecutor().getQueue().size());
    }
  }

  public static void logDump() {
    for (Queue queue : Queue.values()) {
      queue.logDump();
    }
  }

  /**
   * Call this on startup to ensure all queues are initialized (e.g. for benefit of pause)
   */
  public static void init() {
    // Calling getExecutor() loads the Queue enum, which builds every executor up front. Pausing
    // then reaches all pools.
    for (Queue queue : Queue.values()) {
      queue.getExecutor();
    }
  }

  /**
   * With the current sizes this is 1 + 3 + 1 = 5 threads.
   */
  public static int writeThreadCount() {
    return Queue.SYNC.poolSize + Queue.NETWORK_IMAGES.poolSize + Queue.DISK.poolSize;
  }

  /**
   * With the current sizes this is 3 + 2 = 5 threads.
   */
  public static int networkThreadCount() {
    return Queue.NETWORK_IMAGES.poolSize + Queue.NETWORK_API.poolSize;
  }

  private static final Runnable resumeQueues = new Runnable() {
    @Override
    public void run() {
      resumeAllQueues();
    }
  };

  /**
   * Pauses all queues for at least milliseconds past now.
   *
   * Subsequent calls will delay the resume longer.
   */
  public static void pauseQueuesTemporarily(long milliseconds) {
    // The pause flags are not synchronized, and the resume must be posted on sHandler's looper, so
    // callers must be on the main thread.
    Preconditions.checkState(DotsDepend.util().isMainThread());
    // If already paused, drop the pending resume so only one resume callback is ever queued.
    if (queuesArePaused) {
      sHandler.removeCallbacks(resumeQueues);
    } else {
      pauseAllQueues();
    }
    // The deadline never moves earlier. For example, pausing at 1000 for 500 gives 1500; pausing
    // again at 1200 for 100 keeps 1500.
    resumeTime = Math.max(resumeTime, SystemClock.uptimeMillis() + milliseconds);
    sHandler.postAtTime(resumeQueues, resumeTime);
  }

  public static void pauseQueuesTemporarily() {
    pauseQueuesTemporarily(100);
  }

  private static void pauseAllQueues() {
    LOGD.i("Pausing the queues");
    // This iterates the current executors, so it reaches pools replaced by
    // shutdownAndResetExecutorNow.
    for (PausableThreadPoolExecutor executor : Queue.executors) {
      executor.pause();
    }
    queuesArePaused = true;
  }

  private static void resumeAllQueues() {
    LOGD.i("Resuming the queues");
    for (PausableThreadPoolExecutor executor : Queue.executors) {
      executor.resume();
    }
    queuesArePaused = false;
  }

  /**
   * Represents the state of an asynchronous task.
   */
  public enum Status {
    /**
     * Indicates that the task has not been executed yet.
     */
    PENDING,
    /**
     * Indicates that the task is running.
     */
    RUNNING,
    /**
     * Indicates that {@link com.google.apps.dots.android.dotslib.async.DotsAsyncTask#onPostExecute}
     * has finished.
     */
    FINISHED,
  }

  /**
   * Message codes handled by InternalHandler.
   */
  private static final int MESSAGE_POST_RESULT = 0x1;
  private static final int MESSAGE_POST_PROGRESS = 0x2;

  /**
   * Indicates the type of work taking place. Closely related to {@link Queue}s, which represent
   * thread pools.
   */
  public enum Queue {
    DISK(1, false),
    /**
     * API 11 and up decodes bitmaps on 3 threads; older versions use 1.
     */
    DECODE_BITMAP(Build.VERSION.SDK_INT >= 11 ? 3 : 1, true),
    NETWORK_IMAGES(3, false),
    NETWORK_API(2, false),
    DATABASE_READ(1, false),
    DATABASE_WRITE(1, false),
    CACHE_WARMUP(1, false),
    CPU(1, false),
    SYNC(1, false);

    /**
     * getExecutor() indexes this array by ordinal(), so entries must stay in the same order as the
     * constants. A new constant needs an entry at the matching position.
     */
    private static final PausableThreadPoolExecutor[] executors = new PausableThreadPoolExecutor[]{
        makeExecutor(DISK),
        makeExecutor(DECODE_BITMAP),
        makeExecutor(NETWORK_IMAGES),
        makeExecutor(NETWORK_API),
        makeExecutor(DATABASE_READ),
        makeExecutor(DATABASE_WRITE),
        makeExecutor(CACHE_WARMUP),
        makeExecutor(CPU),
        makeExecutor(SYNC)
    };

    private final int poolSize;
    private final ThreadGroup threadGroup;
    private final boolean isPriorityQueue;

    private Queue(int poolSize, boolean isPriorityQueue) {
      this.poolSize = poolSize;
      this.isPriorityQueue = isPriorityQueue;
      // The thread group takes the constant's name, so all pool threads of one queue share it.
      threadGroup = new ThreadGroup(toString());
    }

    public ThreadPoolExecutor getExecutor() {
      return executors[ordinal()];
    }

    public ThreadGroup threadGroup() {
      return threadGroup;
    }

    /**
     * Running tasks are interrupted, and queued tasks are dropped with the old executor. The new
     * executor starts empty.
     */
    public void shutdownAndResetExecutorNow() {
      getExecutor().shutdownNow();
      executors[ordinal()] = makeExecutor(this);
    }

    public void execute(Runnable runnable) {
      getExecutor().execute(runnable);
    }

    public <T> Future<T> submit(Callable<T> callable) {
      return getExecutor().submit(callable);
    }

    /**
     * Only removes the exact object that was queued, and only while it is still waiting. A running
     * task is unaffected.
     */
    public void cancel(Runnable runnable) {
      getExecutor().remove(runnable);
    }

    // Note: this doesn't handle the case of execute or cancel happening
    // as you're logging.
    public void logDump() {
      LOGD.enable();
      ThreadPoolExecutor executor = getExecutor();
      LOGD.i("Queue %s - active: %d, pending: %d, completed: %d", toString(),
          executor.getActiveCount(), getPendingCount(), executor.getCompletedTaskCount());
    }

    // Note: this doesn't handle the case of execute or cancel happening
    // as you're logging.
    public long getPendingCount() {
      ThreadPoolExecutor executor = getExecutor();
      // Pending = scheduled - completed - active. The three counts are read separately, so the
      // value is approximate.
      return executor.getTaskCount() - executor.getCompletedTaskCount() - executor.getActiveCount();
    }
  }

  /**
   * In seconds. With core and maximum sizes equal, this only matters if core threads are allowed
   * to time out.
   */
  private static final int KEEP_ALIVE = 10;

  private static PausableThreadPoolExecutor makeExecutor(final Queue queue) {
    BlockingQueue<Runnable> workQueue;
    if (queue.isPriorityQueue) {
      // The smallest priority runs first. Runnables that are not QueueTasks count as 0, so they go
      // ahead of any QueueTask with a positive priority. Equal priorities have no guaranteed
      // order.
      workQueue = new PriorityBlockingQueue<Runnable>(8, new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
          long lPriority = 0L;
          if (lhs instanceof QueueTask) {
            lPriority = ((QueueTask) lhs).priority;
          }
          long rPriority = 0L;
          if (rhs instanceof QueueTask) {
            rPriority = ((QueueTask) rhs).priority;
          }
          return Longs.compare(lPriority, rPriority);
        }
      });
    } else {
      // Unbounded, so submissions are not rejected for capacity, and the pool never grows past its
      // core size.
      workQueue = new LinkedBlockingQueue<Runnable>();
    }

    // Core and maximum sizes are both poolSize, giving a fixed pool per queue.
    PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(
        queue.poolSize, queue.poolSize, KEEP_ALIVE, TimeUnit.SECONDS, workQueue,
        new ThreadFactory() {
      // Each executor gets its own factory, so thread numbering restarts at #1 after a reset.
      private final AtomicInteger mCount = new AtomicInteger(1);
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(queue.threadGroup(), new SetBackgroundPriorityRunnable(r),
            "DotsAsyncTask (" + queue + ") #" + mCount.getAndIncrement());
        // Pool threads run at the lowest Java priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      }
    });
    return executor;
  }

  private final DotsAsyncTask.Queue queue;

  protected AsyncHelper asyncHelper;
  public DotsAsyncTask(DotsAsyncTask.Queue queue) {
    // Tasks must be built on the thread whose looper sHandler is bound to.
    Preconditions.checkState(Thread.currentThread() == sHandler.getLooper().getThread());
    this.queue = queue;
    mWorker = new WorkerRunnable<Params, Result>() {
      @Override
      public Result call() throws Exception {
        try {
          // Set before doInBackground so done() knows the worker will post the result, and no
          // second result is posted.
          mTaskInvoked.set(true);

          // The result is posted even if the task was cancelled meanwhile. finish() then picks
          // onCancelled.
          return postResult(doInBackground(mParams));
        } finally {
          // In finally so the helper drops the task even when doInBackground throws.
          if (asyncHelper != null) {
            asyncHelper.unregisterInternal(DotsAsyncTask.this);
          }
        }
      }
    };

    // done() runs on whichever thread completes or cancels the future. get() here does not block.
    mFuture = new FutureTask<Result>(mWorker) {
      @Override
      protected void done() {
        try {
          Result result = get();

          // Only posts when the worker never ran; otherwise the worker has already posted.
          postResultIfNotInvoked(result);
        } catch (InterruptedException e) {
          LOGD.w(e);
        } catch (ExecutionException e) {
          // No result is posted in this case, so neither onPostExecute nor onCancelled runs. The
          // exception propagates out of the future's run().
          throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
        } catch (CancellationException e) {
          // Cancelled before starting: onCancelled(null) is delivered through the handler.
          postResultIfNotInvoked(null);
        } catch (Throwable t) {
          throw new RuntimeException("An error occured while executing " + "doInBackground()", t);
        }
      }
    };
  }

  // Posts the result only when the worker never ran (e.g. the task was cancelled before starting).
  private void postResultIfNotInvoked(Result result) {
    // Atomic because it is written on the worker thread and read on whichever thread runs done().
    final boolean wasTaskInvoked = mTaskInvoked.get();
    if (!wasTaskInvoked) {
      postResult(result);
    }
  }

  /**
   * Goes to the helper's handler when one is set, otherwise sHandler. Returns the result so call()
   * can return it unchanged.
   */
  private Result postResult(Result result) {
    @SuppressWarnings("unchecked")
    Message message = (asyncHelper == null ? sHandler : asyncHelper.handler)
        .obtainMessage(MESSAGE_POST_RESULT, new DotsAsyncTaskResult<Result>(this, result));
    message.sendToTarget();
    return result;
  }

  /**
   * Returns the current status of this task.
   *
   * @return The current status.
   */
  public final Status getStatus() {
    return mStatus;
  }

  /**
   * <p>
   * Runs on the UI thread before {@link #doInBackground}.
   * </p>
   *
   * @see #onPostExecute
   * @see #doInBackground
   */
  protected void onPreExecute() {
  }

  /**
   * <p>
   * Runs on the UI thread after {@link #doInBackground}. The specified result is
   * the value returned by {@link #doInBackground}.
   * </p>
   *
   * <p>
   * This method won't be invoked if the task was cancelled.
   * </p>
   *
   * @param result
   *          The result of the operation computed by {@link doInBackground}.
   *
   * @see #onPreExecute
   * @see #doInBackground
   * @see #onCancelled
   */
  protected void onPostExecute(Result result) {
  }

  /**
   * Runs on the UI thread after {@link #publishProgress} is invoked. The
   * specified values are the values passed to {@link #publishProgress}.
   *
   * @param values
   *          The values indicating progress.
   *
   * @see #publishProgress
   * @see #doInBackground
   */
  protected void onProgressUpdate(Progress... values) {
  }

  /**
   * <p>
   * Runs on the UI thread after {@link #cancel} is invoked and
   * {@link #doInBackground} has finished.
   * </p>
   *
   * <p>
   * The default implementation calls {@link #onCancelled()}.
   * </p>
   *
   * @param result
   *          The result, if any, computed in
   *          {@link #doInBackground(Object[])}, can be null
   *
   * @see #cancel(boolean)
   * @see #isCancelled()
   */
  protected void onCancelled(Result result) {
    onCancelled();
  }

  /**
   * <p>
   * Applications should preferably override {@link #onCancelled(Object)}. This
   * method is invoked by the default implementation of
   * {@link #onCancelled(Object)}.
   * </p>
   *
   * <p>
   * Runs on the UI thread after {@link #cancel} is invoked and
   * {@link #doInBackground(Object[])} has finished.
   * </p>
   *
   * @see #onCancelled(Object)
   * @see #cancel(boolean)
   * @see #isCancelled()
   */
  protected void onCancelled() {
  }

  /**
   * Returns <tt>true</tt> if this task was cancelled before it completed
   * normally. If you are calling {@link #cancel(boolean)} on the task, the
   * value returned by this method should be checked periodically from
   * {@link #doInBackground(Object[])} to end the task as soon as possible.
   *
   * @return <tt>true</tt> if task was cancelled before it completed
   *
   * @see #cancel(boolean)
   */
  public final boolean isCancelled() {
    // finish() checks this, so a cancel that lands after doInBackground returned, but before the
    // future completed, still routes to onCancelled.
    return mFuture.isCancelled();
  }

  /**
   * <p>
   * Attempts to cancel execution of this task. This attempt will fail if the
   * task has already completed, already been cancelled, or could not be
   * cancelled for some other reason. If successful, and this task has not
   * started when <tt>cancel</tt> is called, this task should never run. If the
   * task has already started, then the <tt>mayInterruptIfRunning</tt> parameter
   * determines whether the thread executing this task should be interrupted in
   * an attempt to stop the task.
   * </p>
   *
   * <p>
   * Calling this method will result in {@link #onCancelled(Object)} being
   * invoked on the UI thread after {@link #doInBackground(Object[])} returns.
   * Calling this method guarantees that {@link #onPostExecute(Object)} is never
   * invoked. After invoking this method, you should check the value returned by
   * {@link #isCancelled()} periodically from
   * {@link #doInBackground(Object[])} to finish the task as early as possible.
   * </p>
   *
   * @param mayInterruptIfRunning
   *          <tt>true</tt> if the thread executing this task should be
   *          interrupted; otherwise, in-progress tasks are allowed to complete.
   *
   * @return <tt>false</tt> if the task could not be cancelled, typically
   *         because it has already completed normally; <tt>true</tt>
   *         otherwise
   *
   * @see #isCancelled()
   * @see #onCancelled(Object)
   */
  public final boolean cancel(boolean mayInterruptIfRunning) {
    // The helper forgets the task even if the future turns out to be already done.
    if (asyncHelper != null) {
      asyncHelper.unregisterInternal(this);
    }
    return mFuture.cancel(mayInterruptIfRunning);
  }

  /**
   * Waits if necessary for the computation to complete, and then retrieves its
   * result.
   *
   * @return The computed result.
   *
   * @throws java.util.concurrent.CancellationException
   *           If the computation was cancelled.
   * @throws java.util.concurrent.ExecutionException
   *           If the computation threw an exception.
   * @throws InterruptedException
   *           If the current thread was interrupted while waiting.
   */
  public final Result get() throws InterruptedException, ExecutionException {
    return mFuture.get();
  }

  /**
   * Waits if necessary for at most the given time for the computation to
   * complete, and then retrieves its result.
   *
   * @param timeout
   *          Time to wait before cancelling the operation.
   * @param unit
   *          The time unit for the timeout.
   *
   * @return The computed result.
   *
   * @throws java.util.concurrent.CancellationException
   *           If the computation was cancelled.
   * @throws java.util.concurrent.ExecutionException
   *           If the computation threw an exception.
   * @throws InterruptedException
   *           If the current thread was interrupted while waiting.
   * @throws java.util.concurrent.TimeoutException
   *           If the wait timed out.
   */
  public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    return mFuture.get(timeout, unit);
  }

  /**
   * Executes the task with the specified parameters. The task returns itself (this) so
   * that the caller can keep a reference to it.
   * <p/>
   * Note: this function schedules the task on a queue or thread pool.
   */
  public final DotsAsyncTask<Params, Progress, Result> execute(Params... params) {
    // onPreExecute runs on the calling thread, which must be sHandler's thread.
    Preconditions.checkState(Thread.currentThread() == sHandler.getLooper().getThread());
    return executeInternal(false /* synchronous */, params);
  }

  public final DotsAsyncTask<Params, Progress, Result> execute(AsyncHelper asyncHelper, Params... params) {
    Preconditions.checkState(Thread.currentThread() == sHandler.getLooper().getThread());
    // Set before executeInternal so the worker and postResult see the helper.
    this.asyncHelper = asyncHelper;
    try {
      return executeInternal(false /* synchronous */, params);
    } finally {
      // Registration happens even if executeInternal() throws.
      if (asyncHelper != null) {
        asyncHelper.registerInternal(this);
      }
    }
  }

  /**
   * Executes the task with the specified parameters, and then returns the task.
   * <p/>
   * Note: this function runs synchronously on the calling thread rather than scheduling the task
   * on a queue or thread pool. It is not recommended to call this function from a non-worker thread.
   * Consider {@link #execute(Object[])} unless you absolutely, positively need this which
   * should be rare.
   */
  public final DotsAsyncTask<Params, Progress, Result> executeNow(Params... params) {
    // No thread check. onPreExecute and doInBackground run on the caller, but the result still
    // arrives later as a handler message.
    return executeInternal(true /* synchronous */, params);
  }

  private final DotsAsyncTask<Params, Progress, Result> executeInternal(boolean synchronous, Params... params) {
    // The default branch is only reached for PENDING, which this if already excludes.
    if (mStatus != Status.PENDING) {
      switch (mStatus) {
      case RUNNING:
        throw new IllegalStateException("Cannot execute task:"
            + " the task is already running.");
      case FINISHED:
        throw new IllegalStateException("Cannot execute task:"
            + " the task has already been executed "
            + "(a task can be executed only once)");
      default:
        // PENDING means not yet started, so ignore
      }
    }

    // Set before onPreExecute, so a second execute() from inside onPreExecute throws.
    mStatus = Status.RUNNING;

    onPreExecute();

    // Params are stored before the future is run or handed to the executor, so the worker thread
    // sees them.
    mWorker.mParams = params;
    if (synchronous) {
      mFuture.run();
    } else {
      // The queued object is mFuture, not this task.
      queue.getExecutor().execute(mFuture);
    }

    return this;
  }

  /**
   * This method can be invoked from {@link #doInBackground} to
   * publish updates on the UI thread while the background computation is still
   * running. Each call to this method will trigger the execution of
   * {@link #onProgressUpdate} on the UI thread.
   *
   * {@link #onProgressUpdate} will not be called if the task has been
   * canceled.
   *
   * @param values
   *          The progress values to update the UI with.
   *
   * @see #onProgressUpdate
   * @see #doInBackground
   */
  @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
  protected final void publishProgress(Progress... values) {
    if (!isCancelled()) {
      (asyncHelper == null ? sHandler : asyncHelper.handler)
          .obtainMessage(MESSAGE_POST_PROGRESS, new DotsAsyncTaskResult<Progress>(this, values))
          .sendToTarget();
    }
  }

  /**
   * Runs on the handler thread. FINISHED is set after the callback, so getStatus() reports RUNNING
   * inside onPostExecute or onCancelled.
   */
  private void finish(Result result) {
    if (isCancelled()) {
      onCancelled(result);
    } else {
      onPostExecute(result);
    }
    mStatus = Status.FINISHED;
  }

  /**
   * Override this method to perform a computation on a background thread. The
   * specified parameters are the parameters passed to {@link #execute}. The
   * result of the computation must be returned by this method.
   *
   * @param params
   *          The parameters of the task.
   *
   * @return A result, defined by the subclass of this task.
   *
   * @see #onPreExecute()
   * @see #onPostExecute
   * @see #publishProgress
   */
  protected abstract Result doInBackground(Params... params);

  private abstract static class WorkerRunnable<Params, Result>
      implements Callable<Result> {
    Params[] mParams;
  }

  /**
   * A result travels as a one-element array (mData[0]); progress values pass their array as is.
   */
  private static class DotsAsyncTaskResult<Data> {
    final DotsAsyncTask mTask;
    final Data[] mData;

    @SuppressWarnings("unchecked")
    DotsAsyncTaskResult(DotsAsyncTask task, Data... data) {
      mTask = task;
      mData = data;
    }
  }

  public static class InternalHandler extends Handler {
    @SuppressWarnings({"unchecked"})
    @Override
    public void handleMessage(Message msg) {
      DotsAsyncTaskResult<?> result = (DotsAsyncTaskResult<?>) msg.obj;
      switch (msg.what) {
        case MESSAGE_POST_RESULT:
          // There is only one result
          result.mTask.finish(result.mData[0]);
          break;
        case MESSAGE_POST_PROGRESS:
          result.mTask.onProgressUpdate(result.mData);
          break;
      }
    }
  }

  /**
   * A Handler built without a Looper binds to the thread that initializes this class, so that
   * thread must have a looper.
   */
  private static final InternalHandler sHandler = new InternalHandler();

  private final WorkerRunnable<Params, Result> mWorker;
  private final FutureTask<Result> mFuture;

  /**
   * Volatile because getStatus() may be read from any thread while the handler thread writes it.
   */
  private volatile Status mStatus = Status.PENDING;

  private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
}
