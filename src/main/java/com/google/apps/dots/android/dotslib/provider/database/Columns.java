package com.google.apps.dots.android.dotslib.provider.database;

import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.common.collect.ImmutableMap;

/**
 * Enumerates all columns used by the database.
 * Column types: 1 = integer, 2 = float, 3 = text, 4 = blob.
 * 
 */
public enum Columns {
  /**
   * The analytics string for an application.
   */
  ANALYTICS_ID_COLUMN("analyticsId", 3),
  /**
   * The description HTML blob for an application.
   */
  APP_DESCRIPTION_COLUMN("appDescription", 3),
  /**
   * The description HTML blob for an appFamily.
   */
  APP_FAMILY_DESCRIPTION_COLUMN("appFamilyDescription", 3),
  /**
   * The resource ID of the icon for an appFamily.
   */
  APP_FAMILY_ICON_ID_COLUMN("appFamilyIconId", 3),
  /**
   * The appFamily-id for an application.
   */
  APP_FAMILY_ID_COLUMN("appFamilyId", 3),
  /**
   * The name for an appFamily.
   */
  APP_FAMILY_NAME_COLUMN("appFamilyName", 3),
  /**
   * The resource ID of the icon for an Application.
   */
  APP_ICON_ID_COLUMN("appIconId", 3),
  /**
   * An application's public id.
   */
  APP_ID_COLUMN("appId", 3),
  /**
   * The name for an application.
   */
  APP_NAME_COLUMN("appName", 3),
  /**
   * The local reading position proto.
   */
  APP_READING_POSITION_COLUMN("appReadingPositionProto", 4),
  /**
   * An indicator that the client need to upload reading position changes. Set if the client
   * position proto changes
   */
  APP_READING_POSITION_DIRTY_COLUMN("appReadingPositionDirty",
      1),
  /**
   * The client time when reading position of this edition is last changed.
   */
  APP_READING_POSITION_CLIENT_TIME_COLUMN("appReadingPosTime",
      1),
  /**
   * The client time of most recently successful sync request whose position updates is in the
   * server position proto.
   */
  APP_READING_POSITION_SYNC_TIME("appReadPosTimeUpload",
      1),
  /**
   * The server reading position proto.
   */
  APP_SERVER_POSITION_COLUMN("appServerPosition", 4),
  /**
   * An indicator for the client to upload server position. Set if the client receives a newer
   * server position.
   */
  APP_SERVER_POSITION_DIRTY("appServerPositionDirty", 1),
  /**
   * The resource ID of the splash for an application.
   */
  APP_SPLASH_ID_COLUMN("appSplashId", 3),
  /**
   * The summary fetch type for an application.
   */
  APP_SUMMARY_TYPE_COLUMN("appSummaryType", 1),
  /**
   * The Archive mode of an edition.
   */
  ARCHIVE_MODE_COLUMN("archiveMode", 1),
  /**
   * The name of a category.
   */
  BREAKING_STORY_CATEGORY_COLUMN("breakingStoryCategory", 3),
  /**
   * The category of an appFamily.
   */
  CATEGORY_COLUMN("category", 1),
  /**
   * The last considered user's DataCollectionChoice for an application.
   */
  DATA_COLLECTION_CHOICE_COLUMN("dataCollectionChoice", 1),
  /**
   * The DataCollectionPolicy for an appFamily.
   */
  DATA_COLLECTION_POLICY_COLUMN("dataCollectionPolicy", 1),
  /**
   * The events table id for an analytics event, a unique identifier.
   */
  EVENT_ID_COLUMN("eventId", 3),
  /**
   * An int flag representing whether an appFamily has been featured.
   */
  FEATURED_COLUMN("featured", 1),
  /** The first-available client time. */
  FIRST_AVAILABLE_CLIENT_TIME_COLUMN("firstAvailableClientTime", 1),
  /**
   * The formId of an analytics event.
   */
  FORM_ID_COLUMN("formId", 3),
  /**
   * An int flag representing whether a magazine has new content.
   */
  HAS_NEW_POSTS_COLUMN("hasNewPosts", 1),
  /**
   * Whether the application has been synced once, or not..
   */
  IS_APP_SYNCED_ONCE("isAppSyncedOnce", 1),
  /**
   * An int flag representing whether a magazine is popular.
   */
  IS_POPULAR_COLUMN("isPopular", 1),
  /**
   * An int flag representing whether a magazine is recommended.
   */
  IS_RECOMMENDED_COLUMN("isRecommended", 1),
  /**
   * An indicator of a posts read state.
   */
  IS_READ_COLUMN("isRead", 1),
  /**
   * A time stamp of when an edition was saved (0 if not saved)
   */
  IS_READ_SAVED_TIME_COLUMN("isReadSavedTime", 1),
  /**
   * A flag indicating whether the current user has saved for later an edition or not.
   */
  IS_SAVED_FOR_LATER_COLUMN("isSavedForLater", 1),
  /**
   * An int flag representing whether a section should be visible in a goto menu
   */
  IS_VISIBLE_IN_GOTO_MENU_COLUMN("isVisibleInGotoMenu", 1),
  /**
   * An integer db row identifier.
   */
  KEY_ID("keyId", 1),
  /**
   * The client time when last sync happened, set only when last sync request succeeds, but doesn't
   * indicate the changes are successfully made server-side since the client doesn't know the server
   * sync time.
   */
  LAST_SYNC_CLIENT_TIME_COLUMN("lastSyncClientTime", 1),
  /**
   * The client time when last user visit happened.
   */
  LAST_USER_VISITED_TIME_COLUMN("lastUserVisitedTime", 1),
  /**
   * The libraryUpdateTime of a content state.
   */
  LIBRARY_UPDATE_TIME_COLUMN("libraryUpdateTime", 1),
  /**
   * The longShareUrl for an application.
   */
  LONG_SHARE_URL_COLUMN("longShareUrl", 3),
  /**
   * The number of posts in an edition which have an audio file.
   */
  NUM_AUDIO_COLUMN("numAudio", 1),
  /**
   * The pickOfWeek priority of an appFamily.
   */
  PICK_OF_WEEK_COLUMN("pickOfWeek", 1),
  /**
   * The signed Long position of an entry.
   */
  POSITION_COLUMN("position", 1),
  /**
   * The id of a post.
   */
  POST_ID_COLUMN("postId", 3),
  /**
   * The external post creation time.
   */
  POST_EXTERNAL_CREATED_TIME("postExternalCreatedTime", 1),
  /**
   * The externalUrl of a post (as reported by a toplevel source).
   */
  POST_EXTERNAL_URL_COLUMN("postExternalUrl", 3),
  /**
   * The externalResolvedUrl of a post (resolved from a toplevel source url).
   */
  POST_EXTERNAL_RESOLVED_URL_COLUMN("postExternalResolvedUrl",
      3),
  /**
   * The percent of a post page fraction.
   */
  POST_PAGE_FRACTION("postPageFraction", 2),
  /**
   * The title column of a post.
   */
  POST_TITLE_COLUMN("postTitle", 3),
  /**
   * An int flag indicating whether a post was updated by an external api.
   */
  POST_UPDATED_COLUMN("postUpdated", 1),
  /**
   * The client time when preferred sections blacklist is last changed.
   */
  PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME(
      "preferredSectionBlacklistUpdateTime", 1),
  /**
   * The preferred sections blacklist.
   */
  PREFERRED_SECTIONS_BLACKLIST_COLUMN("preferredSectionBlacklist",
      3),
  /**
   * An indicator that the client need to upload preferredSections blacklist change. 1 if it's true,
   * otherwise 0.
   */
  PREFERRED_SECTIONS_BLACKLIST_DIRTY("preferredSectionBlacklistDirty",
      1),
  /**
   * The client time of most recently successful sync request whose changes are in the server's
   * preferred sections blacklist.
   */
  PREFERRED_SECTIONS_LAST_SYNC_TIME("preferredSectionLastSyncTime",
      1),
  /**
   * The resource ID of the primary image associated with an appFamily.
   */
  PRIMARY_IMAGE_ID_COLUMN("primaryImageId", 3),
  /**
   * The privacyPolicy for an appFamily.
   */
  PRIVACY_POLICY_COLUMN("privacyPolicy", 3),
  /**
   * The progress of a snapshot in permille.
   */
  PROGRESS_PERMILLE_COLUMN("progressPermille", 1),
  /**
   * The content of a content entry as a proto.
   */
  PROTO_COLUMN("proto", 4),
  /**
   * The publication date of an edition/issue.
   */
  PUBLICATION_DATE_COLUMN("publicationDateColumn", 1),
  /**
   * The set of posts in the current edition which have been read and not yet synced up.
   */
  READ_DIRTY_COLUMN("readDirty", 1),
  /**
   * The rendering hint of a rendered snapshot.
   */
  RENDERING_HINT_COLUMN("renderingHint", 3),
  /**
   * Defines the time stamp of when an edition was saved (0 if not saved)
   */
  SAVED_FOR_LATER_TIME_COLUMN("savedForLaterTime", 1),
  /**
   * An int flag representing whether a saved post is client deletable. This is for deleting client
   * cache only.
   */
  SAVED_POST_DELETABLE_COLUMN("savedPostDeletable", 1),
  /**
   * An indicator that the client needs to upload saved post change. 1 if it's true, otherwise 0.
   */
  SAVED_POST_DIRTY_COLUMN("savedPostDirty", 1),
  /**
   * The client time when a post change is last made.
   */
  SAVED_POST_UPDATE_TIME_COLUMN("savedPostUpdateTime", 1),
  /**
   * An int flag representing whether a section is hidden by the user
   */
  SECTION_HIDDEN_COLUMN("sectionHidden", 1),
  /**
   * The id of a section.
   */
  SECTION_ID_COLUMN("sectionId", 3),
  /**
   * The section type column of a content entry.
   */
  SECTION_TYPE_COLUMN("sectionType", 1),
  /**
   * The shortShareUrl for an application.
   */
  SHORT_SHARE_URL_COLUMN("shortShareUrl", 3),
  /**
   * The column which indicates the current state of a snapshot.
   */
  SNAPSHOT_STATE_COLUMN("snapshotState", 3),
  /**
   * The signed Long sort order of an entry.
   */
  SORT_COLUMN("sortOrder", 1),
  /**
   * The appFamily id that a subscription's inferred curation is based on.
   */
  SUBSCRIPTION_APP_FAMILY_ID_COLUMN("subscriptionAppFamilyId",
      3),
  /**
   * The expected time server responds to a successful sync update.
   */
  SYNC_REQUEST_CLIENT_TIME_COLUMN("syncRequestClientTime",
      1),
  /**
   * The sync state bitmask of an entry.
   */
  SYNC_STATE_COLUMN("syncState", 1),
  /**
   * The translation code column of a content entry.
   */
  TRANSLATION_CODE_COLUMN("translationCode", 3),
  /**
   * The user roles column of a subscription (comma-seperated).
   */
  USER_ROLES_LIST_COLUMN("userRoles", 3),
  /**
   * Changing a constant's name string changes the stored column name. Upgrades copy only columns
   * whose names match in the old and new tables, so data under the old name is not carried over.
   */
  ;

