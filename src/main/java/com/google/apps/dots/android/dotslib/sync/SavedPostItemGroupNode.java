/*
 * Applies the POST item group of a saved-posts sync reply to the saved post cache. Each insert
 * reads one PostResult from the item stream and adds it to the cache, and each deleted id is
 * unsaved. After all items of the group are handled, processDone commits dirty values and then
 * removes dirty entities marked deletable.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SavedPostItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(SavedPostItemGroupNode.class);
  private final SavedPostCache savedPostCache;

  public SavedPostItemGroupNode(Context context,
                                SyncResponseData responseData) {
    super(context, responseData);
    savedPostCache = DotsDepend.savedPostCache();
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
  protected void processInsert(String itemId,
                               InputStream itemInputStream) throws SyncException {
    LOGD.i("Received insert: %s", itemId);
    SyncProtoData<DotsShared.PostResult> syncProtoData;
    try {
      syncProtoData = SyncProtoData.readSingle(itemInputStream, DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      // A parse failure aborts with a plain SyncException, and the IOException is not chained.
      throw new SyncException("Failed to parse post result");
    }
    DotsShared.PostResult postResult = syncProtoData.proto;
    savedPostCache.addSavedPostFromSavedPostSync(postResult);
  }

  @Override
  protected void processDeletes(List<String> deletedIds) {
    LOGD.i("Received %d deletes: %s", deletedIds.size(), deletedIds);
    for (String deletedId : deletedIds) {
      // Deletes are applied one id at a time; an empty list makes no cache calls.
      savedPostCache.unsavePost(deletedId, false);
    }
  }

  @Override
  protected void processDone() {
    // This runs once, after the group's inserts and deletes, and commits before removing deletable
    // entities.
    savedPostCache.commitDirtyValues(false, false);
    savedPostCache.removeDeletableDirtyEntities();
  }
}
