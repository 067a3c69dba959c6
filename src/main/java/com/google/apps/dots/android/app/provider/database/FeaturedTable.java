/*
 * Defines the featured table's schema: each column name with its Java type, a projection listing
 * every column, and the SQL that creates the table.
 */
package com.google.apps.dots.android.app.provider.database;

import android.provider.BaseColumns;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FeaturedTable {

  public static final String TABLE_NAME = "featured";

  public static final String PRIMARY_KEY = BaseColumns._ID;
  public static final String APPLICATION_SECTION_ID = "app";

  /**
   * ImmutableMap keeps insertion order, so PROJECTION lists _id, appId, sectionId, postId,
   * postExternalCreatedTime in that order.
   */
  public static final Map<String, Class<?>> COLUMN_TO_CLASS =
    ImmutableMap.<String, Class<?>>builder()
    .put(PRIMARY_KEY, Long.class)
    .put("appId", String.class)
    .put("sectionId", String.class)
    .put("postId", String.class)
    .put("postExternalCreatedTime", Long.class)
    .build();

  /* The full list of columns as an array */
  public static final String[] PROJECTION = COLUMN_TO_CLASS.keySet()
      .toArray(new String[COLUMN_TO_CLASS.size()]);

  static final String getCreationSql() {
    StringBuilder sb = new StringBuilder();
    sb.append("create table ").append(TABLE_NAME).append(" (");
    // The columns here must stay in step with COLUMN_TO_CLASS. postId is declared unique, so at
    // most one row can hold any given non-null post id.
    sb.append(PRIMARY_KEY).append(" integer primary key autoincrement");
    sb.append(", ").append("appId").append(" text not null");
    sb.append(", ").append("sectionId").append(" text");
    sb.append(", ").append("postId").append(" text unique");
    sb.append(", ").append("postExternalCreatedTime").append(" integer");
    sb.append(" );");

    return sb.toString();
  }
}
