/*
 * Defines the table of breaking story subscriptions, with one row per category name, which must be
 * unique and non-null, and an integer sync state beside it.
 */
package com.google.apps.dots.android.app.provider.database;

public class BreakingStorySubscriptionsTable extends DotsTable {

  public static final String TABLE_NAME = "breaking_story_subscriptions";

  public static final Columns PRIMARY_KEY = Columns.BREAKING_STORY_CATEGORY_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table "
        +TABLE_NAME + " ("
        +Columns.SYNC_STATE_COLUMN + " integer, "
        +Columns.BREAKING_STORY_CATEGORY_COLUMN + " text unique not null"
        + ");";
  }
}
