/*
 * Builds one sync request header holding a post read state upsert request and gives it to a child
 * BlastSyncNode before handing off to the base node's syncSelf.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

/**
 * Sends a post read state upsert request.
 */
public class UpsertPostReadStateSync extends BaseSyncNode {
  private final Context context;

  public UpsertPostReadStateSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {

    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.PostReadStateRequest postReadStateRequest =
        SyncNodes.makePostReadStateRequestForUpsert();
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setPostReadStateRequest(postReadStateRequest));

    // buildPartial skips the check for required proto fields.
    addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
    return super.syncSelf();
  }
}
