/*
 * A sync node that, when run, pulls one response from its SyncResponseHandler and passes it to the
 * subclass's processResponse only if its request context matches this node's and its result is OK.
 * A missing response is logged and skipped; an unmatched or failed one is logged, consumed at once
 * and skipped, and in each case the node then carries on as a plain BaseSyncNode. Failures are
 * rethrown as sync exceptions that SyncProcessorQueue maps to result codes.
 */
package com.google.apps.dots.android.app.sync;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.NoSpaceLeftException;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/** Takes the next response from a handler, processes it and then consumes it. */
public abstract class SyncResponseNode extends BaseSyncNode {

  /**
   * Child node that consumes the response only when it is itself synced, then carries on as a
   * plain BaseSyncNode.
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
      } catch (IOException e) {
        logd().w("Error processing sync response for context: " + requestContext);
        // A consume failure surfaces as a plain SyncException, handled by SyncProcessorQueue's
        // generic SyncException branch.
        throw new SyncException(e);
      }
      return super.syncSelf();
    }
  }

  protected final SyncResponseHandler handler;
  protected final String requestContext;

  public SyncResponseNode(
      SyncResponseHandler handler, String requestContext) {
    this.handler = handler;
    this.requestContext = requestContext;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    SyncNode result;
    try {
      SyncResponseData responseData = handler.nextResponse();
      if (responseData == null) {
        // A missing response is logged only when a context was expected; either way nothing is
        // consumed.
        if (requestContext != null) {
          logd().w("No response for context: " + requestContext);
        }
        result = super.syncSelf();
      } else if (!Objects.equal(requestContext, responseData.getRequestContext())) {
        logd().w("Unmatched requestContext: %s with response context: %s",
            requestContext, responseData.getRequestContext());
        responseData.consume();
        result = super.syncSelf();
      } else if (responseData.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
        logd().w("Response data error: " + responseData.getResult() + " for context: "
            + requestContext);
        responseData.consume();
        result = super.syncSelf();
      } else { // SyncResponseHeader.Result.OK
        // processResponse runs now, while consumption is handed to a ConsumeResponseNode child
        // rather than done inline.
        processResponse(responseData);
        // After processing, consumes the response.
        addChild(new ConsumeResponseNode(responseData));
        result = super.syncSelf();
      }
    } catch (NoSpaceLeftException nsle) {
      // Wrapping keeps NoSpaceLeftException as the cause, which SyncProcessorQueue checks to
      // choose a separate result code.
      throw new SyncException(nsle);
    } catch (IOException e) {
      // Any other I/O error, from reading, processing or consuming, becomes a
      // ParsingSyncException.
      throw new ParsingSyncException("Failed parse sync response.", e);
    }
    return result;
  }

  /**
   * Called only for a response whose context matches and whose result is OK; an IOException it
   * throws becomes a ParsingSyncException.
   */
  public abstract void processResponse(SyncResponseData responseData) throws IOException;
}
