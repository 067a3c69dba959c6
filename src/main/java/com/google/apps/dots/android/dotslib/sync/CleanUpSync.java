/*
 * Removes on-disk blob data that no current edition needs. syncSelf reads every edition's app id
 * and archive mode, sorts the ids into three collections, prunes sync states for ids not kept,
 * then queues BlobCleanUp, UnusedAttachmentCleanup and OldAttachmentAndBlobCleanUp as children.
 * BlobCleanUp removes whole stores for apps not kept, and it always deletes content of archived or
 * don't-download apps. It deletes content of download apps only while the store lacks capacity,
 * then removes post blobs absent from the posts table. The collections from getAppIds are handed
 * to the children by reference, and the inner nodes share context, blobStore and cleanupCapacity.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Sync node responsible for cleaning up (i.e. deleting) unused blobs from disk.
 */
public class CleanUpSync extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(CleanUpSync.class);

  private final Context context;
  private final BlobStore blobStore;
  private final BlobstoreCapacity cleanupCapacity;

  public CleanUpSync(Context context, BlobstoreCapacity blobstoreCapacity) {
    this.context = context;
    this.blobStore = DotsDepend.blobStore();
    // A null capacity falls back to BlobstoreCapacity(0, 0), so DeleteAppContentNode can call
    // hasCapacity without a null check.
    this.cleanupCapacity = blobstoreCapacity == null ? new BlobstoreCapacity(0, 0)
        : blobstoreCapacity;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    Set<String> allAppIds = Sets.newHashSet();
    List<String> unpinnedAppIds = Lists.newLinkedList();
    Set<String> deleteContentAppIds = Sets.newHashSet();

    // Fills all three collections in place; allAppIds ends up holding every queried id plus the
    // saved-posts edition id.
    getAppIds(allAppIds, unpinnedAppIds, deleteContentAppIds);
    // Sync states are kept only for ids in allAppIds, so this must run after getAppIds has filled
    // it.
    DotsDepend.syncManager().deleteUnusedSyncStates(allAppIds);

    // The same collection instances built above are passed on unchanged, so the children see
    // exactly what getAppIds produced.
    addChild(new BlobCleanUp(allAppIds, unpinnedAppIds, deleteContentAppIds));
    addChild(new UnusedAttachmentCleanup(allAppIds));
    addChild(new OldAttachmentAndBlobCleanUp());
    return super.syncSelf();
  }

  /**
   * Get all of the edition families from the app. We use this list to find the dirs we want to keep.
   */
  private void getAppIds(Set<String> allAppIds, List<String> unpinnedAppIds, Set<String> deleteContentAppIds) {
    ContentResolver cr = context.getContentResolver();
    String customSql = FullSync.getOrderedEditionSyncQuery(context);
    Uri uri = DatabaseConstants.Sql.createCustomSqlUri(customSql);
    Cursor cursor = cr.query(uri, null, null, null, null);
    // Column indices are looked up once before the loop rather than per row.
    int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    int archiveModeIndex = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
    try {
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdIndex);
        allAppIds.add(appId);
        // The stored int is mapped to the enum, and the switch routes it: ARCHIVED and
        // DONT_DOWNLOAD go to deleteContentAppIds, DOWNLOAD goes to unpinnedAppIds, and any other
        // mode leaves the id only in allAppIds.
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
      // Closing in finally releases the cursor even if a row fails to parse.
      cursor.close();
    }
    // We want the oldest ones at the front so they can be deleted first
    Collections.reverse(unpinnedAppIds);

    // Added regardless of the query result, so the saved-posts edition keeps its sync state and
    // its blobs are not treated as belonging to an unknown app.
    allAppIds.add("SavedPostEditionApp");
  }

  /**
   * Deletes blobstores whose names don't start with the current versioned blobstore prefix.
   */
  private class OldAttachmentAndBlobCleanUp extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Each candidate store whose name starts with "blobs." but not with the current versioned
      // prefix is removed recursively; the current store and unrelated files are left alone.
      List<File> files = BlobStore.getPossibleStores(context.getApplicationContext());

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
   * One node per attachment, so each deletion runs as its own step in the sync tree.
   */
  private class AttachmentDeletion extends BaseSyncNode {
    private final String appId;
    private final String attachmentId;

    public AttachmentDeletion(String appId, String attachmentId) {
      this.appId = appId;
      this.attachmentId = attachmentId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      DotsDepend.attachmentStore().deleteAttachment(appId, attachmentId);
      return super.syncSelf();
    }
  }

  /**
   * For attachments that have parent posts, we should make sure that those posts exist locally. If
   * they don't exist locally, then they need to be removed.
   */
  private class UnusedAttachmentCleanupForApp extends BaseSyncNode {
    private final String appId;

    public UnusedAttachmentCleanupForApp(String appId) {
      this.appId = appId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Post ids are copied into a hash set so each attachment lookup below is constant time.
      Set<String> postIds = Sets.newHashSet(blobStore.getBlobIds(appId, BlobStore.BlobType.POST_RESULT));
      for (String attachmentId : blobStore.getBlobIds(appId, BlobStore.BlobType.ATTACHMENT)) {
        // Extracts the parent POST object id from the attachment id; a null result means the
        // attachment has no post parent, and it is kept.
        String postId = AttachmentUtil.getAttachmentObjectId(attachmentId,
            DotsShared.ObjectIdProto.Type.POST);
        if (postId != null && !postIds.contains(postId)) {
          addChild(new AttachmentDeletion(appId, attachmentId));
        }
      }
      return super.syncSelf();
    }
  }

  /**
   * Children are created in the constructor, so the app list is fixed when this node is built, not
   * when it runs.
   */
  private class UnusedAttachmentCleanup extends BaseSyncNode {
    public UnusedAttachmentCleanup(Collection<String> appIds) {
      for (String appId : appIds) {
        addChild(new UnusedAttachmentCleanupForApp(appId));
      }
    }
  }

  /**
   * Deletes every blob of the given type in one app whose id is not in validPostIds; the set
   * passed in covers posts from all apps, not just this one.
   */
  private class DeleteUnreferencedPostsInApp extends BaseSyncNode {
    private final String appId;
    private final Set<String> validPostIds;
    private final BlobStore.BlobType blobType;

    public DeleteUnreferencedPostsInApp(String appId, Set<String> validPostIds, BlobStore.BlobType blobType) {
      this.appId = appId;
      this.validPostIds = validPostIds;
      this.blobType = blobType;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      List<String> storedPostIds = blobStore.getBlobIds(appId, blobType);
      for (String postId : storedPostIds) {
        if (!validPostIds.contains(postId)) {
          blobStore.delete(appId, postId, blobType);
        }
      }
      return super.syncSelf();
    }
  }

  private class DeleteUnreferencedPostsNode extends BaseSyncNode {

    private final Collection<String> allAppIds;

    public DeleteUnreferencedPostsNode(Collection<String> allAppIds) {
      this.allAppIds = allAppIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Only the post id and saved flag are read, which is all that is needed to split posts into
      // the two keep sets.
      Cursor cursor = context.getContentResolver()
          .query(
              DatabaseConstants.Posts.contentUri(),
              new String[] { Columns.POST_ID_COLUMN.name, Columns.IS_SAVED_FOR_LATER_COLUMN.name },
              null, null, null);
      // With a null cursor no children are added and no post blobs are deleted.
      if (cursor != null) {
        Set<String> normalPostIds;
        Set<String> savedPostIds;
        try {
          normalPostIds = Sets.newHashSetWithExpectedSize(cursor.getCount());
          savedPostIds = Sets.newHashSet();
          int postIdIndex = cursor.getColumnIndex(Columns.POST_ID_COLUMN.name);
          int savedIndex = cursor.getColumnIndex(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
          while (cursor.moveToNext()) {
            // Only a stored value of exactly 1 counts as saved; any other value puts the post in
            // the normal set.
            boolean isSaved = cursor.getInt(savedIndex) == 1;
            String postId = cursor.getString(postIdIndex);
            if (isSaved) {
              savedPostIds.add(postId);
            } else {
              normalPostIds.add(postId);
            }
          }
        } finally {
          cursor.close();
        }
        // Every app is checked against the same normal-post set with type POST_RESULT.
        for (String appId : allAppIds) {
          addChild(new DeleteUnreferencedPostsInApp(appId, normalPostIds, BlobStore.BlobType.POST_RESULT));
        }
        LOGD.i("DeleteUnreferencedPostsInApp %s", savedPostIds);
        // Saved posts are stored under the saved-posts edition id with their own blob type, so
        // they are checked separately against the saved ids.
        addChild(
            new DeleteUnreferencedPostsInApp(
                "SavedPostEditionApp", savedPostIds, BlobStore.BlobType.SAVED_POST_RESULT));
      }
      return super.syncSelf();
    }
  }


  private class DeleteAppContentNode extends BaseSyncNode {
    private final String appId;
    private final boolean forceDelete;

    /**
     * @param appId The app id of content to be deleted
     * @param forceDelete If true, then delete this content even if we aren't low on space
     */
    public DeleteAppContentNode(String appId, boolean forceDelete) {
      this.appId = appId;
      this.forceDelete = forceDelete;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Capacity is read when this node runs, not when it was created, so each unpinned app is
      // judged against the store as it stands at that moment.
      boolean lowOnSpace = !blobStore.hasCapacity(cleanupCapacity);
      if (forceDelete || lowOnSpace) {
        // Only the low-space path switches the app to DONT_DOWNLOAD, so on the next cleanup it
        // falls into deleteContentAppIds and is force-deleted.
        if (lowOnSpace) {
          LOGD.i("Deleting app: %s because running low on space", appId);
          SubscriptionUtil.setArchiveMode(context, appId, DatabaseConstants.ArchiveMode.DONT_DOWNLOAD,
              false, false);
        }
        // Design, attachment and post-result files are removed, but the app's store itself is not,
        // and SAVED_POST_RESULT blobs are untouched.
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.APP_DESIGN));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.ATTACHMENT));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.POST_RESULT));
      }
      return super.syncSelf();
    }
  }

  private class BlobCleanUp extends BaseSyncNode {
    private final Collection<String> allAppIds;
    private final List<String> unpinnedAppIds;
    private final Collection<String> deleteContentAppIds;

    public BlobCleanUp(Collection<String> allAppIds, List<String> unpinnedAppIds, Collection<String> deleteContentAppIds) {
      this.allAppIds = allAppIds;
      this.unpinnedAppIds = unpinnedAppIds;
      this.deleteContentAppIds = deleteContentAppIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // The keep list goes in, and each id returned has all of its files deleted.
      Collection<String> deleteAppIds = blobStore.getAppIds(allAppIds);
      for (String appId : deleteAppIds) {
        addChild(blobStore.getDeleteAppFilesSyncNode(appId));
      }

      // Delete content on archived apps
      for (String appId : deleteContentAppIds) {
        addChild(new DeleteAppContentNode(appId, true));
      }

      // Delete content on the least recently used apps until capacity has been freed
      for (String appId : unpinnedAppIds) {
        // unpinnedAppIds was reversed in getAppIds, so these nodes are queued oldest first and the
        // oldest content goes first while space is short.
        addChild(new DeleteAppContentNode(appId, false));
      }

      // Queued last, after the app-level deletions above.
      addChild(new DeleteUnreferencedPostsNode(allAppIds));
      return super.syncSelf();
    }
  }
}
