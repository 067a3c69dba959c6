/*
 * Defines the posts table, one row per post id, plus builders for indexes on its section id, app
 * id, external URL, resolved external URL and external created time columns. Each index builder
 * drops the index before creating it, so running one again rebuilds it. The trigger builder only
 * drops the trigger named by VERSION_TRIGGER_NAME; nothing here creates it.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class PostsTable extends DotsTable {
  public static final String TABLE_NAME = "posts";
  public static final Columns PRIMARY_KEY = Columns.POST_ID_COLUMN;

  public static final String VERSION_TRIGGER_NAME = "versionTrigger";

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Defaults apply when an insert omits a column: the go-to-menu visibility flag starts at 1,
    // the page fraction at -1 as a float, and the other defaulted columns at 0. Section id and app
    // id must be set, and post id must be set and unique.
    return "create table " + TABLE_NAME + " ("
        + Columns.POST_ID_COLUMN + " text unique not null, "
        + Columns.SECTION_ID_COLUMN + " text not null, "
        + Columns.APP_ID_COLUMN + " text not null, "
        + Columns.SORT_COLUMN + " integer, "
        + Columns.POST_EXTERNAL_URL_COLUMN + " text, "
        + Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN + " text, "
        + Columns.POST_EXTERNAL_CREATED_TIME + " integer, "
        + Columns.POST_UPDATED_COLUMN + " integer, "
        + Columns.POST_TITLE_COLUMN + " text, "
        + Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN + " integer default 1,"
        + Columns.IS_READ_COLUMN + " integer default 0,"
        + Columns.READ_DIRTY_COLUMN + " integer default 0,"
        + Columns.IS_READ_SAVED_TIME_COLUMN + " integer default 0,"
        + Columns.IS_POPULAR_COLUMN + " integer default 0, "
        + Columns.IS_RECOMMENDED_COLUMN + " integer default 0, "
        + Columns.IS_SAVED_FOR_LATER_COLUMN + " integer default 0,"
        + Columns.NUM_AUDIO_COLUMN + " integer default 0,"
        + Columns.SAVED_FOR_LATER_TIME_COLUMN + " integer default 0,"
        + Columns.SAVED_POST_DELETABLE_COLUMN + " integer default 0,"
        + Columns.SAVED_POST_DIRTY_COLUMN + " integer default 0,"
        + Columns.FEATURED_COLUMN + " integer default 0,"
        + Columns.POST_PAGE_FRACTION + " float default -1,"
        + Columns.RENDERING_HINT_COLUMN + " text, "
        + Columns.PRIMARY_IMAGE_ID_COLUMN + " text, "
        + Columns.TRANSLATION_CODE_COLUMN + " text, "
        + Columns.SECTION_TYPE_COLUMN + " integer);";
  }

  static final SqlSequence getSectionIdIndexSql() {
    return createIndexSql("postSectionIdIndex", TABLE_NAME, Columns.SECTION_ID_COLUMN);
  }

  static final SqlSequence getApplicationIdIndexSql() {
    return createIndexSql("postAppIdIndex", TABLE_NAME, Columns.APP_ID_COLUMN);
  }

  static final SqlSequence getPostExternalUrlIndexSql() {
    return createIndexSql("postExternalUrlIndex", TABLE_NAME, Columns.POST_EXTERNAL_URL_COLUMN);
  }

  static final SqlSequence getPostExternalResolvedUrlIndexSql() {
    return createIndexSql("postExternalResolvedUrlIndex", TABLE_NAME, Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN);
  }

  static final SqlSequence getPostExternalCreatedTimeIndexSql() {
    return createIndexSql("postExternalCreatedTimeIndex",
        TABLE_NAME, Columns.POST_EXTERNAL_CREATED_TIME);
  }

  /**
   * Running this removes the trigger if present and is a no-op otherwise, because of IF EXISTS.
   */
  static final SqlSequence getVersionTriggerSql() {
    return (new SqlSequence()).add("DROP TRIGGER IF EXISTS %s;", VERSION_TRIGGER_NAME);
  }
}
