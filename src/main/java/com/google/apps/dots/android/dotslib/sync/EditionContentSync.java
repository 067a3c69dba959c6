/*
 * Builds the work needed to read one edition offline. Each run queues a blobstore space check,
 * then one batched request holding a handshake, an edition snapshot, an optional reading-position
 * request and, outside Magazines, two post read-state requests. Required images follow as a
 * separate attachment sync when requested.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsSync;

/**
 * Sync content of the edition required to read it: includes app config, sections, posts, and
 * subscriptions.
 */
public class EditionContentSync extends BaseSyncNode {
  private final Context context;
  private final String appId;
  private final boolean syncRequiredImages;

  public EditionContentSync(Context context, String appId, boolean syncRequiredImages) {
    this.context = context;
    this.appId = appId;
    this.syncRequiredImages = syncRequiredImages;
    if (syncRequiredImages || !DotsDepend.isMagazines()) {
      // If we are syncing required images, utilize this to show status.
      // If this is not Magazines, also utilize this to show status.
      enableStatusUpdates(null, null, false, appId);
    }
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // The space check is queued first, using the per-device capacity from getBlobstoreCapacity.
    addChild(new CheckBlobstoreSpaceNode(context, getBlobstoreCapacity(context), true));
    DotsSync.SyncRequestHeader.Builder builder = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.HandshakeRequest request = SyncNodes.makeHandshakeRequest(context);
    builder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setHandshakeRequest(request));
    DotsSync.SyncRequestHeader.EditionSnapshotRequest editionRequest =
        SyncNodes.makeEditionSnapshotRequest(context, appId);
    builder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setEditionSnapshotRequest(editionRequest));
    // Reading-position sync is included only when the preference enables it.
    if (DotsDepend.prefs().useReadingPositionSync()) {
      DotsSync.SyncRequestHeader.ReadingPositionRequest readingPosRequest =
          SyncNodes.makeReadingPositionRequest(context);
      builder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setReadingPositionRequest(readingPosRequest));
    }
    if (!DotsDepend.isMagazines()) {
      builder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setPostReadStateRequest(
          SyncNodes.makePostReadStateRequestForApp(appId)));
      builder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setPostReadStateRequest(
          SyncNodes.makePostReadStateRequestForUpsert()));
    }
    // buildPartial builds without checking required fields.
    DotsSync.SyncRequestHeader fullRequest = builder.buildPartial();
    addChild(1.0F, new BlastSyncNode(fullRequest, context));
    if (syncRequiredImages) {
      // Images are synced only for this one app id.
      addChild(999.0F, new BlastAttachmentSync(context, ImmutableList.of(appId), false));
    }

    return super.syncSelf();
  }

  public static BlobstoreCapacity getBlobstoreCapacity(Context context) {
    boolean isMagazines = DotsDepend.isMagazines();
    boolean isPhone = AndroidUtil.getDeviceCategory(context) == DeviceCategory.PHONE;
    // Magazines gets 100 on a phone and 300 on other devices, while everything else gets 50; for
    // example, a Magazines tablet gets BlobstoreCapacity(10, 300).
    return new BlobstoreCapacity(10, isMagazines ? (isPhone ? 100 : 300) : 50);
  }
}
