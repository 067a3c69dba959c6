/*
 * Sets up an initial sync as two children: a LibrarySync, then a LiteEditionSync. When
 * LiteEditionSync runs, it reads the subscribed editions from the local content provider. It
 * orders them with any requested primary app ids first, then the rest by subscription position. It
 * then attaches one BlastSyncNode whose single request header holds one edition snapshot request
 * per edition.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an initial sync that syncs the library first, then requests edition snapshots for the
 * subscribed editions, with the optional primary editions requested first.
 */
public class InitialSingleEditionSync extends BaseSyncNode {
  /**
   * optPrimaryAppIds may be null; it is then treated as empty.
   */
  public InitialSingleEditionSync(Context context, List<String> optPrimaryAppIds) {
    addChild(new LibrarySync(context));

    addChild(new LiteEditionSync(context, optPrimaryAppIds));
  }

  /**
   * A Sync node that snapshots editions, with the given preference for the first snapshot to pull
   * down.
   */
  private class LiteEditionSync extends BaseSyncNode {
    private final Context context;
    private final List<String> primaryAppIds;

    public LiteEditionSync(Context context, List<String> primaryAppIds) {
      this.context = context;
      // Swapping null for an empty list lets getEditionSyncAppIds loop without a null check.
      this.primaryAppIds = primaryAppIds != null ? primaryAppIds : new ArrayList<String>();
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // All snapshot requests go into this one header. Protobuf's buildPartial builds it without
      // checking required fields.
      DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader();
      for (String appId : getEditionSyncAppIds()) {
        DotsSync.SyncRequestHeader.EditionSnapshotRequest request = SyncNodes
            .makeEditionSnapshotRequest(context, appId);
        requestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setEditionSnapshotRequest(request));
      }
      addChild(new BlastSyncNode(requestHeader.buildPartial(), context));
      return super.syncSelf();
    }

    /**
     * Runs raw SQL for editions of SUBSCRIPTION type, left-joined to subscriptions and sorted by
     * subscription position. An edition with no subscription row gets a NULL position, which
     * SQLite sorts first in ascending order.
     */
    private List<String> getEditionSyncAppIds() {
      ContentResolver resolver = context.getContentResolver();
      String customSql = "SELECT editions." + Columns.APP_FAMILY_ID_COLUMN + ", editions."
      + Columns.APP_ID_COLUMN + " FROM editions LEFT OUTER JOIN subscriptions ON subscriptions."
          + Columns.APP_FAMILY_ID_COLUMN + " = editions." + Columns.APP_FAMILY_ID_COLUMN
      + " WHERE editions." + Columns.APP_SUMMARY_TYPE_COLUMN + " = "
      + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + " ORDER BY editions."
          + Columns.APP_SUMMARY_TYPE_COLUMN + " ASC, subscriptions." + Columns.POSITION_COLUMN
          + " ASC";
      Uri uri = DatabaseConstants.Sql.createCustomSqlUri(customSql);
      Cursor cursor = resolver.query(uri, null, null, null, null);
      List<String> apps = Lists.newArrayList();
      while (cursor.moveToNext()) {
        String appId = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
        apps.add(appId);
      }
      cursor.close();

      // Moves primary ids to the front when they exist. For example, editions [A,B,C] with primary
      // ids [C,X] give [C,A,B]; X is dropped because no edition has it.
      List<String> result = Lists.newArrayListWithCapacity(apps.size());
      for (String appId : primaryAppIds) {
        if (apps.contains(appId)) {
          result.add(appId);
          // Removing the id keeps addAll from adding it again. If a primary id is listed twice, it
          // is added only once, because the second contains check fails.
          apps.remove(appId);
        }
      }
      result.addAll(apps);
      return result;
    }
  }
}
