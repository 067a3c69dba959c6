/*
 * Caches PostResult protos read from the blob store, under keys that combine an app ID with a post
 * ID. The get overloads build those keys and pass them to the inherited lookup, for one post or a
 * list, either with a callback or synchronously. On a miss, load splits the key back apart, reads
 * the blob and stores the result. initSingleton sets up one shared instance and getSingleton
 * returns it.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.provider.BlobStore.BlobType;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared.PostResult;

import java.util.List;

/**
 * ContentCache of {@link PostResult} objects keyed by post ID.
 */
public class PostResultCache extends BlobStoreCache<PostResult> {

  private static PostResultCache singleton;

  public static void initSingleton(Context context) {
    // initSingleton may run only once; a second call fails this state check.
    Preconditions.checkState(singleton == null);
    singleton = new PostResultCache(context);
  }

  public static PostResultCache getSingleton() {
    return singleton;
  }

  private static final int MAX_ENTRIES = 30;

  public PostResultCache(Context context) {
    super(context, MAX_ENTRIES, BlobType.POST_RESULT, PostResult.newBuilder());
  }

  public void get(String postId, String optAppId, AsyncHelper optAsyncHelper,
                  DotsSimpleCallback<PostResult> callback) {
    getInternal(makeKey(optAppId, postId), optAsyncHelper, callback);
  }

  public PostResult get(String postId, String optAppId) {
    return (PostResult) getInternalSynchronous(makeKey(optAppId, postId));
  }

  public void get(List<String> postIds, String optAppId, AsyncHelper optAsyncHelper,
                  DotsSimpleCallback<List<PostResult>> callback) {
    getInternal(makeKeys(optAppId, postIds), optAsyncHelper, callback);
  }

  public List<PostResult> get(List<String> postIds, String optAppId) {
    return getInternalSynchronous(makeKeys(optAppId, postIds));
  }

  public void put(String postId, PostResult postResult) {
    cache.put(postId, postResult);
  }

  @Override
  protected synchronized Object load(String key) {
    Pair<String, String> ids = splitKey(key);
    String appId = ids.first;
    // Saved-for-later posts are stored under a separate blob type, so the app ID half of the key
    // decides which type to read.
    BlobType blobType = SavedPostCache.isSavedPostEdition(appId) ? BlobType.SAVED_POST_RESULT
        : BlobType.POST_RESULT;
    PostResult postResult = (PostResult) blobStore
        .read(appId, ids.second, blobType, builder);
    // The same builder serves every load, so it is cleared after each read; the synchronized
    // modifier keeps two loads from using it at once.
    builder.clear();
    if (postResult != null) {
      putValue(key, postResult);
      return postResult;
    }
    return null;
  }

}
