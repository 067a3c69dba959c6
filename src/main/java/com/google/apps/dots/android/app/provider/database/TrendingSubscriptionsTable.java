/*
 * Defines the trending subscriptions table: its columns with their Java types, an all-column
 * projection, and its creation SQL.
 */
package com.google.apps.dots.android.app.provider.database;

import android.provider.BaseColumns;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class TrendingSubscriptionsTable extends Columns {

  // Table name
  public static final String TABLE_NAME = "trending_subscriptions";

  // Columns
  public static final String PRIMARY_KEY = "trendingCategory";

  /**
   * PRIMARY_KEY is trendingCategory rather than _id, which remains the SQL autoincrement row id;
   * the creation SQL makes trendingCategory unique and not null, so each category maps to exactly
   * one row.
   */
  public static final Map<String, Class<?>> COLUMN_TO_CLASS =
    ImmutableMap.<String, Class<?>>builder()
    .put(BaseColumns._ID, Long.class)
    .put("trendingCategory", String.class)
    .put("syncState", Long.class)
    .build();

 public static final String[] PROJECTION = COLUMN_TO_CLASS.keySet()
     .toArray(new String[COLUMN_TO_CLASS.size()]);

 public static final String getCreationSql() {
   StringBuilder sb = new StringBuilder();
   sb.append("create table ")
     .append(TABLE_NAME)
     .append(" (")
     .append(BaseColumns._ID).append(" integer primary key autoincrement")
     .append(", ").append("syncState").append(" integer")
     .append(", ").append("trendingCategory").append(" text unique not null")
     .append(");");
    return sb.toString();
  }
}
