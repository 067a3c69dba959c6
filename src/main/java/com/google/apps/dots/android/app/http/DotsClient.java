/*
 * Runs Dots API calls as DotsClientCommand subclasses, each built around one HttpGet or HttpPost
 * on the shared HttpClient. A command's constructor builds the URI through DotsUris, hands the
 * request to setRequest and gives setContextForErrorUI the Context from DotsUris. handleOk turns
 * the response entity into the result, and handleNoContent supplies the result when there is no
 * content. The public async methods build a command and pass it to submit, which queues it on the
 * NETWORK_API queue; getAttachment instead runs its command on the calling thread.
 */
package com.google.apps.dots.android.app.http;

import android.content.Context;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.async.DotsCallableAndCallback;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.sync.ParsingSyncException;
import com.google.apps.dots.android.app.sync.SyncException;
import com.google.apps.dots.android.app.sync.SyncProtoData;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ProgressListener;
import com.google.apps.dots.android.app.util.Translation;
import com.google.common.base.Strings;
import com.google.common.io.InputSupplier;
import com.google.protos.dots.DotsShared.ApplicationSummaryResults;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Client for the Dots API.
 */
public class DotsClient {

  private static final Logd LOGD = Logd.get(DotsClient.class);

  /**
   * Source of every request URI and of the Context handed to commands for error UI.
   */
  private final DotsUris dotsUris;

  /**
   * Shared by every command this client creates.
   */
  private final HttpClient client;

  public DotsClient(DotsUris dotsUris, HttpClient client) {
    this.dotsUris = dotsUris;
    this.client = client;
  }

  private DotsUris getUris() {
    return dotsUris;
  }

  private Context getContext() {
    return dotsUris.getContext();
  }

  /**
   * appFamilyId may be null, which searches without a family filter; a no-content response yields
   * an empty PostSummaryResults, not null.
   */
  public Future<PostSummaryResults> asyncSearchPosts(String query, String appFamilyId,
      AsyncHelper asyncHelper, DotsCallback<PostSummaryResults> callback) {
    DotsClientCommand<PostSummaryResults> command = new SearchPostsCommand(client, query, appFamilyId);

    return submit(command, asyncHelper, callback);
  }

  /**
   * Same as the preview overload with preview false.
   */
  public Future<PostResult> asyncGetPost(String postId, AsyncHelper asyncHelper,
      DotsCallback<PostResult> callback) {
    return asyncGetPost(postId, false, asyncHelper, callback);
  }

  /**
   * GetPostCommand yields null on no content and rejects a post without a postId.
   */
  public Future<PostResult> asyncGetPost(String postId, boolean preview,
      AsyncHelper asyncHelper, DotsCallback<PostResult> callback) {
    DotsClientCommand<PostResult> command = new GetPostCommand(client, postId,
        preview);

    return submit(command, asyncHelper, callback);
  }

  /**
   * Fetches the same post URI as asyncGetPost, with preview false, but keeps the response as
   * SyncProtoData.
   */
  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(String postId,
      AsyncHelper asyncHelper, DotsCallback<SyncProtoData<PostResult>> callback) {
    return asyncGetPostSyncProtoData(postId, false, asyncHelper, callback);
  }

  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(String postId,
      boolean preview, AsyncHelper asyncHelper,
      DotsCallback<SyncProtoData<PostResult>> callback) {
    DotsClientCommand<SyncProtoData<PostResult>> command =
        new GetPostSyncProtoDataCommand(client, postId, preview);
    return submit(command, asyncHelper, callback);
  }

  public Future<ApplicationSummaryResults> asyncGetAppSummary(String appSummaryId,
      AsyncHelper asyncHelper, DotsCallback<ApplicationSummaryResults> callback) {
    DotsClientCommand<ApplicationSummaryResults> command =
        new GetAppSummaryCommand(client, appSummaryId);

    return submit(command, asyncHelper, callback);
  }

  /**
   * Runs synchronously on the caller's thread as a backend request; a SyncException is logged and
   * becomes a null return, so callers must check for null and close a non-null stream.
   */
  public InputStream getAttachment(String attachmentId, Transform transform) {
    String uri = getUris().getAttachmentUri(attachmentId, transform);
    GetResourceCommand command = new GetResourceCommand(client, uri, true);
    InputStream in = null;
    try {
      in = command.call();
    } catch (SyncException e) {
      LOGD.w("Failed to download attachment: %s", e.getMessage());
    }
    return in;
  }

