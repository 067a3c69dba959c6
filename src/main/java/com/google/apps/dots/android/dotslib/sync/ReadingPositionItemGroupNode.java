/*
 * Handles the READING_POSITION item group of a sync reply. Each inserted item is parsed as a
 * ReadingPosition and queued as an update of its application row, with the raw position bytes, a
 * server-position dirty flag of 1 and an estimated last-visited time. Deletes are not expected and
 * are only logged. processDone clears the reading-position dirty flag for every appId named in the
 * request context. It then runs the queued updates and writes the sync time inside one provider
 * transaction.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ReadingPositionItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(ReadingPositionItemGroupNode.class);
  /**
   * Comma-separated appIds taken from the reply's request context; processDone splits it to know
   * which rows to clear.
   */
  private final String requestContext;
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
  protected void processInsert(String itemId, InputStream itemStream) throws SyncException {
    DotsShared.ReadingPosition readingPosition;
    try {
      readingPosition = DotsShared.ReadingPosition.parseFrom(itemStream);
    } catch (IOException e) {
      // A parse failure is raised as an OfflineSyncException, and the IOException is not attached
      // as its cause.
      throw new OfflineSyncException("Failed to parse ReadingPosition.");
    }
    String appId = readingPosition.getAppId();
    // The parsed message is serialized again and stored whole as bytes in one column.
    byte[] positionBytes = readingPosition.toByteArray();
    ContentValues cv = new ContentValues();
    cv.put(Columns.APP_SERVER_POSITION_COLUMN.name, positionBytes);
    cv.put(Columns.APP_SERVER_POSITION_DIRTY.name, 1);
    
    // Estimate the last visited time from the local clock and the elapsed time.
    long lastVisitedTime = System.currentTimeMillis() - readingPosition.getTimeElapsedMillis();
    // For example, with the clock at 1,000,000 ms and 60,000 ms elapsed, the stored time is
    // 940,000 ms.
    cv.put(Columns.LAST_USER_VISITED_TIME_COLUMN.name, lastVisitedTime);
    LOGD.d("Received reading position for %s post %s", appId, readingPosition.getPostId());
    operations.update(DatabaseConstants.Editions.getApplicationUri(appId), cv, null, null);
  }

  @Override
  protected void processDeletes(List<String> deletedIds) {
    LOGD.w("Unexpected READING_POSITION delete");
  }
  
  @Override
  protected void processDone() {
    // Clear the dirty bit for all the sent appIds
    if (!Strings.isNullOrEmpty(requestContext)) {
      ContentValues cv = new ContentValues();
      cv.put(Columns.APP_READING_POSITION_DIRTY_COLUMN.name, 0);
      // A null or empty context skips this loop; "a,b" gives two updates, one for a and one for b,
      // both reusing the same ContentValues.
      for (String appId : Splitter.on(',').split(requestContext)) {
        LOGD.d("Clearing dirty reading position for %s", appId);
        operations.update(DatabaseConstants.Editions.getApplicationUri(appId), cv, null, null);
      }
    }
    // The queued updates and the direct sync-time update both run between start and commit, so the
    // time is recorded in the same transaction as the position changes.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    // The local clock is used here, and the reply's server time is not consulted.
    long syncTime = System.currentTimeMillis();
    ContentValues syncTimeValue = new ContentValues();
    syncTimeValue.put(Columns.APP_READING_POSITION_SYNC_TIME.name, Long.valueOf(syncTime));
    context.getContentResolver().update(DatabaseConstants.ContentState.contentUri(),  syncTimeValue, null, null);
    DotsContentProvider.commitTransaction(context);
  }
}
