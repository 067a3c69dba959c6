/*
 * Defines a table of integer sync and update times for library, reading position, saved post and
 * preferred section data, each set to 0 when a row leaves it out.
 */
package com.google.apps.dots.android.app.provider.database;

public class ContentStateTable extends DotsTable {

  public static final String TABLE_NAME = "content_state";

  public static final Columns PRIMARY_KEY = Columns.KEY_ID;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table "
      + TABLE_NAME + " ("
      + PRIMARY_KEY + " integer primary key, "
      + Columns.LIBRARY_UPDATE_TIME_COLUMN + " integer default 0, "
      + Columns.APP_READING_POSITION_SYNC_TIME + " integer default 0, "
      + Columns.SAVED_POST_UPDATE_TIME_COLUMN + " integer default 0, "
      + Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME + " integer default 0 "
      + ");";
  }
}
