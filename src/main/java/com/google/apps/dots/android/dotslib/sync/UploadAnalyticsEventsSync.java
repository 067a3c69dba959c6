/*
 * Reads the analytics events stored on the device through the content resolver and, if there are
 * any, packs them into one sync request header that a child BlastSyncNode sends. When the
 * reading-position preference is on, a reading-position request goes in the same header.
 * Separately, a pending ANALYTICS sync state is reset to NONE through an UpdateSyncState child,
 * and the v2 service manager is told to dispatch on every run, even when nothing was stored.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsTable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.List;

/**
 * Uploads locally logged analytics events.
 */
public class UploadAnalyticsEventsSync extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(UploadAnalyticsEventsSync.class);
  private final Context context;

  public UploadAnalyticsEventsSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // An empty list means no request header is built at all and no BlastSyncNode is added.
    List<DotsShared.AnalyticsEvent> events = getAnalyticsEvents();
    if (events.size() > 0) {
      DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
      DotsSync.SyncRequestHeader.AnalyticsRequest analyticsRequest =
          SyncNodes.makeAnalyticsRequest(events);
      requestHeader.addApiRequest(
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setAnalyticsRequest(analyticsRequest));

      // The reading-position request only travels with an analytics upload, never on its own from
      // this node.
      if (DotsDepend.prefs().useReadingPositionSync()) {
        DotsSync.SyncRequestHeader.ReadingPositionRequest readPosRequest =
            SyncNodes.makeReadingPositionRequest(context);
        requestHeader.addApiRequest(
            DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
                .setReadingPositionRequest(readPosRequest));
      }

      // buildPartial builds the header without checking that required proto fields are set.
      addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
    }
    // This check runs whether or not any events were found, so a pending ANALYTICS state is
    // cleared even when nothing was uploaded.
    if (DotsDepend.syncManager().getGlobalState().pendingSync
        == SyncManager.PendingSync.ANALYTICS) {
      addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
    }
    dispatchGoogleAnalyticsEvents();
    return super.syncSelf();
  }

  /**
   * Each row's proto column is parsed into an AnalyticsEvent, in cursor order; zero rows give an
   * empty list.
   */
  private List<DotsShared.AnalyticsEvent> getAnalyticsEvents() {
    List<DotsShared.AnalyticsEvent> events = Lists.newArrayList();
    ContentResolver contentResolver = context.getContentResolver();
    String[] projection = {Columns.PROTO_COLUMN.name};
    Cursor localEventsCursor =
        contentResolver.query(DotsContentUris.analyticsLogEvents(), projection, null, null, null);
    if (localEventsCursor.getCount() > 0) {
      int protoColumnIndex = localEventsCursor.getColumnIndex(Columns.PROTO_COLUMN.name);
      // The cursor starts before the first row, so each moveToNext visits one row until it returns
      // false.
      while (localEventsCursor.moveToNext()) {
        localEventsCursor.getBlob(protoColumnIndex);
        events.add((DotsShared.AnalyticsEvent) DotsTable.toProto(
            localEventsCursor, Columns.PROTO_COLUMN.name, DotsShared.AnalyticsEvent.newBuilder()));
      }
    }
    // The cursor is closed only after every row has been converted.
    localEventsCursor.close();
    return events;
  }

  private void dispatchGoogleAnalyticsEvents() {
    LOGD.d("dispatching events");
    DotsDepend.v2ServiceManager().dispatch();
  }
}
