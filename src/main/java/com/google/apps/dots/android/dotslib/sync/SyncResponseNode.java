/*
 * Lets a sync node take its next response from a SyncResponseHandler and pass it to
 * processResponse, which subclasses implement. A response whose request context differs from this
 * node's, or whose result is not OK, is logged and consumed without processing; a missing response
 * is only logged. After processing, a child node is added to consume the response data. Read
 * errors become sync exceptions that SyncProcessorQueue maps to result codes.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * A {@link BaseSyncNode} that simplifies processing a {@link SyncResponseData} received through a
 * {@link SyncResponseHandler}.
 */
public abstract class SyncResponseNode extends BaseSyncNode {
  protected final SyncResponseHandler handler;
  protected final String requestContext;

  public SyncResponseNode(SyncResponseHandler handler, String requestContext) {
    this.handler = handler;
    this.requestContext = requestContext;
  }

  public abstract void processResponse(SyncResponseData responseData) throws IOException;

  @Override
  protected SyncNode syncSelf() throws SyncException {
    try {
      // Takes the next response from the shared handler, whichever request it belongs to.
      SyncResponseData responseData = handler.nextResponse();
      if (responseData == null) {
        if (requestContext != null) {
          logd().w("No response for context: " + requestContext);
        }
        return super.syncSelf();
      }
      // Objects.equal counts two nulls as equal, so a node with no context accepts a response that
      // has none.
      if (!Objects.equal(requestContext, responseData.getRequestContext())) {
        logd().w("Unmatched requestContext: %s with response context: %s", requestContext,
            responseData.getRequestContext());
        // Consumed so the handler moves past this response's data.
        responseData.consume();
        return super.syncSelf();
      }
      if (responseData.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
        logd().w("Response data error: " + responseData.getResult() + " for context: " +
            requestContext);
        responseData.consume();
        return super.syncSelf();
      }
      processResponse(responseData);
      // The response is consumed by this child node rather than here, after processResponse has
      // returned.
      addChild(new ConsumeResponseNode(responseData));
      return super.syncSelf();
    } catch (NoSpaceLeftException nsle) {
      // Wrapped as a plain SyncException so SyncProcessorQueue sees a NoSpaceLeftException cause
      // and uses RESULT_NO_SPACE.
      throw new SyncException(nsle);
    } catch (IOException e) {
      // ParsingSyncException maps to RESULT_NETWORK_ERROR in SyncProcessorQueue.
      throw new ParsingSyncException("Failed parse sync response.", e);
    }
  }

  /**
   * An inner class so its log message can read the outer node's requestContext.
   */
  private class ConsumeResponseNode extends BaseSyncNode {
    private final SyncResponseData responseData;

    public ConsumeResponseNode(SyncResponseData responseData) {
      this.responseData = responseData;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      try {
        responseData.consume();
        return super.syncSelf();
      } catch (IOException e) {
        logd().w("Error processing sync response for context: " + SyncResponseNode.this.requestContext);
        // In SyncProcessorQueue a plain SyncException gives RESULT_ERROR.
        throw new SyncException(e);
      }
    }
  }
}
