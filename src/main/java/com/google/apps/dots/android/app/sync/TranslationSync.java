/*
 * A sync node that, for the app ID carried in the sync URI, enables status updates and queues two
 * children: a library sync, then a blast sync whose request header asks for an edition snapshot of
 * that app.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.protos.dots.DotsSync;

import org.apache.http.client.HttpClient;

public class TranslationSync extends BaseSyncNode {
  public TranslationSync(Context context, HttpClient httpClient, DotsUris uris,
      AttachmentStore attachmentStore, BlobStore blobStore, Uri syncUri, LocalPreferences prefs) {
    // The app ID from the URI keys both the status updates and the snapshot request.
    String appFamilyId = DotsSyncUris.getAppId(syncUri);
    enableStatusUpdates(null, null, false, appFamilyId);
    DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader(context);
    DotsSync.SyncRequestHeader.EditionSnapshotRequest editionSnapshotRequest = SyncNodes
        .makeEditionSnapshotRequest(context, appFamilyId);
    // The header carries one API request, the edition snapshot, and is built once in the
    // constructor.
    headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSnapshotRequest(editionSnapshotRequest));

    // Sync the library first.
    addChild(new LibrarySync(context, httpClient, attachmentStore, blobStore, prefs));
    // Then the blast request carrying the edition snapshot request.
    addChild(new BlastSyncNode(headerBuilder.build(), context, httpClient, attachmentStore, blobStore));
  }

}
