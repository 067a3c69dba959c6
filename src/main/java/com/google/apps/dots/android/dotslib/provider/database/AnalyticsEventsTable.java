package com.google.apps.dots.android.dotslib.provider.database;

/**
 * Contains the analytics events recorded by the client and waiting to be sent to the server.
 *
 */
public class AnalyticsEventsTable extends DotsTable {

  public static final String TABLE_NAME = "analytics_events";

  /**
   * Events are keyed by their text event id, so two events with the same id cannot both be stored.
   */
  public static final Columns PRIMARY_KEY = Columns.EVENT_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Store events as blobs
    return "create table " + TABLE_NAME + " ("
        + Columns.EVENT_ID_COLUMN + " text primary key, "
        + Columns.PROTO_COLUMN + " blob not null);";
  }
}
