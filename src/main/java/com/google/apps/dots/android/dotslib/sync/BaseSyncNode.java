package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.Timing;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base SyncNode that provides some common functionality.
 * <ul>
 * <li>Keeps track of child nodes and their progress.
 * <li>Enables logging and timing.
 * <li>Posts progress based on self and children's progress.
 * <li>Posts its own sync message and clears it when finished or cancelled.
 * </ul>
 */
public class BaseSyncNode implements SyncNode {
  /** Nodes still pending (not yet finished). */
  private List<SyncNode> pending = null;
  /**
   * Set only after syncSelf returns without throwing. If it throws, the next sync() call runs
   * onStart and syncSelf again.
   */
  private boolean selfSynced = false;
  private boolean cancelled = false;
  private String syncMessage;
  private SyncManager.SyncPhase syncPhase;
  private boolean reportOverallProgress;
  private String progressAppId;
  private int progressPermilleStart = 0;
  /**
   * -1 means onStart has not run yet. On cancel, app progress is written only once this is 0 or
   * more.
   */
  private int progressPermille = -1;
  private boolean enableTiming = false;
  /** Weight of this node. */
  private float nodeWeight = 1;
  /** Sum of the weight of completed children. */
  private float completedWeight;

  public BaseSyncNode() {
    pending = Lists.newLinkedList();
  }

  /**
   * Enable status updates on the client. Not all SyncNodes need to do this. Calling this method
   * will cause the sync status to be set at the start of processing the node/subtree and reset
   * when it finishes or is cancelled.
   * @param overallProgress if true, progress is reported within overall sync progress; if false,
   *     progress is reported for the given app only.
   * @param optProgressAppId may be null to indicate an inner node (or a stand-alone feature that is
   *     not app related)
   */
  public void enableStatusUpdates(String syncMessage, SyncManager.SyncPhase syncPhase,
      boolean overallProgress, String optProgressAppId) {
    this.syncPhase = syncPhase;
    this.syncMessage = syncMessage;
    this.reportOverallProgress = overallProgress;
    this.progressAppId = optProgressAppId;
  }

  /** Enable timing reports for this SyncNode; otherwise timing of this node will not be done. */
  public BaseSyncNode enableTiming() {
    enableTiming = true;
    return this;
  }
  
  public void disableTiming() {
    enableTiming = false;
  }

  /** Enables logging for this SyncNode class. */
  public BaseSyncNode enableLogging() {
    logd().enable();
    return this;
  }

  /** Returns the nodes which are pending. */
  @Override
  public List<SyncNode> getPending() {
    return pending;
  }

  /**
   * Pending children are cancelled before the list is cleared, so each one gets its own cleanup
   * before this node's cleanup hooks run.
   */
  @Override
  public void cancel() {
    cancelled = true;
    for (SyncNode node : getPending()) {
      node.cancel();
    }
    clearChildren();
    cleanUpOnCancelInternal();
  }

  @Override
  public SyncNode sync() throws SyncException {
    // Each call does one step: this node's own work first, then one child per call. Returns null
    // once cancelled or when no step ran.
    SyncNode result = null;
    if (!cancelled) {
      if (!selfSynced) {
        result = syncSelfInternal();
      } else if (!pending.isEmpty()) {
        result = syncNextChild();
      }
      // Checked after the step, so a node that adds no children finishes in the same call as its
      // syncSelf.
      if (isFinished()) {
        onFinishInternal();
        clearChildren();
      }
    }
    return result;
  }

  private SyncNode syncSelfInternal() throws SyncException {
    // syncSelf runs at most once per successful pass.
    Preconditions.checkArgument(!selfSynced);
    onStartInternal();
    SyncNode result = syncSelf();
    selfSynced = true;
    return result;
  }
  
