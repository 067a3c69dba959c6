package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

/**
 * Skips a group of sync items. This is useful if a client encounters a type of ItemGroup
 * that it is not prepared to handle.
 */
public class SkipItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(SkipItemGroupNode.class);

  public SkipItemGroupNode(Context context, SyncResponseData syncResponseData) {
    super(context, syncResponseData);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    // Reports whatever group is current, so this node accepts any group type.
    return responseData.getCurrentGroupType();
  }

  @Override
  protected void processInsert(String itemId, InputStream itemInputStream) {
    // Inserts are ignored.
  }

  @Override
  protected void processDeletes(List<String> deletedIds) {
    // Deletes are ignored.
  }
}
