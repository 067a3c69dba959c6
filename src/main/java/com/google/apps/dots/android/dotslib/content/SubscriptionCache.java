/*
 * Caches subscription protos read from the subscriptions table, keyed by app family id and capped
 * at MAX_ENTRIES. The base class queries the four listed columns and turns each row into a proto
 * through convertRow. The get overloads forward single-id or list lookups to the base class,
 * either asynchronously through a callback or synchronously, and put writes straight into the
 * in-memory cache.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * {@link DatabaseTableCacheBase} for {@link com.google.protos.dots.DotsShared.Library.Subscription}
 * instances.
 */
public class SubscriptionCache extends DatabaseTableCacheBase {

  private static final int MAX_ENTRIES = 20000;

  public SubscriptionCache(Context context) {
    // The projection must hold every column convertRow reads, because getColumnIndex returns -1
    // for an absent column.
    super(context, MAX_ENTRIES, false, DotsContentUris.subscriptions(), Columns.APP_FAMILY_ID_COLUMN,
        new String[]{Columns.APP_FAMILY_ID_COLUMN.name, Columns.DATA_COLLECTION_CHOICE_COLUMN.name,
            Columns.SYNC_STATE_COLUMN.name, Columns.TRANSLATION_CODE_COLUMN.name});
  }

  @Override
  protected DotsShared.Library.Subscription convertRow(Cursor cursor) {
    // Rows with sync state 2 become null, the same state SubscriptionAdapter leaves out of its
    // list.
    if (cursor.getLong(cursor.getColumnIndex(Columns.SYNC_STATE_COLUMN.name)) == 2L) {
      return null;
    }
    String appFamilyId = cursor.getString(cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name));
    // An empty code is turned into null so the proto's translation code stays unset rather than
    // set to "".
    String translationCode = Strings.emptyToNull(
        cursor.getString(cursor.getColumnIndex(Columns.TRANSLATION_CODE_COLUMN.name)));
    DotsShared.DataCollectionChoice dataCollectionChoice = DotsShared.DataCollectionChoice.valueOf(
        cursor.getInt(cursor.getColumnIndex(Columns.DATA_COLLECTION_CHOICE_COLUMN.name)));

    // Every cached subscription is typed EDITION and uses the app family id as its subscription
    // id.
    DotsShared.Library.Subscription.Builder builder =
        DotsShared.Library.Subscription.newBuilder()
            .setType(DotsShared.Library.Subscription.Type.EDITION)
            .setSubscriptionId(appFamilyId)
            .setDataCollectionChoice(dataCollectionChoice);
    if (translationCode != null) {
      builder.setTranslationCode(translationCode);
    }
    return builder.build();
  }

  public void get(String appFamilyId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<DotsShared.Library.Subscription> callback) {
    getInternal(appFamilyId, optAsyncHelper, callback);
  }

  public DotsShared.Library.Subscription get(String appFamilyId) {
    return getInternalSynchronous(appFamilyId);
  }

  public void get(List<String> ids, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<List<DotsShared.Library.Subscription>> callback) {
    getInternal(ids, optAsyncHelper, callback);
  }

  public List<DotsShared.Library.Subscription> get(List<String> ids) {
    return getInternalSynchronous(ids);
  }

  /**
   * Updates only the cache, not the database table.
   */
  public void put(String appFamilyId, DotsShared.Library.Subscription subscription) {
    cache.put(appFamilyId, subscription);
  }
}
