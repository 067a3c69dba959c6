/*
 * Wraps a HashMap from column name to any value. The map is filled by put or readCursorRow and
 * read back raw or through typed getters, which convert Numbers and text and return null when a
 * value is missing or will not convert. equals, hashCode and equalsField treat a key mapped to
 * null as different from an absent key, and compare arrays by content.
 */
package com.google.apps.dots.android.dotslib.content;

import android.database.Cursor;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * A set of column values, like ContentValues, that can also hold any object (protos, bitmaps...)
 * next to the columns read from a cursor. Typed reads convert numbers and strings as ContentValues
 * does; equality compares byte arrays by content.
 */
public class ExtendedContentValues {
  private final Map<String, Object> values;

  public ExtendedContentValues() {
    values = Maps.newHashMap();
  }

  public ExtendedContentValues(int capacity) {
    values = Maps.newHashMapWithExpectedSize(capacity);
  }

  public ExtendedContentValues(ExtendedContentValues other) {
    // A shallow copy: the new map holds the same value objects, so a byte array is shared with the
    // original.
    values = Maps.newHashMap(other.values);
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public String getAsString(String key) {
    Object value = values.get(key);
    return value != null ? value.toString() : null;
  }

  public Long getAsLong(String key) {
    Object value = values.get(key);
    // A Number is truncated, so Double 2.9 reads as 2. Text must parse as a whole number, so "4.2"
    // or "abc" gives null.
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof CharSequence) {
      try {
        return Long.valueOf(value.toString());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  public Integer getAsInteger(String key) {
    Object value = values.get(key);
    if (value instanceof Number) {
      // A Long outside int range is narrowed, so 4294967297L reads as 1. Text outside int range
      // fails to parse and gives null.
      return ((Number) value).intValue();
    }
    if (value instanceof CharSequence) {
      try {
        return Integer.valueOf(value.toString());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Numbers read as true when not 0; strings when "true" (any case) or "1".
   */
  public Boolean getAsBoolean(String key) {
    Object value = values.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    if (value instanceof CharSequence) {
      // Boolean.valueOf ignores case, so "TRUE" gives true, while "yes" or "2" gives false.
      return Boolean.valueOf(value.toString()) || "1".equals(value.toString());
    }
    return null;
  }

  /**
   * Puts every column of the cursor's current row, keyed by column name: integers as Long, floats
   * as Double, text as String, blobs as byte[] and nulls as null.
   */
  public void readCursorRow(Cursor cursor) {
    // Reads only the row the cursor is on, so the caller must position the cursor first. Keys not
    // in the cursor are kept, and when a column name repeats, the last such column's value wins.
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      Object value;
      switch (cursor.getType(i)) {
        case Cursor.FIELD_TYPE_INTEGER:
          value = cursor.getLong(i);
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          value = cursor.getDouble(i);
          break;
        case Cursor.FIELD_TYPE_STRING:
          value = cursor.getString(i);
          break;
        case Cursor.FIELD_TYPE_BLOB:
          value = cursor.getBlob(i);
          break;
        default:
          value = null;
      }
      values.put(cursor.getColumnName(i), value);
    }
  }

  /**
   * True when both hold the key with equal values, or neither holds it.
   */
  public boolean equalsField(ExtendedContentValues other, String key) {
    // The containsKey check is needed because get returns null both for a missing key and for a
    // key mapped to null.
    return values.containsKey(key) == other.values.containsKey(key)
        && valueEquals(values.get(key), other.values.get(key));
  }

  private static boolean valueEquals(Object a, Object b) {
    // Wrapping each value in a one-element array makes deepEquals compare byte arrays and nested
    // arrays by content and other values with equals; two nulls are equal.
    return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ExtendedContentValues)) {
      return false;
    }
    ExtendedContentValues other = (ExtendedContentValues) o;
    if (!values.keySet().equals(other.values.keySet())) {
      return false;
    }
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (!valueEquals(entry.getValue(), other.values.get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      // Each entry adds its key hash XOR a content-based value hash. The sum ignores map order and
      // agrees with equals for byte arrays.
      hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] { entry.getValue() });
    }
    return hash;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
