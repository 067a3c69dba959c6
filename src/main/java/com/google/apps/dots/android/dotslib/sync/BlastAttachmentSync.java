/*
 * Gathers the attachments that still need syncing for a list of apps and sends them to the server
 * in one batched request. syncSelf queues one collector node per app and then a single builder
 * node. Children run one at a time in the order they were added, so every collector has appended
 * to the shared attachments list before the builder reads it. The builder turns the list into one
 * request header and queues a BlastSyncNode to send it.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync;

import java.util.List;

/**
 * Collects attachments which need syncing and then syncs them.
 */
public class BlastAttachmentSync extends BaseSyncNode {

  /**
   * Shared by the inner nodes: each AddMissingAttachmentNode appends to it, and MakeBlastNode
   * later reads and empties it.
   */
  private final List<AttachmentInfo> attachments = Lists.newLinkedList();
  private final List<String> appIds;
  private final boolean allowPostAttachmentSyncing;
  private final Context context;

  public BlastAttachmentSync(Context context, List<String> appIds, boolean allowPostAttachmentSyncing) {
    this.context = context;
    this.appIds = appIds;
    this.allowPostAttachmentSyncing = allowPostAttachmentSyncing;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Add children which add the attachments needing syncing to the attachments it holds.
    for (String appId : appIds) {
      // Post attachments are included only when the caller allows them and this app's image mode
      // is SYNC_ALL_IMAGES.
      boolean syncPostsAttachments = allowPostAttachmentSyncing &&
          DotsDepend.prefs().getImageSyncMode(appId) == LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
      addChild(new AddMissingAttachmentNode(appId, syncPostsAttachments));
    }
    // Add one child which then makes the sync node.
    addChild(appIds.size() * MakeBlastNode.WEIGHT_PER_APP, new MakeBlastNode());
    // The builder is queued last so it runs after all collectors. Its weight is 25 per app, so 3
    // apps give 75 against the default weight of 1 for each collector, and no apps give 0.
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
      AttachmentUtil.populateAttachmentsNeedingSyncing(context, appId, syncPostsAttachments, attachments);
      return super.syncSelf();
    }
  }

  private class MakeBlastNode extends BaseSyncNode {

    public static final float WEIGHT_PER_APP = 25;

    /**
     * Builds a sync request for the collected attachments and adds a node which sends it.
     */
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // With nothing collected, no request is built and this node finishes at once.
      if (!attachments.isEmpty()) {
        DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
        for (AttachmentInfo attachment : attachments) {
          requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
              .setAttachmentRequest(SyncNodes.makeAttachmentRequest(attachment)).build());
        }
        // Emptied once copied into the header, so a later build only sees attachments collected
        // after this one.
        attachments.clear();
        addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
      }
      return super.syncSelf();
    }
  }
}
