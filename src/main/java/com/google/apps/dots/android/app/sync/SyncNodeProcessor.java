/*
 * Wraps the root of a sync tree with a priority, the requesting intent and a start id. Each
 * syncNextNode call runs one sync step on the root, and once the root reports finished it sends
 * result code 1 to the ResultReceiver in the intent's extras. Processors sort higher priority
 * first and, within one priority, higher start id first. A freshness cookie can be set once, and
 * cancelIfStale uses it to cancel processors whose cookie is lower than the one given.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.common.base.Preconditions;

/**
 * Handles the processing of a single SyncNode request.
 */
public class SyncNodeProcessor implements Comparable<SyncNodeProcessor> {

  public static enum Priority {
    LOW(0), MEDIUM(1), HIGH(2);

    /**
     * Numeric rank compared in compareTo, where a larger value sorts earlier.
     */
    private int priority;

    Priority(int value) {
      this.priority = value;
    }

    public int getPriority() {
      return priority;
    }
  }

  private final Priority priority;
  private final SyncNode root;
  private final Intent intent;
  private final int startId;

  // -1 until a freshness cookie is set.
  private int freshnessCookie = -1;

  public SyncNodeProcessor(Priority priority, SyncNode root, Intent intent, int startId) {
    this.priority = priority;
    this.root = root;
    this.intent = intent;
    this.startId = startId;
  }

  public SyncNode syncNextNode() throws SyncException {
    SyncNode result = root.sync();
    if (isFinished()) {
      sendResultSuccess();
    }
    return result;
  }

  public boolean isFinished() {
    return root.isFinished();
  }

  public int getStartId() {
    return startId;
  }

  public void setFreshnessCookie(int freshnessCookie) {
    // Only one set is allowed, and a second call fails the state check. Setting -1 would leave it
    // settable again.
    Preconditions.checkState(this.freshnessCookie == -1);
    this.freshnessCookie = freshnessCookie;
  }

  @Override
  public int compareTo(SyncNodeProcessor o) {
    Priority otherPriority = o.priority;
    int otherStartId = o.startId;

    // HIGH against LOW returns -1, so HIGH sorts first. For two MEDIUM processors with start ids 7
    // and 3, the one with 7 gets -1 and sorts first.
    if (priority.getPriority() > otherPriority.getPriority()) {
      return -1;
    } else if (priority.getPriority() < otherPriority.getPriority()) {
      return 1;
    } else {
      if (startId > otherStartId) {
        return -1;
      } else {
        return startId < otherStartId ? 1 : 0;
      }
    }
  }

  /**
   * Cancel the root SyncNode and any of its children, and send the given result code.
   */
  public void cancel(int resultCode) {
    root.cancel();
    sendResult(resultCode);
  }

  public boolean cancelIfStale(int freshnessCookie, int resultCode) {
    // A processor that never got a cookie keeps -1, so any argument of 0 or more cancels it. A
    // cookie of 4 with argument 5 cancels and returns true, while 5 with 5 returns false.
    if (this.freshnessCookie < freshnessCookie) {
      cancel(resultCode);
      return true;
    }

    return false;
  }

  protected void sendResultSuccess() {
    sendResult(1, new Bundle());
  }

  protected void sendResult(int resultCode) {
    sendResult(resultCode, new Bundle());
  }

  protected void sendResult(int resultCode, Bundle resultData) {
    // Nothing is sent when the intent is null or has no receiver extra. Otherwise the requesting
    // intent is added to the bundle under EXTRA_INTENT before sending.
    if (intent != null) {
      ResultReceiver rec =
          intent.getParcelableExtra("com.google.apps.dots.android.app.extra.RESULT_RECEIVER");
      if (rec != null) {
        resultData.putParcelable(Intent.EXTRA_INTENT, intent);
        rec.send(resultCode, resultData);
      }
    }
  }
}
