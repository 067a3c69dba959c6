/*
 * Sends one batched sync request and processes the response. syncSelf creates the response handler
 * and queues two children that run in order. The first executes the HTTP request through the
 * handler. The second is weighted by a guess at the processing cost and queues one response node
 * per API request, then a done node and a close node, all sharing that handler. Cancelling aborts
 * the handler's connection.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.protos.dots.DotsSync;

/**
 * Sends a SyncRequest to the server and then processes the SyncResponse.
 */
public class BlastSyncNode extends BaseSyncNode {

  private final DotsSync.SyncRequestHeader requestHeader;

  /**
   * Created in syncSelf and shared by the inner nodes; it is null before syncSelf and after a
   * cancel.
   */
  private SyncResponseHandler handler;

  private final Context context;

  public BlastSyncNode(DotsSync.SyncRequestHeader requestHeader, Context context) {
    this.requestHeader = requestHeader;
    // Only the application context is kept.
    this.context = context.getApplicationContext();
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    handler =  new SyncResponseHandler(requestHeader);
    addChild(new ExecuteRequestNode());
    // Execution keeps the default weight of 1, so progress is mostly driven by response
    // processing.
    float processNodeWeight = guessProcessNodeWeight();
    addChild(processNodeWeight, new ProcessResponseNode());
    return super.syncSelf();
  }

  @Override
  protected void onCancel() {
    // A cancel that comes before syncSelf finds no handler to abort.
    if (handler != null) {
      handler.abortConnection();
      handler = null;
    }
  }

  /**
   * Starts at 1 and adds a cost per request: 2 for analytics, 4 for an edition snapshot request
   * whose snapshot id is 0, 1 for any other listed kind, and nothing for unlisted kinds. For
   * example, a handshake, an edition request with id 0 and two attachment requests give 1 + 1 + 4
   * + 1 + 1 = 8.
   */
  private float guessProcessNodeWeight() {
    float weight = 1;
    for (DotsSync.SyncRequestHeader.ApiRequest apiRequest : requestHeader.getApiRequestList()) {
      if (apiRequest.hasHandshakeRequest()) {
        weight += 1;
      } else if (apiRequest.hasAnalyticsRequest()) {
        weight += 2;
      } else if (apiRequest.hasLibraryRequest()) {
        weight += 1;
      } else if (apiRequest.hasAttachmentRequest()) {
        weight += 1;
      } else if (apiRequest.hasEditionSnapshotRequest()) {
        // A request without a snapshot id weighs more than one based on an existing snapshot.
        weight +=
            (apiRequest.getEditionSnapshotRequest().getSnapshotId() == 0)
                ? 4
                : 1;
      } else if (apiRequest.hasReadingPositionRequest()) {
        weight += 1;
      } else if (apiRequest.hasSavedPostsRequest()) {
        weight += 1;
      } else if (apiRequest.hasPreferredSectionRequest()) {
        weight += 1;
      } else if (apiRequest.hasPostReadStateRequest()) {
        weight += 1;
      }
    }
    return weight;
  }

  private class ProcessResponseNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Runs after ExecuteRequestNode. If the handler is not ready, no children are added and this
      // node finishes without processing anything.
      if (handler.isReady()) {
        // Response nodes follow the order of the requests in the header; requests of other kinds
        // get no node.
        for (DotsSync.SyncRequestHeader.ApiRequest apiRequest : requestHeader.getApiRequestList()) {
          if (apiRequest.hasHandshakeRequest()) {
            addChild(new HandshakeSyncResponseNode(context, handler,
                apiRequest.getHandshakeRequest().getContext()));
          } else if (apiRequest.hasLibraryRequest()) {
            addChild(new LibrarySyncResponseNode(context, handler,
                apiRequest.getLibraryRequest().getContext()));
          } else if (apiRequest.hasEditionSnapshotRequest()) {
            addChild(new EditionSyncResponseNode(context, handler,
                apiRequest.getEditionSnapshotRequest().getContext()));
          } else if (apiRequest.hasAttachmentRequest()) {
            addChild(new AttachmentSyncResponseNode(
                handler, apiRequest.getAttachmentRequest().getContext()));
          } else if (apiRequest.hasReadingPositionRequest()) {
            addChild(new ReadingPositionSyncResponseNode(context, handler,
                apiRequest.getReadingPositionRequest().getContext()));
          } else if (apiRequest.hasAnalyticsRequest()) {
            addChild(new AnalyticsSyncResponseNode(context, handler,
                apiRequest.getAnalyticsRequest().getContext()));
          } else if (apiRequest.hasSavedPostsRequest()) {
            addChild(new SavedPostsSyncResponseNode(context, handler,
                apiRequest.getSavedPostsRequest().getContext()));
          } else if (apiRequest.hasPreferredSectionRequest()) {
            addChild(new PreferredSectionSyncResponseNode(context, handler,
                apiRequest.getPreferredSectionRequest().getContext()));
          } else if (apiRequest.hasPostReadStateRequest()) {
            addChild(new PostReadStateSyncResponseNode(
                context, handler, apiRequest.getPostReadStateRequest()));
          }
        }
        // These two are added after all response nodes, so they run last and the handler is closed
        // at the very end.
        addChild(new DoneSyncResponseNode(handler));
        addChild(new CloseHandlerNode(handler));
      }
      return super.syncSelf();
    }
  }


  private class ExecuteRequestNode extends BaseSyncNode {

    @Override
    protected SyncNode syncSelf() throws SyncException {
      handler.execute(DotsDepend.httpClient());
      return this;
    }
  }
}
