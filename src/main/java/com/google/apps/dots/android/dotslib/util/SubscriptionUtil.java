/*
 * Reads and writes subscription, edition, breaking-story and preferred-section rows through the
 * content resolver. Most writers wrap their work in a Runnable and either run it on the caller's
 * thread or queue it as a task on the DATABASE_WRITE queue. Removal is a soft delete: the row's
 * sync state is set to 2, and the position query and breaking-story query skip rows in that state.
 * Preferred sections are stored per edition as a packed blacklist (every section id plus TOC,
 * minus the preferred ones) and flagged dirty. populateDirtyPreferredSectionBlacklist later copies
 * the dirty rows into a sync request. Several readers assert that they are not on the main thread.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for managing subscriptions.
 */
public class SubscriptionUtil {
  /**
   * Used only for warnings when a write touches no rows or fails.
   */
  private static final Logd LOGD = Logd.get(SubscriptionUtil.class);

  /**
   * Pseudo section id for the table of contents. It is treated as one more section by the
   * blacklist and preferred-section conversions below.
   */
  public static final String TOC = "toc";

  /**
   * Task used for subscription actions.
   */
  private static class SubscriptionTask extends QueueTask {
    private final Runnable runnable;
    /**
     * Every task built here goes to the DATABASE_WRITE queue; doInBackground only runs the wrapped
     * Runnable there.
     */
    public SubscriptionTask(Runnable runnable) {
      super(DotsAsyncTask.Queue.DATABASE_WRITE);
      this.runnable = runnable;
    }

    @Override
    protected void doInBackground() {
      runnable.run();
    }
  }

