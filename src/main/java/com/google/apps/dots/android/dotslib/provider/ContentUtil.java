/*
 * Static helpers for reading and writing provider data. The four query methods read one column
 * from the first row of a content resolver query, optionally filtered by app id. buildInClause and
 * buildNotInClause turn string collections into escaped SQL clauses. cursorToValues copies a
 * cursor row into ContentValues using each column's declared value class. extractUpdates reduces a
 * set of new values to those that differ from the old ones.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.google.apps.dots.android.dotslib.provider.database.Columns;

import java.util.Arrays;
import java.util.Map;

public class ContentUtil {

  /**
   * Same class object as byte[].class. cursorToValues compares a column's value class against it
   * to choose getBlob.
   */
  public static final Class<?> BYTE_ARRAY_CLASS = new byte[0].getClass();

  public static String queryString(Context context, String appId, Uri uri, String column) {
    String[] projection = { column };
    SelectionBuilder builder = new SelectionBuilder();
    // A null appId leaves the selection empty, so the query is unfiltered. Because the sort order
    // passed is null, which row comes first is left to the provider.
    if (appId != null) {
      builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(uri, projection,
        builder.getSelection(), builder.getSelectionArgs(), null);
    try {
      // Only the first row is read. With no rows the result is null, and the finally block closes
      // the cursor on every path.
      if (cursor.moveToNext()) {
        return cursor.getString(cursor.getColumnIndex(column));
      } else {
        return null;
      }
    } finally {
      cursor.close();
    }
  }

  public static long queryLong(Context context, String appId, Uri uri, String column) {
    String[] projection = { column };
    SelectionBuilder builder = new SelectionBuilder();
    if (appId != null) {
      builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(uri, projection,
        builder.getSelection(), builder.getSelectionArgs(), null);
    try {
      if (cursor.moveToNext()) {
        return cursor.getLong(cursor.getColumnIndex(column));
      } else {
        // An empty result gives 0, which cannot be told apart from a stored 0. queryInt behaves
        // the same way.
        return 0;
      }
    } finally {
      cursor.close();
    }
  }

  public static int queryInt(Context context, String appId, Uri uri, String column) {
    String[] projection = { column };
    SelectionBuilder builder = new SelectionBuilder();
    if (appId != null) {
      builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(uri, projection,
        builder.getSelection(), builder.getSelectionArgs(), null);
    try {
      if (cursor.moveToNext()) {
        return cursor.getInt(cursor.getColumnIndex(column));
      } else {
        return 0;
      }
    } finally {
      cursor.close();
    }
  }

  public static byte[] queryBlob(Context context, String appId, Uri uri, String column) {
    String[] projection = { column };
    SelectionBuilder builder = new SelectionBuilder();
    if (appId != null) {
      builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(uri, projection,
        builder.getSelection(), builder.getSelectionArgs(), null);
    try {
      if (cursor.moveToNext()) {
        return cursor.getBlob(cursor.getColumnIndex(column));
      } else {
        return null;
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Builds a SQL IN clause for matching string column values.
   */
  public static String buildInClause(Iterable<String> values, Columns column) {
    StringBuilder sb = new StringBuilder();
    sb.append(column.name).append(" IN (");
    String sep = "";
    for (String value : values) {
      sb.append(sep);
      // appendEscapedSQLString wraps each value in single quotes and doubles any embedded quote.
      // Values "a" and "b'c" on a column named x give x IN ('a', 'b''c'). An empty iterable yields
      // x IN ().
      DatabaseUtils.appendEscapedSQLString(sb, value);
      sep = ", ";
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Builds a SQL NOT IN clause for matching string column values.
   */
  public static String buildNotInClause(Iterable<String> values, Columns column) {
    StringBuilder sb = new StringBuilder();
    sb.append(column.name).append(" NOT IN (");
    String sep = "";
    for (String value : values) {
      sb.append(sep);
      // Escaping and separators match buildInClause; only the operator differs.
      DatabaseUtils.appendEscapedSQLString(sb, value);
      sep = ", ";
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Constructs a new {@link ContentValues} from the non-null fields in the current {@link Cursor} row.
   */
  public static ContentValues cursorToValues(Cursor cursor) {
    String[] columnNames = cursor.getColumnNames();
    ContentValues values = new ContentValues(columnNames.length);
    for (String columnName : columnNames) {
      Columns col = Columns.COLUMN_NAME_TO_COLUMN.get(columnName);
      int idx = cursor.getColumnIndex(columnName);
      // The value class is looked up, and checked for null, before the null-cell test. So even a
      // null cell needs a column with a defined class.
      Class<?> cls = col.getValueClass();
      if (cls == null) {
        throw new AssertionError("Undefined column " + col);
      }
      // Null cells are skipped rather than stored as null, so their keys are absent from the
      // result.
      if (cursor.isNull(idx)) {
        continue;
      }
      if (cls.equals(Double.class)) {
        values.put(columnName, cursor.getDouble(idx));
      } else if (cls.equals(Float.class)) {
        values.put(columnName, cursor.getFloat(idx));
      } else if (cls.equals(Integer.class)) {
        values.put(columnName, cursor.getInt(idx));
      } else if (cls.equals(Long.class)) {
        values.put(columnName, cursor.getLong(idx));
      } else if (cls.equals(Short.class)) {
        values.put(columnName, cursor.getShort(idx));
      } else if (cls.equals(String.class)) {
        values.put(columnName, cursor.getString(idx));
      } else if (cls.equals(BYTE_ARRAY_CLASS)) {
        values.put(columnName, cursor.getBlob(idx));
      } else {
        throw new AssertionError("Undefined class " + cls);
      }
    }

    return values;
  }

  public static ContentValues extractUpdates(ContentValues original, ContentValues updated) {
    // A null original acts as empty, so every non-null updated value is kept.
    if (original == null) {
      original = new ContentValues();
    }

    // The result starts as a copy of every updated entry and loses each key whose value matches
    // the original.
    ContentValues diff = new ContentValues(updated);
    for (Map.Entry<String, Object> entry : updated.valueSet()) {
      boolean canUpdate = false; 
      Object updateObject = entry.getValue();
      
      if (updateObject instanceof byte[]) {
        byte[] updateArray = (byte[]) updateObject;
        byte[] originalArray = original.getAsByteArray(entry.getKey());
        // Arrays compare by content. A byte array compared with a missing key yields false, so the
        // entry is kept.
        canUpdate = Arrays.equals(updateArray, originalArray);
      } else {
        // Other values compare as strings, so Integer 5 in the original and String "5" in updated
        // count as equal and the key is removed. A null update for a key missing from the original
        // also matches, since both sides are null.
        String update = updateObject == null ? null : updateObject.toString();
        String existingValue = original.getAsString(entry.getKey());
        canUpdate = TextUtils.equals(update, existingValue);
      }
      
      if (canUpdate) {
        diff.remove(entry.getKey());
      }
    }
    return diff;
  }
}
