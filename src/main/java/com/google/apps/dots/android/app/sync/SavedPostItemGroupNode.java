/*
 * Applies the POST item group of a saved-posts sync response to a SavedPostCache. Each insert
 * parses one PostResult and adds it, and each delete unsaves a post by id. processDone first
 * commits the cache's dirty values and then removes the dirty entities that can be deleted. The
 * cache is fetched from DotsDepend once per node, so every method of a node acts on the same cache
 * object.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SavedPostItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(SavedPostItemGroupNode.class);

  private final SavedPostCache savedPostCache = DotsDepend.getInstance(SavedPostCache.class);

  public SavedPostItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.POST;
  }

  @Override
  protected void processInsert(String identifier, InputStream in) throws SyncException {
    LOGD.i("Received insert: %s", identifier);
    SyncProtoData<DotsShared.PostResult> syncProtoData;
    try {
      // readSingle reads one PostResult from the stream into a fresh builder, and the parsed
      // message is then taken from its proto field.
      syncProtoData = SyncProtoData.readSingle(in, DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      throw new SyncException("Failed to parse post result");
    }
    savedPostCache.addSavedPostFromSavedPostSync(syncProtoData.proto);
  }

  @Override
  protected void processDeletes(List<String> deletedIdentifiers) {
    LOGD.i("Received %d deletes: %s", deletedIdentifiers.size(), deletedIdentifiers);
    // Each id is unsaved on its own, and an empty list changes nothing.
    for (String postId : deletedIdentifiers) {
      savedPostCache.unsavePost(postId, false);
    }
  }

  @Override
  protected void processDone() {
    savedPostCache.commitDirtyValues(false, false);
    savedPostCache.removeDeletableDirtyEntities();
  }
}
