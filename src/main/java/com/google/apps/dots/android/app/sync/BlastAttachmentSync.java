/*
 * Gathers the attachments a list of apps still needs and fetches them all in one blast request.
 * syncSelf queues one AddMissingAttachmentNode per app and then a single MakeBlastNode.
 * BaseSyncNode runs children strictly in queue order, so every per-app node has filled the shared
 * attachments list before MakeBlastNode reads it. MakeBlastNode weighs 25 per app against 1 for
 * each app node, so with 3 apps it is 75 of 78 total weight.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync;

import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Syncs the missing ContentAttachments of the given apps in a single blast request.
 */
public class BlastAttachmentSync extends BaseSyncNode {
  private final Context context;

  private final HttpClient client;
  private final AttachmentStore attachmentStore;
  private final BlobStore blobStore;
  private final List<String> appIds;
  /**
   * Shared by the inner nodes: each AddMissingAttachmentNode fills it and MakeBlastNode drains it.
   */
  private final List<AttachmentInfo> attachments = Lists.newLinkedList();
  private final boolean allowPostAttachmentSyncing;
  private final LocalPreferences prefs;

  public BlastAttachmentSync(Context context, HttpClient client, AttachmentStore attachmentStore,
      BlobStore blobStore, List<String> appIds, boolean allowPostAttachmentSyncing) {
    this.context = context;
    this.client = client;
    this.attachmentStore = attachmentStore;
    this.blobStore = blobStore;
    this.appIds = appIds;
    this.allowPostAttachmentSyncing = allowPostAttachmentSyncing;
    this.prefs = DotsDepend.getInstance(LocalPreferences.class);
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    for (String appId : appIds) {
      // Posts' images are synced only when the caller allows it and this app's preference is
      // SYNC_ALL_IMAGES.
      boolean syncAllImages = allowPostAttachmentSyncing
          && prefs.getImageSyncMode(appId) == LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
      addChild(new AddMissingAttachmentNode(appId, syncAllImages));
    }
    // Weight the makeBlast node 25x the combined AddMissingAttachmentNodes
    addChild(appIds.size() * 25, new MakeBlastNode());
    return super.syncSelf();
  }

  private class AddMissingAttachmentNode extends BaseSyncNode {
    private final String appId;
    private final boolean syncPostsAttachments;

    AddMissingAttachmentNode(String appId, boolean syncPostsAttachments) {
      this.appId = appId;
      this.syncPostsAttachments = syncPostsAttachments;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      AttachmentUtil util = new AttachmentUtil(blobStore, attachmentStore);
      // Hands the outer class's shared list to the util, so this app's missing attachments land
      // where MakeBlastNode will read them.
      util.populateAttachmentsNeedingSyncing(context, appId, syncPostsAttachments, attachments);
      return super.syncSelf();
    }
  }

  private class MakeBlastNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // With no missing attachments, no request is built and no child is added, so this node
      // finishes on this step.
      if (!attachments.isEmpty()) {
        DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader(context);
        for (AttachmentInfo info : attachments) {
          requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
              .setAttachmentRequest(SyncNodes.makeAttachmentRequest(info)).build());
        }
        attachments.clear();
        // The entries were copied into the header and the shared list emptied; buildPartial builds
        // the protobuf header without checking required fields.
        addChild(new BlastSyncNode(requestHeader.buildPartial(), context, client, attachmentStore,
            blobStore));
      }
      return super.syncSelf();
    }
  }
}
