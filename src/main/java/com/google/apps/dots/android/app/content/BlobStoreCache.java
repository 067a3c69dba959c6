/*
 * Caches protobuf messages read from BlobStore under keys of the form "appId:protoId", loading
 * misses on the disk queue through a single shared builder. When a caller gives no app id, it is
 * derived from the proto id itself. Batch refreshes load each key in turn, and clearApp drops
 * every entry for one app by key prefix.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Set;

/**
 * A cache for deserialized objects stored as Blobs in BlobStore. Uses a builder which is
 * cleared after each read.
 * 
 * @param <T> protobuf to cache
 */
public class BlobStoreCache<T extends MessageLite> extends CacheBase {
  final MessageLite.Builder builder;
  final BlobStore.BlobType blobType;
  final BlobStore blobStore;

  protected BlobStoreCache(Context context, int maximumEntries, BlobStore.BlobType blobType,
      MessageLite.Builder builder) {
    // Cache misses requested asynchronously are loaded on the DISK queue.
    super(context, DotsAsyncTask.Queue.DISK, maximumEntries);
    this.blobType = blobType;
    this.builder = builder;
    blobStore = DotsDepend.getInstance(BlobStore.class);
  }

  public void clear(String appId, String protoId) {
    clear(makeKey(appId, protoId));
  }

  public void clearApp(String appId) {
    List<String> keysToClear = Lists.newArrayList();
    Set<String> keys = cache.asMap().keySet();
    for (String key : keys) {
      // The trailing colon keeps app "a1" from also matching keys of app "a12".
      if (key.startsWith(appId + ":")) {
        keysToClear.add(key);
      }
    }
    // Matching keys are gathered first and then cleared as a separate pass.
    clear(keysToClear);
  }

  protected String makeKey(String appId, String protoId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(protoId));
    // With no app id, the other overload finds one in protoId and calls back here with a non-null
    // appId, so the recursion ends after one step.
    return appId == null ? makeKey(protoId) : appId + ":" + protoId;
  }

  protected String makeKey(String protoId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(protoId));
    String appId = ObjectId.findIdOfType(protoId, DotsShared.ObjectIdProto.Type.APPLICATION);
    // A proto id that carries no application id fails here instead of producing a "null:" key.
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

  protected Pair<String, String> splitKey(String key) {
    String[] split = key.split(":");
    // For example, "a1:p9" splits into ("a1", "p9").
    return Pair.create(split[0], split[1]);
  }

  @Override
  protected Object load(String key) {
    Pair<String, String> split = splitKey(key);
    T value;
    // The builder is shared by all reads, so only one read may use it at a time, and it is cleared
    // so the next read starts from an empty message.
    synchronized (builder) {
      value = blobStore.read(split.first, split.second, blobType, builder);
      builder.clear();  // Reset builder state.
    }
    // A null read is not cached, so a later lookup tries BlobStore again.
    if (value != null) {
      putValue(key, value);
    }
    return value;
  }

  @Override
  protected void refreshKeys(List<String> keys) {
    // Each load puts its own result in the cache, which is where the batch callers in CacheBase
    // read it back.
    for (String key : keys) {
      load(key);
    }
  }
}
