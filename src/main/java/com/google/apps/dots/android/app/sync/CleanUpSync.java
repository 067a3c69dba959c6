/*
 * Removes on-device edition data that the current subscriptions no longer call for. syncSelf first
 * reads every subscribed app id and its archive mode from the database into three collections and
 * purges stale sync states at once. It then queues three children: BlobCleanUp for whole-app and
 * per-type blob deletion, UnusedAttachmentCleanup for attachments whose post is gone, and
 * OldAttachmentAndBlobCleanUp for store directories from other blobstore versions. All of these
 * are inner classes that share the outer blobStore, attachStore, context and cleanupCapacity.
 */
package com.google.apps.dots.android.app.sync;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobstoreCapacity;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Deletes local editions where no fresh subscription exists.
 */
public class CleanUpSync extends BaseSyncNode {

  private static final Logd LOGD = Logd.get(CleanUpSync.class);
  private final Context context;
  private final BlobStore blobStore;
  private final AttachmentStore attachStore;
  /**
   * Capacity target for unpinned editions: DeleteAppContentNode deletes an unforced edition only
   * when blobStore.hasCapacity reports false for it.
   */
  private final BlobstoreCapacity cleanupCapacity;

  public CleanUpSync(Context context, AttachmentStore attachStore, BlobStore blobStore,
      BlobstoreCapacity cleanupCapacity) {
    this.context = context;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
    // A null argument becomes BlobstoreCapacity(0, 0), so hasCapacity never receives null.
    this.cleanupCapacity = cleanupCapacity == null ? new BlobstoreCapacity(0, 0) : cleanupCapacity;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Get all app IDs from subscriptions and app archive modes.
    Set<String> allAppIds = Sets.newHashSet();
    List<String> unpinnedAppIds = Lists.newLinkedList();
    Set<String> deleteContentAppIds = Sets.newHashSet();
    // Fills the three collections in place; they must be complete before the sync-state purge and
    // the child constructors below read them.
    getAppIds(allAppIds, unpinnedAppIds, deleteContentAppIds);

    // For all stored/cached sync states, check to see if there is an app
    // editions subscription. If not, delete it.
    SyncManager syncManager = DotsDepend.getInstance(SyncManager.class);
    // Runs inside this node rather than as a child, so it finishes before any child below is even
    // queued.
    syncManager.deleteUnusedSyncStates(allAppIds);

    // Delete unused files in the blobstore.
    addChild(new BlobCleanUp(allAppIds, unpinnedAppIds, deleteContentAppIds));

    // Delete unused attachments.
    addChild(new UnusedAttachmentCleanup(allAppIds));

    // Delete old blobstores.
    addChild(new OldAttachmentAndBlobCleanUp());

    return super.syncSelf();
  }

