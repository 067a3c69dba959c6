/*
 * Reconciles the local editions table with the APPLICATION_SUMMARY group of a sync response, then
 * may post notifications for newly added apps. onStart loads a projection of every edition into a
 * map keyed by app id. Each summary item takes its entry out of the map and queues either an
 * insert, carrying the initial archive mode and a first-seen time, or an update if extractUpdates
 * leaves values; the summary is also cached. processDone queues deletes and saved-post cleanup for
 * editions absent from the response, then executes every queued operation inside one provider
 * transaction. onCancel discards the queue.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationSummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(ApplicationSummaryItemGroupNode.class);

  private final ContentOperations operations;

  private Map<String, ContentValues> editionMap;

  private int insertCount;
  private int updateCount;

  /**
   * Read once per node, so every edition inserted in this sync gets the same archive mode. It also
   * gates notifications in processDone.
   */
  private final DatabaseConstants.ArchiveMode initialArchiveModeValue;
  /**
   * Holds the app ids inserted during this sync; it is used only to choose which apps may be
   * notified.
   */
  private final Set<String> newApplications;

  public ApplicationSummaryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);

    operations = new ContentOperations(context.getContentResolver());

    // Archive mode given to newly inserted editions.
    initialArchiveModeValue = DotsDepend.prefs().getInitialArchiveMode();

    newApplications = Sets.newHashSet();
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.APPLICATION_SUMMARY;
  }

  @Override
  protected void onStart() {
    readAllEditions();
  }

  @Override
  protected void processInsert(String itemId, InputStream itemStream) throws SyncException {
    DotsShared.ApplicationSummary appSummary;
    try {
      appSummary = DotsShared.ApplicationSummary.parseFrom(itemStream);
    } catch (IOException e) {
      throw new OfflineSyncException("Failed to parse ApplicationSummary.");
    }

    String appId = appSummary.getAppId();
    // Items whose id is not returned unchanged as an APPLICATION id are skipped. Any old edition
    // with that id stays in the map and is deleted in processDone.
    if (!appId.equals(ObjectId.tryFindIdOfType(appId, DotsShared.ObjectIdProto.Type.APPLICATION))) {
      LOGD.w("Ignoring bogus appId: %s", appId);
      return;
    }
    ContentValues cv = editionMap.remove(appId);
    Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
    if (cv == null) {
      cv = DatabaseConstants.Editions.toContentValues(appSummary);
      // Stored as the enum ordinal, so reordering the ArchiveMode constants would change what
      // existing stored values mean.
      cv.put(Columns.ARCHIVE_MODE_COLUMN.name, initialArchiveModeValue.ordinal());
      // Record when the summary was first available client side.
      cv.put(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name, System.currentTimeMillis());
      // Queued rather than written; it reaches the database only when processDone executes
      // operations.
      operations.insert(editionUri, cv);
      newApplications.add(appId);
      insertCount++;
    } else {
      ContentValues cvNew = DatabaseConstants.Editions.toContentValues(appSummary);
      cv = ContentUtil.extractUpdates(cv, cvNew);
      if (cv.valueSet().size() > 0) {
        operations.update(editionUri, cv, null, null);
        updateCount++;
      }
    }
    // Put the app summary in the AppSummaryCache.
    DotsDepend.appSummaryCache().put(appId, appSummary);
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    LOGD.w("Unexpected APPLICATION_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    DotsContentProvider.startTransaction(context);
    context.getContentResolver();
    SavedPostCache savedPostCache = DotsDepend.savedPostCache();
    // Editions left in the map were not in the response. Each one is deleted, and its saved posts
    // are cleaned up through the same operations batch.
    for (String appId : editionMap.keySet()) {
      operations.delete(DatabaseConstants.Editions.getApplicationUri(appId), null, null);
      savedPostCache.cleanUpForRemovedApp(appId, operations);
    }

    LOGD.d("AppSummary inserts: %d, updates: %d, deletes: %d", insertCount, updateCount,
        editionMap.size());
    // Executing between startTransaction and commitTransaction keeps the inserts, updates, deletes
    // and cleanup in one transaction.
    operations.execute();
    DotsContentProvider.commitTransaction(context);


    // Only inserts set the new-content flag; updates and deletes never do.
    if (insertCount > 0) {
      DotsDepend.syncManager().setHasNewContent(true);
    }

    // Notifications require that the app is not visible, that isMagazines is true, that the
    // initial archive mode is not DOWNLOAD, and that notifications are enabled. Even then, each
    // newly inserted app must also pass isNotifiableAppInFamily.
    if (!DotsApplication.isVisible() && DotsDepend.isMagazines()
        && initialArchiveModeValue != DatabaseConstants.ArchiveMode.DOWNLOAD
        && Notifications.notificationsEnabled()) {
      for (String appId : newApplications) {
        if (Notifications.isNotifiableAppInFamily(appId)) {
          Notifications.notifyAppReadyForDownload(context, DotsDepend.navigator(), appId);
        }
      }
    }
  }

  @Override
  protected void onCancel() {
    // Clear pending operations since they will be otherwise executed in processDone.
    operations.clear();
  }

  private void readAllEditions() {
    String[] projection =
        {Columns.APP_FAMILY_ID_COLUMN.name, Columns.APP_ID_COLUMN.name,
            Columns.APP_NAME_COLUMN.name, Columns.APP_ICON_ID_COLUMN.name,
            Columns.APP_DESCRIPTION_COLUMN.name, Columns.APP_SUMMARY_TYPE_COLUMN.name,
            Columns.PUBLICATION_DATE_COLUMN.name, Columns.USER_ROLES_LIST_COLUMN.name};
    Cursor cursor =
        context.getContentResolver().query(DatabaseConstants.Editions.contentUri(), projection,
            null, null, null);
    // Each edition keeps only the projected columns, keyed by its APP_ID value; if an app id
    // repeats, the last row read wins.
    editionMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      editionMap.put(cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name)),
          ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
  }
}
