package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.dotslib.util.SyncManager;

/**
 * Ensures that the blobstore has at least the capacity specified.
 */
public class CheckBlobstoreSpaceNode extends BaseSyncNode {

  private final Context context;
  private final BlobstoreCapacity blobstoreCapacity;
  private final boolean tryCleanupIfLow;

  public CheckBlobstoreSpaceNode(Context context, BlobstoreCapacity blobstoreCapacity,
      boolean tryCleanupIfLow) {
    this.context = context;
    this.blobstoreCapacity = blobstoreCapacity;
    this.tryCleanupIfLow = tryCleanupIfLow;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // With enough capacity, this node finishes without adding children.
    if (!DotsDepend.blobStore().hasCapacity(blobstoreCapacity)) {
      if (tryCleanupIfLow) {
        // First try cleaning up, which may free up space in the blob store.
        addChild(new CleanUpSync(context, blobstoreCapacity));
        // Then check the blobstore space again, without another cleanup.
        addChild(new CheckBlobstoreSpaceNode(context, blobstoreCapacity, false));
      } else {
        // Clear the pending sync before failing.
        DotsDepend.syncManager().updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate()
            .setPendingSync(SyncManager.PendingSync.NONE));
        throw new LowSpaceLeftSyncException();
      }
    }
    return super.syncSelf();
  }
}
