/*
 * Handles one edition sync response. processResponse queues a child node per item group, plus a
 * reset node when the server asks for one and a final node that saves the design. The node is also
 * the Provider of one shared ApplicationDesign builder: the first get() seeds it from
 * ApplicationDesignCache, the reset node and each AppDesignSyncNode (given this) edit it, and
 * SaveAppDesignNode builds it and writes it to the BlobStore. Database writes pile up in one
 * ContentOperations, which onFinish applies in a transaction and onCancel throws away; sync state
 * gathers in an AppSyncStateUpdate that onFinish hands to SyncManager.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.inject.Provider;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * Node controlling the processing of {@link SyncResponseData} received from an edition sync. This
 * includes adding sub-nodes to handle specific Item Groups and saving the updated
 * {@link DotsShared.ApplicationDesign}.
 */
public class EditionSyncResponseNode extends SyncResponseNode
    implements Provider<DotsShared.ApplicationDesign.Builder> {
  private static final Logd LOGD = Logd.get(EditionSyncResponseNode.class);

  private final Context context;
  private final BlobStore blobStore;
  private final String appId;
  /**
   * Shared with PostItemGroupNode, which can mark new posts here; it reaches SyncManager only in
   * onFinish.
   */
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  /**
   * One queue of content updates handed to every child that writes; nothing in it reaches the
   * provider until onFinish executes it.
   */
  private final ContentOperations operations;
  private final SavedPostCache savedPostCache;
  /**
   * Holds the cached design once get() has run, then the freshly built one after
   * SaveAppDesignNode; onFinish caches it only when it is non-null.
   */
  private DotsShared.ApplicationDesign appDesign;
  /**
   * Created lazily by get(); it stays null when no child asked for the design, which makes
   * SaveAppDesignNode skip the blob write.
   */
  private DotsShared.ApplicationDesign.Builder appDesignBuilder;

  public EditionSyncResponseNode(Context context, BlobStore blobStore,
      SyncResponseHandler responseHandler, String appId) {
    super(responseHandler, appId);
    this.context = context.getApplicationContext();
    this.blobStore = blobStore;
    this.appId = appId;
    this.syncStateUpdate = new SyncManager.AppSyncStateUpdate(appId);
    this.operations = new ContentOperations(context.getContentResolver());
    savedPostCache = DotsDepend.getInstance(SavedPostCache.class);
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    if (responseData.getEditionSnapshotResponse().getResetEdition()) {
      // Queued ahead of the group nodes, so the cleared design is what the application, form and
      // section groups then fill in.
      addChild(new ResetEditionNode());
    }

    DotsSync.SyncResponseHeader.EditionSnapshotResponse snapshotResponse =
        responseData.getEditionSnapshotResponse();
    // The edition counts as synced once no topic or translation is still pending.
    boolean appHasSyncedOnce = !(snapshotResponse.hasPendingTopic() && snapshotResponse
        .getPendingTopic().getPending())
        && !(snapshotResponse.hasPendingTranslation() && snapshotResponse
            .getPendingTranslation().getPending());
    // For example, a pending topic whose pending flag is false and no pending translation gives
    // true, while a pending translation with the flag set gives false.
    syncStateUpdate.setIsAppSyncedOnce(appHasSyncedOnce);

    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(i);
      // One child per group index; the four design-related types all share this node as their
      // builder provider, and unknown types get a skip node instead of failing the sync.
      switch (groupType) {
        case APPLICATION:
        case FORM:
        case SECTION:
        case MEDIA_LIBRARY_ATTACHMENT:
          addChild(new AppDesignSyncNode(context, blobStore, responseData, this, groupType,
              operations));
          break;
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        case POST:
          addChild(new PostItemGroupNode(context, blobStore, appId, syncStateUpdate, responseData,
              operations, savedPostCache));
          break;
        case POPULAR_POST:
          addChild(new PopularPostItemGroupNode(context, operations, appId, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
      }
    }
    // Queued after all group nodes and even when no group touched the design, so the edition row's
    // snapshot id and state are updated on every response.
    addChild(new SaveAppDesignNode(
        responseData.getEditionSnapshotResponse().getSnapshotId(),
        responseData.getEditionSnapshotResponse().getSnapshotState()));
  }

  @Override
  protected void onFinish() {
    // Apply all queued data updates within a single transaction
    DotsContentProvider.startTransaction(context);
    // This also applies the snapshot update and saved-post cleanup queued by the inner nodes, all
    // inside the one transaction.
    operations.execute();
    long now = System.currentTimeMillis();
    syncStateUpdate.setLastClientUpdateTime(now);
    DotsDepend.getInstance(SyncManager.class).updateAppSyncState(syncStateUpdate);
    // We cache the app design only once it's been committed to the edition snapshot.
    if (appDesign != null) {
      ApplicationDesignCache.getSingleton().put(appId, appDesign);
    }
    DotsContentProvider.commitTransaction(context);

    // getHasNewPosts is a Boolean that may be unset; comparing against TRUE treats null as false.
    boolean hasNewPosts = Boolean.TRUE.equals(syncStateUpdate.getHasNewPosts());
    if (hasNewPosts) {
      // Only ever raises the flag; it is never cleared here.
      DotsDepend.getInstance(SyncManager.class).setHasNewContent(hasNewPosts);
    }
  }

  @Override
  protected void onCancel() {
    // Dropping the queue means a cancelled sync writes none of its collected updates.
    operations.clear();
  }

  @Override
  public DotsShared.ApplicationDesign.Builder get() {
    // Later calls return the same builder, so every child edits one shared design; with nothing
    // cached the builder starts empty.
    if (appDesignBuilder == null) {
      appDesign = ApplicationDesignCache.getSingleton().get(appId);
      appDesignBuilder = DotsShared.ApplicationDesign.newBuilder();
      if (appDesign != null) {
        appDesignBuilder.mergeFrom(appDesign);
      }
    }
    return appDesignBuilder;
  }

  private class ResetEditionNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Clear out existing forms, sections and attachments for the app, and drop its saved posts.
      get();
      appDesignBuilder.clearForm();
      appDesignBuilder.clearSection();
      appDesignBuilder.clearAttachmentIds();
      // The cleanup goes into the shared operations queue, so it commits together with the rest of
      // the response.
      savedPostCache.cleanUpForRemovedApp(appId, operations);
      return super.syncSelf();
    }
  }

  private class SaveAppDesignNode extends BaseSyncNode {
    private final long snapshotId;
    private final String snapshotState;

    public SaveAppDesignNode(long snapshotId, String snapshotState) {
      this.snapshotId = snapshotId;
      this.snapshotState = snapshotState;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // A null builder means no child requested the design, so the stored blob and appDesign are
      // left as they are.
      if (appDesignBuilder != null) {
        try {
          appDesign = appDesignBuilder.build();
          blobStore.store(appId, appId, BlobStore.BlobType.APP_DESIGN, appDesign, null);
        } catch (IOException e) {
          // IOException from the build-and-store step is rethrown as a SyncException carrying the
          // cause.
          throw new SyncException("Failed to save application design", e);
        }
      }

      ContentValues values = new ContentValues();
      values.put(Columns.SNAPSHOT_ID_COLUMN.name, snapshotId);
      values.put(Columns.SNAPSHOT_STATE_COLUMN.name, snapshotState);
      Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
      // Only queued; the edition row changes when onFinish executes the operations.
      operations.update(editionUri, values, null, null);
      return super.syncSelf();
    }
  }
}
