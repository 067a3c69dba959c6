/*
 * Builds the protocol-buffer requests the sync layer sends to the server: one shared header plus
 * per-feature requests for editions, handshakes, library, attachments, analytics, reading
 * positions, saved posts, blacklists, search, preferred sections and post read state. Each factory
 * is static and stateless apart from a cached device-capabilities message. The factories read
 * local state from the content provider, preferences and caches reached through DotsDepend, then
 * copy it into builders. Private helpers run queries and decide what is dirty, so only changed
 * subscriptions, reading positions and similar data are sent.
 */
package com.google.apps.dots.android.dotslib.sync;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.POSITION_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SYNC_STATE_COLUMN;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;

import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.BreakingStorySubscriptions;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.Subscriptions;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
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
import com.google.protos.dots.DotsShared.PostReadState;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.AnalyticsRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.AttachmentRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.BlacklistRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.DeviceCapabilities;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSnapshotRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.HandshakeRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LibraryRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.PostReadStateRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.PreferredSectionRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ReadingPositionRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.SavedPostsRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to make SyncRequestHeaders for various requests.
 */
public class SyncNodes {
  private static final Logd LOGD = Logd.get(SyncNodes.class);

  /**
   * Filled lazily on the first makeRequestHeader call and reused for the rest of the process, so
   * later display changes are not picked up.
   */
  private static DeviceCapabilities deviceCapabilities;

  /**
   * The elapsed time is now minus the given timestamp, e.g. a timestamp taken 5000 ms ago yields
   * 5000. A future timestamp gives a negative value.
   */
  public static ClientTime.Builder convertToClientTime(long timeMillis) {
    return ClientTime.newBuilder()
        .setElapsedTime(System.currentTimeMillis() - timeMillis);
  }

  public static SyncRequestHeader.Builder makeRequestHeader() {
    if (deviceCapabilities == null) {
      DisplayMetrics metrics = DotsDepend.util().getMetrics();
      // Uses the shorter side as width and the longer as height, so the value does not depend on
      // orientation: a 1280x720 landscape screen reports width 720 and height 1280.
      int w = Math.min(metrics.widthPixels, metrics.heightPixels);
      int h = Math.max(metrics.widthPixels, metrics.heightPixels);
      deviceCapabilities = DeviceCapabilities.newBuilder().setWidth(w).setHeight(h)
          .buildPartial();
    }

    // Unlike the cached capabilities, visibility is read on every call, so each header reflects
    // the current foreground state.
    boolean isBackground = !DotsApplication.isVisible();

    // The version is copied from the default instance, so the header carries whatever default the
    // compiled proto defines.
    SyncRequestHeader.Builder requestHeader = SyncRequestHeader.newBuilder()
        .setVersion(SyncRequestHeader.getDefaultInstance().getVersion())
        .setDeviceCapabilities(deviceCapabilities)
        .setIsBackground(isBackground);
    return requestHeader;
  }

