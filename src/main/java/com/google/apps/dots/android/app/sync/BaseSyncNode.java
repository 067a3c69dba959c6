package com.google.apps.dots.android.app.sync;

import static com.google.apps.dots.android.app.util.SyncManager.SyncPhase.NOT_SYNCING;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.util.SyncManager.AppSyncStateUpdate;
import com.google.apps.dots.android.app.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.app.util.SyncManager.SyncPhase;
import com.google.apps.dots.android.app.util.Timing;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base class for {@link SyncNode}s.
 */
public class BaseSyncNode implements SyncNode {
  /** Child nodes that haven't finished yet. */
  private List<SyncNode> pending = null;
  /** Whether {@link #syncSelf()} has been called yet. */
  private boolean selfSynced = false;
  /**
   * Once set, sync() does nothing and returns null, and isFinished() reports true whatever the
   * children's state.
   */
  private boolean cancelled = false;
  /**
   * Progress the app already showed when this node started, so the reported bar continues from
   * there instead of dropping back to zero.
   */
  private int progressPermilleStart = 0;
  /** The last progress permille value reported to the user, to avoid needless spam. */
  private int progressPermille = -1;

  /** Whether to record timings of this SyncNode. */
  private boolean enableTiming = false;

  /**
   * Non-negative number representing the weight that should be given to this node. Relative to
   * other SyncNodes at this level.
   */
  private float nodeWeight = 1.0f;

  /**
   * Combined weight of children nodes that have been completed. Used when calculating sync
   * progress. Note that children nodes get removed from the list of pending nodes when they
   * complete.
   */
  private float completedWeight;

  /** The SyncManager. */
  private SyncManager syncManager;

  /** If set, progress will be reported for this app here, instead of the global syncstate. */
  private String progressAppId;

  /** The sync phase. */
  private SyncPhase syncPhase;

  /** Sync message to show the user while syncing. */
  private String syncMessage;

  /**
   * When true, progress goes to the global sync state, even if progressAppId is also set.
   */
  private boolean reportOverallProgress;
  
  public BaseSyncNode() {
    pending = Lists.newLinkedList();
  }

  /**
   * Without this call syncManager stays null. That only works because every syncManager use is
   * guarded by progressAppId, syncMessage, syncPhase or reportOverallProgress, all of which also
   * stay unset.
   */
  public void enableStatusUpdates(String syncMessage, SyncPhase syncPhase, boolean reportOverallProgress,
      String optProgressAppId) {
    syncManager = DotsDepend.getInstance(SyncManager.class);
    this.syncPhase = syncPhase;
    this.syncMessage = syncMessage;
    this.reportOverallProgress = reportOverallProgress;
    this.progressAppId = optProgressAppId;
  }

  public BaseSyncNode enableTiming() {
    enableTiming = true;
    return this;
  }
  
  public void disableTiming() {
    enableTiming = false;
  }

  public BaseSyncNode enableLogging() {
    logd().enable();
    return this;
  }

  /**
   * Gets pending SyncNodes (queued, but not yet finished).
   */
  @Override
  public List<SyncNode> getPending() {
    return pending;
  }

  /**
   * Children are cancelled first and then dropped, so getProgress() afterwards counts none of
   * them. Cleanup and reporting run last.
   */
  @Override
  public void cancel() {
    cancelled = true;
    for (SyncNode childNode : getPending()) {
      childNode.cancel();
    }
    clearChildren();
    cleanUpOnCancelInternal();
  }
  
  /**
   * A finished SyncNode is one that has been synced itself once, and has completed all its pending
   * children.
   */
  @Override
  public boolean isFinished() {
    // && binds tighter than ||, so a cancelled node counts as finished even before syncing itself.
    return selfSynced && getPending().isEmpty() || isCancelled();
  }

  private boolean isCancelled() {
    return cancelled;
  }

  /**
   * Each call does a single step: the node's own syncSelf() first, then one step of the first
   * pending child. The finish hooks run on the same call that completes the last step.
   */
  @Override
  public SyncNode sync() throws SyncException {
    SyncNode questionNode = null;
    if (!cancelled) {
      if (!selfSynced) {
        questionNode = syncSelfInternal();
      } else if (!pending.isEmpty()) {
        questionNode = syncNextChild();
      }
      if (isFinished()) {
        onFinishInternal();
        clearChildren();
      }
    }
    return questionNode;
  }

  /**
   * Syncs this node itself. Nodes that override this method can return another SyncNode that needs
   * to run before additional child nodes are synced.
   * 
   * @throws SyncException {@link LowSpaceLeftSyncException} to stop the sync entirely.
   */
  protected SyncNode syncSelf() throws SyncException {
    // Subclasses in these files end by returning super.syncSelf(), so they all return no
    // question node.
    return null;
  }

  private SyncNode syncSelfInternal() throws SyncException {
    // Throws IllegalArgumentException if the node has already synced itself.
    Preconditions.checkArgument(!selfSynced);
    onStartInternal();
    SyncNode questionNode = syncSelf();
    // Set only after syncSelf() returns normally. If it throws, the next sync() runs
    // onStartInternal() and syncSelf() again.
    selfSynced = true;
    return questionNode;
  }

  protected void onStart() {}

  protected void onFinish() {}

  protected void onCancel() {}