  /**
   * dotsBackendRequest is passed through to setBackendRequest; the returned stream stays open and
   * belongs to whoever receives it.
   */
  public Future<InputStream> asyncGetResource(String uri, boolean dotsBackendRequest,
      AsyncHelper asyncHelper, DotsCallback<InputStream> callback) {
    DotsClientCommand<InputStream> command = new GetResourceCommand(client, uri, dotsBackendRequest);
    return submit(command, asyncHelper, callback);
  }

  /**
   * POSTs the post's serialized bytes to the posts endpoint; a no-content response fails with
   * SyncException.
   */
  public Future<SyncProtoData<PostResult>> asyncUpsertPost(Post post,
      AsyncHelper asyncHelper, DotsCallback<SyncProtoData<PostResult>> callback) {
    return submit(new UpsertPostCommand(client, post), asyncHelper, callback);
  }

  /**
   * Not supported; always throws {@link UnsupportedOperationException}.
   */
  public Future<String> asyncUpsertAttachment(String appId, String sectionId,
      InputSupplier<InputStream> inputSupplier, long contentLength, ProgressListener listener,
      String asFilename, AsyncHelper asyncHelper, DotsCallback<String> callback) {
    throw new UnsupportedOperationException();
  }

  /**
   * Both a body and a no-content response count as success, giving true.
   */
  public Future<Boolean> asyncRemoveIssueFromLibrary(String appId,
      AsyncHelper asyncHelper, DotsCallback<Boolean> callback) {
    return submit(new RemoveIssueFromLibraryCommand(client, appId), asyncHelper, callback);
  }

  /**
   * With a callback, the callable is wrapped in DotsCallableAndCallback so the callback travels
   * with the task; without one it is queued as is. A null asyncHelper submits straight to the
   * NETWORK_API queue, otherwise the helper submits it to that same queue.
   */
  private <T> Future<T> submit(Callable<T> callable, AsyncHelper asyncHelper,
      DotsCallback<T> callback) {
    if (callback != null) {
      callable = new DotsCallableAndCallback<T>(callable, callback);
    }
    Queue queue = Queue.NETWORK_API;
    return asyncHelper == null ? queue.submit(callable) : asyncHelper.submit(queue, callable);
  }

  private class SearchPostsCommand extends DotsClientCommand<PostSummaryResults> {

    public SearchPostsCommand(HttpClient client, String query, String appFamilyId) {
      super(client);
      String uri = null;
      // Only a non-null appFamilyId adds the appFamilyId parameter; the query is sent in both
      // cases.
      if (appFamilyId != null) {
        uri = getUris().getApiUri("posts", "q", query, "appFamilyId", appFamilyId);
      } else {
        uri = getUris().getApiUri("posts", "q", query);
      }
      HttpGet get = new HttpGet(uri);
      setRequest(get);
      setContextForErrorUI(getContext());
    }

    @Override
    protected PostSummaryResults handleOk(HttpEntity responseEntity) throws SyncException {
      try {
        // buildPartial skips the required-field check, so a response missing required fields still
        // parses instead of throwing.
        return PostSummaryResults.newBuilder().mergeFrom(responseEntity.getContent())
            .buildPartial();
      } catch (IOException ioe) {
        throw new ParsingSyncException(ioe);
      }
    }

    @Override
    protected PostSummaryResults handleNoContent() throws SyncException {
      // No content is treated as an empty search result.
      return PostSummaryResults.newBuilder().buildPartial();
    }
  }

  private class GetPostCommand extends DotsClientCommand<PostResult> {
    public GetPostCommand(HttpClient client, String postId, boolean preview) {
      super(client);
      // The translation is derived from the post id itself and passed with it to build the post
      // URI.
      Translation translation = Translation.fromContentId(postId);
      String uri = getUris().getPostUri(postId, translation, preview);
      HttpGet get = new HttpGet(uri);
      setRequest(get);
      setContextForErrorUI(getContext());
    }

    @Override
    protected PostResult handleOk(HttpEntity responseEntity)
        throws SyncException {
      try {
        PostResult postResult = PostResult.newBuilder()
            .mergeFrom(responseEntity.getContent())
            .buildPartial();
        // A parsed post with a null or empty postId is treated as a parse failure.
        if (Strings.isNullOrEmpty(postResult.getPost().getPostId())) {
          throw new ParsingSyncException("Received post with empty postId");
        }
        return postResult;
      } catch (IOException ioe) {
        throw new ParsingSyncException(ioe);
      }
    }

    @Override
    protected PostResult handleNoContent() throws SyncException {
      // No content yields a null result rather than an empty post.
      return null;
    }
  }

