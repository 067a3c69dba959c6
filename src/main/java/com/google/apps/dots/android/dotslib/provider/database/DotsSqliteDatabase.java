package com.google.apps.dots.android.dotslib.provider.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

public class DotsSqliteDatabase {
  private static final Logd LOGD = Logd.get(DotsSqliteDatabase.class);
  private static final int DEFAULT_CHECKPOINT_PAGECOUNT = 3000;
  private static final int MAX_SQL_CACHE_SIZE = 50;
  private static final int SDK_VERSION = Build.VERSION.SDK_INT;
  private final SQLiteDatabase db;
  private final StrictChecker strictChecker;

  @SuppressLint("NewApi")
  public DotsSqliteDatabase(SQLiteDatabase db, Context context) {
    LOGD.i("Creating DotsSqliteDatabase at path: %s", db.getPath());
    this.db = db;
    strictChecker = DotsDepend.strictChecker();
    // From Jelly Bean on the constructor skips configuration, so none of the cache or checkpoint
    // settings are applied unless onConfigureDb has already been run on this database.
    if (SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
      onConfigureDb(db);
    }
  }

  @SuppressLint("NewApi")
  public static void onConfigureDb(SQLiteDatabase db) {
    // The calls below need Honeycomb, so on older devices the database keeps its platform
    // defaults.
    if (SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
      // Write-ahead logging is only enabled here on pre-JellyBean devices.
      if (SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
        db.enableWriteAheadLogging();
      }
      db.setMaxSqlCacheSize(MAX_SQL_CACHE_SIZE);
      setCheckpointingPageCount(db, DEFAULT_CHECKPOINT_PAGECOUNT);
    }
  }

  public String getPath() {
    return db.getPath();
  }

  public void beginTransaction() {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    db.beginTransaction();
    strictChecker.finish();
  }

  /**
   * Below Honeycomb the non-exclusive form does not exist, so the call falls back to an ordinary
   * exclusive transaction.
   */
  @SuppressLint("NewApi")
  public void beginTransactionNonExclusive() {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    if (SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
      db.beginTransactionNonExclusive();
    } else {
      db.beginTransaction();
    }
    strictChecker.finish();
  }

  public void setTransactionSuccessful() {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    db.setTransactionSuccessful();
    strictChecker.finish();
  }

  public void endTransaction() {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    db.endTransaction();
    strictChecker.finish();
  }

  /**
   * Does nothing below Honeycomb; otherwise asks SQLite for a FULL checkpoint of the write-ahead
   * log.
   */
  public void checkpoint() {
    if (SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
      rawQueryNoCursor("PRAGMA wal_checkpoint(FULL);");
    }
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
      String having, String orderBy) {
    // The finally block ends the checked span before the cursor reaches the caller, so rows the
    // caller reads from it later fall outside that span.
    strictChecker.start(StrictChecker.IOType.DB_READ);
    try {
      return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    } finally {
      strictChecker.finish();
    }
  }

  public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
      int conflictAlgorithm) {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    try {
      return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    } finally {
      strictChecker.finish();
    }
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    try {
      return db.update(table, values, whereClause, whereArgs);
    } finally {
      strictChecker.finish();
    }
  }

  public int delete(String table, String selection, String[] selectionArgs) {
    strictChecker.start(StrictChecker.IOType.DB_WRITE);
    try {
      return db.delete(table, selection, selectionArgs);
    } finally {
      strictChecker.finish();
    }
  }

  public void execSQL(String sql, String[] bindArgs) {
    strictChecker.start(StrictChecker.IOType.DB_READ);
    try {
      db.execSQL(sql, bindArgs);
    } finally {
      strictChecker.finish();
    }
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    strictChecker.start(StrictChecker.IOType.DB_READ);
    try {
      return db.rawQuery(sql, selectionArgs);
    } finally {
      strictChecker.finish();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setCheckpointingPageCount(SQLiteDatabase db, int count) {
    rawQueryNoCursor(db, String.format("PRAGMA wal_autocheckpoint=%d;", count));
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void rawQueryNoCursor(String query) {
    rawQueryNoCursor(db, query);
  }

  /**
   * Runs a raw query and closes the resulting cursor, logging its rows when logging is enabled.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void rawQueryNoCursor(SQLiteDatabase db, String query) {
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null) {
      if (LOGD.isEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("Raw query: ").append(query).append("\n");
        // Walking every row also makes SQLite run the statement; all columns of every row go into
        // one log message.
        while (cursor.moveToNext()) {
          for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (i > 0) {
              sb.append(", ");
            }
            sb.append(cursor.getColumnName(i)).append(": ");
            // getType needs Honeycomb, matching the annotation; each value is printed by its
            // storage class, and blobs are shown only as a marker.
            switch (cursor.getType(i)) {
              case Cursor.FIELD_TYPE_FLOAT:
                sb.append(cursor.getFloat(i));
                break;
              case Cursor.FIELD_TYPE_INTEGER:
                sb.append(cursor.getInt(i));
                break;
              case Cursor.FIELD_TYPE_STRING:
                sb.append(cursor.getString(i));
                break;
              case Cursor.FIELD_TYPE_BLOB:
                sb.append("[blob]");
                break;
              case Cursor.FIELD_TYPE_NULL:
                sb.append("[null]");
                break;
            }
          }
        }
        LOGD.i(sb.toString());
      } else {
        cursor.moveToFirst();
      }
      cursor.close();
    }
  }

  public void close() {
    if (db != null) {
      db.close();
    }
  }
}
