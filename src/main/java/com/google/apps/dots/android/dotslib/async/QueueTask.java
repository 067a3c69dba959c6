/*
 * Runs a background job with no result on a DotsAsyncTask queue. execute runs onPreExecute on the
 * calling thread, hands the task to the queue's executor, then registers it with the optional
 * AsyncHelper. run unregisters it and posts onPostExecute even if doInBackground throws. cancel
 * unregisters it, cancels it and removes it from the executor's queue.
 */
package com.google.apps.dots.android.dotslib.async;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Essentially a version of {@link com.google.apps.dots.android.dotslib.async.DotsAsyncTask} that
 * has no return value or onProgressUpdate stuff, but can run on one of the common queues
 * declared within DotsAsyncTask.
 */
public abstract class QueueTask extends CancellableTask {

  public final DotsAsyncTask.Queue queue;
  /**
   * Read by the DECODE_BITMAP comparator, where the smaller value runs first; on other queues it
   * has no effect.
   */
  final long priority;
  protected AsyncHelper asyncHelper;
  private Handler onPostExecuteHandler;

  public static QueueTask make(DotsAsyncTask.Queue queue, final Runnable runnable) {
    return new QueueTask(queue) {
      @Override
      protected void doInBackground() {
        runnable.run();
      }
    };
  }

  public QueueTask(DotsAsyncTask.Queue queue) {
    // With the uptime at construction as the priority, a task made earlier sorts ahead of one made
    // later.
    this(queue, SystemClock.uptimeMillis());
  }

  public QueueTask(DotsAsyncTask.Queue queue, long priority) {
    this.queue = queue;
    this.priority = priority;
  }

  public void execute() {
    execute(null, null);
  }

  public void execute(AsyncHelper optAsyncHelper) {
    execute(optAsyncHelper, null);
  }

  public void execute(AsyncHelper optAsyncHelper, Handler optOnPostExecuteHandler) {
    asyncHelper = optAsyncHelper;
    onPostExecuteHandler = optOnPostExecuteHandler;
    onPreExecute();
    queue.execute(this);
    if (optAsyncHelper != null) {
      optAsyncHelper.registerInternal(this);
    }
  }
  
  protected void onPreExecute() {}

  protected void onPostExecute() {}

  @Override
  public void cancel() {
    if (asyncHelper != null) {
      asyncHelper.unregisterInternal(this);
    }
    super.cancel();
    // ThreadPoolExecutor.remove only takes it out while it still waits in the work queue.
    queue.cancel(this);
  }

  @Override
  public void run() {
    try {
      doInBackground();
    } finally {
      if (asyncHelper != null) {
        asyncHelper.unregisterInternal(this);
      }
      // Without a handler, onPostExecute never runs.
      if (onPostExecuteHandler != null) {
        onPostExecuteHandler.post(new Runnable() {
          @Override
          public void run() {
            onPostExecute();
          }
        });
      }
    }
  }
}
