/*
 * Sets up a sync node for the edition named in the sync URI. It turns on status updates for that
 * app id and adds two children: a library sync, and a BlastSyncNode whose request header carries
 * one edition snapshot request for the edition.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;
import android.net.Uri;

import com.google.protos.dots.DotsSync;

/**
 * Download the list of editions and full translations for an edition.
 */
public class TranslationSync extends BaseSyncNode {

  public TranslationSync(Context context, Uri syncUri) {
    final String appId = DotsSyncUris.getAppId(syncUri);
    enableStatusUpdates(null, null, false, appId);

    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.EditionSnapshotRequest request =
        SyncNodes.makeEditionSnapshotRequest(context, appId);

    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSnapshotRequest(request));

    addChild(new LibrarySync(context));
    addChild(new BlastSyncNode(requestHeader.build(), context));
  }

}
