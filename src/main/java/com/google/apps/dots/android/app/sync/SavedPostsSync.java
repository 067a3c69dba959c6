/*
 * Builds a saved-posts sync request and runs it through a BlastSyncNode child, which is added when
 * this node syncs. Unlike the preferred-sections sync, it passes null for both stores.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

import org.apache.http.client.HttpClient;

/**
 * Sync node that syncs the saved posts.
 */
public class SavedPostsSync extends BaseSyncNode {
  private final Context context;
  private final HttpClient client;

  public SavedPostsSync(Context context, HttpClient client) {
    this.context = context;
    this.client = client;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // buildPartial below does not reject unset required fields in the header.
    DotsSync.SyncRequestHeader.Builder sync = SyncNodes.makeRequestHeader(context);
    DotsSync.SyncRequestHeader.SavedPostsRequest spr = SyncNodes.makeSavedPostsRequest(context);
    sync.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setSavedPostsRequest(spr));
    addChild(new BlastSyncNode(sync.buildPartial(), context, client, null, null));
    return super.syncSelf();
  }
}
