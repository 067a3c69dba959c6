/*
 * Defines the appFamilies table. getName gives the name DotsDatabase uses to create, rename and
 * copy the table, and getCreationSqlStatement gives the schema run when tables are built.
 */
package com.google.apps.dots.android.dotslib.provider.database;

/**
 * Represents an appFamily table in the client database.
 * 
 */
public class AppFamilyTable extends DotsTable {

  public static final String TABLE_NAME = "appFamilies";

  /**
   * The family id column is the key here, but the schema declares it unique not null rather than
   * primary key.
   */
  public static final Columns PRIMARY_KEY = Columns.APP_FAMILY_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table " + TABLE_NAME + " ("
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
        + Columns.PICK_OF_WEEK_COLUMN + " integer" + ");";
  }
}
