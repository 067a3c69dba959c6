/*
 * Requests a database checkpoint during sync by posting a task to the database write queue's
 * executor; syncSelf returns right after posting, so the node counts as finished before the
 * checkpoint itself runs.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;

/**
 * Checkpoints the database on the database write queue.
 */
public class CheckpointNode extends BaseSyncNode {
  private final Context context;

  public CheckpointNode(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsAsyncTask.Queue.DATABASE_WRITE.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        DotsContentProvider.checkpoint(context);
      }});
    return super.syncSelf();
  }
}
