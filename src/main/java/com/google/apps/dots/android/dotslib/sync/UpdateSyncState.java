/*
 * Sync node that pushes a pending sync into the sync manager's global state, then runs the base
 * node's own sync step; setPendingSync must come before syncing for any update to happen.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.SyncManager;

public class UpdateSyncState extends BaseSyncNode {
  /**
   * Resolved once, when the node is built.
   */
  private final SyncManager syncManager = DotsDepend.syncManager();

  private SyncManager.PendingSync pendingSync;

  /**
   * Returns this for chaining. With no pending sync set, syncSelf leaves the global state alone.
   */
  public UpdateSyncState setPendingSync(SyncManager.PendingSync pendingSync) {
    this.pendingSync = pendingSync;
    return this;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    if (pendingSync != null) {
      syncManager.updateGlobalSyncState(
          new SyncManager.GlobalSyncStateUpdate()
              .setPendingSync(pendingSync)
      );
    }
    // Runs after the update, whether or not one was made.
    return super.syncSelf();
  }
}
