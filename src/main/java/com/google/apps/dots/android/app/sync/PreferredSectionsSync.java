/*
 * Builds a sync request for the user's preferred sections and hands it to a BlastSyncNode child,
 * along with the context, HTTP client and both stores given to the constructor. The request is
 * built when the node syncs, not when it is constructed.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.protos.dots.DotsSync;

import org.apache.http.client.HttpClient;

/**
 * Sync node that syncs the preferred sections.
 */
public class PreferredSectionsSync extends BaseSyncNode {
  private final Context context;
  private final HttpClient client;
  private final AttachmentStore attachStore;
  private final BlobStore blobStore;

  public PreferredSectionsSync(Context context, HttpClient client, AttachmentStore attachStore,
      BlobStore blobStore) {
    this.context = context;
    this.client = client;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // The header carries one API request. buildPartial is protobuf's build that does not fail when
    // required fields are unset.
    DotsSync.SyncRequestHeader.Builder sync = SyncNodes.makeRequestHeader(context);
    DotsSync.SyncRequestHeader.PreferredSectionRequest ppr =
        SyncNodes.makePreferredSectionRequest(context);
    sync.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setPreferredSectionRequest(ppr));
    // The child is added before the base syncSelf is called, so it is registered by the time that
    // call runs.
    addChild(new BlastSyncNode(sync.buildPartial(), context, client, attachStore, blobStore));
    return super.syncSelf();
  }
}
