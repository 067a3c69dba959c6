/*
 * Applies an analytics sync response to the local analytics event log. A missing analytics
 * response clears the whole table. Otherwise each ANALYTICS_EVENT item group deletes the rows
 * whose keys the server listed, and any other group type is handed to a SkipItemGroupNode child.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.AnalyticsEventsTable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

public class AnalyticsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(AnalyticsSyncResponseNode.class);

  private final Context context;

  public AnalyticsSyncResponseNode(Context context, SyncResponseHandler handler, String requestContext) {
    super(handler, requestContext);
    this.context = context;
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    ContentResolver resolver = context.getContentResolver();

    // A null analytics response means none of the logged events need keeping, so every row is
    // removed; the IS NOT NULL clause matches every row that has a key.
    if (responseData.getAnalyticsResponse() == null) {
      LOGD.d("Empty analytics response; deleting all");
      resolver.delete(DotsContentUris.ANALYTICS_LOG_EVENTS,
          AnalyticsEventsTable.PRIMARY_KEY + " IS NOT NULL", null);

    } else {
      LOGD.d("processing response");

      while (responseData.nextGroup()) {
        DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getCurrentGroupType();
        switch (groupType) {
          case ANALYTICS_EVENT:
            LOGD.d("removing %d events", responseData.getCurrentDeleteCount());
            // Only the group's delete ids are used here; its inserts are not read.
            String where = ContentUtil.buildInClause(responseData.getCurrentDeletes(),
                AnalyticsEventsTable.PRIMARY_KEY);
            resolver.delete(DotsContentUris.ANALYTICS_LOG_EVENTS, where, null);
            break;
          default:
            LOGD.w("Unexpected group type in sync response: " + groupType);
            // Registered as a child node with the same responseData rather than being handled
            // inline.
            addChild(new SkipItemGroupNode(context, responseData));
            break;
        }
      }
    }
  }
}
