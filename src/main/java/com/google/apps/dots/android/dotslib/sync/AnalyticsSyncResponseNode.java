/*
 * Deletes locally stored analytics events that a sync response reports as handled. When the
 * response has no analytics response, every stored event is removed. Otherwise each
 * ANALYTICS_EVENT group's delete list selects rows by the events table's primary key, and any
 * other group type is handed to a SkipItemGroupNode child.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.AnalyticsEventsTable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * SyncResponseHandler that handles the result of an analytics write, by removing successfully
 * uploaded events.
 */
public class AnalyticsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(AnalyticsSyncResponseNode.class);

  private final Context context;

  public AnalyticsSyncResponseNode(Context context, SyncResponseHandler parent, String requestContext) {
    super(parent, requestContext);
    this.context = context;
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    // A null analytics response clears the whole table, because the IS NOT NULL predicate on the
    // primary key matches every stored row.
    if (responseData.getAnalyticsResponse() == null) {
      LOGD.d("Empty analytics response; deleting all");
      resolver.delete(DotsContentUris.analyticsLogEvents(),
          AnalyticsEventsTable.PRIMARY_KEY + " IS NOT NULL", null);
    } else {
      // Otherwise the response lists the events to delete.
      LOGD.d("processing response");
      while (responseData.nextGroup()) {
        DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getCurrentGroupType();
        switch (groupType) {
          case ANALYTICS_EVENT:
            LOGD.d("removing %d events", responseData.getCurrentDeleteCount());
            // Builds a clause that limits the primary key to the ids listed for this group. For
            // example, deletes [e1, e2] remove only those two events and leave the rest for a
            // later upload.
            String where =
                ContentUtil.buildInClause(responseData.getCurrentDeletes(), AnalyticsEventsTable.PRIMARY_KEY);
            resolver.delete(DotsContentUris.analyticsLogEvents(), where, null);
            break;
          default:
            LOGD.w("Unexpected group type in sync response: " + groupType);
            // Other group types change no analytics rows here; they are delegated to a child node
            // built on the same response data.
            addChild(new SkipItemGroupNode(context, responseData));
            break;
        }
      }
    }
  }
}
