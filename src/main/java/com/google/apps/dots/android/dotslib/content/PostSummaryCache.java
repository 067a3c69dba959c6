/*
 * Caches the PostSummary of each post under a key built from an optional app id and a post id. It
 * keeps no summary blobs of its own. On a miss, load reads the full PostResult blob, of the
 * saved-post type for the saved-post edition, and keeps only the summary from inside the post.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.List;

public class PostSummaryCache extends BlobStoreCache<PostSummary> {
  /**
   * Entry limit handed to BlobStoreCache, compared with 30 in PostResultCache.
   */
  private static final int MAX_ENTRIES = 512;

  public PostSummaryCache(Context context, BlobStore blobStore) {
    // The builder and blob type are for PostResult because load parses whole PostResult blobs and
    // takes the summary out of them.
    super(context, blobStore, MAX_ENTRIES, BlobType.POST_RESULT, PostResult.newBuilder());
  }


  public void get(String postId, String optAppId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<PostSummary> callback) {
    getInternal(makeKey(optAppId, postId), optAsyncHelper, callback);
  }

  public PostSummary get(String postId, String optAppId) {
    return getInternalSynchronous(makeKey(optAppId, postId));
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
    Pair<String, String> pair = splitKey(key);
    final String appId = pair.first;
    BlobType blobType =
        SavedPostCache.isSavedPostEdition(appId) ? BlobType.SAVED_POST_RESULT : BlobType.POST_RESULT;
    PostResult postResult = blobStore.read(appId, pair.second, blobType, builder);
    // Cleared inside the synchronized load so the shared builder starts empty for the next read.
    builder.clear();
    PostSummary value = null;
    if (postResult != null) {
      // Only the summary is cached and the rest of the parsed PostResult is dropped; a missing
      // blob returns null and caches nothing.
      value = postResult.getPost().getSummary();
      // put the PostSummary in the cache too
      putValue(key, value);
    }
    return value;
  }
}
