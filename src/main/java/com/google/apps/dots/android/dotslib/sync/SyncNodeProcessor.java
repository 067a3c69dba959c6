package com.google.apps.dots.android.dotslib.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.common.base.Preconditions;

/**
 * Wraps a SyncNode with metadata from the starting Intent. Provides priority- and time-based
 * comparisons allowing for stale sync Intent elision.
 */
public class SyncNodeProcessor implements Comparable<SyncNodeProcessor> {

  public enum Priority {
    LOW(0), MEDIUM(1), HIGH(2);

    private int level;

    private Priority(int level) {
      this.level = level;
    }

    public int getPriority() {
      return level;
    }
  }

  private final Priority priority;
  private final SyncNode root;
  private final int startId;
  private final Intent intent;
  /**
   * -1 means no cookie has been set yet. setFreshnessCookie accepts a value only while the field
   * is still -1, so a second call throws IllegalStateException.
   */
  private int freshnessCookie = -1;

  public SyncNodeProcessor(Priority priority, SyncNode root, Intent startingIntent, int startId) {
    this.priority = priority;
    this.root = root;
    this.intent = startingIntent;
    this.startId = startId;
  }

  /**
   * Syncs the root node and reports success once it is finished.
   */
  public SyncNode syncNextNode() throws SyncException {
    SyncNode result = root.sync();
    // Success is sent only after the step that finishes the root; earlier steps report nothing.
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

  public void setFreshnessCookie(int cookie) {
    Preconditions.checkState(freshnessCookie == -1);
    freshnessCookie = cookie;
  }

  /**
   * Orders higher priority first and, for equal priorities, the larger startId first.
   */
  @Override
  public int compareTo(SyncNodeProcessor another) {
    Priority otherPriority = another.priority;
    int otherStartId = another.startId;
    // Sorting ascending with this order puts the highest priority first, then the newest start id
    // within a priority.
    if (priority.getPriority() > otherPriority.getPriority()) {
      // This priority is higher.
      return -1;
    }
    if (priority.getPriority() < otherPriority.getPriority()) {
      // The other priority is higher.
      return 1;
    }
    // Priorities are equal, compare IDs.
    if (startId > otherStartId) {
      return -1;
    }
    if (startId < otherStartId) {
      return 1;
    }
    return 0;
  }

  /**
   * Cancels the root sync node and sends the given result.
   */
  public void cancel(int resultCode) {
    root.cancel();
    sendResult(resultCode);
  }

  /**
   * Cancels and returns {@code true} if this processor's freshness cookie is older than the given
   * one.
   */
  public boolean cancelIfStale(int freshnessCookie, int resultCode) {
    // An equal cookie is not stale. A processor still at -1 counts as stale against any cookie of
    // 0 or more.
    if (this.freshnessCookie < freshnessCookie) {
      cancel(resultCode);
      return true;
    }
    return false;
  }

  protected void sendResultSuccess() {
    sendResult(DotsSyncService.RESULT_SUCCESS, new Bundle());
  }

  protected void sendResult(int resultCode) {
    sendResult(resultCode, new Bundle());
  }

  protected void sendResult(int resultCode, Bundle response) {
    // With no intent or no receiver extra, the result is dropped. The starting intent is returned
    // under EXTRA_INTENT so the receiver can match the result to its request.
    if (intent != null) {
      ResultReceiver callback =
          intent.getParcelableExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER");
      if (callback != null) {
        response.putParcelable(Intent.EXTRA_INTENT, intent);
        callback.send(resultCode, response);
      }
    }
  }
}