  private void onStartInternal() {
    if (enableTiming) {
      Timing.start(getClass().getSimpleName());
    }
    if (progressAppId != null) {
      // Read before the app is marked as syncing, so scaling in updateProgress() starts from the
      // app's current value.
      progressPermilleStart = syncManager.getAppSyncState(progressAppId).progressPermille;
      syncManager.updateAppSyncState(new AppSyncStateUpdate(progressAppId).setIsSyncing(true));
    } else {
      progressPermilleStart = 0;
    }
    // Until this point progressPermille is -1, which the cancel path uses to tell that the node
    // never started.
    progressPermille = progressPermilleStart;
    if (syncMessage != null) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setMessage(syncMessage));
    }
    if (syncPhase != null) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setPhase(syncPhase));
    }
    if (reportOverallProgress) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setProgressPermille(0));
    }

    onStart();
  }

  private void onFinishInternal() {
    onFinish();
    if (progressAppId != null) {
      syncManager.updateAppSyncState(new AppSyncStateUpdate(progressAppId).setIsSyncing(false)
          .setProgressPermille(1000, true));
    }
    if (syncPhase != null) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setPhase(NOT_SYNCING));
    }
    if (reportOverallProgress) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage(); 
    if (enableTiming) {
      Timing.stop(getClass().getSimpleName());
    }
  }

  private void cleanUpOnCancelInternal() {
    onCancel();
    if (progressAppId != null) {
      AppSyncStateUpdate appStateUpdate = new AppSyncStateUpdate(progressAppId).setIsSyncing(false);
      // A node cancelled before it started leaves the app's progress value untouched.
      if (progressPermille >= 0) {
        appStateUpdate.setProgressPermille(progressPermille, true);
      }
      syncManager.updateAppSyncState(appStateUpdate);
    }
    if (syncPhase != null) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setPhase(NOT_SYNCING));
    }
    if (reportOverallProgress) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage(); 
    if (enableTiming) {
      Timing.cancel(getClass().getSimpleName());
    }
  }

  private void clearSummarySyncMessage() {
    if (syncMessage != null) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().clearMessage());
    }
  }

  /**
   * Progress is reported before the child runs, so the value shown lags one step behind. Only the
   * head child runs, and it leaves the list only once finished, so children run strictly in the
   * order they were added.
   */
  protected SyncNode syncNextChild() throws SyncException {
    if (!cancelled) {
      updateProgress();
    }
    SyncNode child = pending.get(0);
    SyncNode questionNode = child.sync();
    if (child.isFinished()) {
      pending.remove(child);
      completedWeight += child.getWeight();
    }
    return questionNode;
  }

  private void clearChildren() {
    // Reset together with the list, because completed children are no longer in the list to be
    // recounted.
    completedWeight = 0;
    pending.clear();
  }

  /**
   * Returns the weight of this node relative to other nodes at the same level. Defaults to 1,
   * unless overridden after calling {@link #setWeight(float)}.
   */
  @Override
  public float getWeight() {
    return nodeWeight;
  }
  
  @Override
  public void setWeight(float weight) {
    // Zero is allowed; a negative weight throws IllegalArgumentException.
    Preconditions.checkArgument(weight >= 0f);
    this.nodeWeight = weight;
  }

  /**
   * Returns the progress (0-1) for this node, taking into account the progress and weight of
   * children nodes.
   */
  @Override
  public float getProgress() {
    // Checked first so a cancelled node reports 1.
    if (isFinished()) {
      return 1;
    }
    if (!selfSynced) {
      return 0;
    }
    // Take into account both completed nodes and pending nodes.
    float completed = completedWeight;
    float notCompleted = 0;
    // Example: completedWeight 2 and one pending child of weight 2 at progress 0.5 give completed
    // 3, notCompleted 1, progress 0.75.
    for (SyncNode child : getPending()) {
      float childProgress = child.getProgress();
      completed += childProgress * child.getWeight();
      notCompleted += (1 - childProgress) * child.getWeight();
    }
    float progress = 0;
    float totalWeight = completed + notCompleted;
    // Total weight is zero only when every weight involved is zero; progress then stays 0 instead
    // of dividing by zero.
    if (totalWeight > 0) {
      progress = completed / totalWeight;
    }
    return progress;
  }

  protected void addChild(SyncNode node) {
    pending.add(node);
  }

  protected void addChild(float weight, SyncNode node) {
    addChild(node);
    node.setWeight(weight);
  }

  protected Logd logd() {
    return Logd.get(getClass());
  }

  private void updateProgress() {
    if (progressAppId != null || reportOverallProgress) {
      // Truncates, so 0.9996 becomes 999, not 1000.
      int progressPermilleNew = (int) (1000 * getProgress());

      // Scale the progress so it proceeds from the non-zero starting point.
      if (progressPermilleStart > 0 && progressPermilleStart <= 1000) {
        // Integer arithmetic. Example: start 400 and raw 500 give 400 + 600 * 500 / 1000 = 700.
        progressPermilleNew =
            progressPermilleStart + (1000 - progressPermilleStart) * progressPermilleNew / 1000;
      }

      // Only changed values are sent.
      if (progressPermilleNew != progressPermille) {
        progressPermille = progressPermilleNew;
        if (reportOverallProgress) {
          syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
              .setProgressPermille(progressPermille));
        } else {
          syncManager.updateAppSyncState(new AppSyncStateUpdate(progressAppId)
              .setProgressPermille(progressPermille, false));
        }
      }
    }
  }
}
