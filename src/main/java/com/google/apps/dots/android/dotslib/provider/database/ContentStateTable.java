/*
 * Defines the content_state table: an integer KEY_ID row key plus time columns, each of which
 * defaults to 0.
 */
package com.google.apps.dots.android.dotslib.provider.database;

/**
 * Represents a content state table in the client database.
 * 
 */
public class ContentStateTable extends DotsTable {

  public static final String TABLE_NAME = "content_state";

  public static final Columns PRIMARY_KEY = Columns.KEY_ID;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Because each time column has default 0, a row inserted without one of them stores 0 in it.
    return "create table " + TABLE_NAME + " ("
        + Columns.KEY_ID + " integer primary key, "
        + Columns.LIBRARY_UPDATE_TIME_COLUMN + " integer default 0, "
        + Columns.APP_READING_POSITION_SYNC_TIME + " integer default 0, "
        + Columns.SAVED_POST_UPDATE_TIME_COLUMN + " integer default 0, "
        + Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME + " integer default 0 "
        + ");";
  }
}
