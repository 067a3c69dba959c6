/*
 * Consumes an item group without acting on it. Inserts and deletes do nothing, and the group type
 * it reports is whatever type the response gives for its current group.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

/** Node for item groups that don't require any handling by the client; their items are skipped. */
public class SkipItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(SkipItemGroupNode.class);

  public SkipItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    // Because it echoes the response's current type, this node matches a group of any type, while
    // the other item group nodes return a fixed type.
    return responseData.getCurrentGroupType();
  }

  @Override
  protected void processInsert(String identifier, InputStream in) {

  }

  @Override
  protected void processDeletes(List<String> deletedIdentifiers) {

  }

}