  /**
   * Inserts the subscription row and then an edition row of type SUBSCRIPTION, both inside one
   * provider transaction. Either the whole block is queued or it runs inline, depending on
   * executeAsync.
   */
  public static void addSubscriptionAndAppSummary(Context context, final String appFamilyId,
                                                  final String appId, final String appName,
                                                  final String iconId, boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        DotsContentProvider.startTransaction(appContext);
        // Passing false keeps this insert on the current thread, so it happens inside the
        // transaction opened above instead of in a separate queued task.
        addSubscription(appContext, appFamilyId, false);
        ContentValues cv = new ContentValues();
        cv.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        cv.put(Columns.APP_ID_COLUMN.name, appId);
        cv.put(Columns.APP_NAME_COLUMN.name, appName);
        cv.put(Columns.APP_SUMMARY_TYPE_COLUMN.name,
            DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber());
        // A null icon leaves the column out of the values instead of writing null.
        if (iconId != null) {
          cv.put(Columns.APP_ICON_ID_COLUMN.name, iconId);
        }
        // The archive mode is stored as its enum ordinal, so the order of the ArchiveMode
        // constants decides what stored numbers mean.
        cv.put(Columns.ARCHIVE_MODE_COLUMN.name,
            DotsDepend.prefs().getInitialArchiveMode().ordinal());
        // The edition row is addressed by appId, while the subscription row above is keyed by the
        // family id.
        appContext.getContentResolver().insert(DatabaseConstants.Editions.getApplicationUri(appId), cv);
        DotsContentProvider.commitTransaction(appContext);
      }
    };
    if (executeAsync) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Appends a subscription at the end of the ordering, with sync state 1 and position one past the
   * current maximum.
   */
  public static void addSubscription(Context context, final String appFamilyId,
                                     boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {

        // Query the database to figure out what next position number is.
        // Position numbers are assigned by incrementing the max position by 1.
        String sql = "SELECT MAX(subscriptions."
            + Columns.POSITION_COLUMN + ") as maxpos FROM subscriptions WHERE (subscriptions."
            + Columns.SYNC_STATE_COLUMN + " != '2')";

        ContentQuery query = new ContentQuery(sql, null, DotsContentUris.subscriptions());
        Cursor cursor = query.query(appContext.getContentResolver());
        // Only rows not in state 2 count. Example: live positions 0, 3 and 4 with a removed row at
        // 9 give maxpos 4, so the new row gets position 5. Removed rows' positions can therefore
        // be handed out again.
        cursor.moveToFirst();
        int position = 0;
        // The count guard keeps position at 0 when the cursor has no row at all.
        if (cursor.getCount() > 0) {
            position = cursor.getInt(cursor.getColumnIndex("maxpos")) + 1;
        }
        cursor.close();

        ContentValues cv = new ContentValues();
        cv.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        // State 1 is the same value updateLanguage writes, and the value the breaking-story query
        // keeps as live.
        cv.put(Columns.SYNC_STATE_COLUMN.name, 1L);
        cv.put(Columns.POSITION_COLUMN.name, position);
        cv.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, 0);
        Uri subscriptionsUri = DotsContentUris.subscriptions();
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
   * Soft-deletes a subscription by setting its sync state to 2. The row stays in the table and is
   * not physically deleted.
   */
  public static void removeSubscription(Context context, final String appFamilyId,
                                        boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
        ContentValues cv = new ContentValues();
        cv.put(Columns.SYNC_STATE_COLUMN.name, 2L);
        // update returns the number of matched rows. Zero means no subscription exists for that
        // family id; this is only logged and not thrown.
        int deletionCount = appContext.getContentResolver().update(uri, cv, null, null);
        if (deletionCount == 0) {
          LOGD.w("Failed to remove subscription: %s", appFamilyId);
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
   * Sends a blacklist request for one app family. The Handler binds to the calling thread's
   * Looper, so this must be called from a thread that has one; both callbacks post their UI work
   * back to that thread.
   */
  public static void addToBlacklist(final Context context, String appFamilyId, final
  boolean syncAfterDone) {
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(SyncNodes
        .makeRequestHeader());
    final Handler handler = new Handler();
    executor.addBlacklistRequest(SyncNodes.makeBlacklistRequest(Lists.newArrayList
            (appFamilyId)),
        new DotsCallback<SyncResponseData>() {
          @Override
          public void onSuccess(SyncResponseData result) {
            if (result.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
              // A reply whose header is not OK is routed to the failure path with a null
              // throwable, so it shows the same toast as a transport error.
              onException(null);
            } else if (syncAfterDone) {
              // When syncAfterDone is true, the context must be a DotsActivity, because it is cast
              // to one here to request a full sync.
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
            handler.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(context, R.string.black_list_failure,
                    Toast.LENGTH_SHORT).show();
              }
            });
          }
        });
    // Nothing is sent until execute is called; the callbacks above fire after that.
    executor.execute(null);
  }

  /**
   * Writes many subscription rows in one bulkInsert into the subscriptions URI.
   */
  public static void updateSubscriptions(final Context context,
                                         final Collection<ContentValues> updates, boolean
                                             executeAsync) {
    final Context appContext = context.getApplicationContext();
    // The sync-state check runs on the caller's thread before anything is queued. A missing key
    // throws IllegalStateException right away, even in async mode, and nothing is written.
    for (ContentValues update : updates) {
      Preconditions.checkState(update.containsKey(Columns.SYNC_STATE_COLUMN.name));
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues[] updateArray = updates.toArray(new ContentValues[updates.size()]);
        int result = appContext.getContentResolver().bulkInsert(DotsContentUris
            .subscriptions(), updateArray);
        // An empty collection never warns. With at least one value, a result of 0 or less is
        // logged and not thrown.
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
   * Applies one set of values to the subscription row for appFamilyId. The values must carry a
   * sync state; this is checked on the caller's thread, and the update count is not examined.
   */
  public static void updateSubscription(final Context context, final String appFamilyId,
                                        final ContentValues update, boolean executeAsync) {
    final Context appContext = context.getApplicationContext();
    Preconditions.checkState(update.containsKey(Columns.SYNC_STATE_COLUMN.name));
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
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
   * Update the translation code and set the sync state to new-on-client in the database.
   */
  public static void updateLanguage(final Context context,
                                    final String appFamilyId, final String translationCode, boolean
                                      executeAsync) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        //Update the new language to DB
        ContentValues values = new ContentValues();
        // The language change and sync state 1 are written in a single update, so the row is never
        // left with the new code under its old state.
        values.put(Columns.TRANSLATION_CODE_COLUMN.name, translationCode);
        values.put(Columns.SYNC_STATE_COLUMN.name, 1L);

        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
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
   * Returns every subscription row as ContentValues, with no filter on sync state, so soft-deleted
   * rows in state 2 are included.
   */
  public static List<ContentValues> getAllSubscriptions(Context context) {
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.Subscriptions.contentUri(), null, null, null, null);
    List<ContentValues> result =
        Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
    return result;
  }

  /**
   * Returns the family ids of all subscription rows, including those in state 2. The finally block
   * closes the cursor even if reading throws.
   */
  public static List<String> getAllSubscribedAppFamilies(Context context) {
    String[] projection = new String[] { Columns.APP_FAMILY_ID_COLUMN.name };
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.Subscriptions.contentUri(), projection, null, null, null);
    try {
      List<String> result =
          Lists.newArrayListWithCapacity(cursor.getCount());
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
   * Counts edition rows through a custom-SQL URI. COUNT yields one row, so the loop reads it once;
   * with no row at all, the result stays 0.
   */
  public static int getEditionCount(Context context) {
    String sql = "SELECT COUNT(" + Columns.APP_ID_COLUMN + ") FROM editions";
    Uri uri = DatabaseConstants.Sql.createCustomSqlUri(sql);
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    try {
      int result = 0;
      while (cursor.moveToNext()) {
        result = cursor.getInt(0);
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  // Retrieve pick of week AppFamily id
  public static String getPickOfWeekAppFamily(Context context) {
    // Throws IllegalStateException when called on the main thread.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    String[] projection = new String[] { Columns.APP_FAMILY_ID_COLUMN.name };
    SelectionBuilder selection = new SelectionBuilder()
        .whereEquals(Columns.PICK_OF_WEEK_COLUMN.name, "1");
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.AppFamilies.contentUri(), projection,
        selection.getSelection(), selection.getSelectionArgs(), null);
    try {
      // Get the last pick of week app family id
      String result = null;
      int column = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
      // When several app families are flagged, the last row in cursor order wins. The result is
      // null when no family is flagged.
      while (cursor.moveToNext()) {
        result = cursor.getString(column);
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  /**
   * See {@link #setArchiveMode(Context, String, DatabaseConstants.ArchiveMode, boolean, boolean)}
   * below, with cancelSyncIfNeeded defaulted to true.
   */
  public static void setArchiveMode(Context context, String appId,
      DatabaseConstants.ArchiveMode archiveMode, boolean executeAsync) {
    // Same as the five-argument overload, with cancelSyncIfNeeded set to true.
    setArchiveMode(context, appId, archiveMode, executeAsync, true);
  }

  /**
   * Sets the archive mode for an edition. This resets sync state (i.e. as though the user was
   * previously not already subscribed to the edition) so that the new behavior mode takes effect
   * on content fetches.
   *
   * If you're calling this for multiple editions successively (say in a loop), you might not want
   * to repeatedly sync cancel and clear the posts table every time. In this case, we recommend
   * setting cancelSyncIfNeeded to true for the first call and false for subsequent calls. This will
   * ensure that sync cancel and clear posts database calls are made only once, on the first call.
   */
  public static void setArchiveMode(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode archiveMode, boolean executeAsync,
      final boolean cancelSyncIfNeeded) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Only ARCHIVED and DONT_DOWNLOAD count as removing the edition; any other mode just
        // rewrites the archive-mode column.
        boolean removeEdition =
            (archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED
            || archiveMode == DatabaseConstants.ArchiveMode.DONT_DOWNLOAD);
        if (removeEdition && cancelSyncIfNeeded) {
          // The sync cancel runs before the transaction starts and is skipped when
          // cancelSyncIfNeeded is false.
          DotsDepend.syncUtil().cancelSyncNow(false /* versionChange */);
        }
        ContentResolver resolver = context.getContentResolver();
        DotsContentProvider.startTransaction(context);
        ContentValues cv = new ContentValues();
        cv.put(Columns.ARCHIVE_MODE_COLUMN.name, archiveMode.ordinal());
        if (removeEdition) {
          // Resets the app's sync bookkeeping (no new posts, progress 0, last client update 0, not
          // synced once) and nulls the snapshot state, so a later fetch treats the edition as
          // never synced.
          DotsDepend.syncManager().updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
              .setHasNewPosts(false).setProgressPermille(0, true).setLastClientUpdateTime(0L)
              .setIsAppSyncedOnce(false));
          cv.putNull(Columns.SNAPSHOT_STATE_COLUMN.name);
        }
        resolver.update(DatabaseConstants.Editions.getApplicationUri(appId), cv, null, null);

        // The posts delete is not gated by cancelSyncIfNeeded. It runs for every removing mode and
        // only deletes rows with this appId. It shares the transaction with the edition update and
        // is committed with it below.
        if (removeEdition) {
          // Clear remnants from the Posts table
          SelectionBuilder selection = new SelectionBuilder().
              whereEquals(Columns.APP_ID_COLUMN, appId);
          resolver.delete(DatabaseConstants.Posts.contentUri(), selection.getSelection(),
              selection.getSelectionArgs());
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
   * Concatenates the packed blacklists of every edition, split on commas. Nulls are skipped and
   * duplicates are kept; for example, "a,b" and "b,toc" give [a, b, b, toc]. Throws
   * IllegalStateException when called on the main thread.
   */
  public static List<String> getAllBlacklistedSectionIds(Context context) {
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver resolver = context.getContentResolver();
    String[] projection =
        new String[] { Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name };
    Cursor cursor = resolver.query(DatabaseConstants.Editions.contentUri(), projection, null,
        null, null);
    List<String> result = Lists.newLinkedList();
    try {
      int blackListColumn = cursor
          .getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      while (cursor.moveToNext()) {
        String packedBlacklist = cursor.getString(blackListColumn);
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
   * @param appDesign null == has no sections
   * @return set of sectionIds that can be blacklisted.
   */
  public static Set<String> convertPreferredSectionsToBlacklist(
      DotsShared.ApplicationDesign appDesign, Collection<String> preferredSectionIds) {
    // Builds the blacklist as all ordered section ids plus TOC, minus the preferred ids. Example:
    // sections s1, s2, s3 with preferred {s2, toc} give {s1, s3}. Preferred ids that are not
    // sections have no effect, and TOC is added whether or not the design has one. A null design
    // yields an empty mutable set.
    Set<String> blacklist;
    if (appDesign != null) {
      List<DotsShared.Section> sections = ApplicationDesignUtil.getOrderedSections(appDesign);
      blacklist = Sets.newHashSetWithExpectedSize(sections.size());
      for (DotsShared.Section section : sections) {
        blacklist.add(section.getSectionId());
      }
      blacklist.add(TOC);
      blacklist.removeAll(preferredSectionIds);
    } else {
      blacklist = Sets.newHashSet();
    }
    return blacklist;
  }

  /**
   * @param appDesign null == has no sections
   * @param optSections to be regarded as the definitive list over those in the given app design
   * @param packedSectionIdBlacklist packed value of the preferred sections blacklist column
   * @return set of preferred sectionIds.
   */
  public static Set<String> convertBlacklistToPreferredSections(
      DotsShared.ApplicationDesign appDesign, List<DotsShared.Section> optSections,
      String packedSectionIdBlacklist) {
    // The inverse of the method above. It walks the sections, plus TOC as an extra last index when
    // the design has one, and keeps those not in the blacklist. Example: sections s1, s2, a design
    // with a TOC and blacklist "s1" give numSections 3: s1 is skipped, s2 is kept and TOC is kept,
    // so the result is {s2, toc}. A null design gives an immutable empty set.
    Set<String> preferred;
    if (appDesign == null) {
      preferred = Collections.emptySet();
    } else {
      Set<String> sectionIdBlacklist = Sets.newHashSet(DatabaseConstants
          .explodeArray(packedSectionIdBlacklist));
      boolean hasToc = ApplicationDesignUtil.hasToc(appDesign);
      // optSections replaces the design's section list, but hasToc is still taken from appDesign.
      List<DotsShared.Section> sections = optSections != null ? optSections : ApplicationDesignUtil
          .getOrderedSections(appDesign);
      int numSections = hasToc ? sections.size() + 1 : sections.size();
      preferred = Sets.newHashSetWithExpectedSize(numSections);
      for (int i = 0; i < numSections; i++) {
        String sectionId = hasToc && i == numSections - 1 ?
            TOC : sections.get(i).getSectionId();
        if (!sectionIdBlacklist.contains(sectionId)) {
          preferred.add(sectionId);
        }
      }
    }
    return preferred;
  }

  public static void savePreferredSectionIds(final Context context, final String appId,
      Collection<String> preferredSectionIds, boolean executeAsync) {
    // The copy is made on the caller's thread, so later changes to the caller's collection do not
    // reach the queued write.
    final List<String> preferredSectionIdsCopy = Lists.newArrayList(preferredSectionIds);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The design is read from the cache when the task runs. If it is missing, the blacklist
        // comes out empty, which convertBlacklistToPreferredSections turns back into every section
        // being preferred.
        DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
        Set<String> sectionIdBlacklist = convertPreferredSectionsToBlacklist(appDesign,
            preferredSectionIdsCopy);
        String packedSectionBlacklist = DatabaseConstants.implodeList(sectionIdBlacklist);
        long updateTime = System.currentTimeMillis();
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name,
            packedSectionBlacklist);
        // The dirty flag and client update time are what populateDirtyPreferredSectionBlacklist
        // selects and sends.
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 1 /* dirty */);
        cv.put(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name, updateTime);
        int updated = resolver.update(DatabaseConstants.Editions.getApplicationUri(appId),
            cv, null, null);
        // Exactly one edition row is expected. A preferred-sections sync is requested only when
        // that holds; otherwise the change is just logged.
        if (updated != 1) {
          LOGD.w("Failed to update preferred sections for appId: %s", appId);
        } else {
          DotsDepend.syncUtil().requestPreferredSectionsSync();
        }
      }
    };
    if (executeAsync) {
      // In async mode the adapter is given the new set right away, before the queued write runs.
      // The synchronous path leaves the adapter unchanged.
      PreferredSectionAdapter adapter = PreferredSectionAdapter.get(appId, context);
      adapter.setPreferredSections(Sets.newHashSet(preferredSectionIds));
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }


  /**
   * For each edition whose blacklist dirty flag is 1, adds a SectionBlacklist with the appId, the
   * converted update time and the exploded section ids to the builder. The dirty flag is not
   * cleared here. Throws IllegalStateException on the main thread.
   */
  public static void populateDirtyPreferredSectionBlacklist(Context context,
      DotsSync.SyncRequestHeader.PreferredSectionRequest.Builder builder) {
    // Determine which blacklists are dirty.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver resolver = context.getContentResolver();
    String[] projection = new String[] {
        Columns.APP_ID_COLUMN.name, Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name,
        Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name };
    SelectionBuilder selection = new SelectionBuilder().whereEquals(
        Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY, "1");
    Cursor cursor = resolver.query(DatabaseConstants.Editions.contentUri(), projection,
        selection.getSelection(), selection.getSelectionArgs(), null);
    try {
      int appIdColumn = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      int blackListColumn = cursor
          .getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      int updateTimeColumn = cursor
          .getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name);
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdColumn);
        long updateTime = cursor.getLong(updateTimeColumn);
        String packedBlacklist = cursor.getString(blackListColumn);
        List<String> blackListedSectionIds = DatabaseConstants.explodeList(packedBlacklist);
        DotsShared.SectionBlacklist.Builder dirtySectionBlackList =
            DotsShared.SectionBlacklist.newBuilder()
            .setAppId(appId).setUpdateTime(SyncNodes.convertToClientTime(updateTime))
            .addAllBlacklistedSectionIds(blackListedSectionIds);
        builder.addDirtySectionBlacklist(dirtySectionBlackList);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }


  /**
   * Returns breaking-story subscription rows as ContentValues, filtered as described in
   * getBreakingStoryContentQuery.
   */
  public static List<ContentValues> getBreakingStorySubscriptions(Context context,
      boolean includeDeleted) {
    ContentQuery contentQuery = getBreakingStoryContentQuery(includeDeleted, null);
    Cursor cursor = contentQuery.query(context.getContentResolver());
    List<ContentValues> result =
        Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
    return result;
  }

  public static ContentQuery getBreakingStoryContentQuery(boolean includeDeleted,
      String[] optProjection) {
    Uri uri = DatabaseConstants.BreakingStorySubscriptions.contentUri();
    // Without includeDeleted, only states 1 and 0 pass, so removed rows in state 2 and any other
    // state are dropped. A null optProjection selects all columns.
    String selection =
        includeDeleted ? null : Columns.SYNC_STATE_COLUMN + " IN (1, 0)";
    return new ContentQuery(uri, optProjection, selection, null, null);
  }

  public static void removeBreakingStorySubscription(Context context,
      final DotsCategory category, boolean executeAsync) {
    // Removal writes state 2 through the same upsert path used for adding.
    updateBreakingStorySubscription(context, category.name(), 2L,
        executeAsync);
  }

  public static void addBreakingStorySubscription(Context context,
      final DotsCategory category, boolean executeAsync) {
    // Adding writes state 1; both this and removal address the row by the category's enum name.
    updateBreakingStorySubscription(context, category.name(), 1L,
        executeAsync);
  }

  /**
   * Writes the category and its new sync state with one insert on a URI passed through
   * markAsUpsert, so adding and removing differ only in the state value.
   */
  private static void updateBreakingStorySubscription(final Context context,
      final String category, final long state, boolean executeAsync) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, category);
        cv.put(Columns.SYNC_STATE_COLUMN.name, state);
        context.getContentResolver().insert(
            DotsContentUris.markAsUpsert(DotsContentUris.breakingStorySubscriptions()),
            cv);
      }
    };
    if (executeAsync) {
      // An inline QueueTask on the DATABASE_WRITE queue, equivalent to SubscriptionTask.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          runnable.run();
        }
      }.execute();
    } else {
      runnable.run();
    }
  }
}
