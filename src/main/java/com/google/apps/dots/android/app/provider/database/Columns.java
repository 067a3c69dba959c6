/*
 * Lists every database column as an enum constant that pairs its SQL name with a small type code.
 * The name is what toString returns, so constants can be joined straight into SQL text. A static
 * map built at class load finds a constant from a name read off a cursor, and getValueClass turns
 * the type code into the Java class used for values of that column.
 */
package com.google.apps.dots.android.app.provider.database;

import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.common.collect.ImmutableMap;

/**
 * Names of columns in the database.
 */
public enum Columns {
  ANALYTICS_ID_COLUMN("analyticsId", TypeHelper.TEXT),
  APP_DESCRIPTION_COLUMN("appDescription", TypeHelper.TEXT),
  APP_FAMILY_DESCRIPTION_COLUMN("appFamilyDescription", TypeHelper.TEXT),
  APP_FAMILY_ICON_ID_COLUMN("appFamilyIconId", TypeHelper.TEXT),
  APP_FAMILY_ID_COLUMN("appFamilyId", TypeHelper.TEXT),
  APP_FAMILY_NAME_COLUMN("appFamilyName", TypeHelper.TEXT),
  APP_ICON_ID_COLUMN("appIconId", TypeHelper.TEXT),

  APP_ID_COLUMN("appId", TypeHelper.TEXT),
  APP_NAME_COLUMN("appName", TypeHelper.TEXT),

  APP_READING_POSITION_COLUMN("appReadingPositionProto", TypeHelper.BLOB),
  APP_READING_POSITION_DIRTY_COLUMN("appReadingPositionDirty", TypeHelper.INT),
  APP_READING_POSITION_CLIENT_TIME_COLUMN("appReadingPosTime", TypeHelper.INT),
  APP_READING_POSITION_SYNC_TIME("appReadPosTimeUpload", TypeHelper.INT),
  APP_SERVER_POSITION_COLUMN("appServerPosition", TypeHelper.BLOB),
  APP_SERVER_POSITION_DIRTY("appServerPositionDirty", TypeHelper.INT),
  APP_SPLASH_ID_COLUMN("appSplashId", TypeHelper.TEXT),
  APP_SUMMARY_TYPE_COLUMN("appSummaryType", TypeHelper.INT),
  ARCHIVE_MODE_COLUMN("archiveMode", TypeHelper.INT),
  BREAKING_STORY_CATEGORY_COLUMN("breakingStoryCategory", TypeHelper.TEXT),
  CATEGORY_COLUMN("category", TypeHelper.INT),
  DATA_COLLECTION_CHOICE_COLUMN("dataCollectionChoice", TypeHelper.INT),
  DATA_COLLECTION_POLICY_COLUMN("dataCollectionPolicy", TypeHelper.INT),
  EVENT_ID_COLUMN("eventId", TypeHelper.TEXT),
  FEATURED_COLUMN("featured", TypeHelper.INT),
  FIRST_AVAILABLE_CLIENT_TIME_COLUMN("firstAvailableClientTime", TypeHelper.INT),
  FORM_ID_COLUMN("formId", TypeHelper.TEXT),

  HAS_NEW_POSTS_COLUMN("hasNewPosts", TypeHelper.INT),
  IS_APP_SYNCED_ONCE("isAppSyncedOnce", TypeHelper.INT),
  IS_POPULAR_COLUMN("isPopular", TypeHelper.INT),
  IS_READ_COLUMN("isRead", TypeHelper.INT),
  IS_SAVED_FOR_LATER_COLUMN("isSavedForLater", TypeHelper.INT),
  IS_VISIBLE_IN_GOTO_MENU_COLUMN("isVisibleInGotoMenu", TypeHelper.INT),

  /**
   * Serves as the integer primary key of the content state table.
   */
  KEY_ID("keyId", TypeHelper.INT),

  LAST_SYNC_CLIENT_TIME_COLUMN("lastSyncClientTime", TypeHelper.INT),
  LAST_USER_VISITED_TIME_COLUMN("lastUserVisitedTime", TypeHelper.INT),
  LIBRARY_UPDATE_TIME_COLUMN("libraryUpdateTime", TypeHelper.INT),
  LONG_SHARE_URL_COLUMN("longShareUrl", TypeHelper.TEXT),

  PICK_OF_WEEK_COLUMN("pickOfWeek", TypeHelper.INT),
  POSITION_COLUMN("position", TypeHelper.INT),

  POST_ID_COLUMN("postId", TypeHelper.TEXT),
  POST_EXTERNAL_CREATED_TIME("postExternalCreatedTime", TypeHelper.INT),
  POST_EXTERNAL_URL_COLUMN("postExternalUrl", TypeHelper.TEXT),
  POST_EXTERNAL_RESOLVED_URL_COLUMN("postExternalResolvedUrl", TypeHelper.TEXT),
  POST_PAGE_FRACTION("postPageFraction", TypeHelper.REAL),
  POST_TITLE_COLUMN("postTitle", TypeHelper.TEXT),
  POST_UPDATED_COLUMN("postUpdated", TypeHelper.INT),

  PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME("preferredSectionBlacklistUpdateTime",
    TypeHelper.INT),
  PREFERRED_SECTIONS_BLACKLIST_COLUMN("preferredSectionBlacklist", TypeHelper.TEXT),
  PREFERRED_SECTIONS_BLACKLIST_DIRTY("preferredSectionBlacklistDirty", TypeHelper.INT),
  PREFERRED_SECTIONS_LAST_SYNC_TIME("preferredSectionLastSyncTime", TypeHelper.INT),

  PRIMARY_IMAGE_ID_COLUMN("primaryImageId", TypeHelper.TEXT),
  PRIVACY_POLICY_COLUMN("privacyPolicy", TypeHelper.TEXT),
  PROGRESS_PERMILLE_COLUMN("progressPermille", TypeHelper.INT),
  PROTO_COLUMN("proto", TypeHelper.BLOB),
  /**
   * The stored name keeps the Column suffix, so SQL must refer to publicationDateColumn.
   */
  PUBLICATION_DATE_COLUMN("publicationDateColumn", TypeHelper.INT),

  RENDERING_HINT_COLUMN("renderingHint", TypeHelper.TEXT),

  SAVED_FOR_LATER_TIME_COLUMN("savedForLaterTime", TypeHelper.INT),
  SAVED_POST_DELETABLE_COLUMN("savedPostDeletable", TypeHelper.INT),
  SAVED_POST_DIRTY_COLUMN("savedPostDirty", TypeHelper.INT),
  SAVED_POST_UPDATE_TIME_COLUMN("savedPostUpdateTime", TypeHelper.INT),
  SECTION_HIDDEN_COLUMN("sectionHidden", TypeHelper.INT),
  SECTION_ID_COLUMN("sectionId", TypeHelper.TEXT),
  SECTION_TYPE_COLUMN("sectionType", TypeHelper.INT),
  SHORT_SHARE_URL_COLUMN("shortShareUrl", TypeHelper.TEXT),
  SNAPSHOT_ID_COLUMN("snapshotId", TypeHelper.INT),
  SNAPSHOT_STATE_COLUMN("snapshotState", TypeHelper.TEXT),
  SORT_COLUMN("sortOrder", TypeHelper.INT),
  SUBSCRIPTION_APP_FAMILY_ID_COLUMN("subscriptionAppFamilyId", TypeHelper.TEXT),
  SYNC_REQUEST_CLIENT_TIME_COLUMN("syncRequestClientTime", TypeHelper.INT),
  SYNC_STATE_COLUMN("syncState", TypeHelper.INT),

  TRANSLATION_CODE_COLUMN("translationCode", TypeHelper.TEXT),
  TRENDING_ON("trendingOn", TypeHelper.INT),
  ;

  /**
   * The codes only need to be distinct, since getValueClass's switch compares them and nothing
   * else here reads them.
   */
  private static class TypeHelper {
    private final static int INT = 1;
    private final static int TEXT = 3;
    private final static int BLOB = 4;
    private final static int REAL = 2;
  }

  /**
   * This is the SQL column name and can differ from the constant's name:
   * APP_READING_POSITION_CLIENT_TIME_COLUMN is stored as appReadingPosTime.
   */
  public final String name;
  /**
   * Holds one of the TypeHelper codes; getValueClass throws for any other value.
   */
  public final int type;

  Columns(String name, int type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Returning the SQL name means Columns.APP_FAMILY_ID_COLUMN + " text" becomes appFamilyId text
   * inside a statement, and every create and index statement that concatenates a constant relies
   * on this.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Map from a column name to a enum Column.
   */
  public static final ImmutableMap<String, Columns> COLUMN_NAME_TO_COLUMN;
  static {
    // ImmutableMap.Builder.build rejects duplicate keys, so two constants with the same name would
    // make class initialization fail instead of keeping just one.
    ImmutableMap.Builder<String, Columns> builder = ImmutableMap.builder();
    for (Columns c : values()) {
      builder.put(c.name, c);
    }
    COLUMN_NAME_TO_COLUMN = builder.build();
  }

  /**
   * Maps the column's type code to the Java class its values use. An unmapped type code ends in
   * the default branch and throws.
   */
  public Class<?> getValueClass() {
    // For example, KEY_ID has type INT and yields Long.class, and POST_PAGE_FRACTION is REAL and
    // yields Double.class; Long is wide enough for any SQLite integer.
    Class<?> c;
    switch (type) {
      case TypeHelper.INT:
        c = Long.class;
        break;
      case TypeHelper.TEXT:
        c = String.class;
        break;
      case TypeHelper.BLOB:
        c = ContentUtil.BYTE_ARRAY_CLASS;
        break;
      case TypeHelper.REAL:
        c = Double.class;
        break;
      default:
        // Every constant above uses one of the four codes, so this branch is reached only if a
        // constant is given some other code.
        throw new UnsupportedOperationException("Someone forgot to map a field type");
    }

    return c;
  }
}
