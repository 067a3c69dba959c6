/*
 * Defines the table of analytics events, keyed by a text event id, with each row holding a
 * required serialized blob; DotsTable puts a drop before this create statement.
 */
package com.google.apps.dots.android.app.provider.database;

public class AnalyticsEventsTable extends DotsTable {

  public static final String TABLE_NAME = "analytics_events";

  public static final Columns PRIMARY_KEY = Columns.EVENT_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table "
      + TABLE_NAME + " ("
      + Columns.EVENT_ID_COLUMN + " text primary key, "
      + Columns.PROTO_COLUMN + " blob not null"
      + ");";
  }
}
