/*
 * Builds the protocol buffer sub-requests that make up a sync request, one static factory per
 * request type. Each factory gathers its inputs from content provider queries, in-memory caches,
 * preferences or the app's visibility and device state, then returns either a built message or,
 * for the header itself, a builder that callers keep filling. The only shared state is the device
 * capability message, computed on the first header request and reused afterwards. Several requests
 * carry a context string made from their inputs, such as app ids, so a request can be matched back
 * to what it asked for.
 */
package com.google.apps.dots.android.app.sync;

import static com.google.apps.dots.android.app.provider.DatabaseConstants.Subscriptions.fromContentValues;
import static com.google.apps.dots.android.app.provider.DotsContentUris.CONTENT_STATE;
import static com.google.apps.dots.android.app.provider.DotsContentUris.EDITIONS;
import static com.google.apps.dots.android.app.provider.database.Columns.APP_READING_POSITION_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.APP_READING_POSITION_DIRTY_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.APP_READING_POSITION_SYNC_TIME;
import static com.google.apps.dots.android.app.provider.database.Columns.LIBRARY_UPDATE_TIME_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.POSITION_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME;
import static com.google.apps.dots.android.app.provider.database.Columns.SAVED_POST_UPDATE_TIME_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.SNAPSHOT_ID_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.SNAPSHOT_STATE_COLUMN;
import static com.google.apps.dots.android.app.provider.database.Columns.SYNC_STATE_COLUMN;
import static com.google.apps.dots.android.app.util.AndroidUtil.isMagazinesFromContext;
import static com.google.apps.dots.android.app.util.SubscriptionUtil.getAllSubscriptions;
import static com.google.apps.dots.android.app.util.SubscriptionUtil.getBreakingStorySubscriptions;
import static com.google.apps.dots.android.app.util.SubscriptionUtil.populateDirtyPreferredSectionBlacklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;

