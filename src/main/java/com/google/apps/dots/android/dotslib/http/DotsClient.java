/*
 * Runs Dots API calls over one shared HttpClient, on the NETWORK_API queue or, for attachments,
 * synchronously on the calling thread. Each public method builds a private DotsClientCommand
 * subclass that sets up its request in its constructor, turns the entity into a result in handleOk
 * and supplies a handleNoContent fallback. submit then optionally wraps the command with the
 * callback and queues it. All requests except asyncGetResource build their URLs through the
 * DotsUris given at construction.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallableAndCallback;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.sync.ParsingSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.sync.SyncProtoData;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.ApplicationSummaryResults;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * A client for network access to Dots data.
 */
public class DotsClient {

  private static final Logd LOGD = Logd.get(DotsClient.class);

  private final DotsUris dotsUris;
  private final HttpClient client;

  public DotsClient(final DotsUris dotsUris, HttpClient httpClient) {
    this.dotsUris = dotsUris;
    this.client = httpClient;
  }

  /**
   * A null appFamilyId drops that parameter from the query, so the search is not limited to one
   * app family.
   */
  public Future<PostSummaryResults> asyncSearchPosts(String query,
      @Nullable String appFamilyId, @Nullable AsyncHelper optAsyncHelper,
      @Nullable DotsCallback<PostSummaryResults> callback) {
    SearchPostsCommand command = new SearchPostsCommand(client, query, appFamilyId);
    return submit(command, optAsyncHelper, callback);
  }

  public Future<PostResult> asyncGetPost(
      String postId, @Nullable AsyncHelper optAsyncHelper,
      @Nullable DotsCallback<PostResult> callback) {
    // Shorthand for the non-preview request.
    return asyncGetPost(postId, false, optAsyncHelper, callback);
  }

  public Future<PostResult> asyncGetPost(
      String postId, boolean isPreviewMode, @Nullable AsyncHelper optAsyncHelper,
      @Nullable DotsCallback<PostResult> callback) {
    GetPostCommand command = new GetPostCommand(client, postId, isPreviewMode);
    return submit(command, optAsyncHelper, callback);
  }

  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(
      String postId, @Nullable AsyncHelper optAsyncHelper,
      @Nullable DotsCallback<SyncProtoData<PostResult>> callback) {
    return asyncGetPostSyncProtoData(postId, false, optAsyncHelper, callback);
  }

  /**
   * Uses the same URI as asyncGetPost, but the body goes through SyncProtoData.readSingle, so the
   * caller gets the SyncProtoData wrapper rather than just the PostResult.
   */
  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(
      String postId, boolean isPreviewMode, @Nullable AsyncHelper optAsyncHelper,
      @Nullable DotsCallback<SyncProtoData<PostResult>> callback) {
    GetPostSyncProtoDataCommand command =
        new GetPostSyncProtoDataCommand(client, postId, isPreviewMode);
    return submit(command, optAsyncHelper, callback);
  }

  /**
   * Both optAsyncHelper and callback go straight to submit, which accepts null for either.
   */
  public Future<ApplicationSummaryResults> asyncGetAppSummary(String appSummaryId,
      AsyncHelper optAsyncHelper, DotsCallback<ApplicationSummaryResults> callback) {
    GetAppSummaryCommand command = new GetAppSummaryCommand(client, appSummaryId);
    return submit(command, optAsyncHelper, callback);
  }

  /**
   * Synchronously downloads the attachment from the Dots API server. Returns null if the
   * download fails.
   */
  public InputStream getAttachment(String attachmentId, Transform transform) {
    // Runs on the calling thread with no queue; a SyncException is logged and turned into null,
    // and the null from handleNoContent also passes through.
    String queryString = dotsUris.getAttachmentUri(attachmentId, transform);
    GetResourceCommand command = new GetResourceCommand(client, queryString, true);
    InputStream is = null;
    try {
      is = command.call();
    } catch (SyncException se) {
      LOGD.w("Failed to download attachment: %s", se.getMessage());
    }
    return is;
  }

  /**
   * The url is used as given rather than built through DotsUris, and isApiRequest becomes the
   * command's backend-request flag.
   */
  public Future<InputStream> asyncGetResource(String url, boolean isApiRequest,
      AsyncHelper optAsyncHelper, DotsCallback<InputStream> callback) {
    GetResourceCommand command = new GetResourceCommand(client, url, isApiRequest);
    return submit(command, optAsyncHelper, callback);
  }

  /**
   * Sends the hidePurchasedApp POST; the Future yields TRUE whether or not the reply has a body.
   */
  public Future<Boolean> asyncRemoveIssueFromLibrary(String appId,
      AsyncHelper optAsyncHelper, DotsCallback<Boolean> callback) {
    RemoveIssueFromLibraryCommand command = new RemoveIssueFromLibraryCommand(client, appId);
    return submit(command, optAsyncHelper, callback);
  }

  /**
   * A non-null callback is folded into the callable through DotsCallableAndCallback. Every command
   * goes to the NETWORK_API queue: directly when no AsyncHelper is given, and otherwise through
   * the helper, which takes the queue as an argument.
   */
  private <T> Future<T> submit(Callable<T> command, @Nullable AsyncHelper optAsyncHelper, @Nullable DotsCallback<T> callback) {
    if (callback != null) {
      command = new DotsCallableAndCallback<T>(command, callback);
    }
    DotsAsyncTask.Queue queue = DotsAsyncTask.Queue.NETWORK_API;
    return (optAsyncHelper == null) ? queue.submit(command) : optAsyncHelper.submit(queue, command);
  }

