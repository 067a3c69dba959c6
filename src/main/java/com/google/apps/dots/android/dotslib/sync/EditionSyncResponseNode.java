/*
 * Turns one edition snapshot response into child sync nodes and applies their combined result when
 * the tree finishes. processResponse adds an optional reset node, then one item-group node per
 * group, and adds SaveAppDesignNode after every group node. The children share two pieces of
 * state. The first is the operations batch: it is executed inside a provider transaction in
 * onFinish, or dropped in onCancel. The second is the app design builder: it is loaded lazily
 * through get(), edited by design groups that receive this node as their Provider, and built by
 * SaveAppDesignNode into appDesign, which onFinish writes to the design cache.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * A {@code SyncResponseNode} that understands edition snapshot responses and the relevant edition
 * {@code ITEM_GROUP}.
 */
public class EditionSyncResponseNode extends SyncResponseNode implements Provider<DotsShared.ApplicationDesign.Builder> {
  private static final Logd LOGD = Logd.get(EditionSyncResponseNode.class);

  private final SavedPostCache savedPostCache;
  /**
   * Content operations queued by this node and its children; nothing is written until onFinish
   * executes them.
   */
  private final ContentOperations operations;
  /**
   * Collects per-edition sync state from this node and from PostItemGroupNode; it is applied in
   * onFinish.
   */
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  private final Context context;
  private final String appId;
  /**
   * Set only when the response is ignored, so that onFinish writes nothing.
   */
  private boolean skipped;

  /** Lazily loaded by {@link #get()}. */
  private DotsShared.ApplicationDesign.Builder appDesignBuilder;
  /** The finalized design, created in {@link SaveAppDesignNode}. */
  private DotsShared.ApplicationDesign appDesign;

  public EditionSyncResponseNode(Context context, SyncResponseHandler responseHandler, String appId) {
    super(responseHandler, appId);
    // Only the application context is kept, while the operations batch uses the resolver of the
    // context passed in.
    this.context = context.getApplicationContext();
    this.appId = appId;
    syncStateUpdate = new SyncManager.AppSyncStateUpdate(appId);
    operations = new ContentOperations(context.getContentResolver());
    savedPostCache = DotsDepend.savedPostCache();
  }

  @Override
  public void processResponse(SyncResponseData data) {
    // Outside of magazines, a response for the edition currently being read is ignored, unless
    // it brings a translation the user asked for there. The skipped bit is stored so it can be
    // checked in onFinish.
    if (!DotsDepend.isMagazines() && appId.equals(EditionActivity.getCurrentlyReadingAppId())
        && !isTranslationAsked()) {
      LOGD.i("Skipping response because the edition is being read: %s", appId);
      skipped = true;
      return;
    }
    DotsSync.SyncResponseHeader.EditionSnapshotResponse editionResponse = data.getEditionSnapshotResponse();
    // The reset node is added before any group node, so its clearing of the design and saved posts
    // is queued ahead of the group children.
    if (editionResponse.getResetEdition()) {
      addChild(new ResetEditionNode());
    }
    // The edition counts as synced once only if neither a topic nor a translation is still
    // pending; for example, a pending translation stores isAppSyncedOnce as false.
    boolean pending = editionResponse.hasPendingTopic() && editionResponse.getPendingTopic().getPending() ||
        editionResponse.hasPendingTranslation() && editionResponse.getPendingTranslation().getPending();
    syncStateUpdate.setIsAppSyncedOnce(!pending);
    // Handle the various item groups.
    for (int i = 0; i < data.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = data.getGroupType(i);
      ItemGroupNode child = null;
      switch (groupType) {
        case APPLICATION:
        case FORM:
        case SECTION:
        case MEDIA_LIBRARY_ATTACHMENT:
          // These four group types share this node as Provider, so all of them edit one design
          // builder.
          child = new AppDesignSyncNode(context, data, this, groupType, operations);
          break;
        case HANDSHAKE:
          child = new HandshakeItemGroupNode(context, data);
          break;
        case POST:
          child = new PostItemGroupNode(context, appId, syncStateUpdate, data, operations);
          break;
        case POPULAR_POST:
          child = new PopularPostItemGroupNode(context, operations, appId, data);
          break;
        case RECOMMENDED_POST:
          child = new RecommendedPostItemGroupNode(context, operations, appId, data);
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          // Unknown group types still get a node that skips their items, so every group index gets
          // a child.
          child = new SkipItemGroupNode(context, data);
          break;
      }
      addChild(child);
    }
    // Once the appDesign is built it needs to be saved.
    addChild(new SaveAppDesignNode(data.getEditionSnapshotResponse().getSnapshotState()));
  }

