/*
 * Applies a preferred-section response. For each section blacklist, it queues an update to that
 * application's Editions row that stores the packed blacklisted section ids and clears the dirty
 * flag. It then queues an upsert of the sync time into the content state. The queued writes sit in
 * this node's own ContentOperations and only run in onFinish, between starting and committing a
 * provider transaction. When the response has no preferred-section part, only a warning is logged
 * and nothing is queued.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandler;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.provider.database.EditionTable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

/**
 * Parses and dispatches PreferredSection sync response data.
 */
public class PreferredSectionSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(PreferredSectionSyncResponseNode.class);

  private final Context context;
  private final ContentOperations operations;

  public PreferredSectionSyncResponseNode(Context context, SyncResponseHandler handler, String tag) {
    super(handler, tag);
    this.context = context.getApplicationContext();
    // Queue for every write this node makes; nothing reaches the provider until onFinish calls
    // execute.
    operations = new ContentOperations(context.getContentResolver());
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    DotsSync.SyncResponseHeader.PreferredSectionResponse preferredSectionResponse =
        responseData.getPreferredSectionResponse();
    if (preferredSectionResponse == null) {
      LOGD.w("Excepted a PreferredSectionResponse, didn't get one.");
      return;
    }

    for (DotsShared.SectionBlacklist b : preferredSectionResponse.getSectionBlacklistsList()) {
      processBlacklist(b);
    }

    // Record the time of the I/O op that delivered this response from servers.
    long serverTime = responseData.getServerTime();
    // A server time of 0 is treated as absent, so the local clock is recorded instead.
    if (serverTime == 0) {
      serverTime = System.currentTimeMillis();
    }
    ContentValues values = new ContentValues();
    values.put(Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME.name, serverTime);
    // Upsert, so the content state row is written whether or not it already exists.
    operations.upsert(DatabaseConstants.ContentState.CONTENT_URI, values);
  }

  private void processBlacklist(DotsShared.SectionBlacklist b) {
    ContentValues values = new ContentValues();
    // The whole blacklist for the app is replaced by this packed value, not merged with the stored
    // one.
    String packedBlacklist = EditionTable.packSectionIds(b.getBlacklistedSectionIdsList());
    values.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name, packedBlacklist);
    // Reset the dirty bit of the Editions row so it matches the server's blacklist.
    values.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 0);
    // The row is chosen by the blacklist's own app id; no selection narrows it further.
    Uri uri = DatabaseConstants.Editions.getApplicationUri(b.getAppId());
    operations.update(uri, values, null, null);
  }

  @Override
  protected void onFinish() {
    // Start, execute and commit run in this order, so all writes queued by processResponse are
    // applied within one transaction.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    DotsContentProvider.commitTransaction(context);
  }
}
