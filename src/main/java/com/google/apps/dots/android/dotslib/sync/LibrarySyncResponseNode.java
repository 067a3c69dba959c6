/*
 * Builds the child nodes for a library sync response. For each item group in the response, it
 * picks a node class by the group's type (handshake, library, app family summary or application
 * summary) and adds it as a child. Every child gets the same response data and application
 * context. A group of any other type is logged and still gets a child: a SkipItemGroupNode.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

public class LibrarySyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(LibrarySyncResponseNode.class);

  private final Context context;

  public LibrarySyncResponseNode(Context context, SyncResponseHandler parentIgnored, String parentContext) {
    super(parentIgnored, parentContext);
    // Only the application context is kept, so the node and its children never hold on to an
    // Activity.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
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
          // Any type not matched above ends up here, including group types added to the protocol
          // later.
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
  }
}