  private void onStartInternal() {
    if (enableTiming) {
      Timing.start(getClass().getSimpleName());
    }
    if (progressAppId != null) {
      // Starts from the app's current progress, so this node only fills the range still left up to
      // 1000.
      progressPermilleStart = DotsDepend.syncManager().getAppSyncState(progressAppId)
          .progressPermille;
      DotsDepend.syncManager().updateAppSyncState(
          new AppSyncStateUpdate(progressAppId).setIsSyncing(true));
    } else {
      progressPermilleStart = 0;
    }
    progressPermille = progressPermilleStart;
    if (syncMessage != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setMessage(syncMessage));
    }
    if (syncPhase != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setPhase(syncPhase));
    }
    if (reportOverallProgress) {
      // If this node is reporting overall progress, reset the progress at the start.
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setProgressPermille(0));
    }
    onStart();
  }

  private void onFinishInternal() {
    onFinish();
    if (progressAppId != null) {
      // On finish, app progress is forced to 1000 whatever was reported last.
      DotsDepend.syncManager().updateAppSyncState(
          new AppSyncStateUpdate(progressAppId).setIsSyncing(false).setProgressPermille(
              1000, true));
    }
    if (syncPhase != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setPhase(SyncManager.SyncPhase.NOT_SYNCING));
    }
    if (reportOverallProgress) {
      // If this node is reporting overall progress, reset the progress at the end.
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage();
    if (enableTiming) {
      Timing.stop(getClass().getSimpleName());
    }
  }

  private void cleanUpOnCancelInternal() {
    onCancel();
    if (progressAppId != null) {
      AppSyncStateUpdate appStateUpdate = new AppSyncStateUpdate(progressAppId)
        .setIsSyncing(false);
      // On cancel, the app keeps the last progress this node posted instead of jumping to 1000.
      if (progressPermille >= 0) {
        appStateUpdate.setProgressPermille(progressPermille, true);
      }
      DotsDepend.syncManager().updateAppSyncState(appStateUpdate);
    }
    if (syncPhase != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setPhase(SyncManager.SyncPhase.NOT_SYNCING));
    }
    if (reportOverallProgress) {
      // If this node is reporting overall progress, reset the progress at the end.
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage();
    if (enableTiming) {
      Timing.cancel(getClass().getSimpleName());
    }
  }

  /**
   * By default, executes the first child; override to better support parallel or prioritized
   * execution of children.
   */
  protected SyncNode syncNextChild() throws SyncException {
    if (!cancelled) {
      // Progress is posted before the child runs, so it reflects the state before this step.
      updateProgress();
    }
    SyncNode child = pending.get(0);
    SyncNode result = child.sync();
    if (child.isFinished()) {
      // Finished children leave the list, but their weight is kept in completedWeight so progress
      // does not drop.
      pending.remove(child);
      completedWeight += child.getWeight();
    }
    return result;
  }

  private void clearChildren() {
    // Safe to reset here: once finished or cancelled, getProgress returns 1 without reading this.
    completedWeight = 0;
    pending.clear();
  }

  @Override
  public float getWeight() {
    return nodeWeight;
  }

  @Override
  public void setWeight(float weight) {
    // Negative weights throw. A weight of 0 is allowed, and that child then adds nothing to
    // progress.
    Preconditions.checkArgument(weight >= 0);
    nodeWeight = weight;
  }

  @Override
  public boolean isFinished() {
    // A cancelled node counts as finished.
    return (selfSynced && getPending().isEmpty()) || isCancelled();
  }

  @Override
  public float getProgress() {
    if (isFinished()) {
      return 1;
    }
    if (!selfSynced) {
      return 0;
    }
    // Example: completedWeight 2, plus pending children of weight 1 at 0.5 and weight 1 at 0,
    // gives 2.5 done of 4 total, which is 0.625. If all weights are 0, the result is 0.
    float completedWork = completedWeight;
    float pendingWork = 0;
    for (SyncNode node : getPending()) {
      float progress = node.getProgress();
      completedWork += (node.getWeight() * progress);
      pendingWork += ((1 - progress) * node.getWeight());
    }
    float totalWork = completedWork + pendingWork;
    return totalWork > 0 ? (completedWork / totalWork) : 0;
  }

  /** Adds a node to the pending tree, with the node's current weight. */
  protected void addChild(SyncNode node) {
    // By default, children run in the order they were added.
    pending.add(node);
  }

  /** Adds a node to the pending tree, specifying a weight (representing ideal time expenditure). */
  protected void addChild(float weight, SyncNode child) {
    addChild(child);
    child.setWeight(weight);
  }

  private boolean isCancelled() {
    return cancelled;
  }

  /**
   * Default does no work of its own. Subclasses usually add children here and then call through.
   */
  protected SyncNode syncSelf() throws SyncException {
    return this;
  }

  /** Hook called before this node processes itself or any of its pending sync steps. */
  protected void onStart() {
    // nothing by default
  }

  /** Hook called once this node and all of its pending sync steps have finished. */
  protected void onFinish() {
    // nothing by default
  }

  /** Hook called on cancel. */
  protected void onCancel() {
    // nothing by default
  }

  protected Logd logd() {
    return Logd.get(getClass());
  }

  private void clearSummarySyncMessage() {
    if (syncMessage != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new GlobalSyncStateUpdate().clearMessage());
    }
  }

  private void updateProgress() {
    if (progressAppId != null || reportOverallProgress) {
      int newProgressPermille = (int) (getProgress() * 1000);
      // Example: start 400 and raw 500 give 400 + 600 * 500 / 1000 = 700. A start of 0 or above
      // 1000 leaves the raw value unchanged.
      if (progressPermilleStart > 0 && progressPermilleStart <= 1000) {
        newProgressPermille = progressPermilleStart
            + (1000 - progressPermilleStart) * newProgressPermille / 1000;
      }
      // Posts only when the permille value changes.
      if (newProgressPermille != progressPermille) {
        progressPermille = newProgressPermille;
        // When both are set, overall progress wins and the app's progress is not updated here.
        if (reportOverallProgress) {
          DotsDepend.syncManager().updateGlobalSyncState(
              new GlobalSyncStateUpdate().setProgressPermille(progressPermille));
        } else {
          DotsDepend.syncManager().updateAppSyncState(
              new AppSyncStateUpdate(progressAppId).setProgressPermille(progressPermille, false));
        }
      }
    }
  }
}