  public static EditionSnapshotRequest makeEditionSnapshotRequest(Context context, String appId) {
    // Fails fast with IllegalStateException for a null or fake app id before the database is
    // queried.
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId));
    // Reads the stored snapshot state from the edition row for this app. A missing value arrives
    // as null and is turned into an empty string by the overload.
    String snapshotState = ContentUtil.queryString(context, appId,
        DotsContentUris.editions(), Columns.SNAPSHOT_STATE_COLUMN.name);
    return makeEditionSnapshotRequest(context, appId, snapshotState);
  }

  public static EditionSnapshotRequest makeEditionSnapshotRequest(
      Context context, String appId, String snapshotState) {
    // The request context is the app id itself.
    EditionSnapshotRequest.Builder editionRequest = EditionSnapshotRequest.newBuilder()
        .setAppId(appId)
        .setSnapshotState(snapshotState == null ? "" : snapshotState)
        .setContext(appId);

    // Translation fields are added only when the enable_translate resource flag is on, and each
    // field is set only when its lookup returns a non-empty code.
    if (context.getResources().getBoolean(R.bool.enable_translate)) {
      // The code of the language the user picked to view this subscription in.
      String requestedLanguage = querySubscriptionLanguage(context, appId);
      if (!Strings.isNullOrEmpty(requestedLanguage)) {
        editionRequest.setRequestedTranslationLanguage(requestedLanguage);
      }

      // The code of the language the application has already been translated into.
      String currentLanguage = queryAppTranslationLanguage(context, appId);
      if (!Strings.isNullOrEmpty(currentLanguage)) {
        editionRequest.setCurrentTranslationLanguage(currentLanguage);
      }
    }

    // Request popular and recommended posts.
    if (!DotsDepend.isMagazines()) {
      editionRequest.setIncludePopularPosts(true);
      editionRequest.setIncludeRecommendedPosts(true);
    }

    // buildPartial skips the required-field check that build performs, so an incomplete message is
    // returned rather than throwing.
    return editionRequest.buildPartial();
  }

  public static HandshakeRequest makeHandshakeRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.fileSynchronizer();

    long timeLastActive =
        DotsDepend.prefs().getLong("lastUsedTime", 0);

    // Reported as 0 while the app is visible or in the magazines build. Otherwise it is whole
    // minutes since the lastUsedTime preference, floored and clamped at 0, so 150000 ms gives 2
    // and a timestamp in the future gives 0. With no stored preference the default 0 makes this
    // minutes since the epoch.
    int minutesSinceActive =
        DotsApplication.isVisible() || DotsDepend.isMagazines() ? 0 : Math.max(0,
            (int) ((System.currentTimeMillis() - timeLastActive) / 1000 / 60));

    HandshakeRequest.Builder handshakeRequest = HandshakeRequest.newBuilder().setHandshake(
        fileSynchronizer.getSyncHandshake().toBuilder()
            .setTimeElapsedSinceActiveMinutes(minutesSinceActive));
    // The push registration id is attached only when one is non-empty.
    String c2dmId = C2DMessaging.getRegistrationId(context);
    if (!Strings.isNullOrEmpty(c2dmId)) {
      handshakeRequest.setC2DmRegistrationId(c2dmId);
    }
    return handshakeRequest.buildPartial();
  }

  public static LibraryRequest makeLibraryRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.fileSynchronizer();
    LibraryRequest.Builder libraryRequest = LibraryRequest.newBuilder()
        .setHandshake(fileSynchronizer.getSyncHandshake())
        .setIncludeAppSummaries(true);
    // Send the library data that we currently have.
    Library.Builder library = generateLibrary(context);
    if (library != null) {
      libraryRequest.setLibrary(library);
    }
    return libraryRequest.buildPartial();
  }

  public static AttachmentRequest makeAttachmentRequest(AttachmentInfo attachmentInfo) {
    // The context is appId/attachmentId/transform joined with slashes, e.g. "a1/x9/t" for app a1,
    // attachment x9 and transform t.
    String context =
        attachmentInfo.appId + "/" + attachmentInfo.attachmentId + "/"
            + attachmentInfo.transformString;
    return AttachmentRequest.newBuilder()
        .setContext(context)
        .setAttachmentId(attachmentInfo.attachmentId)
        .setTransform(attachmentInfo.transformString)
        .buildPartial();
  }

  public static AnalyticsRequest makeAnalyticsRequest(List<AnalyticsEvent> events) {
    // Uses build rather than buildPartial, so missing required fields throw instead of producing a
    // partial message.
    return AnalyticsRequest.newBuilder()
        .addAllEvent(events)
        .build();
  }

  public static ReadingPositionRequest makeReadingPositionRequest(Context context) {
    // The context lists the dirty app ids comma-separated, e.g. "a,b". An empty list gives an
    // empty context.
    List<ReadingPosition> updated = getDirtyReadingPositions(context);
    String[] appIds = new String[updated.size()];
    for (int i = 0; i < appIds.length; i++) {
      appIds[i] = updated.get(i).getAppId();
    }
    String requestContext = Joiner.on(",").join(appIds);
    // Compute the time difference between now and when we last synced this data.
    long timeSinceLastSync = System.currentTimeMillis() - getTimeSinceLastReadingPositionSync(context);
    return ReadingPositionRequest.newBuilder()
        .addAllUpdatedReadingPosition(updated)
        .setContext(requestContext)
        .setTimeSinceLastSyncMillis(timeSinceLastSync)
        .build();
  }

  public static SavedPostsRequest makeSavedPostsRequest(Context context) {
    // The saved-post cache is given the current time and decides which posts need syncing. The
    // context joins each post's string form with commas.
    List<SavedPost> savedPosts = DotsDepend.savedPostCache().getSavedPostsToSync(
        System.currentTimeMillis());
    return SavedPostsRequest.newBuilder()
        .setContext(Joiner.on(",").join(savedPosts))
        .setClientSavedPostsState(
            ClientSavedPostsState.newBuilder()
                .addAllSavedPosts(savedPosts)
                .setLastSyncTime(getLastSavedPostSyncTime(context)))
        .build();
  }

  public static BlacklistRequest makeBlacklistRequest(List<String> appFamilyIds) {
    // The context is the list's toString form, e.g. "[x, y]".
    return BlacklistRequest.newBuilder()
            .setContext(appFamilyIds.toString())
            .addAllAppFamilyId(appFamilyIds)
            .build();
  }

  public static EditionSearchRequest makeEditionSearchRequest(String query,
      String category, EditionApproval approval, int maxCount,
      boolean filterOutSubscriptions) {
    EditionSearchRequest.Builder builder = EditionSearchRequest.newBuilder();
    if (!Strings.isNullOrEmpty(query)) {
      builder.setQuery(query);
    }
    if (!Strings.isNullOrEmpty(category)) {
      // RECOMMENDED and FEATURED become boolean flags rather than a category. Any other value is
      // upper-cased with Locale.US, so a device in the Turkish locale still maps "video" to
      // "VIDEO", and is looked up by enum name. An unknown name makes valueOf throw
      // IllegalArgumentException.
      if (DotsCategory.RECOMMENDED.toString().equals(category)) {
        builder.setSearchRecommended(true);
      } else if (DotsCategory.FEATURED.toString().equals(category)) {
        builder.setSearchFeatured(true);
      } else {
        builder.setCategory(Category.valueOf(category.toUpperCase(Locale.US)));
      }
    }
    if (approval != null) {
      builder.setApproval(approval);
    }
    // The count and subscription filter are always set, while query, category and approval are set
    // only when present.
    builder.setFilterOutSubscriptions(filterOutSubscriptions);
    builder.setCount(maxCount);
    return builder.build();
  }

  public static PreferredSectionRequest makePreferredSectionRequest(Context context) {
    PreferredSectionRequest.Builder builder = PreferredSectionRequest.newBuilder();
    // The dirty preferred-section blacklist is written straight into the builder. The last sync
    // time is read from the single content-state row, hence the null id.
    SubscriptionUtil.populateDirtyPreferredSectionBlacklist(context, builder);
    long lastSyncTime = ContentUtil.queryLong(context, null, DotsContentUris.contentState(),
        Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME.name);
    builder.setLastSyncTime(lastSyncTime);
    return builder.build();
  }

  /**
   * Returns a PostReadStateRequest for syncing/upserting all dirty post read states.
   */
  public static PostReadStateRequest makePostReadStateRequestForUpsert() {
    // The timestamp is taken before the dirty states are gathered, so any state changed after this
    // point has a later time than the reported sync time.
    long timeOfSync = System.currentTimeMillis();
    List<PostReadState> postsState =
        DotsDepend.postReadStateSyncableContent().getPostsReadStateToSync();
    return PostReadStateRequest.newBuilder()
        .setContext("upsertAllDirtyPostReadStates")
        .addAllPostReadState(postsState)
        .setReturnReadPosts(false)
        .setClientTimeOfSync(timeOfSync).build();
  }

  /**
   * Returns a PostReadStateRequest for the given app that also asks for its read posts.
   */
  public static PostReadStateRequest makePostReadStateRequestForApp(String appId) {
    return PostReadStateRequest.newBuilder()
        .setContext(appId)
        .setAppId(appId)
        .setReturnReadPosts(true)
        .setClientTimeOfSync(System.currentTimeMillis())
        .build();
  }

  /*
   * @return The code of the language the application has been translated into or null if there
   * is no design or no translation code.
   */
  private static String queryAppTranslationLanguage(Context context, String appId) {
    ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
    // Strings.emptyToNull turns an empty translation code into null, so callers need only a null
    // check.
    return appDesign == null ? null
        : Strings.emptyToNull(appDesign.getApplication().getTranslationCode());
  }

  /*
   * @return The code of the language the user picked to view this subscription in or null if
   * none is set.
   */
  private static String querySubscriptionLanguage(Context context, String appId) {
    // The subscription cache is keyed by app-family id, so the family id is derived from the app
    // id first. Without one the result is null.
    String appFamilyId = ObjectId.tryFindIdOfType(appId, Type.APP_FAMILY);
    if (appFamilyId != null) {
      Subscription subscription = DotsDepend.subscriptionCache().get(appFamilyId);
      if (subscription != null && subscription.hasTranslationCode()) {
        return subscription.getTranslationCode();
      }
    }
    return null;
  }

  /**
   * Generates the {@link Library} to send to the server: its last update time and, if any
   * subscription is out of sync, the subscription data.
   */
  private static Library.Builder generateLibrary(Context context) {
    Library.Builder library = Library.newBuilder();
    Library.SubscriptionData.Builder subscriptionData = generateSubscriptionDataIfNeeded(context);
    if (subscriptionData != null) {
      library.setSubscriptionData(subscriptionData);
    }
    long libraryUpdateTime =
        ContentUtil.queryLong(context, null, DotsContentUris.contentState(),
            Columns.LIBRARY_UPDATE_TIME_COLUMN.name);
    library.setUpdateTime(libraryUpdateTime);
    return library;
  }

  /**
   * @return A {@link com.google.protos.dots.DotsShared.Library.SubscriptionData} which needs to be
   *         synced to the server with subscriptions ordered by position. If data does not need
   *         syncing, returns null.
   */
  private static Library.SubscriptionData.Builder generateSubscriptionDataIfNeeded(Context context) {
    // First checks regular subscriptions for a non-zero sync state. The breaking-story list is
    // queried only if none is dirty.
    boolean needSubscriptionSync = false;
    List<ContentValues> subscriptions = SubscriptionUtil.getAllSubscriptions(context);
    for (ContentValues subscription : subscriptions) {
      if (subscription.getAsLong(SYNC_STATE_COLUMN.name) != 0L) {
        needSubscriptionSync = true;
        break;
      }
    }
    // Kept so a breaking-story list already fetched during the dirty check is reused instead of
    // queried again.
    List<ContentValues> breakingStorySubscriptions = null;
    if (!needSubscriptionSync) {
      breakingStorySubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(context, true);
      for (ContentValues breakingStorySubscription : breakingStorySubscriptions) {
        if (breakingStorySubscription.getAsLong(SYNC_STATE_COLUMN.name) != 0L) {
          needSubscriptionSync = true;
          break;
        }
      }
    }
    // Nothing is sent when every row in both lists has sync state 0.
    if (!needSubscriptionSync) {
      return null;
    }
    Library.SubscriptionData.Builder subscriptionData = Library.SubscriptionData.newBuilder();

    // Once anything is dirty, every regular subscription is sent, ordered by ascending position,
    // except rows in sync state 2. For example, A at position 3 in state 0, B at 1 in state 1 and
    // C at 2 in state 2 send B, then A.
    Collections.sort(subscriptions, new Comparator<ContentValues>() {
      @Override
      public int compare(ContentValues lhs, ContentValues rhs) {
        return lhs.getAsLong(POSITION_COLUMN.name).compareTo(rhs.getAsLong(POSITION_COLUMN.name));
      }
    });
    Iterable<ContentValues> filteredSubs =
        Iterables.filter(subscriptions, new Predicate<ContentValues>() {
          @Override
          public boolean apply(ContentValues subscription) {
            // Subscriptions in sync state 2 are not sent to the server.
            return subscription.getAsLong(SYNC_STATE_COLUMN.name) != 2L;
          }
        });
    for (ContentValues subscription : filteredSubs) {
        Subscription librarySub = Subscriptions.fromContentValues(subscription);
        subscriptionData.addOrderedEditionSubscriptions(librarySub);
    }

    // Still null only when the regular subscriptions were already dirty, so the breaking-story
    // list has not been fetched yet.
    if (breakingStorySubscriptions == null) {
      breakingStorySubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(context, true);
    }
    // Breaking-story subscriptions keep query order and are not sorted. Only the state-2 exclusion
    // applies.
    for (ContentValues breakingStorySubscription : breakingStorySubscriptions) {
      if (breakingStorySubscription.getAsLong(SYNC_STATE_COLUMN.name) != 2L) {
        Subscription librarySub = BreakingStorySubscriptions
            .fromContentValues(breakingStorySubscription);
        subscriptionData.addBreakingStorySubscriptions(librarySub);
      }
    }
    return subscriptionData;
  }

  /**
   * Returns the stored reading-position sync timestamp from the content-state row, or 0 when that
   * row is missing.
   */
  private static long getTimeSinceLastReadingPositionSync(Context context) {
    String[] columns = {Columns.APP_READING_POSITION_SYNC_TIME.name};
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.ContentState.contentUri(), columns, null, null, null);
    try {
      if (!cursor.moveToFirst()) {
        return 0;
      }
      return cursor.getLong(cursor.getColumnIndex(columns[0]));
    } finally {
      cursor.close();
    }
  }

  /**
   * Obtains all dirty reading positions.
   *
   * @param context Application context.
   * @return List of dirty reading positions.
   */
  private static List<ReadingPosition> getDirtyReadingPositions(Context context) {
    SelectionBuilder builder = new SelectionBuilder();
    // Selects editions whose reading-position dirty flag equals "1".
    builder.whereEquals(Columns.APP_READING_POSITION_DIRTY_COLUMN, "1");
    String[] columns = {Columns.APP_READING_POSITION_COLUMN.name};
    Cursor cursor = context.getContentResolver().query(DatabaseConstants.Editions.contentUri(),
        columns, builder.getSelection(), builder.getSelectionArgs(), null);
    // The list is presized from the cursor's row count, though null or unparsable rows leave it
    // shorter.
    List<ReadingPosition> updated = Lists.newArrayListWithCapacity(cursor.getCount());
    try {
      while (cursor.moveToNext()) {
        try {
          byte[] blob =
              cursor.getBlob(cursor.getColumnIndex(Columns.APP_READING_POSITION_COLUMN.name));
          // A dirty row without a blob is skipped with a warning rather than sent empty.
          if (blob == null) {
            LOGD.w("No reading position found for app with marked dirty reading position.");
            continue;
          }
          ReadingPosition pos = ReadingPosition.parseFrom(blob);
          updated.add(pos);
        } catch (InvalidProtocolBufferException e) {
          LOGD.w("Unable to parse ReadingPosition.");
        }
      }
    } finally {
      // Closed in finally so the cursor is released even if reading a row throws.
      cursor.close();
    }
    return updated;
  }

  private static long getLastSavedPostSyncTime(Context context) {
    long lastSyncTime = 0;
    String[] projection = { Columns.SAVED_POST_UPDATE_TIME_COLUMN.name };
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.ContentState.contentUri(),
        projection, null, null, null);

    // A null cursor or an empty table both yield 0. Index 0 is used because the projection has
    // exactly one column.
    if (cursor != null) {
      try {
        lastSyncTime = cursor.moveToFirst() ? cursor.getLong(0) : 0;
      } finally {
        cursor.close();
      }
    }
    return lastSyncTime;
  }
}
