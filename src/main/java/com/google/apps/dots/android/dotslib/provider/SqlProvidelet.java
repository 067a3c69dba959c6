/*
 * Answers queries by running a SQL statement looked up from the request URI instead of building
 * one from the projection, selection and sort arguments. Only selectionArgs are passed through,
 * and they bind to the placeholders of the looked-up statement. When the URI has no statement, the
 * result is a null cursor.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

/**
 * {@link Providelet} that uses pre-generated SQL statements to query data.
 */
public class SqlProvidelet extends AbstractDatabaseProvidelet {

  public SqlProvidelet(Context context, Provider<DotsDatabase> database) {
    super(context, database);
  }

  @Override
  public Cursor query(int match, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    Cursor cursor = null;
    String sql = DatabaseConstants.Sql.getSql(uri);
    if (sql != null) {
      cursor = getDatabase().rawQuery(sql, selectionArgs);
    }
    return cursor;
  }
}