import com.google.android.apps.currents.R;
import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.FileSynchronizer;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.content.SubscriptionCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DatabaseConstants.BreakingStorySubscriptions;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.ClientSavedPostsState;
import com.google.protos.dots.DotsShared.ClientTime;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.BlacklistRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSnapshotRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LibraryRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.SavedPostsRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SyncNodes {

  /**
   * Used only to warn about dirty reading-position rows that are empty or cannot be parsed.
   */
  private static final Logd LOGD = Logd.get(SyncNodes.class);

  // Computed once from the display metrics and cached.
  private static SyncRequestHeader.DeviceCapabilities deviceCapabilities;

  /**
   * The elapsed time is measured from now back to the given wall-clock timestamp, e.g. a timestamp
   * taken 5000 ms ago gives 5000. A timestamp in the future gives a negative value.
   */
  public static ClientTime.Builder convertToClientTime(long timestamp) {
    return ClientTime.newBuilder().setElapsedTime(System.currentTimeMillis() - timestamp);
  }

  /**
   * Returns a builder rather than a message so callers can attach their own sub-requests.
   * Capabilities are read from the display only on the first call. Width is always the smaller
   * dimension and height the larger, so a 1280x800 screen reports 800x1280 in either orientation.
   */
  public static SyncRequestHeader.Builder makeRequestHeader(Context context) {
    if (deviceCapabilities == null) {
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      int deviceWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
      int deviceHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
      deviceCapabilities =
          SyncRequestHeader.DeviceCapabilities.newBuilder().setWidth(deviceWidth)
            .setHeight(deviceHeight).buildPartial();
    }

    // Determine whether or not we're running in the background.
    boolean isBackground = !DotsApplication.isVisible();

    // The version sent is the default value declared in the protocol schema, not a value stored on
    // the device.
    return SyncRequestHeader.newBuilder()
        .setVersion(SyncRequestHeader.getDefaultInstance().getVersion())
        .setDeviceCapabilities(deviceCapabilities)
        .setIsBackground(isBackground);
  }

  /**
   * Throws IllegalStateException for a null or fake app id. Otherwise it reads the snapshot id and
   * snapshot state from that app's editions row and passes them to the overload below.
   */
  public static SyncRequestHeader.EditionSnapshotRequest makeEditionSnapshotRequest(
      Context context, String appId) {
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId));
    long snapshotId =
        ContentUtil.queryLong(context, appId, EDITIONS, SNAPSHOT_ID_COLUMN.name);
    String snapshotState =
        ContentUtil.queryString(context, appId, EDITIONS, SNAPSHOT_STATE_COLUMN.name);
    return makeEditionSnapshotRequest(context, appId, snapshotId, snapshotState);
  }

  /**
   * A null snapshot state is sent as an empty string, because generated protobuf setters reject
   * null. The app id also serves as the request context.
   */
  public static SyncRequestHeader.EditionSnapshotRequest makeEditionSnapshotRequest(
      Context context, String appId, long snapshotId, String snapshotState) {
    EditionSnapshotRequest.Builder reqBuilder =
        SyncRequestHeader.EditionSnapshotRequest.newBuilder()
            .setAppId(appId)
            .setSnapshotState(snapshotState == null ? "" : snapshotState)
            .setSnapshotId(snapshotId)
            .setContext(appId);

    // Translation fields are sent only when the enable_translate resource is true. Each language
    // is set only when non-empty, so a subscription without a translation code sends no requested
    // language.
    if (context.getResources().getBoolean(R.bool.enable_translate)) {
      String requestedLanguage = querySubscriptionLanguage(context, appId);
      if (!Strings.isNullOrEmpty(requestedLanguage)) {
        reqBuilder.setRequestedTranslationLanguage(requestedLanguage);
      }
      String currentLanguage = queryAppTranslationLanguage(context, appId);
      if (!Strings.isNullOrEmpty(currentLanguage)) {
        reqBuilder.setCurrentTranslationLanguage(currentLanguage);
      }
    }

    // Popular posts are not requested for magazines.
    if (!isMagazinesFromContext(context)) {
      reqBuilder.setIncludePopularPosts(true);
    }
    // buildPartial returns the message without checking that required fields are set.
    return reqBuilder.buildPartial();
  }

  /**
   * Minutes since the user was last active are forced to 0 while the app is visible, or in
   * magazine builds. Otherwise they come from the lastUsedTime preference, e.g. 90 minutes ago
   * gives 90. Math.max keeps the value at 0 or above if the clock has moved back. If the
   * preference is missing, its default of 0 makes the count the minutes since the epoch.
   */
  public static SyncRequestHeader.HandshakeRequest makeHandshakeRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.getInstance(FileSynchronizer.class);
    long timeLastActive =
        DotsDepend.getInstance(LocalPreferences.class).getLong("lastUsedTime", 0);
    int minutesSinceActive =
        DotsApplication.isVisible() || isMagazinesFromContext(context) ? 0
            : Math.max(0, (int) ((System.currentTimeMillis() - timeLastActive) / 1000 / 60));

    // The handshake from the file synchronizer is copied into a builder so the minutes field can
    // be overwritten without changing the original.
    SyncRequestHeader.HandshakeRequest.Builder handshakeBuilder =
        SyncRequestHeader.HandshakeRequest.newBuilder().setHandshake(
            fileSynchronizer.getSyncHandshake().toBuilder()
                .setTimeElapsedSinceActiveMinutes(minutesSinceActive));
    // The push registration id is added only when the device has a non-empty one.
    String c2dmId = C2DMessaging.getRegistrationId(context);
    if (!Strings.isNullOrEmpty(c2dmId)) {
      handshakeBuilder.setC2DmRegistrationId(c2dmId);
    }
    return handshakeBuilder.buildPartial();
  }

  /**
   * The library is attached only when generateLibrary returns a builder, and app summaries are
   * always requested.
   */
  public static SyncRequestHeader.LibraryRequest makeLibraryRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.getInstance(FileSynchronizer.class);

    LibraryRequest.Builder libraryRequestBuilder =
        SyncRequestHeader.LibraryRequest.newBuilder()
            .setHandshake(fileSynchronizer.getSyncHandshake())
            .setIncludeAppSummaries(true);
    Library.Builder libraryBuilder = generateLibrary(context);
    if (libraryBuilder != null) {
      libraryRequestBuilder.setLibrary(libraryBuilder);
    }
    return libraryRequestBuilder.buildPartial();
  }

  public static SyncRequestHeader.AttachmentRequest makeAttachmentRequest(
      AttachmentInfo attachmentInfo) {
    // The context has the form appId/attachmentId/transform, e.g. "a1/b2/c3".
    String context =
        attachmentInfo.appId + '/' + attachmentInfo.attachmentId + '/'
            + attachmentInfo.transformString;
    return SyncRequestHeader.AttachmentRequest.newBuilder()
        .setContext(context)
        .setAttachmentId(attachmentInfo.attachmentId)
        .setTransform(attachmentInfo.transformString)
        .buildPartial();
  }

  public static SyncRequestHeader.AnalyticsRequest makeAnalyticsRequest(
      List<AnalyticsEvent> events) {
    // Unlike the other factories, this uses build(), which throws if any required field of the
    // message is unset.
    return SyncRequestHeader.AnalyticsRequest.newBuilder().addAllEvent(events).build();
  }

  /**
   * The context is the comma-joined app ids of the dirty reading positions, e.g. "x,y", or an
   * empty string when none are dirty. The elapsed time subtracts the stored last sync time from
   * now. When no content-state row exists that stored time is 0, so the value becomes the current
   * epoch milliseconds.
   */
  public static SyncRequestHeader.ReadingPositionRequest makeReadingPositionRequest(
      Context context) {
    List<ReadingPosition> updated = getDirtyReadingPositions(context);
    String[] appIds = new String[updated.size()];
    for (int i = 0; i < appIds.length; i++) {
      appIds[i] = updated.get(i).getAppId();
    }
    String appIdsString = Joiner.on(",").join(appIds);
    long timeSinceLastSync =
        System.currentTimeMillis() - getTimeSinceLastReadingPositionSync(context);
    return SyncRequestHeader.ReadingPositionRequest.newBuilder()
        .addAllUpdatedReadingPosition(updated).setContext(appIdsString)
        .setTimeSinceLastSyncMillis(timeSinceLastSync).build();
  }

  public static SyncRequestHeader.SavedPostsRequest makeSavedPostsRequest(Context context) {
    SavedPostCache savedPostCache = DotsDepend.getInstance(SavedPostCache.class);
    // The saved post cache decides which posts need syncing as of the current time. The context
    // joins those posts' string forms with commas.
    List<SavedPost> savedPosts =
        savedPostCache.getSavedPostsToSync(System.currentTimeMillis());
    return SavedPostsRequest.newBuilder()
        .setContext(Joiner.on(",").join(savedPosts))
        .setClientSavedPostsState(ClientSavedPostsState.newBuilder()
            .addAllSavedPosts(savedPosts).setLastSyncTime(getLastSavedPostSyncTime(context)))
        .build();
  }

  public static SyncRequestHeader.BlacklistRequest makeBlacklistRequest(
      List<String> appFamilyIds) {
    // The context is the list's toString form, e.g. "[a, b]".
    return BlacklistRequest.newBuilder()
        .setContext(appFamilyIds.toString())
        .addAllAppFamilyId(appFamilyIds)
        .build();
  }

  /**
   * Query, category and approval are each optional; empty or null values leave their fields unset.
   * The result count is always 200.
   */
  public static SyncRequestHeader.EditionSearchRequest makeEditionSearchRequest(String query,
      String category, EditionApproval approval) {
    EditionSearchRequest.Builder requestBuilder = EditionSearchRequest.newBuilder();
    if (!Strings.isNullOrEmpty(query)) {
      requestBuilder.setQuery(query);
    }
    if (!Strings.isNullOrEmpty(category)) {
      // The recommended and featured pseudo-categories become boolean flags. Any other name is
      // converted to upper case and looked up in the Category enum, and an unknown name throws
      // IllegalArgumentException.
      if (DotsCategory.RECOMMENDED.toString().equals(category)) {
        requestBuilder.setSearchRecommended(true);
      } else if (DotsCategory.FEATURED.toString().equals(category)) {
        requestBuilder.setSearchFeatured(true);
      } else {
        requestBuilder.setCategory(Category.valueOf(category.toUpperCase()));
      }
    }
    if (approval != null) {
      requestBuilder.setApproval(approval);
    }
    requestBuilder.setCount(200);
    return requestBuilder.build();
  }

  public static SyncRequestHeader.PreferredSectionRequest makePreferredSectionRequest(
      Context context) {
    SyncRequestHeader.PreferredSectionRequest.Builder requestBuilder =
        SyncRequestHeader.PreferredSectionRequest.newBuilder();
    // This helper adds the blacklist entries straight into the builder. The last sync time then
    // comes from the content-state table with no app id.
    populateDirtyPreferredSectionBlacklist(context, requestBuilder);
    long preferredSectionLastSyncTime =
        ContentUtil.queryLong(context, null, CONTENT_STATE,
            PREFERRED_SECTIONS_LAST_SYNC_TIME.name);
    requestBuilder.setLastSyncTime(preferredSectionLastSyncTime);
    return requestBuilder.build();
  }

  /**
   * Returns null when no design is cached for the app or its translation code is empty. The
   * context argument is not read.
   */
  private static String queryAppTranslationLanguage(Context context, String appId) {
    ApplicationDesign appDesign =
        ApplicationDesignCache.getSingleton().get(appId);
    return appDesign == null ? null :
        Strings.emptyToNull(appDesign.getApplication().getTranslationCode());
  }

  /**
   * Returns null when the app id contains no app-family id, when no subscription is cached for
   * that family, or when the subscription has no translation code.
   */
  private static String querySubscriptionLanguage(Context context, String appId) {
    String languageCode = null;
    String appFamilyId = ObjectId.tryFindIdOfType(appId, Type.APP_FAMILY);
    if (appFamilyId != null) {
      Subscription sub = SubscriptionCache.getSingleton().get(appFamilyId);
      if (sub != null && sub.hasTranslationCode()) {
        languageCode = sub.getTranslationCode();
      }
    }
    return languageCode;
  }

  /**
   * Always returns a builder, whether or not subscription data was added. The library update time
   * is always read from the content-state table.
   */
  private static Library.Builder generateLibrary(Context context) {
    Library.Builder libBuilder = Library.newBuilder();
    Library.SubscriptionData.Builder subscriptionsBuilder =
        generateSubscriptionDataIfNeeded(context);
    if (subscriptionsBuilder != null) {
      libBuilder.setSubscriptionData(subscriptionsBuilder);
    }
    long libraryUpdateTime =
        ContentUtil.queryLong(context, null, CONTENT_STATE,
            LIBRARY_UPDATE_TIME_COLUMN.name);
    libBuilder.setUpdateTime(libraryUpdateTime);
    return libBuilder;
  }

  /**
   * Returns null unless at least one edition or breaking-story subscription has a non-zero sync
   * state. In that case only the update time is sent. Breaking-story rows are read at most once:
   * the list fetched during the check is reused when building.
   */
  private static Library.SubscriptionData.Builder generateSubscriptionDataIfNeeded(
      Context context) {
    boolean needed = false;
    List<ContentValues> subscriptions = getAllSubscriptions(context);
    for (ContentValues subscription : subscriptions) {
      // getAsLong returns a boxed Long, so each row must have a sync state, or unboxing throws
      // NullPointerException. The loop stops at the first pending row.
      if (subscription.getAsLong(SYNC_STATE_COLUMN.name) != 0L) {
        needed = true;
        break;
      }
    }

    List<ContentValues> breakingStorySubscriptions = null;
    if (!needed) {
      breakingStorySubscriptions = getBreakingStorySubscriptions(context, true);
      for (ContentValues subscription : breakingStorySubscriptions) {
        if (subscription.getAsLong(SYNC_STATE_COLUMN.name) != 0L) {
          needed = true;
          break;
        }
      }
    }

    if (!needed) {
      // No subscription updates are pending.
      return null;
    } else {
      Library.SubscriptionData.Builder subscriptionsBuilder =
          Library.SubscriptionData.newBuilder();
      // Sort by position ascending.
      Collections.sort(subscriptions, new Comparator<ContentValues>() {
        @Override
        public int compare(ContentValues a, ContentValues b) {
          // Each row must have a position value; a null one makes this comparison throw
          // NullPointerException. After sorting, positions 3, 1, 2 are sent in the order 1, 2, 3.
          return a.getAsLong(POSITION_COLUMN.name).compareTo(b.getAsLong(POSITION_COLUMN.name));
        }
      });
      // Iterables.filter gives a lazy view over the sorted list. Rows whose sync state is 2 are
      // left out, and those with 0 or 1 are kept.
      Iterable<ContentValues> filteredSubs =
          Iterables.filter(subscriptions, new Predicate<ContentValues>() {
            @Override
            public boolean apply(ContentValues subscription) {
              return subscription.getAsLong(SYNC_STATE_COLUMN.name) != 2L;
            }
          });
      for (ContentValues subscription : filteredSubs) {
        Library.Subscription librarySub = fromContentValues(subscription);
        subscriptionsBuilder.addOrderedEditionSubscriptions(librarySub);
      }

      // Breaking news subscriptions sync without position.
      if (breakingStorySubscriptions == null) {
        breakingStorySubscriptions = getBreakingStorySubscriptions(context, true);
      }
      for (ContentValues breakingStorySubscription : breakingStorySubscriptions) {
        // The same sync-state-2 exclusion applies here. The breaking-story rows keep the order
        // returned by the query.
        if (breakingStorySubscription.getAsLong(SYNC_STATE_COLUMN.name) != 2L) {
          Library.Subscription librarySub =
              BreakingStorySubscriptions.fromContentValues(breakingStorySubscription);
          subscriptionsBuilder.addBreakingStorySubscriptions(librarySub);
        }
      }
      return subscriptionsBuilder;
    }
  }

  /**
   * Returns the stored last reading-position sync timestamp itself, or 0 when the content-state
   * table has no row. The caller subtracts this value from the current time.
   */
  private static long getTimeSinceLastReadingPositionSync(Context context) {
    String[] cols = new String[] {APP_READING_POSITION_SYNC_TIME.name};
    Cursor cursor =
        context.getContentResolver().query(DatabaseConstants.ContentState.CONTENT_URI, cols,
            null, null, null);
    try {
      if (cursor.moveToFirst()) {
        return cursor.getLong(cursor.getColumnIndex(cols[0]));
      } else {
        return 0;
      }
    } finally {
      // Closing in finally releases the cursor even if reading the column throws.
      cursor.close();
    }
  }

  /**
   * Collects the parsed reading position of each edition whose dirty flag is "1". Rows with a null
   * blob or bytes that fail to parse are logged and skipped, so the list can be shorter than the
   * cursor count.
   */
  private static List<ReadingPosition> getDirtyReadingPositions(Context context) {
    SelectionBuilder selection = new SelectionBuilder();
    selection.whereEquals(APP_READING_POSITION_DIRTY_COLUMN, "1");
    String[] cols = new String[] {APP_READING_POSITION_COLUMN.name};
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.Editions.CONTENT_URI,
        cols, selection.getSelection(), selection.getSelectionArgs(), null);
    // The list is sized from the cursor's row count before iterating, so usually no resizing is
    // needed.
    List<ReadingPosition> updated = Lists.newArrayListWithCapacity(cursor.getCount());
    try {
      while (cursor.moveToNext()) {
        // The parse exception is caught per row, so one corrupt row does not stop the others from
        // being collected.
        try {
          byte[] readingPositionBytes =
              cursor.getBlob(cursor.getColumnIndex(APP_READING_POSITION_COLUMN.name));
          if (readingPositionBytes == null) {
            LOGD.w("No reading position found for app with marked dirty reading position.");
          } else {
            ReadingPosition rp = ReadingPosition.parseFrom(readingPositionBytes);
            updated.add(rp);
          }
        } catch (InvalidProtocolBufferException ignored) {
          LOGD.w("Unable to parse ReadingPosition.");
        }
      }
    } finally {
      cursor.close();
    }
    return updated;
  }

  /**
   * Returns the saved-post update time from the first content-state row. It returns 0 when the
   * query gives no cursor or no rows. Index 0 is safe because only that one column is requested.
   */
  private static long getLastSavedPostSyncTime(Context context) {
    String[] cols = new String[] {SAVED_POST_UPDATE_TIME_COLUMN.name};
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.ContentState.CONTENT_URI,
        cols, null, null, null);
    try {
      return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

}
