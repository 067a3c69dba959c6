/*
 * Caches PostResult protos under a key built from an optional app id and a post id, with single
 * and list lookups in both callback and blocking forms. On a miss, load reads the blob from the
 * BlobStore, using the saved-post blob type for the saved-post edition, and stores what it finds
 * under the same key.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.protos.dots.DotsShared.PostResult;

import java.util.List;

public class PostResultCache extends BlobStoreCache<PostResult> {

  /**
   * Entry limit handed to the BlobStoreCache base.
   */
  private static final int MAX_ENTRIES = 30;

  public PostResultCache(Context context, BlobStore blobStore) {
    super(context, blobStore, MAX_ENTRIES, BlobType.POST_RESULT, PostResult.newBuilder());
  }

  public void get(String postId, String optAppId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<PostResult> callback) {
    getInternal(makeKey(optAppId, postId), optAsyncHelper, callback);
  }

  public PostResult get(String postId, String optAppId) {
    return getInternalSynchronous(makeKey(optAppId, postId));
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
    Pair<String, String> pair = splitKey(key);
    String appId = pair.first;
    // Posts in the saved-post edition live in SAVED_POST_RESULT blobs written by SavedPostCache,
    // and all others are read as POST_RESULT.
    BlobType blobType =
        SavedPostCache.isSavedPostEdition(appId) ? BlobType.SAVED_POST_RESULT : BlobType.POST_RESULT;
    PostResult postResult = blobStore.read(appId, pair.second, blobType, builder);
    // The builder is a shared field, so it is cleared after every read, and load is synchronized
    // so two loads never fill it at once.
    builder.clear();
    PostResult value = null;
    // A missing blob returns null and caches nothing, so a later lookup tries the BlobStore again.
    if (postResult != null) {
      value = postResult;
      putValue(key, value);
    }
    return value;
  }
}
