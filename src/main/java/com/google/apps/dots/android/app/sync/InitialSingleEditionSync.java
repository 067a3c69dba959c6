/*
 * Runs a first sync for editions as two children. The first is a library sync. The second is a
 * lite edition sync, which sends a single bundled request for snapshots of every edition of
 * subscription type, with the caller's primary app ids first. The edition list is read from the
 * database inside the lite node's syncSelf rather than in its constructor, so it reflects the
 * stored editions at the time that node runs.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Initial sync node for a single edition.
 */
public class InitialSingleEditionSync extends BaseSyncNode {

  public InitialSingleEditionSync(Context appContext, HttpClient httpClient,
      AttachmentStore attachmentStore, BlobStore blobStore, LocalPreferences localPreferences,
      List<String> optPrimaryAppIds) {
    // The library sync is added before the edition sync.
    addChild(new LibrarySync(appContext, httpClient, attachmentStore, blobStore, localPreferences));
    addChild(new LiteEditionSync(appContext, httpClient, attachmentStore, blobStore,
        optPrimaryAppIds));
  }

  /**
   * Syncs all edition data using a fat request/bundled response.
   */
  private class LiteEditionSync extends BaseSyncNode {

    private final Context context;
    private final HttpClient httpClient;
    private final AttachmentStore attachmentStore;
    private final BlobStore blobStore;
    private final List<String> primaryAppIds;

    public LiteEditionSync(Context context, HttpClient httpClient,
        AttachmentStore attachmentStore, BlobStore blobStore, List<String> optPrimaryAppIds) {
      this.context = context;
      this.httpClient = httpClient;
      this.attachmentStore = attachmentStore;
      this.blobStore = blobStore;
      // A null list becomes an empty list, so getEditionSyncAppIds can loop over it without a
      // check.
      this.primaryAppIds = optPrimaryAppIds == null ? new ArrayList<String>() : optPrimaryAppIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader(context);

      // Build the request data
      List<String> editionSyncAppIds = getEditionSyncAppIds();
      // Adds one EditionSnapshotRequest per app id to the same header, so all editions travel in
      // one request. With no editions the header still gets no API requests and is sent anyway.
      for (String appId : editionSyncAppIds) {
        DotsSync.SyncRequestHeader.EditionSnapshotRequest snapshotRequest =
            SyncNodes.makeEditionSnapshotRequest(context, appId);
        requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setEditionSnapshotRequest(snapshotRequest));
      }

      // buildPartial builds the header without protobuf's required-field check. The BlastSyncNode
      // is added as a child before super.syncSelf() is called.
      addChild(new BlastSyncNode(requestHeader.buildPartial(), context, httpClient, attachmentStore,
          blobStore));

      return super.syncSelf();
    }

    /**
     * Returns the app ids of editions with type=SUBSCRIPTION, primary app ids first, the rest in
     * subscription order.
     */
    private List<String> getEditionSyncAppIds() {
      ContentResolver contentResolver = context.getContentResolver();

      // The WHERE clause fixes the summary type to SUBSCRIPTION, so the first ORDER BY key is
      // constant and the effective order comes from subscription position. The LEFT OUTER JOIN
      // keeps editions that have no subscriptions row.
      String syncSql = "SELECT editions." + Columns.APP_FAMILY_ID_COLUMN + ", " +
          "editions." + Columns.APP_ID_COLUMN + " " +
          "FROM editions LEFT OUTER JOIN subscriptions ON " +
          "subscriptions." + Columns.APP_FAMILY_ID_COLUMN + " = " +
          "editions." + Columns.APP_FAMILY_ID_COLUMN + " WHERE " +
          "editions." + Columns.APP_SUMMARY_TYPE_COLUMN +
          " = " + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + " " +
          "ORDER BY editions." + Columns.APP_SUMMARY_TYPE_COLUMN + " ASC, " +
          "subscriptions." + Columns.POSITION_COLUMN + " ASC";

      Uri editionsInLibraryUri = DatabaseConstants.Sql.createCustomSqlUri(syncSql);
      Cursor cursor = contentResolver.query(editionsInLibraryUri, null, null, null, null);
      List<String> editionsInLibrary = Lists.newArrayList();
      while (cursor.moveToNext()) {
        // Only the app id is read, although the app family id is also selected.
        String appId = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
        editionsInLibrary.add(appId);
      }
      cursor.close();

      List<String> sortedAppIds = Lists.newArrayListWithCapacity(cursor.getCount());
      // Moves primary ids to the front in the caller's order. For example, library [a, b, c] with
      // primaries [c, x] gives [c, a, b]. x is dropped because it is not in the library, and a
      // repeated primary is added once because the first match removes it.
      for (String primaryId : primaryAppIds) {
        if (editionsInLibrary.contains(primaryId)) {
          sortedAppIds.add(primaryId);
          editionsInLibrary.remove(primaryId);
        }
      }
      sortedAppIds.addAll(editionsInLibrary);
      return sortedAppIds;
    }
  }
}
