/*
 * Applies the server's preferred-section reply: each section blacklist received becomes an update
 * of its application row, and the reply's time is stored as the last preferred-sections sync time.
 * processResponse only hands these writes to the one ContentOperations instance. onFinish then
 * runs that instance's execute() inside a provider transaction, so the blacklist and sync-time
 * changes are applied together.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

/**
 * Handles preferred sections sync response.
 */
public class PreferredSectionSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(PreferredSectionSyncResponseNode.class);
  private final Context context;
  private final ContentOperations operations;

  public PreferredSectionSyncResponseNode(Context context, SyncResponseHandler responseHandler, String requestContext) {
    super(responseHandler, requestContext);
    // Holding the application context rather than the passed one keeps a short-lived context from
    // being retained by this node.
    this.context = context.getApplicationContext();
    operations = new ContentOperations(context.getContentResolver());
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    DotsSync.SyncResponseHeader.PreferredSectionResponse preferredSectionResponse =
      responseData.getPreferredSectionResponse();
    // A missing reply is only logged and nothing is written, so the stored last sync time keeps
    // its old value.
    if (preferredSectionResponse == null) {
      LOGD.w("Excepted a PreferredSectionResponse, didn't get one.");
    } else {
      for (DotsShared.SectionBlacklist blacklist : preferredSectionResponse.getSectionBlacklistsList()) {
        processBlacklist(blacklist);
      }
      // A server time of 0 is treated as absent and replaced by the device clock.
      long syncTime = responseData.getServerTime();
      if (syncTime == 0) {
        syncTime = System.currentTimeMillis();
      }
      ContentValues syncTimeValue = new ContentValues();
      syncTimeValue.put(Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME.name, Long.valueOf(syncTime));
      operations.upsert(DatabaseConstants.ContentState.contentUri(), syncTimeValue);
    }
  }

  private void processBlacklist(DotsShared.SectionBlacklist blacklist) {
    ContentValues cv = new ContentValues();
    // implodeList flattens the id list into one string for the single blacklist column, and the
    // dirty flag is set to 0 alongside it.
    String blacklistString = DatabaseConstants.implodeList(blacklist.getBlacklistedSectionIdsList());
    cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name, blacklistString);
    cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 0);

    Uri applicationUri = DatabaseConstants.Editions.getApplicationUri(blacklist.getAppId());
    // The selection and its args are null, so only the URI built from the blacklist's appId picks
    // the row.
    operations.update(applicationUri, cv, null, null);
  }

  @Override
  protected void onFinish() {
    // execute() runs between start and commit, so every write queued in processResponse lands in
    // one transaction.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    DotsContentProvider.commitTransaction(context);
  }
}
