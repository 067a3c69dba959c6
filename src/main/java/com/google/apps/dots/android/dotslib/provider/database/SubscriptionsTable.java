/*
 * Defines the subscriptions table, keyed by app family id, whose position column must be set on
 * every insert.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class SubscriptionsTable extends DotsTable {
  public static final String TABLE_NAME = "subscriptions";
  public static final Columns PRIMARY_KEY = Columns.APP_FAMILY_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Only the primary key and position have constraints; the other columns stay null when an
    // insert omits them.
    return "create table " + TABLE_NAME + " ("
        + Columns.APP_FAMILY_ID_COLUMN + " text primary key, "
        + Columns.DATA_COLLECTION_CHOICE_COLUMN + " integer, "
        + Columns.POSITION_COLUMN + " integer not null, "
        + Columns.SYNC_STATE_COLUMN + " integer, "
        + Columns.TRANSLATION_CODE_COLUMN + " text);";
  }
}
