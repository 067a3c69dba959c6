package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobstoreCapacity;
import com.google.apps.dots.android.app.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.app.util.SyncManager.PendingSync;

/**
 * A node for checking to see if the blobstore has enough space to store the data required by the
 * contained calling {@code BlastSyncNode} or other data intensive {@code SyncNode}.
 * 
 * Checking for space before making the request allows us to avoid data transfers that cannot be
 * later stored in the blob store.
 */
public class CheckBlobstoreSpaceNode extends BaseSyncNode {
  private final Context context;
  private final AttachmentStore attachStore;
  private final BlobStore blobStore;
  private final LocalPreferences prefs;
  private final BlobstoreCapacity blobstoreCapacity;
  private final boolean tryCleanupIfLow;

  public CheckBlobstoreSpaceNode(Context context, AttachmentStore attachStore, BlobStore blobStore,
      LocalPreferences prefs, BlobstoreCapacity blobstoreCapacity, boolean tryCleanupIfLow) {
    this.context = context;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
    this.prefs = prefs;
    this.blobstoreCapacity = blobstoreCapacity;
    this.tryCleanupIfLow = tryCleanupIfLow;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // With enough space this node finishes at once and adds no children.
    if (blobStore.hasCapacity(blobstoreCapacity)) {
      return super.syncSelf();
    } else {
      if (tryCleanupIfLow) {
        // The space check runs again after cleanup with tryCleanupIfLow false. There is at most
        // one cleanup, and the second check throws if space is still short.
        addChild(new CleanUpSync(context, attachStore, blobStore, blobstoreCapacity));
        addChild(new CheckBlobstoreSpaceNode(context, attachStore, blobStore, prefs,
            blobstoreCapacity, false));
      } else {
        // Set PendingSync to NONE before giving up on the sync.
        DotsDepend.getInstance(SyncManager.class).updateGlobalSyncState(
            new GlobalSyncStateUpdate().setPendingSync(PendingSync.NONE));
        // Per syncSelf(), this exception stops the whole sync.
        throw new LowSpaceLeftSyncException();
      }
    }
    // Reached only after the cleanup and re-check were queued; they run as children of this node.
    return super.syncSelf();
  }
}