  /**
   * Requests the same URI as GetPostCommand but reads a single PostResult through
   * SyncProtoData.readSingle and, unlike GetPostCommand, does not check the postId.
   */
  private class GetPostSyncProtoDataCommand extends DotsClientCommand<SyncProtoData<PostResult>> {
    public GetPostSyncProtoDataCommand(HttpClient client, String postId, boolean preview) {
      super(client);
      Translation translation = Translation.fromContentId(postId);
      String uri = getUris().getPostUri(postId, translation, preview);
      HttpGet get = new HttpGet(uri);
      setRequest(get);
      setContextForErrorUI(getContext());
    }

    @Override
    protected SyncProtoData<PostResult> handleOk(HttpEntity responseEntity) throws SyncException {
      try {
        return SyncProtoData.readSingle(responseEntity.getContent(), PostResult.newBuilder());
      } catch (IOException ioe) {
        throw new ParsingSyncException(ioe);
      }
    }

    @Override
    protected SyncProtoData<PostResult> handleNoContent() throws SyncException {
      return null;
    }
  }

  private class GetAppSummaryCommand extends DotsClientCommand<ApplicationSummaryResults> {

    public GetAppSummaryCommand(HttpClient client, String appFamilyId) {
      super(client);
      // The translation comes from the app family id and is used with it to build the summary URI.
      Translation translation = Translation.fromContentId(appFamilyId);
      String uri = getUris().getApplicationSummaryUri(appFamilyId, translation);
      HttpGet get = new HttpGet(uri);
      setRequest(get);
      setContextForErrorUI(getContext());
    }

    @Override
    protected ApplicationSummaryResults handleOk(HttpEntity responseEntity)
        throws SyncException {
      try {
        return ApplicationSummaryResults.newBuilder()
            .mergeFrom(responseEntity.getContent())
            .buildPartial();
      } catch (IOException ioe) {
        throw new ParsingSyncException(ioe);
      }
    }

    @Override
    protected ApplicationSummaryResults handleNoContent() throws SyncException {
      // No content is treated as an empty application summary result.
      return ApplicationSummaryResults.newBuilder().buildPartial();
    }
  }

  private class UpsertPostCommand extends DotsClientCommand<SyncProtoData<PostResult>> {
    public UpsertPostCommand(HttpClient client, Post post) {
      super(client);
      // The body is the Post proto's wire bytes; X-App-XSRF is set on this POST as on the other
      // POST command.
      HttpPost request = new HttpPost(getUris().getApiUri("posts"));
      request.setEntity(new ByteArrayEntity(post.toByteArray()));
      request.addHeader("X-App-XSRF", "true");

      setRequest(request);
      setContextForErrorUI(getContext());
    }

    @Override
    protected SyncProtoData<PostResult> handleOk(HttpEntity responseEntity) throws SyncException {
      try {
        return SyncProtoData.readSingle(responseEntity.getContent(), PostResult.newBuilder());
      } catch (IOException ioe) {
        throw new ParsingSyncException(ioe);
      }
    }

    @Override
    protected SyncProtoData<PostResult> handleNoContent() throws SyncException {
      // An upsert with no content in reply is reported as a failure instead of a null or empty
      // result.
      throw new SyncException("unexpected response code upserting post");
    }

  }

  /**
   * Downloads a resource. The response stream is not closed automatically; the caller owns the
   * returned InputStream.
   */
  private class GetResourceCommand extends DotsClientCommand<InputStream> {

    public GetResourceCommand(HttpClient client, String uri, boolean backendRequest) {
      super(client);
      HttpGet get = new HttpGet(uri);
      setRequest(get);
      setContextForErrorUI(getContext());
      setBackendRequest(backendRequest);
      // Keeps the entity stream open after handleOk so the returned InputStream is still readable;
      // the receiver must close it.
      autoCloseEntityStream = false;
    }

    @Override
    protected InputStream handleOk(HttpEntity responseEntity) throws SyncException {
      try {
        return responseEntity.getContent();
      } catch (IOException ioe) {
        throw new SyncException(ioe);
      }
    }

    @Override
    protected InputStream handleNoContent() throws SyncException {
      // No content yields a null stream, so callers must handle null as well as failure.
      return null;
    }

  }
  
  private class RemoveIssueFromLibraryCommand extends DotsClientCommand<Boolean> {
    public RemoveIssueFromLibraryCommand(HttpClient client, String appId) {
      super(client);
      // appId goes into the URI; the POST carries no entity.
      String uri = getUris().getApiUri("hidePurchasedApp", "appId", appId);
      HttpPost post = new HttpPost(uri);
      post.addHeader("X-App-XSRF", "true");
      setRequest(post);
      setContextForErrorUI(getContext());
    }

    @Override
    protected Boolean handleOk(HttpEntity responseEntity) {
      // The response body is ignored; reaching handleOk counts as success.
      return true;
    }

    @Override
    protected Boolean handleNoContent() {
      return true;
    }
  }
}
