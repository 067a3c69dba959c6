/*
 * Caches PostSummary protos under keys that combine an app ID with a post ID. Each summary is
 * taken from the post's PostResult blob, so no summaries are stored of their own. The get
 * overloads serve one post or a list, through a callback or synchronously, by passing built keys
 * to the inherited lookup. On a miss, load reads the full PostResult and keeps only its summary.
 * initSingleton must be called once before getSingleton returns an instance.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.provider.BlobStore.BlobType;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.List;

/**
 * ContentCache of {@link PostSummary} objects keyed by post ID. The PostSummary objects
 * are derived from cached {@link PostResult} objects.
 */
public class PostSummaryCache extends BlobStoreCache<PostSummary> {

  private static PostSummaryCache singleton;

  public static void initSingleton(Context context) {
    Preconditions.checkState(singleton == null);
    singleton = new PostSummaryCache(context);
  }

  public static PostSummaryCache getSingleton() {
    return singleton;
  }

  private static final int MAX_ENTRIES = 512;

  public PostSummaryCache(Context context) {
    // The builder is a PostResult builder because load parses full PostResult blobs, not
    // summaries.
    super(context, MAX_ENTRIES, BlobType.POST_RESULT, PostResult.newBuilder());
  }

  public void get(String postId, String optAppId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<PostSummary> callback) {
    getInternal(makeKey(optAppId, postId), optAsyncHelper, callback);
  }

  public PostSummary get(String postId, String optAppId) {
    return (PostSummary) getInternalSynchronous(makeKey(optAppId, postId));
  }

  public void get(List<String> postIds, String optAppId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<List<PostSummary>> callback) {
    getInternal(makeKeys(optAppId, postIds), optAsyncHelper, callback);
  }

  public List<PostSummary> get(List<String> postIds, String optAppId) {
    return getInternalSynchronous(makeKeys(optAppId, postIds));
  }

  public void put(String postId, PostSummary postSummary) {
    cache.put(postId, postSummary);
  }

  @Override
  protected synchronized Object load(String key) {
    Pair<String, String> ids = splitKey(key);
    String appId = ids.first;
    // Saved-for-later posts live under their own blob type, chosen from the app ID half of the
    // key.
    BlobType blobType = SavedPostCache.isSavedPostEdition(appId) ? BlobType.SAVED_POST_RESULT
        : BlobType.POST_RESULT;
    PostResult postResult = (PostResult) blobStore.read(appId, ids.second, blobType, builder);
    // The builder is shared by every load, so it is cleared after each read; the synchronized
    // modifier keeps loads from using it at the same time.
    builder.clear();
    if (postResult != null) {
      // Only the summary nested in the post is cached and returned; the rest of the PostResult is
      // dropped.
      PostSummary postSummary = postResult.getPost().getSummary();
      putValue(key, postSummary);
      return postSummary;
    }
    return null;
  }

}
