package com.google.apps.dots.android.dotslib.provider.database;

/**
 * Presence of a row indicates a category is subscribed.
 * 
 */
public class BreakingStorySubscriptionsTable extends DotsTable {

  public static final String TABLE_NAME = "breaking_story_subscriptions";

  public static final Columns PRIMARY_KEY = Columns.BREAKING_STORY_CATEGORY_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // The unique not null category acts as the key, so a category can be subscribed at most once;
    // a duplicate insert fails the constraint.
    return "create table " + TABLE_NAME + " (" +
    // The sync state of this subscription.
        Columns.SYNC_STATE_COLUMN + " integer, " +
        // The category to which this subscription applies.
        Columns.BREAKING_STORY_CATEGORY_COLUMN + " text unique not null" +
        ");";
  }
}