  /** True if the subscription's language is not the stored edition's, as the user changed it. */
  private boolean isTranslationAsked() {
    // With no stored design, null is passed to fromApplication, and the result is still compared
    // with the language in the content ID.
    DotsShared.ApplicationDesign stored = DotsDepend.appDesignCache().get(appId);
    return Translation.fromContentId(appId)
        != Translation.fromApplication(stored == null ? null : stored.getApplication());
  }

  @Override
  protected void onFinish() {
    // A skipped response leaves the database, sync state and design cache untouched.
    if (!skipped) {
      DotsContentProvider.startTransaction(context);
      operations.execute();
      syncStateUpdate.setLastClientUpdateTime(System.currentTimeMillis());
      DotsDepend.syncManager().updateAppSyncState(syncStateUpdate);
      // appDesign is null here when get() found no cached design and SaveAppDesignNode built none.
      if (appDesign != null) {
        DotsDepend.appDesignCache().put(appId, appDesign);
      }
      DotsContentProvider.commitTransaction(context);
      // New content! Only applies on successful sync.
      Boolean hasNewPosts = syncStateUpdate.getHasNewPosts();
      // The new-content flag is raised only after the commit, and only when hasNewPosts is
      // explicitly true; null counts as no new posts.
      if (hasNewPosts != null && hasNewPosts) {
        DotsDepend.syncManager().setHasNewContent(true);
      }
    }
  }

  @Override
  protected void onCancel() {
    // Discard the pending operations.
    operations.clear();
  }

  /** Builds and stores the app design, and records the edition's snapshot state. */
  private class SaveAppDesignNode extends BaseSyncNode {
    private final String snapshotState;

    public SaveAppDesignNode(String snapshotState) {
      this.snapshotState = snapshotState;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // The builder is null when neither a reset nor a design group asked for it, and then no
      // design is rebuilt or stored.
      if (appDesignBuilder != null) {
        DotsShared.ApplicationSummary summary = DotsDepend.appSummaryCache().get(appId);
        // User roles come from the app summary cache, so they replace any roles the response
        // merged into the builder.
        if (summary != null && summary.hasUserRoles()) {
          appDesignBuilder.setUserRoles(summary.getUserRoles());
        }
        try {
          appDesign = appDesignBuilder.build();
          DotsDepend.blobStore().store(appId, appId, BlobStore.BlobType.APP_DESIGN, appDesign, null);
        }
        catch (IOException e) {
          // A failed blob write aborts the node, so onFinish still has the previously cached
          // design or none.
          throw new SyncException("Failed to save application design", e);
        }
      }
      ContentValues cv = new ContentValues();
      // The snapshot state is queued whether or not a design was built, and it is stored with the
      // other operations in onFinish.
      cv.put(Columns.SNAPSHOT_STATE_COLUMN.name, snapshotState);
      Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
      operations.update(editionUri, cv, null, null);
      return super.syncSelf();
    }
  }

  private class ResetEditionNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // get() makes sure the builder exists and holds the cached design before its form, section,
      // attachment and role fields are cleared; the other fields, such as the application, are
      // kept.
      EditionSyncResponseNode.this.get();
      appDesignBuilder.clearForm();
      appDesignBuilder.clearSection();
      appDesignBuilder.clearAttachmentIds();
      appDesignBuilder.clearUserRoles();
      // Saved-post cleanup is queued into the shared batch, so it commits or is discarded together
      // with the rest of this response.
      savedPostCache.cleanUpForRemovedApp(appId, operations);
      return super.syncSelf();
    }
  }

  @Override
  public DotsShared.ApplicationDesign.Builder get() {
    // The first call seeds the builder from the cached design, and later calls return that same
    // builder, so every design group merges into one object.
    if (appDesignBuilder == null) {
      // add stored design to the builder
      appDesign = DotsDepend.appDesignCache().get(appId);
      appDesignBuilder = DotsShared.ApplicationDesign.newBuilder();
      if (appDesign != null) {
        appDesignBuilder.mergeFrom(appDesign);
      }
    }
    return appDesignBuilder;
  }
}
