/*
 * Applies the LIBRARY item of a sync response to local storage inside one content provider
 * transaction. When the library has subscription data, it is diffed against the stored edition
 * subscriptions and breaking story subscriptions to produce inserts, updates and deletes, and its
 * edition subscriptions are put into the SubscriptionCache. When the library has no subscription
 * data, it is skipped if its update time equals the stored one. Whenever it is not skipped, the
 * library update time is upserted into the content state, and cancelling the node cancels the open
 * transaction.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.content.SubscriptionCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Library items are represented as item groups and inserted or updated using a single transaction.
 */
public class LibraryItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(LibraryItemGroupNode.class);

  public LibraryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.LIBRARY;
  }

  @Override
  protected void processInsert(String itemId, InputStream itemInput) throws SyncException {
    DotsShared.Library library;
    try {
      library = DotsShared.Library.parseFrom(itemInput);
    } catch (IOException e) {
      // The IOException is not kept as the cause.
      throw new OfflineSyncException("Failed to parse Library.");
    }

    long localUpdateTime = 0;
    // A library that carries subscription data is always applied, even if its update time matches
    // the stored one.
    if (!library.hasSubscriptionData()) {
      localUpdateTime = ContentUtil.queryLong(context, null, DotsContentUris.CONTENT_STATE,
          Columns.LIBRARY_UPDATE_TIME_COLUMN.name);

      // If our recorded and incoming updateTimes match, then we know we already have this
      // content, and can skip the data update.
      if (localUpdateTime == library.getUpdateTime()) {
        // Returning here, before startTransaction, leaves no transaction open. For example, if
        // 1000 is stored and 1000 arrives without subscription data, nothing is written; if 1200
        // arrives, the update proceeds and 1200 is stored.
        return;
      }
    }

    // Every write from here until commitTransaction belongs to one transaction, and onCancel
    // cancels it.
    DotsContentProvider.startTransaction(context);

    // Edition subscriptions are processed before breaking story subscriptions.
    if (library.hasSubscriptionData()) {
      DotsShared.Library.SubscriptionData subscriptions = library.getSubscriptionData();
      processEditionSubscriptions(subscriptions.getOrderedEditionSubscriptionsList());
      processBreakingStorySubscriptions(subscriptions.getBreakingStorySubscriptionsList());
    }

    ContentValues cv = new ContentValues();
    // Recording the incoming time is what lets a later library with the same time and no
    // subscription data be skipped.
    cv.put(Columns.LIBRARY_UPDATE_TIME_COLUMN.name, library.getUpdateTime());
    Uri uri = DotsContentUris.markAsUpsert(DatabaseConstants.ContentState.CONTENT_URI);

    context.getContentResolver().insert(uri, cv);
    if (library.hasSubscriptionData()) {
      // Put the up-to-date library contents into the SubscriptionCache.
      List<DotsShared.Library.Subscription> subscriptions =
          library.getSubscriptionData().getOrderedEditionSubscriptionsList();
      for (DotsShared.Library.Subscription subscription : subscriptions) {
        // Unlike processEditionSubscriptions, this loop does not filter ids by ObjectId type, so
        // every listed edition subscription is cached under its subscription id.
        SubscriptionCache.getSingleton().put(subscription.getSubscriptionId(), subscription);
      }
    }
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  protected void processDeletes(List<String> deleteIds) {
    // LIBRARY is modelled as a collection but the single entry should always be an upsert.
    LOGD.w("Unexpected LIBRARY delete");
  }

  @Override
  protected void onCancel() {
    // This cancels the transaction opened in processInsert.
    DotsContentProvider.cancelTransaction(context);
  }

  /**
   * Process edition subscriptions. The result is a change to the application library. The
   * application library is a database table set and is represented in this method as a list of
   * ContentValues. The new list of ContentValues is diffed against the old database and inserts,
   * updates and deletes are done as necessary.
   */
  private void processEditionSubscriptions(List<DotsShared.Library.Subscription> subscriptions) {
    LOGD.d("Processing %d edition subscriptions", subscriptions.size());

    // Load current edition subscriptions
    List<ContentValues> cursor = SubscriptionUtil.getAllSubscriptions(context);

    // Existing rows are keyed by app family id. Whatever is still in the map after the loop is a
    // stored row absent from the incoming list, and it is deleted.
    Map<String, ContentValues> appLibraryMap = Maps.newHashMapWithExpectedSize(cursor.size());
    for (ContentValues cv : cursor) {
      appLibraryMap.put(cv.getAsString(Columns.APP_FAMILY_ID_COLUMN.name), cv);
    }

    List<ContentValues> toUpdate = Lists.newLinkedList();
    List<ContentValues> inserts = Lists.newLinkedList();

    // The list index becomes the stored position, counting skipped entries. For example, [A,
    // bogus, B] stores A at position 0 and B at position 2.
    for (int i = 0; i < subscriptions.size(); i++) {
      DotsShared.Library.Subscription subscription = subscriptions.get(i);
      String appFamilyId = subscription.getSubscriptionId();
      // Only ids that tryFindIdOfType returns unchanged as an APP_FAMILY id are kept. A skipped id
      // is not removed from the map, so a stored row with that id is deleted below.
      if (!appFamilyId.equals(
          ObjectId.tryFindIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY))) {
        LOGD.w("Ignoring bogus appFamilyId: %s", appFamilyId);
        continue;
      }
      // Removing the entry marks it as still wanted. If the same id appears again later in the
      // list, it finds no entry and is queued as another insert.
      ContentValues existingCv = appLibraryMap.remove(appFamilyId);

      if (existingCv == null) {
        existingCv = DatabaseConstants.Subscriptions.toContentValues(subscription, i, 0L);
        inserts.add(existingCv);
        LOGD.d("Inserting edition sub: %s", appFamilyId);
      } else {
        // entry exists, check for updates
        ContentValues newCv = DatabaseConstants.Subscriptions.toContentValues(subscription, i, 0L);
        ContentValues updatedCv = ContentUtil.extractUpdates(existingCv, newCv);
        // A non-empty result from extractUpdates means some value differs. The full new row is
        // queued, not just the changed values.
        if (updatedCv.valueSet().size() > 0) {
          toUpdate.add(newCv);
          LOGD.d("Updating edition sub: %s", appFamilyId);
        }
      }
    }

    // Do inserts, updates and deletes.
    if (!inserts.isEmpty() || !toUpdate.isEmpty() || !appLibraryMap.isEmpty()) {
      // When there are no inserts, updates or deletes, no write is made.
      ContentResolver resolver = context.getContentResolver();

      for (ContentValues cv : inserts) {
        resolver.insert(DatabaseConstants.Subscriptions.CONTENT_URI, cv);
      }

      for (ContentValues cv : toUpdate) {
        resolver.update(DatabaseConstants.Subscriptions.CONTENT_URI, cv, null, null);
      }

      for (String appFamilyId : appLibraryMap.keySet()) {
        LOGD.d("Deleting edition sub: %s", appFamilyId);
        Uri uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        resolver.delete(uri, null, null);
      }
    }

    LOGD.d("Edition inserts: %d, updates: %d, deletes: %d", inserts.size(), toUpdate.size(),
        appLibraryMap.size());
  }

  /**
   * Process breaking story subscriptions. The current breaking story subscriptions are loaded as a
   * list of ContentValues, diffed against the new subscriptions, and inserts, updates and deletes
   * are done as necessary.
   */
  private void processBreakingStorySubscriptions(
      List<DotsShared.Library.Subscription> subscriptions) {
    LOGD.d("Processing %d breaking story subscriptions", subscriptions.size());

    // Load current breaking story subscriptions
    List<ContentValues> cursor = SubscriptionUtil.getBreakingStorySubscriptions(context, true);

    // Existing rows are keyed by breaking story category. Entries left in the map after the loop
    // are deleted.
    Map<String, ContentValues> appLibraryMap = Maps.newHashMapWithExpectedSize(cursor.size());
    for (ContentValues cv : cursor) {
      appLibraryMap.put(cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name), cv);
    }

    List<ContentValues> inserts = Lists.newLinkedList();
    List<ContentValues> updates = Lists.newLinkedList();

    for (int i = 0; i < subscriptions.size(); i++) {
      DotsShared.Library.Subscription subscription = subscriptions.get(i);
      String breakingStoryCategory = subscription.getSubscriptionId();
      ContentValues existingCv = appLibraryMap.remove(breakingStoryCategory);

      if (existingCv == null) {
        // Breaking story rows are built without a list position, unlike edition rows.
        existingCv = DatabaseConstants.BreakingStorySubscriptions.toContentValues(subscription, 0L);
        inserts.add(existingCv);
        LOGD.d("Inserting breaking story category: %s", breakingStoryCategory);
      } else {
        // Entry exists, check for updates.
        ContentValues newCv =
            DatabaseConstants.BreakingStorySubscriptions.toContentValues(subscription, 0L);
        // As with editions, only rows where extractUpdates finds a difference are queued, and the
        // whole new row is written.
        ContentValues updatedCv = ContentUtil.extractUpdates(existingCv, newCv);
        if (updatedCv.valueSet().size() > 0) {
          updates.add(newCv);
          LOGD.d("Updating breaking story category: %s", breakingStoryCategory);
        }
      }
    }
    LOGD.d("Breaking story inserts: %d, updates: %d, deletes: %d", inserts.size(), updates.size(),
        appLibraryMap.size());

    // Returns without writing when the stored and incoming categories already agree.
    if (inserts.isEmpty() && updates.isEmpty() && appLibraryMap.isEmpty()) {
      return;
    }

    ContentResolver resolver = context.getContentResolver();
    Uri uri = DatabaseConstants.BreakingStorySubscriptions.CONTENT_URI;

    for (ContentValues cv : inserts) {
      resolver.insert(uri, cv);
    }

    for (ContentValues cv : updates) {
      resolver.update(DatabaseConstants.BreakingStorySubscriptions.CONTENT_URI, cv, null, null);
    }

    // Each leftover category is deleted through its own category URI.
    for (String breakingStory : appLibraryMap.keySet()) {
      LOGD.d("Deleting breaking story category: %s", breakingStory);
      uri = DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategoryUri(breakingStory);
      resolver.delete(uri, null, null);
    }
  }
}