  /**
   * SQL column name, which differs from the constant's own name; Enum.name() still returns the
   * constant's name, e.g. "EVENT_ID_COLUMN" rather than "eventId".
   */
  public final String name;
  /**
   * Type code from the list in the enum comment; getValueClass maps codes 1, 2, 3 and 4.
   */
  public final int type;

  Columns(String name, int type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Returns the SQL column name so table SQL can concatenate a constant directly, e.g. KEY_ID + "
   * integer" gives "keyId integer".
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Maps each SQL column name back to its constant, e.g. "eventId" to EVENT_ID_COLUMN.
   */
  public static final ImmutableMap<String, Columns> COLUMN_NAME_TO_COLUMN;
  static {
    ImmutableMap.Builder<String, Columns> mapBuilder = ImmutableMap.builder();
    for (Columns col : Columns.values()) {
      // Added in declaration order; ImmutableMap keeps that order when iterated.
      mapBuilder.put(col.name, col);
    }
    // ImmutableMap.Builder.build throws on a repeated key, so two constants sharing a column name
    // string make class initialization fail.
    COLUMN_NAME_TO_COLUMN = mapBuilder.build();
  }

  /**
   * Returns the Java class that holds a value of this column.
   */
  public Class<?> getValueClass() {
    switch (type) {
      // Blob columns hold raw bytes.
      case 4: return ContentUtil.BYTE_ARRAY_CLASS;
      // Every integer column maps to Long, including 0/1 flags, time stamps and signed positions.
      case 1: return Long.class;
      // Float columns map to Double.
      case 2: return Double.class;
      // Text columns, including comma-separated lists, map to String.
      case 3: return String.class;
    // Any type code not listed above throws.
    default:
      throw new UnsupportedOperationException("Someone forgot to map a field type");
    }
  }
}
