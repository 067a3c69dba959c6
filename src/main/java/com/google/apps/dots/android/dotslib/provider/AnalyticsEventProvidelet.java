/*
 * Inserts, reads and deletes rows of the analytics_events table through getDatabase(), whatever
 * uriMatch is. Each write runs in a non-exclusive transaction that is marked successful only after
 * its statement returns, so an exception leaves the finally block to roll it back. No method here
 * adds anything to notificationUris.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

/**
 * A {@link com.google.apps.dots.android.dotslib.provider.Providelet} for analytics events.
 */
public class AnalyticsEventProvidelet extends AbstractDatabaseProvidelet {

  public AnalyticsEventProvidelet(Context context, Provider<DotsDatabase> dotsDatabaseProvider) {
    super(context, dotsDatabaseProvider);
  }

  @Override
  public Uri insert(int uriMatch, Uri uri, ContentValues values, Set<Uri> notificationUris) {
    long analyticsEventId;
    DotsSqliteDatabase dotsSqliteDatabase = getDatabase();
    dotsSqliteDatabase.beginTransactionNonExclusive();
    try {
      // CONFLICT_REPLACE replaces a row that clashes on a unique or primary key instead of failing
      // the insert.
      analyticsEventId = dotsSqliteDatabase.insertWithOnConflict("analytics_events",
          null, values, SQLiteDatabase.CONFLICT_REPLACE);
      dotsSqliteDatabase.setTransactionSuccessful();
    } finally {
      dotsSqliteDatabase.endTransaction();
    }
    // insertWithOnConflict reports an error as -1, so any id of 0 or less gives null; otherwise
    // the id is appended, e.g. id 7 on uri gives uri/7.
    return analyticsEventId <= 0 ? null : ContentUris.withAppendedId(uri, analyticsEventId);
  }

  @Override
  public Cursor query(int uriMatch, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // The read runs outside any transaction, with no grouping or having clause, and the caller
    // owns the returned cursor.
    return getDatabase().query("analytics_events", projection, selection, selectionArgs, null, null,
        sortOrder);
  }

  @Override
  public int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs,
      Set<Uri> notificationUris) {
    DotsSqliteDatabase dotsSqliteDatabase = getDatabase();
    dotsSqliteDatabase.beginTransactionNonExclusive();
    int analyticsEventsDeleted;
    try {
      // Selection and arguments pass through unchanged, so the caller alone decides which events
      // are removed.
      analyticsEventsDeleted = dotsSqliteDatabase.delete("analytics_events", selection,
          selectionArgs);
      dotsSqliteDatabase.setTransactionSuccessful();
    } finally {
      dotsSqliteDatabase.endTransaction();
    }
    // The count is returned only after endTransaction has committed or rolled back the delete.
    return analyticsEventsDeleted;
  }
}
