/*
 * Builds the library sync as three children in this order. The first is a blobstore space check.
 * The second is one BlastSyncNode whose header bundles a handshake request, a library request, a
 * preferred-section request when not running as Magazines, and a reading-position request when
 * that preference is on. The third is a node that sets the "needsSync" preference to false.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.protos.dots.DotsSync;

public class LibrarySync extends BaseSyncNode {
  public static final BlobstoreCapacity LIBRARY_BLOBSTORE_CAPACITY = new BlobstoreCapacity(20, 5);

  private final Context context;

  public LibrarySync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    addChild(new CheckBlobstoreSpaceNode(context, LIBRARY_BLOBSTORE_CAPACITY, true));

    // Handshake
    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.HandshakeRequest handshakeRequest = SyncNodes
        .makeHandshakeRequest(context);
    // Handshake and library requests are always included; the next two depend on runtime settings.
    requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setHandshakeRequest(handshakeRequest));

    // Library
    DotsSync.SyncRequestHeader.LibraryRequest libraryRequest =
        SyncNodes.makeLibraryRequest(context);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setLibraryRequest(libraryRequest));
    // Preferred Section
    if (!DotsDepend.isMagazines()) {
      DotsSync.SyncRequestHeader.PreferredSectionRequest preferredSectionRequest =
          SyncNodes.makePreferredSectionRequest(context);
      requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPreferredSectionRequest(preferredSectionRequest));
    }

    // Reading Position
    if (DotsDepend.prefs().useReadingPositionSync()) {
      DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest =
          SyncNodes.makeReadingPositionRequest(context);
      requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setReadingPositionRequest(readingPositionRequest));
    }
    // Blast it
    addChild(new BlastSyncNode(requestHeader.buildPartial(), context));

    // Clear the needs-sync flag afterwards
    addChild(new UpdateNeedsSyncNode());

    return super.syncSelf();
  }

  private class UpdateNeedsSyncNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Writes false under the "needsSync" key; this node is added after the blast node.
      DotsDepend.prefs().setBoolean("needsSync", false);
      return super.syncSelf();
    }
  }
}
