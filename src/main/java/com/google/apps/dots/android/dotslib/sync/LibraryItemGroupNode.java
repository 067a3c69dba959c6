/*
 * Applies a LIBRARY item group to local storage. Each insert is parsed as a Library. If it has no
 * subscription data and its update time equals the stored one, nothing is written. Otherwise,
 * inside one content-provider transaction, edition and breaking-story subscriptions are reconciled
 * with the stored rows, the update time is upserted into content state, and the subscription cache
 * is filled before the commit. onCancel cancels the transaction, and deletes are only logged.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * ItemGroupNode that processes a Library ItemGroup.
 *
 * Edition subscriptions whose ids are not app family ids are ignored.
 */
public class LibraryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(LibraryItemGroupNode.class);

  /**
   * Supplies this class's logger to base-class logging such as the group summary in
   * ItemGroupNode.syncSelf.
   */
  @Override
  protected Logd logd() {
    return LOGD;
  }

  public LibraryItemGroupNode(Context context, SyncResponseData response) {
    super(context, response);
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.LIBRARY;
  }

  @Override
  protected void processInsert(String id, InputStream item) throws SyncException {
    DotsShared.Library library;
    try {
      // Reads the whole stream; the base class closes it afterwards.
      library = DotsShared.Library.parseFrom(item);
    } catch (IOException e) {
      throw new OfflineSyncException("Failed to parse Library.");
    }
    // Without subscription data, skip the Library if its update time matches the stored one.
    if (!library.hasSubscriptionData()) {
      // For example, a stored time of 1000 and a library time of 1000 return at once, before any
      // transaction is started.
      long updateTime = ContentUtil.queryLong(
          context, null, DotsContentUris.contentState(), Columns.LIBRARY_UPDATE_TIME_COLUMN.name);
      if (updateTime == library.getUpdateTime()) {
        // Library update time has not changed. We can stop now.
        return;
      }
    }
    // Every write below happens inside this transaction; it ends with the commit at the end of
    // this method, or is cancelled through onCancel.
    DotsContentProvider.startTransaction(context);

    if (library.hasSubscriptionData()) {
      DotsShared.Library.SubscriptionData subscriptionData = library.getSubscriptionData();
      processEditionSubscriptions(subscriptionData.getOrderedEditionSubscriptionsList());
      processBreakingStorySubscriptions(subscriptionData.getBreakingStorySubscriptionsList());
    }

    // Store the library update time in the content state.
    ContentValues cv = new ContentValues();
    // Stored even when the library has subscription data, so a later library with the same time
    // and no subscription data gets skipped.
    cv.put(Columns.LIBRARY_UPDATE_TIME_COLUMN.name, library.getUpdateTime());
    context.getContentResolver()
        .insert(DotsContentUris.markAsUpsert(DatabaseConstants.ContentState.contentUri()), cv);

    // Populate subscription cache before committing the transaction.
    if (library.hasSubscriptionData()) {
      // Caches every ordered edition subscription by its subscription id, including those that
      // processEditionSubscriptions skipped as bogus.
      for (DotsShared.Library.Subscription sub : library.getSubscriptionData()
          .getOrderedEditionSubscriptionsList()) {
        DotsDepend.subscriptionCache().put(sub.getSubscriptionId(), sub);
      }
    }

    DotsContentProvider.commitTransaction(context);
  }


  @Override
  protected void processDeletes(List<String> deletes) {
    // LIBRARY groups are not expected to carry deletes; any that arrive are ignored apart from
    // this warning.
    LOGD.w("Unexpected LIBRARY delete");
  }

  @Override
  protected void onCancel() {
    // Cancels the transaction that processInsert may have opened.
    DotsContentProvider.cancelTransaction(context);
  }

  /**
   * Reconciles stored rows with the incoming list. Stored rows are mapped by app family id; each
   * incoming subscription removes its match from the map, and whatever is left afterwards is
   * deleted. For example, stored {A,B} and incoming [B,C]: B is updated if its position 0 or
   * another value differs, C is inserted at position 1, and A is deleted.
   */
  private void processEditionSubscriptions(List<DotsShared.Library.Subscription> subscriptions) {
    LOGD.d("Processing %d edition subscriptions", subscriptions.size());
    List<ContentValues> existingSubscriptions = SubscriptionUtil.getAllSubscriptions(context);
    // Index existing subscriptions by app family id.
    Map<String, ContentValues> existingSubMap =
        Maps.newHashMapWithExpectedSize(existingSubscriptions.size());
    for (ContentValues cv : existingSubscriptions) {
      existingSubMap.put(cv.getAsString(Columns.APP_FAMILY_ID_COLUMN.name), cv);
    }
    List<ContentValues> updates = Lists.newLinkedList();
    List<ContentValues> inserts = Lists.newLinkedList();

    for (int i = 0; i < subscriptions.size(); i++) {
      DotsShared.Library.Subscription sub = subscriptions.get(i);
      String appFamilyId = sub.getSubscriptionId();
      // A subscription is kept only when tryFindIdOfType returns exactly the same string for the
      // APP_FAMILY type. A skipped id is never removed from the map, so a stored row with that id
      // ends up deleted.
      if (!appFamilyId.equals(
          ObjectId.tryFindIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY))) {
        LOGD.w("Ignoring bogus appFamilyId: %s", appFamilyId);
        continue;
      }
      // Removing marks the stored row as seen. If the same id occurs twice in the incoming list,
      // the second occurrence finds no entry and is queued as an insert.
      ContentValues cv = existingSubMap.remove(appFamilyId);
      if (cv == null) {
        // i counts every entry in the list, skipped ones included, so stored positions can have
        // gaps.
        cv = DatabaseConstants.Subscriptions.toContentValues(sub, i, 0);
        inserts.add(cv);
        LOGD.d("Inserting edition sub: %s", appFamilyId);
      } else {
        ContentValues cvNew = DatabaseConstants.Subscriptions.toContentValues(sub, i, 0);
        // The whole new row is queued only when extractUpdates reports at least one value that
        // differs from the stored row.
        if (ContentUtil.extractUpdates(cv, cvNew).valueSet().size() > 0) {
          updates.add(cvNew);
          LOGD.d("Updating edition sub: %s", appFamilyId);
        }
      }
    }

    // When nothing was queued and no stored row is left over, the resolver is not touched at all.
    if (!inserts.isEmpty() || !updates.isEmpty() || !existingSubMap.isEmpty()) {
      ContentResolver resolver = context.getContentResolver();
      for (ContentValues insert : inserts) {
        resolver.insert(DatabaseConstants.Subscriptions.contentUri(), insert);
      }
      for (ContentValues update : updates) {
        resolver.update(DatabaseConstants.Subscriptions.contentUri(), update, null, null);
      }
      for (String appFamilyId : existingSubMap.keySet()) {
        LOGD.d("Deleting edition sub: %s", appFamilyId);
        Uri appFamilyUri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        resolver.delete(appFamilyUri, null, null);
      }
    }
    LOGD.d("Edition inserts: %d, updates: %d, deletes: %d", inserts.size(), updates.size(),
        existingSubMap.size());
  }

  /**
   * Same reconciliation as for editions, but keyed by breaking story category, with no id check
   * and no list position passed in.
   */
  private void processBreakingStorySubscriptions(List<DotsShared.Library.Subscription> subscriptions) {
    LOGD.d("Processing %d breaking story subscriptions", subscriptions.size());
    List<ContentValues> existingSubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(
        context, true);
    // Index existing subscriptions by breaking story category.
    Map<String, ContentValues> existingSubMap =
        Maps.newHashMapWithExpectedSize(existingSubscriptions.size());
    for (ContentValues cv : existingSubscriptions) {
      existingSubMap.put(cv.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name), cv);
    }
    List<ContentValues> inserts = Lists.newLinkedList();
    List<ContentValues> updates = Lists.newLinkedList();

    for (int i = 0; i < subscriptions.size(); i++) {
      DotsShared.Library.Subscription sub = subscriptions.get(i);
      String breakingStoryCategory = sub.getSubscriptionId();
      ContentValues cv = existingSubMap.remove(breakingStoryCategory);
      if (cv == null) {
        cv = DatabaseConstants.BreakingStorySubscriptions.toContentValues(sub, 0);
        inserts.add(cv);
        LOGD.d("Inserting breaking story category: %s", breakingStoryCategory);
      } else {
        ContentValues cvNew = DatabaseConstants.BreakingStorySubscriptions.toContentValues(sub, 0);
        if (ContentUtil.extractUpdates(cv, cvNew).valueSet().size() > 0) {
          updates.add(cvNew);
          LOGD.d("Updating breaking story category: %s", breakingStoryCategory);
        }
      }
    }
    // Logged before the writes happen, unlike the edition summary, which is logged after them.
    LOGD.d("Breaking story inserts: %d, updates: %d, deletes: %d", inserts.size(), updates.size(),
        existingSubMap.size());

    if (!inserts.isEmpty() || !updates.isEmpty() || !existingSubMap.isEmpty()) {
      ContentResolver resolver = context.getContentResolver();
      Uri uri = DatabaseConstants.BreakingStorySubscriptions.contentUri();
      for (ContentValues insert : inserts) {
        resolver.insert(uri, insert);
      }
      for (ContentValues update : updates) {
        resolver.update(DatabaseConstants.BreakingStorySubscriptions.contentUri(), update, null, null);
      }
      for (String breakingStoryCategory : existingSubMap.keySet()) {
        LOGD.d("Deleting breaking story category: %s", breakingStoryCategory);
        Uri breakingStoryCategoryUri = DatabaseConstants.BreakingStorySubscriptions
            .getBreakingStoryCategoryUri(breakingStoryCategory);
        resolver.delete(breakingStoryCategoryUri, null, null);
      }
    }
  }
}