  /**
   * Used by the post commands; the other inner classes read dotsUris directly, to the same effect.
   */
  private DotsUris getUris() {
    return dotsUris;
  }

  private class GetResourceCommand extends DotsClientCommand<InputStream> {

    public GetResourceCommand(HttpClient client, String queryString, boolean isApiRequest) {
      super(client);
      setRequest(new HttpGet(queryString));
      setBackendRequest(isApiRequest);
      // Don't auto-close the stream, the caller will handle it.
      autoCloseEntityStream = false;
    }

    /**
     * Hands back the entity's stream unread, and wraps an IOException from getContent in
     * SyncException rather than ParsingSyncException, since nothing is parsed here.
     */
    @Override
    protected InputStream handleOk(HttpEntity entity) throws SyncException {
      try {
        return entity.getContent();
      } catch (IOException ioe) {
        throw new SyncException(ioe);
      }
    }

    @Override
    protected InputStream handleNoContent() throws SyncException {
      // Null, so callers of getAttachment and asyncGetResource must handle a missing stream.
      return null;
    }
  }

  private class GetPostSyncProtoDataCommand extends DotsClientCommand<SyncProtoData<PostResult>> {

    public GetPostSyncProtoDataCommand(HttpClient client, String postId,
        boolean isPreviewMode) {
      super(client);

      // The translation is derived from the post ID itself and goes into the post URI along with
      // the preview flag.
      Translation translation = Translation.fromContentId(postId);
      String api = getUris().getPostUri(postId, translation, isPreviewMode);
      setRequest(new HttpGet(api));
    }

    @Override
    protected SyncProtoData<PostResult> handleOk(HttpEntity entity) throws SyncException {
      try {
        // Reads exactly one PostResult from the body; unlike GetPostCommand, nothing checks for an
        // empty post ID.
        return SyncProtoData.readSingle(entity.getContent(), PostResult.newBuilder());
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected SyncProtoData<PostResult> handleNoContent() throws SyncException {
      return null;
    }
  }

  private class GetPostCommand extends DotsClientCommand<PostResult> {

    public GetPostCommand(HttpClient client, String postId, boolean isPreviewMode) {
      super(client);

      Translation translation = Translation.fromContentId(postId);
      String api = getUris().getPostUri(postId, translation, isPreviewMode);
      setRequest(new HttpGet(api));
    }

    @Override
    protected PostResult handleOk(HttpEntity entity) throws SyncException {
      try {
        // buildPartial skips the required-field check that build would make, so the post ID test
        // is the only validation: a body that decodes to a post with a missing or empty ID is
        // rejected as a ParsingSyncException.
        PostResult result = PostResult.newBuilder().mergeFrom(entity.getContent()).buildPartial();
        if (Strings.isNullOrEmpty(result.getPost().getPostId())) {
          throw new ParsingSyncException("Received post with empty postId");
        }
        return result;
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected PostResult handleNoContent() throws SyncException {
      // Null, unlike the search and summary commands, which return empty results.
      return null;
    }
  }

  private class RemoveIssueFromLibraryCommand extends DotsClientCommand<Boolean> {

    public RemoveIssueFromLibraryCommand(HttpClient client, String appId) {
      super(client);
      String api = dotsUris.getApiUri("hidePurchasedApp", "appId", appId);
      HttpPost request = new HttpPost(api);
      // Only this POST carries the X-App-XSRF header; no other command here sends it.
      request.addHeader("X-App-XSRF", "true");
      setRequest(request);
    }

    @Override
    protected Boolean handleOk(HttpEntity entity) {
      // Any successful reply counts as success; the body is ignored, not parsed.
      return Boolean.TRUE;
    }

    @Override
    protected Boolean handleNoContent() {
      return Boolean.TRUE;
    }
  }

  private class SearchPostsCommand extends DotsClientCommand<PostSummaryResults> {

    public SearchPostsCommand(
        HttpClient client, String query, @Nullable String appFamilyId) {
      super(client);
      String api;
      if (appFamilyId != null) {
        api = dotsUris.getApiUri("posts", "q", query, "appFamilyId", appFamilyId);
      } else {
        api = dotsUris.getApiUri("posts", "q", query);
      }
      setRequest(new HttpGet(api));
    }

    @Override
    protected PostSummaryResults handleOk(HttpEntity entity) throws SyncException {
      try {
        return PostSummaryResults.newBuilder().mergeFrom(entity.getContent()).buildPartial();
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected PostSummaryResults handleNoContent() throws SyncException {
      // An empty reply becomes an empty PostSummaryResults rather than null, so search callers
      // need no null check.
      return PostSummaryResults.newBuilder().buildPartial();
    }
  }

  private class GetAppSummaryCommand extends DotsClientCommand<ApplicationSummaryResults> {

    public GetAppSummaryCommand(HttpClient httpClient, String appFamilyId) {
      super(httpClient);
      // As with posts, the translation comes from the ID and is part of the summary URI.
      Translation translation = Translation.fromContentId(appFamilyId);
      String queryString = dotsUris.getApplicationSummaryUri(appFamilyId, translation);
      setRequest(new HttpGet(queryString));
    }

    @Override
    protected ApplicationSummaryResults handleOk(HttpEntity entity) throws SyncException {
      try {
        return ApplicationSummaryResults.newBuilder().mergeFrom(entity.getContent()).buildPartial();
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected ApplicationSummaryResults handleNoContent() throws SyncException {
      // Also an empty message rather than null.
      return ApplicationSummaryResults.newBuilder().buildPartial();
    }
  }
}
