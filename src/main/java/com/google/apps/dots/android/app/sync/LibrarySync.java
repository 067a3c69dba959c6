/*
 * Builds one batched library sync request and queues the work as child nodes of this sync node: a
 * blobstore space check, a blast sync that carries the request header, and a node that clears the
 * "needsSync" preference. The header always carries a handshake request and a library request. A
 * preferred-section request is added only when the context is not the magazines app, and a
 * reading-position request only when the preference enables it. The constructor stores its
 * arguments and syncSelf passes them to the child nodes.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobstoreCapacity;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.protos.dots.DotsSync;

import org.apache.http.client.HttpClient;

public class LibrarySync extends BaseSyncNode {
  /**
   * Limits handed to CheckBlobstoreSpaceNode, which is added first in syncSelf before any request
   * is built.
   */
  public static final BlobstoreCapacity LIBRARY_BLOBSTORE_CAPACITY =
      new BlobstoreCapacity(20, 5);


  private final Context context;
  private final HttpClient client;
  private final AttachmentStore attachStore;
  private final BlobStore blobStore;
  private final LocalPreferences prefs;


  public LibrarySync(Context context, HttpClient client,
      AttachmentStore attachStore, BlobStore blobStore, LocalPreferences prefs) {
    this.context = context;
    this.client = client;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
    this.prefs = prefs;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Make sure there is enough blobstore space before attempting to sync.
    addChild(new CheckBlobstoreSpaceNode(context, attachStore, blobStore, prefs,
        LIBRARY_BLOBSTORE_CAPACITY, true));

    // Each addApiRequest below appends one ApiRequest that wraps exactly one sub-request, so the
    // header lists the requests in the order they are added.
    DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader(context);

    DotsSync.SyncRequestHeader.HandshakeRequest handshakeRequest =
        SyncNodes.makeHandshakeRequest(context);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setHandshakeRequest(handshakeRequest));

    DotsSync.SyncRequestHeader.LibraryRequest libraryRequest =
        SyncNodes.makeLibraryRequest(context);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setLibraryRequest(libraryRequest));

    // Magazines builds send no preferred-section request, so their header holds two or three
    // requests instead of three or four.
    if (!AndroidUtil.isMagazinesFromContext(context)) {
      DotsSync.SyncRequestHeader.PreferredSectionRequest preferredSectionRequest = SyncNodes
          .makePreferredSectionRequest(context);
      requestHeader.addApiRequest(
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPreferredSectionRequest(preferredSectionRequest));
    }

    if (prefs.useReadingPositionSync()) {
      // Request cross-device reading position syncing every time.
      DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest = SyncNodes
          .makeReadingPositionRequest(context);
          requestHeader.addApiRequest(
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setReadingPositionRequest(readingPositionRequest));
    }

    // buildPartial builds the header without the protobuf check for missing required fields, so an
    // incomplete header does not throw here.
    addChild(new BlastSyncNode(
        requestHeader.buildPartial(),
        context, client, attachStore, blobStore));

    // Update prefs after we've successfully completed the BlastSync
    addChild(new UpdateNeedsSyncNode());
    // The children above are only queued at this point; the base class handles them and decides
    // what syncSelf returns.
    return super.syncSelf();
  }

  /**
   * Child node that sets "needsSync" to false. It reads LocalPreferences through DotsDepend
   * instead of the prefs field of the outer class.
   */
  private class UpdateNeedsSyncNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      DotsDepend.getInstance(LocalPreferences.class).setBoolean("needsSync", false);
      return super.syncSelf();
    }
  }
}
