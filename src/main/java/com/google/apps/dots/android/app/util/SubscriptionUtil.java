/*
 * Reads and writes a user's subscription, edition and breaking-story rows through the content
 * resolver, and converts between preferred section ids and the packed section blacklist stored on
 * each edition. Each mutating method builds a Runnable that either runs inline or is handed to a
 * SubscriptionTask or QueueTask on the DATABASE_WRITE queue. Sync state 1 is written when adding,
 * and 2 when removing. Removal only marks the row and does not delete it. Multi-row changes are
 * wrapped in DotsContentProvider.startTransaction and commitTransaction. The dialog and
 * exclude-list helpers build on the same calls and then request a sync.
 */
package com.google.apps.dots.android.app.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.currents.home.CurrentsHomeBreakingStoryAdapter;
import com.google.apps.dots.android.app.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentProvider;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.provider.database.EditionTable;
import com.google.apps.dots.android.app.sync.SyncNodes;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Provides utility methods to modify a user's subscriptions.
 */
public class SubscriptionUtil {
  // Section ID used for the table-of-contents section.
  public static final String TOC = "toc";

  /**
   * Logger for the warnings issued when a write matches no rows or reports a failed bulk insert.
   */
  private static final Logd LOGD = Logd.get(SubscriptionUtil.class);

