/*
 * Caches protobuf messages read from the blob store under keys of the form "appId:protoId",
 * loading misses on the DISK queue. load splits the key back into app id and proto id, reads
 * through one shared builder, and puts each non-null result into the cache. When no app id is
 * given, the key builder takes it from the application id contained in the proto id. clearApp
 * drops every in-memory entry whose key has that app's prefix.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Set;

/**
 * Cache where the data is stored in the blob store.
 */
public class BlobStoreCache<T extends MessageLite> extends CacheBase {

  final BlobStore.BlobType blobType;
  final BlobStore blobStore;
  /**
   * A single builder serves every read; load is synchronized and clears the builder after each
   * read so that reads do not mix state.
   */
  final MessageLite.Builder builder;

  /**
   * CacheBase where the data is stored in the blob store.
   */
  protected BlobStoreCache(Context context, BlobStore blobStore, int maximumEntries,
      BlobStore.BlobType blobType,
      MessageLite.Builder builder) {
    super(context, DotsAsyncTask.Queue.DISK, maximumEntries);
    this.blobType = blobType;
    this.builder = builder;
    this.blobStore = blobStore;
  }

  public void clear(String appId, String protoId) {
    clear(makeKey(appId, protoId));
  }

  public void clearApp(String appId) {
    List<String> keysToClear = Lists.newArrayList();
    // Only entries currently held in memory are scanned; keys are collected first and cleared
    // afterwards.
    Set<String> keys = cache.asMap().keySet();
    for (String key : keys) {
      // The colon keeps app "a1" from also matching keys of app "a10".
      if (key.startsWith(appId + ":")) {
        keysToClear.add(key);
      }
    }
    clear(keysToClear);
  }

  protected String makeKey(String appId, String protoId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(protoId));
    // With appId "app1" and protoId "p" the key is "app1:p"; a null appId falls through to
    // deriving it from protoId.
    return appId == null ? makeKey(protoId) : (appId + ":" + protoId);
  }

  protected String makeKey(String protoId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(protoId));
    String appId = ObjectId.findIdOfType(protoId, DotsShared.ObjectIdProto.Type.APPLICATION);
    // Throws NullPointerException when the proto id has no application part.
    Preconditions.checkNotNull(appId);
    return makeKey(appId, protoId);
  }

  protected List<String> makeKeys(String appId, List<String> protoIds) {
    List<String> keys = Lists.newArrayListWithCapacity(protoIds.size());
    for (String protoId : protoIds) {
      keys.add(makeKey(appId, protoId));
    }
    return keys;
  }

  protected List<String> makeKeys(List<String> protoIds) {
    List<String> keys = Lists.newArrayListWithCapacity(protoIds.size());
    for (String protoId : protoIds) {
      keys.add(makeKey(protoId));
    }
    return keys;
  }

  /**
   * Splits a key into an appId and a blobKey
   */
  protected Pair<String, String> splitKey(String key) {
    // Only the first two pieces are used, so "app1:p" gives ("app1","p").
    String[] split = key.split(":");
    return Pair.create(split[0], split[1]);
  }

  @Override
  protected synchronized Object load(String key) {
    Pair<String, String> split = splitKey(key);
    T value = null;
    value = blobStore.read(split.first, split.second, blobType, builder);
    builder.clear();
    // Misses are not cached, so a later get tries the blob store again.
    if (value != null) {
      putValue(key, value);
    }
    return value;
  }

  @Override
  protected void refreshKeys(List<String> keys) {
    // Keys are loaded one at a time; each load stores its own result in the cache.
    for (String key : keys) {
      load(key);
    }
  }
}
