/*
 * Holds one process-wide cache of subscription protos loaded from the subscriptions table, keyed
 * by app family id and capped at 20000 entries. initSingleton must be called exactly once before
 * getSingleton returns anything other than null. The base class reads the four projected columns,
 * and convertRow turns each row into an EDITION subscription. The synchronous and callback get
 * overloads hand single ids or id lists to the base lookups.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Caches Subscription protos from database into memory.
 */
public class SubscriptionCache extends DatabaseTableCacheBase {

  private static SubscriptionCache singleton;

  /**
   * A second call fails the Preconditions check with an IllegalStateException, so only one
   * instance ever exists.
   */
  public static void initSingleton(Context context) {
    Preconditions.checkState(singleton == null);
    singleton = new SubscriptionCache(context);
  }

  /**
   * Returns null until initSingleton has run.
   */
  public static SubscriptionCache getSingleton() {
    return singleton;
  }

  // Maximum number of cached subscriptions.
  private static final int MAX_ENTRIES = 20000;

  public SubscriptionCache(Context context) {
    // The projection lists exactly the columns convertRow reads. A column that is read but not
    // projected would give getColumnIndex -1 and fail at read time.
    super(context, MAX_ENTRIES, false, DotsContentUris.SUBSCRIPTIONS, Columns.APP_FAMILY_ID_COLUMN,
        new String[]{Columns.APP_FAMILY_ID_COLUMN.name, Columns.DATA_COLLECTION_CHOICE_COLUMN.name,
            Columns.SYNC_STATE_COLUMN.name, Columns.TRANSLATION_CODE_COLUMN.name});
  }

  @Override
  protected DotsShared.Library.Subscription convertRow(Cursor cursor) {
    DotsShared.Library.Subscription sub = null;
    long syncState = cursor.getLong(cursor.getColumnIndex(Columns.SYNC_STATE_COLUMN.name));
    // Rows in sync state 2 yield no subscription.
    if (syncState != 2L) {
      String subId = cursor.getString(cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name));
      // An empty translation code is turned into null, so the proto field stays unset rather than
      // being set to "".
      String translationCode = Strings.emptyToNull(
          cursor.getString(cursor.getColumnIndex(Columns.TRANSLATION_CODE_COLUMN.name)));
      // The stored integer is mapped back to the enum through its proto number.
      DotsShared.DataCollectionChoice dcc = DotsShared.DataCollectionChoice.valueOf(
          cursor.getInt(cursor.getColumnIndex(Columns.DATA_COLLECTION_CHOICE_COLUMN.name)));
      DotsShared.Library.Subscription.Builder builder =
          DotsShared.Library.Subscription.newBuilder()
              .setType(DotsShared.Library.Subscription.Type.EDITION)
              .setSubscriptionId(subId)
              .setDataCollectionChoice(dcc);
      if (translationCode != null) {
        builder.setTranslationCode(translationCode);
      }
      sub = builder.build();
    }
    return sub;
  }

  /**
   * Caches a given subscription for an app family, over-writing any previous entry.
   */
  public void put(String appFamilyId, DotsShared.Library.Subscription subscription) {
    // Writes straight into the base class's cache without touching the database.
    cache.put(appFamilyId, subscription);
  }

  /**
   * Looks the id up through the base class and delivers the result to the callback, using the
   * optional async helper when one is given.
   */
  public void get(String subscriptionId, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<DotsShared.Library.Subscription> cb) {
    getInternal(subscriptionId, optAsyncHelper, cb);
  }

  public DotsShared.Library.Subscription get(String subscriptionId) {
    return (DotsShared.Library.Subscription) getInternalSynchronous(subscriptionId);
  }

  public void get(List<String> subscriptionIds, AsyncHelper optAsyncHelper,
      DotsSimpleCallback<List<DotsShared.Library.Subscription>> cb) {
    getInternal(subscriptionIds, optAsyncHelper, cb);
  }

  public List<DotsShared.Library.Subscription> get(List<String> subscriptionIds) {
    return getInternalSynchronous(subscriptionIds);
  }
}
