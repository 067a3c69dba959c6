/*
 * Stores reading positions from a sync response in each app's edition row, then clears the dirty
 * reading-position flag for the apps named in the request context and records a sync time. Each
 * insert only queues an update on a shared ContentOperations batch. Nothing reaches the provider
 * until processDone executes that batch, together with the content-state sync-time update, between
 * the provider's start and commit calls. Deletes are not expected for this group type and are only
 * logged.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Splitter;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Deals with delivered {@code ReadingPosition} protos. */
public class ReadingPositionItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(ReadingPositionItemGroupNode.class);
  /**
   * App ids separated by commas, taken from the response. processDone splits this string, and a
   * null or empty value means no flags are cleared.
   */
  private final String requestContext;
  /**
   * One batch is shared by every insert and by processDone, and updates accumulate here until
   * processDone executes it.
   */
  private final ContentOperations operations;

  public ReadingPositionItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    requestContext = responseData.getRequestContext();
    operations = new ContentOperations(context.getContentResolver());
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.READING_POSITION;
  }

  @Override
  protected void processInsert(String identifier, InputStream in) throws SyncException {
    DotsShared.ReadingPosition readPosition;
    try {
      readPosition = DotsShared.ReadingPosition.parseFrom(in);
    } catch (IOException e) {
      throw new OfflineSyncException("Failed to parse ReadingPosition.");
    }
    String appId = readPosition.getAppId();

    // The whole proto is serialized back to bytes and stored, and the server-position dirty column
    // is set to 1.
    byte[] readPositionData = readPosition.toByteArray();
    ContentValues values = new ContentValues();
    values.put(Columns.APP_SERVER_POSITION_COLUMN.name, readPositionData);
    values.put(Columns.APP_SERVER_POSITION_DIRTY.name, 1);
    // Turns the elapsed time into an absolute timestamp. If now is 1000000 and the proto reports
    // 60000 ms elapsed, the stored visit time is 940000.
    long lastSaved = System.currentTimeMillis() - readPosition.getTimeElapsedMillis();
    values.put(Columns.LAST_USER_VISITED_TIME_COLUMN.name, lastSaved);

    LOGD.d("Received reading position for %s post %s", appId, readPosition.getPostId());
    operations.update(DatabaseConstants.Editions.getApplicationUri(appId), values, null, null);
  }

  @Override
  protected void processDeletes(List<String> deletedIdentifiers) {
    LOGD.w("Unexpected READING_POSITION delete");
  }

  @Override
  protected void processDone() {
    // The null/empty guard skips splitting. Guava's Splitter without omitEmptyStrings would still
    // yield empty pieces for input such as "a,,b".
    if (requestContext != null && !requestContext.isEmpty()) {
      // Clear the dirty reading position state of all included app ids.
      ContentValues values = new ContentValues();
      values.put(Columns.APP_READING_POSITION_DIRTY_COLUMN.name, 0);
      // For "a,b" two updates are queued, one per app id, each setting the reading-position dirty
      // column to 0.
      for (String appId : Splitter.on(',').split(requestContext)) {
        LOGD.d("Clearing dirty reading position for %s", appId);
        operations.update(DatabaseConstants.Editions.getApplicationUri(appId), values, null, null);
      }
    }
    // The queued batch and the sync-time write both run after startTransaction. An exception from
    // either means commitTransaction is never called.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    // The sync time comes from the device clock at completion, whereas the saved-posts response
    // node prefers the server time.
    long time = System.currentTimeMillis();
    ContentValues syncValues = new ContentValues();
    syncValues.put(Columns.APP_READING_POSITION_SYNC_TIME.name, time);
    context.getContentResolver().update(DatabaseConstants.ContentState.CONTENT_URI, syncValues,
        null, null);
    DotsContentProvider.commitTransaction(context);
  }
}
