/*
 * Reconciles the local editions table with an APPLICATION_SUMMARY group. onStart snapshots
 * selected columns of every stored edition into editionMap. Each parsed summary is matched by app
 * id, becomes an insert or a changed-column update recorded on operations, and is put in
 * ApplicationSummaryCache. processDone deletes the editions the response left out, cleans up their
 * saved posts and runs the recorded writes in a transaction. It then flags new content and may
 * notify about newly added apps, while onCancel drops the recorded writes.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link ItemGroupNode} that is constructed to handle APPLICATION_SUMMARY item groups.
 */
public class ApplicationSummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(ApplicationSummaryItemGroupNode.class);

  private Map<String, ContentValues> editionMap;
  private int insertCount;
  private int updateCount;
  private final ContentOperations operations;
  /**
   * Read once at construction, so every edition inserted by this node gets the same archive mode.
   */
  private final DatabaseConstants.ArchiveMode initialArchiveModeValue;
  /**
   * Ids inserted during this sync, kept for the download notifications in processDone.
   */
  private final Set<String> newApplications;

  public ApplicationSummaryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    operations = new ContentOperations(context.getContentResolver());
    initialArchiveModeValue = DotsDepend.getInstance(LocalPreferences.class).getInitialArchiveMode();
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
    if (!appId.equals(ObjectId.tryFindIdOfType(appId, DotsShared.ObjectIdProto.Type.APPLICATION))) {
      // Skip items whose id is not a valid application id.
      LOGD.w("Ignoring bogus appId: %s", appId);
      return;
    }
    // Removing the entry marks the edition as present in the response; entries still in the map at
    // processDone are deleted.
    ContentValues cv = editionMap.remove(appId);
    Uri editionUri = DatabaseConstants.Editions.getApplicationUri(appId);
    if (cv == null) {
      // Insert
      cv = DatabaseConstants.Editions.toContentValues(appSummary);
      // These two columns are set only on insert; the first-available time is the device clock in
      // milliseconds at that moment.
      cv.put(Columns.ARCHIVE_MODE_COLUMN.name, initialArchiveModeValue.ordinal());
      cv.put(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name, System.currentTimeMillis());
      operations.insert(editionUri, cv);
      newApplications.add(appId);
      insertCount++;
    } else {
      // Update
      ContentValues cvNew = DatabaseConstants.Editions.toContentValues(appSummary);
      // The snapshot holds only the columns projected in readAllEditions, so the comparison is
      // against those stored values; an empty result means no write and no count.
      cv = ContentUtil.extractUpdates(cv, cvNew);
      if (cv.valueSet().size() > 0) {
        operations.update(editionUri, cv, null, null);
        updateCount++;
      }
    }
    ApplicationSummaryCache.getSingleton().put(appId, appSummary);
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // No deletes expected for application summaries.
    LOGD.w("Unexpected APPLICATION_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    // The transaction covers the deletes and the recorded writes run below. It is committed before
    // the new-content flag or the notifications are touched.
    DotsContentProvider.startTransaction(context);
    ContentResolver resolver = context.getContentResolver();
    SavedPostCache savedPostCache = DotsDepend.getInstance(SavedPostCache.class);

    // Editions left in the map were not in the response, so remove them.
    for (String appId : editionMap.keySet()) {
      // Leftover editions are deleted directly through the resolver, while their saved-post
      // cleanup is recorded on operations to run with the other writes.
      resolver.delete(DatabaseConstants.Editions.getApplicationUri(appId), null, null);
      savedPostCache.cleanUpForRemovedApp(appId, operations);
    }
    // Queued writes, with the saved-post cleanup queued above, run after the edition deletes.
    operations.execute();
    LOGD.d("AppSummary inserts: %d, updates: %d, deletes: %d",
        insertCount, updateCount, editionMap.size());

    DotsContentProvider.commitTransaction(context);

    // If there were any new editions, then record that there is new content.
    if (insertCount > 0) {
      // Even one insert marks new content; updates alone do not.
      DotsDepend.getInstance(SyncManager.class).setHasNewContent(true);
    }

    // If the app is in the background and the initial archive mode is not DOWNLOAD,
    // notify users that there are new apps that are ready for download.
    if (!DotsApplication.isVisible() && AndroidUtil.isMagazinesFromContext(context)
        && initialArchiveModeValue != DatabaseConstants.ArchiveMode.DOWNLOAD
        && Notifications.notificationsEnabled()) {
      for (String appId : newApplications) {
        if (Notifications.isNotifiableAppInFamily(appId)) {
          Notifications.notifyAppReadyForDownload(context, appId);
        }
      }
    }
  }

  @Override
  protected void onCancel() {
    // Only the recorded writes are discarded; this node opens no transaction before processDone.
    operations.clear();
  }

  /**
   * Populates this node's application map.
   */
  private void readAllEditions() {
    // Only these columns are read, so each snapshot row, and any diff against it, is limited to
    // them; APP_ID_COLUMN also supplies the map key.
    String[] projection = {
        Columns.APP_FAMILY_ID_COLUMN.name,
        Columns.APP_ID_COLUMN.name,
        Columns.APP_NAME_COLUMN.name,
        Columns.APP_ICON_ID_COLUMN.name,
        Columns.APP_DESCRIPTION_COLUMN.name,
        Columns.APP_SUMMARY_TYPE_COLUMN.name,
        Columns.TRENDING_ON.name,
        Columns.PUBLICATION_DATE_COLUMN.name};
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.Editions.CONTENT_URI,
        projection, null, null, null);
    editionMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      String appId = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
      editionMap.put(appId, ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
  }
}
