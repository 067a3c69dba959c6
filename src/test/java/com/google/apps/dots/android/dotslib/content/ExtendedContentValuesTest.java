/*
 * Builds one cursor row holding a long, a zero, numeric and text strings, a boolean-like string, a
 * double, a blob and a null, and reads it into ExtendedContentValues. The first test checks that
 * the typed getters agree with ContentValues given the same objects. The second checks equality,
 * hashing and per-field comparison, including blobs compared by content and a null entry against
 * an absent key.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows read from a cursor, as the query adapters read them, then compared and read back typed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedContentValuesTest {
  private static final String[] COLUMNS = {"count", "zero", "number", "word", "truth", "one",
      "ratio", "blob", "missing"};

  private static ExtendedContentValues row(byte[] blob) {
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    cursor.addRow(new Object[] {7L, 0L, "42", "abc", "TRUE", "1", 2.5, blob, null});
    // The cursor is moved to its first row because readCursorRow reads the current row.
    cursor.moveToFirst();
    ExtendedContentValues values = new ExtendedContentValues();
    values.readCursorRow(cursor);
    return values;
  }

  @Test
  public void typedReadsOfCursorColumnsMatchContentValues() {
    ExtendedContentValues values = row(new byte[] {1, 2});
    ContentValues expected = new ContentValues();
    // The expected values hold the very objects that were read, so any difference below comes from
    // the typed getters, not from the cursor read.
    for (String column : COLUMNS) {
      expected.putObject(column, values.get(column));
    }
    for (String column : COLUMNS) {
      assertEquals(column, expected.getAsString(column), values.getAsString(column));
      assertEquals(column, expected.getAsLong(column), values.getAsLong(column));
      assertEquals(column, expected.getAsInteger(column), values.getAsInteger(column));
      assertEquals(column, expected.getAsBoolean(column), values.getAsBoolean(column));
    }
    // count stays a Long and ratio a Double, so readCursorRow keeps the cursor's types instead of
    // turning them into strings; the null column is kept as a key with a null value.
    assertEquals(Long.valueOf(7), values.get("count"));
    assertEquals(Double.valueOf(2.5), values.get("ratio"));
    assertTrue(values.containsKey("missing"));
  }

  @Test
  public void equalityComparesBlobsByContentAndTellsNullFromAbsent() {
    ExtendedContentValues values = row(new byte[] {1, 2});
    ExtendedContentValues same = row(new byte[] {1, 2});
    ExtendedContentValues otherBlob = row(new byte[] {1, 3});
    // Blobs with equal bytes in separate arrays compare equal and hash alike; one differing byte
    // (2 against 3) makes the rows unequal, while an untouched column still matches by
    // equalsField.
    assertEquals(values, same);
    assertEquals(values.hashCode(), same.hashCode());
    assertNotEquals(values, otherBlob);
    assertFalse(values.equalsField(otherBlob, "blob"));
    assertTrue(values.equalsField(otherBlob, "count"));

    // The copy is taken before "extra" is put as null, so it lacks the key; equalsField then tells
    // a null value from an absent key, and treats a key absent from both as equal.
    ExtendedContentValues without = new ExtendedContentValues(values);
    values.put("extra", null);
    assertNotEquals(values, without);
    assertFalse(values.equalsField(without, "extra"));
    assertTrue(values.equalsField(without, "absent"));
  }
}