  /**
   * Reads the ordered edition sync query row by row. Every app id goes into allAppIds. ARCHIVED
   * and DONT_DOWNLOAD apps also go into deleteContentAppIds, and DOWNLOAD apps go into
   * unpinnedAppIds. Rows with any other archive mode stay only in allAppIds.
   */
  private void getAppIds(Set<String> allAppIds, List<String> unpinnedAppIds,
      Set<String> deleteContentAppIds) {
    ContentResolver resolver = context.getContentResolver();

    String sql = FullSync.getOrderedEditionSyncQuery(context);
    Uri uri = DatabaseConstants.Sql.createCustomSqlUri(sql);
    Cursor cursor = resolver.query(uri, null, null, null, null);
    int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    int archiveModeIndex = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
    // The try/finally closes the cursor even if a row fails to convert.
    try {
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdIndex);
        allAppIds.add(appId);
        DatabaseConstants.ArchiveMode archiveMode =
            DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeIndex));
        switch (archiveMode) {
          case ARCHIVED:
          case DONT_DOWNLOAD:
            deleteContentAppIds.add(appId);
            break;
          case DOWNLOAD:
            unpinnedAppIds.add(appId);
            break;
        }
      }
    } finally {
      cursor.close();
    }
    // Reverses the query order, so the app the query lists last is the first one BlobCleanUp
    // considers for space-driven deletion.
    Collections.reverse(unpinnedAppIds);

    // The saved-post edition id is added by hand, so the sync-state purge, the blob cleanup and
    // the attachment pass below treat it as a known app.
    allAppIds.add("SavedPostEditionApp");
  }

  /**
   * Queues deletions in three passes. First come all files of the apps that blobStore.getAppIds
   * picks out from allAppIds. Then comes forced content deletion for archived or not-downloaded
   * apps. Last comes conditional deletion for downloaded apps, in reversed query order.
   */
  private class BlobCleanUp extends BaseSyncNode {
    private final Collection<String> allAppIds;
    private final List<String> unpinnedAppIds;
    private final Collection<String> deleteContentAppIds;

    public BlobCleanUp(Collection<String> allAppIds, List<String> unpinnedAppIds,
        Collection<String> deleteContentAppIds) {
      this.allAppIds = allAppIds;
      this.unpinnedAppIds = unpinnedAppIds;
      this.deleteContentAppIds = deleteContentAppIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Delete from disk all editions with no subscriptions.
      Collection<String> deleteAppIds = blobStore.getAppIds(allAppIds);
      for (String appId : deleteAppIds) {
        addChild(blobStore.getDeleteAppFilesSyncNode(appId));
      }

      // Delete all the app content for appIds that are not pinned.
      for (String appId : deleteContentAppIds) {
        addChild(new DeleteAppContentNode(appId, true));
      }

      // If there is not enough space, delete unpinned editions.
      for (String appId : unpinnedAppIds) {
        // Each unforced node checks capacity only when it runs, so an app later in the list is
        // deleted only if the store still lacks capacity at that point.
        addChild(new DeleteAppContentNode(appId, false));
      }
      return super.syncSelf();
    }
  }

  private class OldAttachmentAndBlobCleanUp extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Only entries named with the blobs. prefix but not the current versioned prefix are
      // removed, recursively, so the live store is left alone.
      List<File> files = BlobStore.getPossibleStores((Application) context.getApplicationContext());
      for (File file : files) {
        String filename = file.getName();
        if (filename.startsWith("blobs.")
            && !filename.startsWith(blobStore.getBlobstorePrefixWithVersion())) {
          addChild(new DeleteFileNode(file, true));
        }
      }
      return super.syncSelf();
    }
  }

  /**
   * Deletes an app's design, attachment and post-result blobs. With forceDelete it always does so;
   * without it, only when blobStore lacks cleanupCapacity at run time.
   */
  private class DeleteAppContentNode extends BaseSyncNode {

    private final String appId;
    private final boolean forceDelete;

    public DeleteAppContentNode(String appId, boolean forceDelete) {
      this.appId = appId;
      this.forceDelete = forceDelete;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      boolean isLowOnSpace = !blobStore.hasCapacity(cleanupCapacity);
      if (forceDelete || isLowOnSpace) {
        // Only the space-driven path switches the archive mode to DONT_DOWNLOAD; a forced deletion
        // leaves the stored mode as it was.
        if (isLowOnSpace) {
          LOGD.i("Deleting app: %s because running low on space", appId);
          SubscriptionUtil.setArchiveMode(
              context, appId, DatabaseConstants.ArchiveMode.DONT_DOWNLOAD, false, false);
        }
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.APP_DESIGN));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.ATTACHMENT));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.POST_RESULT));
      }
      return super.syncSelf();
    }
  }

  private class UnusedAttachmentCleanup extends BaseSyncNode {
    /**
     * Children are created in the constructor, one per id including the saved-post id, so the set
     * must be filled before this object is built.
     */
    public UnusedAttachmentCleanup(Collection<String> appIds) {
      for (String appId : appIds) {
        addChild(new UnusedAttachmentCleanupForApp(appId));
      }
    }
  }

  private class UnusedAttachmentCleanupForApp extends BaseSyncNode {
    private final String appId;
    public UnusedAttachmentCleanupForApp(String appId) {
      this.appId = appId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      Set<String> postIds = Sets.newHashSet(
          blobStore.getBlobIds(appId, BlobStore.BlobType.POST_RESULT));

      for (String attachmentId : blobStore.getBlobIds(appId, BlobStore.BlobType.ATTACHMENT)) {
        // The attachmentId stores the post id.  If the attachment does not
        // belong to a post that is loaded, delete it.
        String postId = AttachmentUtil.getAttachmentObjectId(attachmentId,
            DotsShared.ObjectIdProto.Type.POST);
        // An attachment whose id yields no post id is kept; only one tied to a post absent from
        // the set is deleted. For example, an attachment naming post P is removed when this app
        // has no POST_RESULT blob with id P.
        if (postId != null && !postIds.contains(postId)) {
          addChild(new AttachmentDeletion(appId, attachmentId));
        }
      }
      return super.syncSelf();
    }
  }

  private class AttachmentDeletion extends BaseSyncNode {
    private final String appId;
    private final String attachmentId;

    public AttachmentDeletion(String appId, String attachmentId) {
      this.appId = appId;
      this.attachmentId = attachmentId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      attachStore.deleteAttachment(appId, attachmentId);
      return super.syncSelf();
    }
  }
}
