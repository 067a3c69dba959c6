/*
 * Syncs one edition by queuing child nodes. First comes a blobstore space check against a capacity
 * chosen by device type. Next, a BlastSyncNode sends one request header holding handshake, edition
 * snapshot and, if preferences enable it, reading-position requests. Last, when syncRequiredImages
 * is set, a BlastAttachmentSync fetches this edition's images.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobstoreCapacity;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsSync;

import org.apache.http.client.HttpClient;

/**
 * Download latest content for an edition.
 */
public class EditionContentSync extends BaseSyncNode {
  private final Context context;
  private final HttpClient client;
  private final AttachmentStore attachStore;
  private final BlobStore blobStore;
  private final LocalPreferences prefs;
  private final String appId;
  private final boolean syncRequiredImages;

  public EditionContentSync(Context context, HttpClient client, AttachmentStore attachStore,
      BlobStore blobStore, LocalPreferences prefs, String appId,
      boolean syncRequiredImages) {
    this.context = context;
    this.client = client;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
    this.prefs = prefs;
    this.appId = appId;
    this.syncRequiredImages = syncRequiredImages;
    // Status updates are enabled for every edition sync outside the magazines app, and inside it
    // only when required images are synced too.
    if (syncRequiredImages || !AndroidUtil.isMagazinesFromContext(context)) {
      enableStatusUpdates(null, null, false, appId);
    }
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // The space check is the first child queued, ahead of the network download.
    addChild(new CheckBlobstoreSpaceNode(context, attachStore, blobStore, prefs,
        getBlobstoreCapacity(context), true));

    DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader(context);

    DotsSync.SyncRequestHeader.HandshakeRequest handshakeRequest =
        SyncNodes.makeHandshakeRequest(context);
    headerBuilder.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setHandshakeRequest(handshakeRequest));

    DotsSync.SyncRequestHeader.EditionSnapshotRequest editionSnapshotRequest =
        SyncNodes.makeEditionSnapshotRequest(context, appId);
    headerBuilder.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setEditionSnapshotRequest(editionSnapshotRequest));

    if (prefs.useReadingPositionSync()) {
      DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest =
          SyncNodes.makeReadingPositionRequest(context);
      headerBuilder.addApiRequest(
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
              .setReadingPositionRequest(readingPositionRequest));
    }

    // buildPartial builds the header without checking that required protobuf fields are set.
    addChild(1.0f, new BlastSyncNode(headerBuilder.buildPartial(), context, client, attachStore,
        blobStore));

    // Download the required edition images.
    if (syncRequiredImages) {
      // The image download is limited to this one app id and is queued after the content sync with
      // a different addChild weight.
      addChild(999.0f,
          new BlastAttachmentSync(context, client, attachStore, blobStore, ImmutableList.of(appId),
              false));
    }

    return super.syncSelf();
  }

  /**
   * Caps storage at 10 editions. The minimum free capacity is 100 for magazines on a phone, 300
   * for magazines on other devices, and 50 outside magazines on any device.
   */
  public static BlobstoreCapacity getBlobstoreCapacity(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    boolean isPhone =
        AndroidUtil.getDeviceCategory(context) == DeviceCategory.PHONE;

    int maxEditions = 10;
    int minFreeCapacity;
    if (isMagazines) {
      minFreeCapacity = isPhone ? 100 : 300;
    } else {
      minFreeCapacity = 50;
    }
    return new BlobstoreCapacity(maxEditions, minFreeCapacity);
  }
}