  /**
   * Inserts a subscription row and an edition row for the app in one transaction. With
   * executeAsync the whole unit runs on the DATABASE_WRITE queue; otherwise it runs on the
   * caller's thread.
   */
  public static void addSubscriptionAndAppSummary(final Context context,
      final String appFamilyId, final String appId, final String appName, final String iconId,
      boolean executeAsync) {
    // The runnable captures only the application context, so queued work keeps no reference to the
    // caller's context.
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Start transaction for both adding subscription and edition.
        DotsContentProvider.startTransaction(appContext);
        // Passing false makes the subscription insert run inline on this thread, inside the
        // transaction opened above. Passing true would queue it as separate work outside that
        // transaction.
        addSubscription(appContext, appFamilyId, false);
        ContentValues cv = new ContentValues();
        cv.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        cv.put(Columns.APP_ID_COLUMN.name, appId);
        cv.put(Columns.APP_NAME_COLUMN.name, appName);
        // The summary type is stored as the proto enum's wire number, not its ordinal.
        cv.put(Columns.APP_SUMMARY_TYPE_COLUMN.name,
            Integer.valueOf(DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber()));
        // The icon column is only set when an icon id is given; otherwise the insert leaves it to
        // the table default.
        if (iconId != null) {
          cv.put(Columns.APP_ICON_ID_COLUMN.name, iconId);
        }
        // The initial archive mode from LocalPreferences is stored by enum ordinal, so reordering
        // ArchiveMode would change what existing rows mean.
        cv.put(Columns.ARCHIVE_MODE_COLUMN.name,
            Integer.valueOf(DotsDepend.getInstance(LocalPreferences.class).getInitialArchiveMode()
                .ordinal()));
        // Inserts against the edition URI built for this appId, not the plain editions URI.
        appContext.getContentResolver().insert(DatabaseConstants.Editions.getApplicationUri(appId), cv);
        DotsContentProvider.commitTransaction(appContext);
      }
    };
    // The same runnable serves both paths; only the thread it runs on differs.
    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  public static void addSubscription(final Context context,
      final String appFamilyId, boolean executeAsync) {
    final Context appContext = context.getApplicationContext();

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Computes the next position as one more than the highest position among rows not marked
        // removed (sync state 2). Example: rows at positions 0, 1 and 4, plus a removed row at 7,
        // give position 5.
        String sql = "SELECT MAX(subscriptions." + Columns.POSITION_COLUMN + ") "
            + "as maxpos FROM subscriptions WHERE ("
            + "subscriptions." + Columns.SYNC_STATE_COLUMN
            + " != '2')";
        ContentQuery query = new ContentQuery(sql, null, DotsContentUris.SUBSCRIPTIONS);
        Cursor cursor = query.query(appContext.getContentResolver());
        // Position stays 0 only if the cursor has no rows at all.
        cursor.moveToFirst();
        int position = 0;
        if (cursor.getCount() > 0) {
          position = cursor.getInt(cursor.getColumnIndex("maxpos")) + 1;
        }
        cursor.close();

        ContentValues cv = new ContentValues();
        cv.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        // State 1 is the value every add path writes. Together with the data collection choice of
        // 0, it gives the new row its starting values.
        cv.put(Columns.SYNC_STATE_COLUMN.name, 1L);
        cv.put(Columns.POSITION_COLUMN.name, position);
        cv.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, 0);
        Uri subscriptionsUri = DotsContentUris.SUBSCRIPTIONS;
        appContext.getContentResolver().insert(subscriptionsUri, cv);
      }
    };

    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Marks the subscription for the given application family Id as removed. If no row for this
   * appFamilyId exists a warning is logged.
   */
  public static void removeSubscription(final Context context,
      final String appFamilyId, boolean async) {
    final Context appContext = context.getApplicationContext();

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The target row is addressed by appending the family id to the subscriptions URI, with no
        // selection.
        Uri uri = Uri.withAppendedPath(DotsContentUris.SUBSCRIPTIONS, appFamilyId);
        ContentValues cv = new ContentValues();
        // Removal is a mark rather than a delete. Setting state 2 also drops the row from
        // addSubscription's position calculation.
        cv.put(Columns.SYNC_STATE_COLUMN.name, 2L);
        int deletionCount = appContext.getContentResolver().update(uri, cv, null, null);
        // A zero update count is only logged; the caller is not told.
        if (deletionCount == 0) {
          LOGD.w("Failed to remove subscription: %s", appFamilyId);
        }
      }
    };

    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Returns all subscription rows in this database.
   */
  public static List<ContentValues> getAllSubscriptions(Context context) {
    // A null projection returns every column. Each row is copied into a ContentValues by
    // ContentUtil.cursorToValues.
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.Subscriptions.CONTENT_URI,
        null, null, null, null);

    List<ContentValues> result = Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
    return result;
  }

  /**
   * Returns a list of subscribed AppFamilyIds.
   */
  public static List<String> getAllSubscribedAppFamilies(Context context) {
    // Projects only the family id, so each row yields a single string, including rows marked
    // removed.
    String[] projection = {
        Columns.APP_FAMILY_ID_COLUMN.name};
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.Subscriptions.CONTENT_URI,
        projection, null, null, null);
    try {
      List<String> result = Lists.newArrayListWithCapacity(cursor.getCount());
      int column = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
      while (cursor.moveToNext()) {
        result.add(cursor.getString(column));
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns a list of breaking story subscriptions.
   */
  public static List<ContentValues> getBreakingStorySubscriptions(Context context,
      boolean includeDeleted) {
    // Reuses the query built by CurrentsHomeBreakingStoryAdapter, passing includeDeleted through
    // and null as its second argument. The rows are then copied into ContentValues as in
    // getAllSubscriptions.
    ContentQuery breakStoryContentQuery =
        CurrentsHomeBreakingStoryAdapter.getContentQuery(includeDeleted, null);
    Cursor cursor = breakStoryContentQuery.query(context.getContentResolver());
    List<ContentValues> result = Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
    return result;
  }

  /**
   * Updates a collection of subscriptions.
   */
  public static void updateSubscriptions(final Context context,
      final Collection<ContentValues> updates, boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    // Checks every update on the caller's thread before anything is queued. A missing sync state
    // therefore throws IllegalStateException at call time, not later in the background.
    for (ContentValues update : updates) {
      Preconditions.checkState(update.containsKey(Columns.SYNC_STATE_COLUMN.name));
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // All value sets go to the provider in one bulkInsert on the subscriptions URI. The values
        // carry no row id in the URI, so how each one maps to an existing row is up to the
        // provider.
        ContentValues[] updateArray = updates.toArray(new ContentValues[updates.size()]);
        int result = appContext.getContentResolver().bulkInsert(DotsContentUris.SUBSCRIPTIONS,
            updateArray);
        // Only warns when there was input yet the reported count is zero or less; an empty
        // collection logs nothing.
        if (result <= 0 && updateArray.length > 0) {
          LOGD.w("Update subscriptions failed or had nothing to update.");
        }
      }
    };

    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Updates a single subscription.
   */
  public static void updateSubscription(final Context context, final String appFamilyId,
      final ContentValues update, boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    // Same sync-state requirement as updateSubscriptions, checked before queuing.
    Preconditions.checkState(update.containsKey(Columns.SYNC_STATE_COLUMN.name));

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Uri uri = Uri.withAppendedPath(DotsContentUris.SUBSCRIPTIONS, appFamilyId);
        // The number of rows updated is ignored, so a missing row goes unnoticed here.
        appContext.getContentResolver().update(uri, update, null, null);
      }
    };

    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Updates the subscribed language for appFamilyId to translationCode.
   */
  public static void updateLanguage(final Context context, final String appFamilyId,
      final String translationCode, boolean executeAsync) {

    // Unlike the other writers, this runnable keeps the context passed in rather than the
    // application context.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put(Columns.TRANSLATION_CODE_COLUMN.name, translationCode);
        // Rewrites sync state 1 along with the new translation code, the same value an add writes.
        values.put(Columns.SYNC_STATE_COLUMN.name, 1L);
        Uri uri = Uri.withAppendedPath(DotsContentUris.SUBSCRIPTIONS, appFamilyId);
        context.getContentResolver().update(uri, values, null, null);
      }
    };

    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Returns the number of rows in the editions table.
   */
  public static int getEditionCount(Context context) {
    // COUNT returns a single row, so the loop reads one value. An empty cursor leaves the result
    // at 0, and rows with a null app id are not counted.
    String sql = "SELECT COUNT(" + Columns.APP_ID_COLUMN
        + ") FROM editions";
    Uri uri = DatabaseConstants.Sql.createCustomSqlUri(sql);
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

    int result = 0;
    try {
      while (cursor.moveToNext()) {
        result = cursor.getInt(0);
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Sets the archive mode for the given appId. When archiving or not downloading, the sync state
   * is reset and all Post entries for the appId are removed from the database.
   */
  public static void setArchiveMode(
      Context context, String appId, DatabaseConstants.ArchiveMode archiveMode,
      boolean executeAsync) {
    // Delegates with cancelSyncIfNeeded set to true, so a reset also stops the running sync.
    setArchiveMode(context, appId, archiveMode, executeAsync, true);
  }

  /**
   * Sets the archive mode for the given appId. When archiving or not downloading, the sync state
   * is reset and all Post entries for the appId are removed from the database.
   */
  public static void setArchiveMode(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode archiveMode, boolean executeAsync,
      final boolean cancelSyncIfNeeded) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Only ARCHIVED and DONT_DOWNLOAD trigger a reset. Any other mode only rewrites the
        // archive mode column.
        boolean resetSyncState =
            archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED
                || archiveMode == DatabaseConstants.ArchiveMode.DONT_DOWNLOAD;
        // The running sync is cancelled before the transaction starts, and only when a reset is
        // both needed and allowed by the caller.
        if (resetSyncState && cancelSyncIfNeeded) {
          // Stop the current sync.
          DotsDepend.getInstance(SyncUtil.class).cancelSyncNow(false);
        }

        ContentResolver resolver = context.getContentResolver();
        // The transaction covers the edition update and the post purge, so both are committed
        // together.
        DotsContentProvider.startTransaction(context);

        // Actually change the archive mode.  Always do this, even if we're not resetting the
        // sync state.
        ContentValues cv = new ContentValues();
        cv.put(Columns.ARCHIVE_MODE_COLUMN.name, archiveMode.ordinal());

        // If we're switching to archived or don't-download mode, then reset the sync state as well.
        if (resetSyncState) {
          // Reset sync state, which forces re-sync of application.
          SyncManager.getInstance(context).updateAppSyncState(
              new SyncManager.AppSyncStateUpdate(appId)
              .setHasNewPosts(false)
              .setProgressPermille(0, true)
              .setLastClientUpdateTime(0L)
              .setIsAppSyncedOnce(false));

          // The snapshot id is set to 0 and the snapshot state to null on the same row update as
          // the archive mode.
          cv.put(Columns.SNAPSHOT_ID_COLUMN.name, 0);
          cv.putNull(Columns.SNAPSHOT_STATE_COLUMN.name);
        }
        resolver.update(DatabaseConstants.Editions.getApplicationUri(appId), cv, null, null);

        // Deletes every post row whose app id equals appId, using the same reset condition as
        // above.
        if (resetSyncState) {
          // Purge all posts for this appId.
          SelectionBuilder builder = new SelectionBuilder().whereEquals(Columns.APP_ID_COLUMN, appId);
          resolver.delete(DatabaseConstants.Posts.CONTENT_URI,
              builder.getSelection(), builder.getSelectionArgs());
        }
        DotsContentProvider.commitTransaction(context);
      }
    };

    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Must run off the main thread or the check throws. Splits each edition's packed blacklist on
   * commas and appends the pieces. Example: rows "a,b", null and "c" give [a, b, c]. Duplicates
   * across editions are kept, String.split drops trailing empty pieces ("a,," gives [a]), and an
   * empty string yields one empty id.
   */
  public static List<String> getAllBlacklistedSectionIds(Context context) {
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver resolver = context.getContentResolver();
    String[] projection = {
        Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name
    };
    Cursor cursor = resolver.query(DatabaseConstants.Editions.CONTENT_URI, projection, null, null,
        null);
    List<String> result = Lists.newLinkedList();
    try {
      int column = cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      while (cursor.moveToNext()) {
        String packedBlacklist = cursor.getString(column);
        if (packedBlacklist != null) {
          result.addAll(Lists.newArrayList(packedBlacklist.split(",")));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns a set of sections that should be blacklisted, based on the list of preferred sections.
   */
  public static Set<String> convertPreferredSectionsToBlacklist(
      DotsShared.ApplicationDesign appDesign, Collection<String> preferredSectionIds) {
    // The blacklist is every section id in the design, plus "toc", minus the preferred ids.
    // Example: sections s1, s2, s3 with preferred {s1, toc} give {s2, s3}. Preferred ids absent
    // from the design have no effect, and a null design yields an empty, mutable set.
    Set<String> set;
    if (appDesign != null) {
      List<DotsShared.Section> sections = ApplicationDesignUtil.getOrderedSections(appDesign);
      set = Sets.newHashSetWithExpectedSize(sections.size());
      for (DotsShared.Section section : sections) {
        set.add(section.getSectionId());
      }
      set.add(TOC);

      // Now subtract all the preferred ones.
      set.removeAll(preferredSectionIds);
    } else {
      set = Sets.newHashSet();
    }

    return set;
  }

  /**
   * Returns the set of preferred section ids (including TOC if the application has one) that are
   * not in the packed blacklist.
   */
  public static Set<String> convertBlacklistToPreferredSections(
      DotsShared.ApplicationDesign appDesign, List<DotsShared.Section> optSections,
      String packedSectionIdBlacklist) {
    // A null design returns Collections.emptySet(), which callers cannot add to.
    Set<String> preferredSectionIds; // Set of Section IDs or "toc"

    if (appDesign == null) {
      preferredSectionIds = Collections.emptySet();
    } else {
      Set<String> sectionIdBlacklist =
          Sets.newHashSet(EditionTable.unpackSectionIds(packedSectionIdBlacklist));

      boolean hasToc = ApplicationDesignUtil.hasToc(appDesign);
      // Uses the caller's section list when given; otherwise it falls back to the design's ordered
      // sections.
      List<DotsShared.Section> sections = optSections;
      if (sections == null) {
        sections = ApplicationDesignUtil.getOrderedSections(appDesign);
      }
      int numSections = sections.size();
      // When the design has a TOC, one extra slot is counted and the last index stands for "toc".
      // Example: sections [s1, s2], a TOC, and blacklist "s2" give three iterations that keep s1,
      // skip s2 and keep toc, so the result is {s1, toc}.
      if (hasToc) {
        numSections++;
      }
      preferredSectionIds = Sets.newHashSetWithExpectedSize(numSections);

      for (int i = 0; i < numSections; i++) {
        String sectionId;
        // If we have TOC at the end, then the last element should be considered TOC
        if (hasToc && i == numSections - 1) {
          sectionId = TOC;
        } else {
          sectionId = sections.get(i).getSectionId();
        }
        if (!sectionIdBlacklist.contains(sectionId)) {
          preferredSectionIds.add(sectionId);
        }
      }
    }
    return preferredSectionIds;
  }

  /**
   * Saves the given list of sectionsIds to the local database. The resulting list will be used as a
   * "blacklist" of section ids, which are basically the section ids NOT present in
   * preferredSectionIds.
   *
   * This can be executed asynchronously on a separate thread.
   */
  public static void savePreferredSectionIds(final Context context, final String appId,
      Collection<String> preferredSectionIds, boolean executeAsync) {
    // Copied now so that later changes to the caller's collection cannot alter what the queued
    // write stores.
    final List<String> preferredSectionIdsCopy = Lists.newArrayList(preferredSectionIds);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // If the design is not cached, the conversion yields an empty blacklist, storing every
        // section as preferred.
        DotsShared.ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
        Set<String> sectionIdBlacklist =
            convertPreferredSectionsToBlacklist(appDesign, preferredSectionIdsCopy);
        String packedSectionBlacklist = EditionTable.packSectionIds(sectionIdBlacklist);

        // The dirty flag of 1 and the client update time are what
        // populateDirtyPreferredSectionBlacklist later selects and sends.
        long updateTime = System.currentTimeMillis();
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name, packedSectionBlacklist);
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 1);
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name, updateTime);

        int updated = resolver.update(DatabaseConstants.Editions.getApplicationUri(appId), cv,
            null, null);
        // Exactly one edition row must change. Otherwise a warning is logged and no
        // preferred-sections sync is requested.
        if (updated != 1) {
          LOGD.w("Failed to update preferred sections for appId: %s", appId);
        } else {
          DotsDepend.getInstance(SyncUtil.class).requestPreferredSectionsSync();
        }
      }
    };

    // The async path pushes the new selection into the PreferredSectionAdapter on the calling
    // thread before queuing the write. The synchronous path leaves the adapter untouched.
    if (executeAsync) {
      // Update the adapter on the calling thread before queueing the database write
      PreferredSectionAdapter adapter = PreferredSectionAdapter.get(appId, context);
      adapter.setPreferredSections(Sets.newHashSet(preferredSectionIds));
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Adds a SectionBlacklist entry to the builder for each edition whose preferred sections
   * need to get synced.
   */
  public static void populateDirtyPreferredSectionBlacklist(Context context,
      DotsSync.SyncRequestHeader.PreferredSectionRequest.Builder builder) {
    // Must run off the main thread. Selects only editions whose blacklist dirty flag is "1" and
    // adds one SectionBlacklist to the builder per row. The dirty flag itself is not cleared here.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver resolver = context.getContentResolver();
    String[] projection = {
        Columns.APP_ID_COLUMN.name,
        Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name,
        Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name
    };
    SelectionBuilder selection = new SelectionBuilder()
        .whereEquals(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY, "1");
    Cursor cursor = resolver.query(DatabaseConstants.Editions.CONTENT_URI, projection,
        selection.getSelection(), selection.getSelectionArgs(), null);

    try {
      int appIdColumn = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      int blackListColumn =
          cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      int updateTimeColumn =
          cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name);
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdColumn);
        // The stored client time passes through SyncNodes.convertToClientTime before being set on
        // the proto.
        long updateTime = cursor.getLong(updateTimeColumn);
        String packedBlacklist = cursor.getString(blackListColumn);
        String[] blackListedSectionIds = EditionTable.unpackSectionIds(packedBlacklist);

        DotsShared.SectionBlacklist.Builder dirtySectionBlackList =
            DotsShared.SectionBlacklist.newBuilder()
                .setAppId(appId)
                .setUpdateTime(SyncNodes.convertToClientTime(updateTime))
                .addAllBlacklistedSectionIds(Arrays.asList(blackListedSectionIds));
        builder.addDirtySectionBlacklist(dirtySectionBlackList);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Breaking-story removal uses the same state 2 as subscription removal, keyed by the category's
   * enum name.
   */
  public static void removeBreakingStorySubscription(Context context, DotsCategory category,
      boolean executeAsync) {
    updateBreakingStorySubscription(context, category.name(), 2L, executeAsync);
  }

  /**
   * Adding writes state 1 through the same upsert path.
   */
  public static void addBreakingStorySubscription(Context context, DotsCategory category,
      boolean executeAsync) {
    updateBreakingStorySubscription(context, category.name(), 1L, executeAsync);
  }

  /**
   * Writes through an upsert-marked URI, so one insert call serves both adding and removing a
   * category. The async path queues a plain QueueTask on DATABASE_WRITE rather than a
   * SubscriptionTask.
   */
  private static void updateBreakingStorySubscription(final Context context, final String category,
      final long state, boolean executeAsync) {
    Runnable update = new Runnable() {
      @Override
      public void run() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, category);
        cv.put(Columns.SYNC_STATE_COLUMN.name, state);
        context.getContentResolver().insert(
            DotsContentUris.markAsUpsert(DotsContentUris.BREAKING_STORY_SUBSCRIPTIONS), cv);
      }
    };
    if (executeAsync) {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          update.run();
        }
      } .execute();
    } else {
      update.run();
    }
  }

  /**
   * Shows a dialog confirming a subscription removal.
   */
  public static void showUnsubscribeDialog(
      final DotsActivity activity,
      final DotsShared.ApplicationSummary optAppSummary,
      final DotsCategory optCategory,
      final Runnable optRunnableOnUnsubscribe) {
    // Breaking-story mode depends on the activity's current app id. In that mode optCategory must
    // be non-null; otherwise optAppSummary must be.
    final boolean isBreaking = LiveContentUtil.isBreakingStory(activity.getCurrentAppId());
    final String title;
    if (isBreaking) {
      title = activity.getResources().getString(
          R.string.breaking_stories_with_category, activity.getResources().getString(
              optCategory.titleResource));
    } else {
      title = optAppSummary.getTitle();
    }
    // The same title fills both the dialog title and the formatted confirmation message.
    String message = activity.getResources().getString(R.string.unsubscribe_message, title);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    // On confirm, the optional callback runs first on the dialog's thread. The removal then runs
    // synchronously inside a DATABASE_WRITE task, since it is already off that thread, followed by
    // a library sync request.
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (optRunnableOnUnsubscribe != null) {
          optRunnableOnUnsubscribe.run();
        }
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            SyncUtil syncUtil = DotsDepend.getInstance(SyncUtil.class);
            if (isBreaking) {
              SubscriptionUtil.removeBreakingStorySubscription(activity, optCategory, false);
            } else {
              SubscriptionUtil.removeSubscription(activity, optAppSummary.getAppFamilyId(), false);
            }
            syncUtil.requestLibrarySync(null);
          }
        } .execute(null);
      }
    });
    // Cancel does nothing beyond the dialog's own dismissal.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Do nothing
      }
    });

    builder.create().show();
  }

  /**
   * Adds an app family to the exclude list. A full sync is requested afterwards if syncAfterDone
   * is set.
   */
  public static void addToBlacklist(final Context context, final String appFamilyId,
      final boolean syncAfterDone) {
    // Sends an exclude-list request for one app family through a SyncResponseHandlerExecutor built
    // from a fresh request header.
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(
            SyncNodes.makeRequestHeader(context));
    // The Handler binds to the calling thread's Looper, so callers need a looper thread. Callback
    // work is posted back to that thread.
    final Handler handler = new Handler();
    executor.addBlacklistRequest(SyncNodes.makeBlacklistRequest(Lists.newArrayList(appFamilyId)),
        new DotsCallback<SyncResponseData>() {
          @Override
          public void onSuccess(SyncResponseData result) {
            // A response whose result is not OK is routed to onException(null), so the user sees
            // the failure toast.
            if (result.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
              onException(null);
            } else if (syncAfterDone) {
              // The full sync casts the context to DotsActivity, so syncAfterDone requires an
              // activity context.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  ((DotsActivity) context).requestFullSync();
                }
              });
            }
          }

          @Override
          public void onException(Throwable t) {
            // Failures, including non-OK responses, only show a short toast; nothing is retried.
            handler.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(context, R.string.black_list_failure, Toast.LENGTH_SHORT).show();
              }
            });
          }
        }
    );
    executor.execute(null);
  }

  /**
   * Wraps a runnable inside an async task.
   */
  private static class SubscriptionTask extends QueueTask {

    /**
     * The work to run; it is supplied once and never replaced.
     */
    private final Runnable runnable;

    public SubscriptionTask(Runnable runnable) {
      super(DotsAsyncTask.Queue.DATABASE_WRITE);
      this.runnable = runnable;
    }

    /**
     * Runs the wrapped runnable in the background on the DATABASE_WRITE queue, the same queue used
     * by the breaking-story writes and the unsubscribe dialog.
     */
    @Override
    protected void doInBackground() {
      runnable.run();
    }
  }
}
