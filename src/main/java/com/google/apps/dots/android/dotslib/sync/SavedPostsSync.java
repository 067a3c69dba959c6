/*
 * Starts a saved-posts sync: syncSelf builds a request header with one ApiRequest carrying the
 * saved posts request made from the context. It then adds a BlastSyncNode child holding the
 * partially built header and defers to the base class.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

public class SavedPostsSync  extends BaseSyncNode {
  private final Context context;

  public SavedPostsSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();

    DotsSync.SyncRequestHeader.SavedPostsRequest savedPostsRequest = SyncNodes.makeSavedPostsRequest(context);

    requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setSavedPostsRequest(savedPostsRequest));

    addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
    return super.syncSelf();
  }
}
