/*
 * Starts a preferred-sections sync: syncSelf builds a request header holding one ApiRequest that
 * carries the preferred section request made from the context. It then adds a BlastSyncNode child
 * to send it before deferring to the base class.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

public class PreferredSectionsSync extends BaseSyncNode {
  private final Context context;

  public PreferredSectionsSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();

    DotsSync.SyncRequestHeader.PreferredSectionRequest preferredSectionsRequest =
        SyncNodes.makePreferredSectionRequest(context);


    requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPreferredSectionRequest(preferredSectionsRequest));

    // buildPartial builds the header without checking that required fields are set.
    addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
    return super.syncSelf();
  }
}
