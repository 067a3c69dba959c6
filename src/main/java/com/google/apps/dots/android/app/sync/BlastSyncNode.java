/*
 * Sends one prebuilt sync request header and then applies the server's answers. syncSelf creates a
 * SyncResponseHandler for the header and queues two children in order: ExecuteRequestNode runs the
 * request through the handler, then ProcessResponseNode, weighted by a guess at the response work,
 * queues one response node per known request type, followed by a done node and a close node. These
 * nodes share the handler field, which onCancel aborts and clears.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.protos.dots.DotsSync;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ApiRequest;

import org.apache.http.client.HttpClient;

/**
 * Syncs a SyncRequestHeader, which may specify one or more requests.
 */
public class BlastSyncNode extends BaseSyncNode {
  private final Context context;
  private final HttpClient client;
  private final DotsSync.SyncRequestHeader requestHeader;
  private SyncResponseHandler handler;
  private final AttachmentStore attachmentStore;
  private final BlobStore blobStore;

  public BlastSyncNode(DotsSync.SyncRequestHeader requestHeader, Context context,
      HttpClient client, AttachmentStore attachmentStore, BlobStore blobStore) {
    this.requestHeader = requestHeader;
    // Keeps the application context rather than the caller's, and passes it on to the response
    // nodes.
    this.context = context.getApplicationContext();
    this.client = client;
    this.attachmentStore = attachmentStore;
    this.blobStore = blobStore;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    handler = new SyncResponseHandler(requestHeader);
    addChild(new ExecuteRequestNode());
    // ExecuteRequestNode keeps the default weight 1, so this value sets how progress is split
    // between sending and processing.
    float processNodeWeight = guessProcessNodeWeight();
    addChild(processNodeWeight, new ProcessResponseNode());
    return super.syncSelf();
  }

  @Override
  protected void onCancel() {
    // handler is still null when cancel comes before syncSelf has run; nulling it after the abort
    // keeps a second cancel from aborting again.
    if (handler != null) {
      handler.abortConnection();
      handler = null;
    }
  }

  /**
   * Returns a guess at the relative weight of the ProcessResponseNode by looking at the
   * request types in the specified SyncRequestHeader.
   */
  private float guessProcessNodeWeight() {
    // Starts at 1 and adds a cost per request; types not listed add nothing. Example: a handshake,
    // an analytics request and an edition snapshot request with snapshot id 0 give 1 + 1 + 2 + 4 =
    // 8.
    float weight = 1;
    for (ApiRequest apiRequest: requestHeader.getApiRequestList()) {
      if (apiRequest.hasHandshakeRequest()) {
        weight += 1;
      } else if (apiRequest.hasAnalyticsRequest()) {
        weight += 2;
      } else if (apiRequest.hasLibraryRequest()) {
        weight += 1;
      } else if (apiRequest.hasAttachmentRequest()) {
        weight += 1;
      } else if (apiRequest.hasEditionSnapshotRequest()) {
        long snapshotId = apiRequest.getEditionSnapshotRequest().getSnapshotId();
        if (snapshotId == 0) {
          weight += 4;
        } else {
          weight += 1;
        }
      } else if (apiRequest.hasReadingPositionRequest()) {
        weight += 1;
      } else if (apiRequest.hasSavedPostsRequest()) {
        weight += 1;
      } else if (apiRequest.hasPreferredSectionRequest()) {
        weight += 1;
      }
    }
    return weight;
  }

  /**
   * Executes the SyncRequest through the response handler.
   */
  private class ExecuteRequestNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      handler.execute(client);
      // Returns itself as the question node; having no children, it is already finished by the
      // time BaseSyncNode.sync passes it up.
      return this;
    }
  }

  /**
   * Processes a SyncResponse given a SyncRequest.
   */
  private class ProcessResponseNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // If the handler is not ready, no children are queued and the node finishes without applying
      // any response.
      if (handler.isReady()) {
        // Response nodes are queued in the header's request order, one per request of a known
        // type.
        for (ApiRequest apiRequest : requestHeader.getApiRequestList()) {
          if (apiRequest.hasHandshakeRequest()) {
            addChild(new HandshakeSyncResponseNode(context, handler, apiRequest
                .getHandshakeRequest().getContext()));
          } else if (apiRequest.hasLibraryRequest()) {
            addChild(new LibrarySyncResponseNode(context, handler, apiRequest
                .getLibraryRequest().getContext()));
          } else if (apiRequest.hasEditionSnapshotRequest()) {
            addChild(new EditionSyncResponseNode(context, blobStore, handler, apiRequest
                .getEditionSnapshotRequest().getContext()));
          } else if (apiRequest.hasAttachmentRequest()) {
            addChild(new AttachmentSyncResponseNode(attachmentStore, handler, apiRequest
                .getAttachmentRequest().getContext()));
          } else if (apiRequest.hasReadingPositionRequest()) {
            addChild(new ReadingPositionSyncResponseNode(context, handler, apiRequest
                .getReadingPositionRequest().getContext()));
          } else if (apiRequest.hasAnalyticsRequest()) {
            addChild(new AnalyticsSyncResponseNode(context, handler, apiRequest
                .getAnalyticsRequest().getContext()));
          } else if (apiRequest.hasSavedPostsRequest()) {
            addChild(new SavedPostsSyncResponseNode(context, handler, apiRequest
                .getSavedPostsRequest().getContext()));
          } else if (apiRequest.hasPreferredSectionRequest()) {
            addChild(new PreferredSectionSyncResponseNode(context, handler, apiRequest
                .getPreferredSectionRequest().getContext()));
          }
        }
        // Queued after every response node, so the handler is closed only once all response nodes
        // have run.
        addChild(new DoneSyncResponseNode(handler));
        addChild(new CloseHandlerNode(handler));
      }
      return super.syncSelf();
    }
  }
}
