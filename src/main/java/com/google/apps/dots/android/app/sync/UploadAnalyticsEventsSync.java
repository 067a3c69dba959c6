/*
 * Uploads the analytics events stored in the local content provider as one step of a sync tree.
 * When any events exist, syncSelf packs them into a sync request header, optionally adds a
 * reading-position request, and queues a BlastSyncNode child to send it. It also queues a state
 * update that clears a pending ANALYTICS sync, and flushes the two Google Analytics SDK
 * dispatchers. All children are added before the base class's syncSelf result is returned.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.analytics.V1AnalyticsTracker;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.provider.database.DotsTable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.List;

import org.apache.http.client.HttpClient;

public class UploadAnalyticsEventsSync extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(UploadAnalyticsEventsSync.class);

  private final Context context;
  private final HttpClient client;
  private final SyncManager syncManager;
  private final V1AnalyticsTracker v1Tracker;
  private final GAServiceManager v2ServiceManager;
  private final LocalPreferences prefs;

  /**
   * The client and preferences come from the caller, while the sync manager and both analytics
   * dispatchers are looked up through DotsDepend at construction time, so they must already be
   * registered when this node is created.
   */
  public UploadAnalyticsEventsSync(Context context, HttpClient client, LocalPreferences prefs) {
    this.context = context;
    this.client = client;
    this.syncManager = DotsDepend.getInstance(SyncManager.class);
    this.v1Tracker = DotsDepend.getInstance(V1AnalyticsTracker.class);
    this.v2ServiceManager = DotsDepend.getInstance(GAServiceManager.class);
    this.prefs = prefs;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Events are read fresh on every sync. With an empty list no request is built and no network
    // child is added, but the pending-state reset and the SDK dispatch below still run.
    List<DotsShared.AnalyticsEvent> events = getAnalyticsEvents();
    if (events.size() > 0) {
      DotsSync.SyncRequestHeader.Builder syncRequestHeader = SyncNodes.makeRequestHeader(context);
      DotsSync.SyncRequestHeader.AnalyticsRequest analyticsRequest =
          SyncNodes.makeAnalyticsRequest(events);
      syncRequestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setAnalyticsRequest(analyticsRequest));
      // The reading-position request is only attached when there are analytics events to send, so
      // reading positions never travel on their own from this node.
      if (prefs.useReadingPositionSync()) {
        DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest =
            SyncNodes.makeReadingPositionRequest(context);
        syncRequestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setReadingPositionRequest(readingPositionRequest));
      }

      // buildPartial returns the header without checking that required proto fields are set.
      BlastSyncNode blastSyncNode = new BlastSyncNode(
          syncRequestHeader.buildPartial(),
          context,
          client,
          null,
          null);
      addChild(blastSyncNode);
    }

    // If analytics was pending for this sync, reset the pending sync status.
    if (syncManager.getGlobalState().pendingSync == SyncManager.PendingSync.ANALYTICS) {
      addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
    }

    // Dispatch events recorded by Google Analytics SDKs.
    dispatchGoogleAnalyticsEvents();

    return super.syncSelf();
  }

  /**
   * Returns every row of the analytics log, in cursor order, parsed from its proto column into
   * AnalyticsEvent messages. An empty table gives an empty list, never null.
   */
  private List<DotsShared.AnalyticsEvent> getAnalyticsEvents() {
    List<DotsShared.AnalyticsEvent> eventsList = Lists.newArrayList();
    ContentResolver cr = context.getContentResolver();
    String[] projection = new String[] {Columns.PROTO_COLUMN.name};
    Cursor cursor = cr.query(DotsContentUris.ANALYTICS_LOG_EVENTS, projection, null, null, null);
    if (cursor.getCount() > 0) {
      int protoCol = cursor.getColumnIndex(Columns.PROTO_COLUMN.name);
      while (cursor.moveToNext()) {
        cursor.getBlob(protoCol);
        DotsShared.AnalyticsEvent analyticsEvent = (DotsShared.AnalyticsEvent) DotsTable.toProto(
            cursor,
            Columns.PROTO_COLUMN.name,
            DotsShared.AnalyticsEvent.newBuilder());
        eventsList.add(analyticsEvent);
      }
    }
    cursor.close();
    return eventsList;
  }

  /**
   * Flushes both the v1 tracker and the v2 service manager, so events queued in either SDK are
   * sent in the same sync pass.
   */
  private void dispatchGoogleAnalyticsEvents() {
    LOGD.d("dispatching events");
    v1Tracker.dispatch();
    v2ServiceManager.dispatch();
  }

}
