/*
 * Defines the app family table, with one row per app family id that holds its category, display
 * text, icon, policies, share URLs, analytics id and pick-of-week value.
 */
package com.google.apps.dots.android.app.provider.database;

public class AppFamilyTable extends DotsTable {

  public static final String TABLE_NAME = "appFamilies";

  public static final Columns PRIMARY_KEY = Columns.APP_FAMILY_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table "
      + TABLE_NAME + " ("
      + Columns.APP_FAMILY_ID_COLUMN + " text unique not null, "
      + Columns.CATEGORY_COLUMN + " integer, "
      + Columns.APP_FAMILY_NAME_COLUMN + " text, "
      + Columns.APP_FAMILY_DESCRIPTION_COLUMN + " text, "
      + Columns.APP_FAMILY_ICON_ID_COLUMN + " text, "
      + Columns.PRIVACY_POLICY_COLUMN + " text, "
      + Columns.DATA_COLLECTION_POLICY_COLUMN + " integer, "
      + Columns.SHORT_SHARE_URL_COLUMN + " text, "
      + Columns.LONG_SHARE_URL_COLUMN + " text, "
      + Columns.ANALYTICS_ID_COLUMN + " text, "
      + Columns.PICK_OF_WEEK_COLUMN + " integer"
      + ");";
  }
}
