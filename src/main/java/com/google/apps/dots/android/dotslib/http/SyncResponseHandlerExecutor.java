/*
 * Batches API requests into one sync request header, storing with each request its callback and
 * the response type expected back, in the order they were added. execute may run once, and only
 * after at least one request was added. doInBackground then sends the header through a
 * SyncResponseHandler and pairs each streamed response with the oldest pending callback, checking
 * that the response type matches. OK results go to onSuccess and other results to onException. Any
 * exception fails the current callback and all pending ones. finishedRunnable runs after success
 * or failure, but a cancelled task returns before it.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ApiRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.BlacklistRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Result;

import java.util.List;

import org.apache.http.HttpStatus;

/**
 * QueueTask which builds and executes one or more SyncRequestHeaders in the background. Results are
 * returned via SyncResponseData objects via provided callbacks.
 */
public class SyncResponseHandlerExecutor extends QueueTask {

  /**
   * Gains one ApiRequest per add call; built only in doInBackground.
   */
  private final SyncRequestHeader.Builder requestHeader;
  /**
   * Kept in step with callbacks: index i of both lists belongs to the i-th request added.
   */
  private final List<ResponseType> responseTypes;
  private final List<DotsCallback<SyncResponseData>> callbacks;

  private boolean isExecuted;
  private Runnable finishedRunnable;
  /**
   * Type expected for the response now being handled; set by getNextCallback.
   */
  private ResponseType currentRequestType;

  public SyncResponseHandlerExecutor(SyncRequestHeader.Builder requestHeader) {
    super(DotsAsyncTask.Queue.NETWORK_API);
    this.requestHeader = requestHeader;
    responseTypes = Lists.newArrayList();
    callbacks = Lists.newArrayList();
  }

  public void setFinishedRunnable(Runnable finishedRunnable) {
    this.finishedRunnable = finishedRunnable;
  }

  /**
   * Each add method appends the request, its callback and its expected type together, and all of
   * them fail once execute has been called.
   */
  public void addEditionSearchRequest(EditionSearchRequest request,
      DotsCallback<SyncResponseData> responseCallback) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(responseCallback);
    Preconditions.checkState(!isExecuted);
    requestHeader.addApiRequest(ApiRequest.newBuilder().setEditionSearchRequest(request).build());
    callbacks.add(responseCallback);
    responseTypes.add(ResponseType.EDITION_SEARCH);
  }

  /**
   * Add a live content request to be executed.
   */
  public void addLiveContentRequest(LiveContentRequest request,
      DotsCallback<SyncResponseData> responseCallback) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(responseCallback);
    Preconditions.checkState(!isExecuted);
    requestHeader.addApiRequest(ApiRequest.newBuilder().setLiveContentRequest(request).build());
    callbacks.add(responseCallback);
    responseTypes.add(ResponseType.LIVE_CONTENT);
  }

  public void addBlacklistRequest(BlacklistRequest request, DotsCallback<SyncResponseData> responseCallback) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(responseCallback);
    Preconditions.checkState(!isExecuted);
    requestHeader.addApiRequest(ApiRequest.newBuilder().setBlacklistRequest(request)
        .build());
    callbacks.add(responseCallback);
    responseTypes.add(ResponseType.BLACKLIST);
  }

  @Override
  public void execute(AsyncHelper asyncer) {
    // Requires at least one added request; a second execute fails the isExecuted check.
    Preconditions.checkState(!callbacks.isEmpty());
    Preconditions.checkState(!isExecuted);
    isExecuted = true;
    super.execute(asyncer);
  }

  /**
   * Removes the head of both lists; the lists must not be empty.
   */
  private DotsCallback<SyncResponseData> getNextCallback() {
    currentRequestType = responseTypes.remove(0);
    return callbacks.remove(0);
  }

  @Override
  protected void doInBackground() {
    SyncResponseHandler responseHandler = new SyncResponseHandler(requestHeader.build());
    // Taken before the request is sent, so the catch block can also notify this callback when the
    // request itself fails.
    DotsCallback<SyncResponseData> responseCallback = getNextCallback();
    SyncResponseData responseData;
    try {
      responseHandler.execute(DotsDepend.httpClient());
      // execute() returns once the response is handled; only a response with content leaves the
      // handler ready, so one still not ready had no content (204).
      if (!responseHandler.isReady()) {
        // Cancellation is checked first, so a cancelled task returns quietly instead of reporting
        // no content.
        if (checkCanceled(responseHandler)) {
          return;
        }
        throw new HttpSyncException("No content", HttpStatus.SC_NO_CONTENT);
      }
      // Read until we hit the end (will return null) or are cancelled.
      responseData = responseHandler.nextResponse();
      while (responseData != null) {
        if (checkCanceled(responseHandler)) {
          return;
        }
        // Responses must arrive in the order requests were added; a mismatch throws
        // IllegalStateException, which is handled by the catch below.
        Preconditions.checkState(currentRequestType == responseData.getResponseType());
        if (responseData.getResult() == Result.OK) {
          // The callback has to consume the response's items before returning, because the next
          // nextResponse reads from the same stream.
          responseCallback.onSuccess(responseData);
        } else {
          responseCallback.onException(new BlastApiException(responseData));
        }
        responseData = responseHandler.nextResponse();
        // The next callback is taken only when another response has arrived, so after the loop
        // responseCallback still refers to the last one handled.
        if (responseData != null) {
          responseCallback = getNextCallback();
        }
      }
    } catch (Exception e) {
      // Failures come back as exceptions, or if the next request in the queue isn't what was
      // expected.
      responseHandler.abortConnection();
      // Starts with the current callback and then drains the pending ones; with three requests
      // failing on the first, all three get onException.
      for (; responseCallback != null; responseCallback = callbacks.isEmpty() ? null : getNextCallback()) {
        responseCallback.onException(e);
      }
    }
    if (finishedRunnable != null) {
      finishedRunnable.run();
    }
  }

  /**
   * Aborting drops the open stream so no more responses are read.
   */
  private boolean checkCanceled(SyncResponseHandler responseHandler) {
    if (isCancelled()) {
      responseHandler.abortConnection();
      return true;
    }
    return false;
  }
}
