/*
 * Turns a library sync response into child nodes, one for each item group, choosing the node class
 * from the group's type. Handshake, library, app family summary and application summary groups
 * each get their own node type. Any other type is logged as a warning and gets a
 * SkipItemGroupNode.
 */
package com.google.apps.dots.android.app.sync;

import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Parses and dispatches Library sync response data.
 */
public class LibrarySyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(LibrarySyncResponseNode.class);

  private final Context context;

  public LibrarySyncResponseNode(Context context, SyncResponseHandler handler, String tag) {
    super(handler, tag);
    // Keeps the application context, so the node does not hold on to the caller's context.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // Each child receives the whole responseData rather than the index; children are added in
    // group order.
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(i);
      switch (groupType) {
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        case LIBRARY:
          addChild(new LibraryItemGroupNode(context, responseData));
          break;
        case APP_FAMILY_SUMMARY:
          addChild(new AppFamilySummaryItemGroupNode(context, responseData));
          break;
        case APPLICATION_SUMMARY:
          addChild(new ApplicationSummaryItemGroupNode(context, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
      }
    }
  }
}
