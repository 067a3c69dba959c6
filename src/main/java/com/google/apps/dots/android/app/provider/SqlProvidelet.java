/*
 * Answers queries by running a SQL statement carried in the Uri directly against the database.
 * Only selectionArgs is used, as bind values; projection, selection and sort order are ignored.
 */
package com.google.apps.dots.android.app.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.inject.Provider;

/**
 * Providelet that runs the raw SQL statement encoded in the Uri against the database.
 */
public class SqlProvidelet extends AbstractDatabaseProvidelet {

  public SqlProvidelet(Context context, Provider<DotsDatabase> database) {
    super(context, database);
  }

  @Override
  public Cursor query(
      int match,
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    Cursor result = null;
    String sql = DatabaseConstants.Sql.getSql(uri);
    // A Uri with no SQL leaves result null, so the caller gets no cursor rather than an exception.
    if (sql != null) {
      result = getDatabase().rawQuery(sql, selectionArgs);
    }
    return result;
  }
}
