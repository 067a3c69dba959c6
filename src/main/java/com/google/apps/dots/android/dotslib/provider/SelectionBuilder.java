/*
 * Builds a SQL WHERE clause and its positional arguments for SQLite queries. Each where call wraps
 * its fragment in parentheses and joins it to earlier fragments with AND. The argument list grows
 * in the same order as the ? placeholders, so getSelection and getSelectionArgs stay aligned. An
 * instance is mutable and can be reused after reset. A static helper also builds a CASE expression
 * that orders rows by a given list of values.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.text.TextUtils;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helper for building selection clauses for {@link android.database.sqlite.SQLiteDatabase}.
 */
public class SelectionBuilder {
  /**
   * Empty means no condition has been added yet; appendAndIfNeeded checks this to decide whether
   * an AND is needed.
   */
  private final StringBuilder selectionBuilder = new StringBuilder();
  /**
   * Arguments are stored as strings, in placeholder order across all calls.
   */
  private final List<String> argsList = Lists.newArrayList();

  public SelectionBuilder() {}

  public SelectionBuilder(String selection, String... selectionArgs) {
    this();
    where(selection, selectionArgs);
  }

  public SelectionBuilder reset() {
    selectionBuilder.setLength(0);
    argsList.clear();
    return this;
  }

  public SelectionBuilder whereEquals(Columns column, String value) {
    return whereEquals(column.name, value);
  }

  public SelectionBuilder whereEquals(String column, String value) {
    return where(column + " = ?", new String[] {value});
  }

  public SelectionBuilder whereLessThan(Columns column, Object value) {
    return where(column.name + " < ?", value);
  }

  public SelectionBuilder whereGreaterThan(Columns column, Object value) {
    return where(column.name + " > ?", value);
  }

  public SelectionBuilder where(String selection, String... selectionArgs) {
    // The cast to Object[] sends the call to the Object varargs overload instead of back into this
    // method.
    return where(selection, (Object []) selectionArgs);
  }

  public SelectionBuilder where(String selection, Object ...  selectionArgs) {
    // An empty selection adds nothing. Arguments without a clause are rejected because they would
    // have no placeholder to bind to.
    if (TextUtils.isEmpty(selection)) {
      if (selectionArgs != null && selectionArgs.length > 0) {
        throw new IllegalArgumentException(
            "Valid selection required when including arguments=");
      }
      // Shortcut when clause is empty
      return this;
    }
    appendAndIfNeeded();
    // The parentheses stop an OR inside a fragment from binding across the AND joins. For example,
    // where("a = ? OR b = ?", x, y) followed by whereEquals("c", z) gives (a = ? OR b = ?) AND (c
    // = ?) with args [x, y, z].
    selectionBuilder.append("(").append(selection).append(")");

    if (selectionArgs != null) {
      for (Object arg : selectionArgs) {
        // String.valueOf turns a null argument into the text "null", so a null value is compared
        // against that string, not SQL NULL.
        argsList.add(String.valueOf(arg));
      }
    }
    return this;
  }

  /**
   * No arguments are added here, so the clause text from ContentUtil must not rely on ?
   * placeholders, or later arguments would bind to the wrong slots.
   */
  public SelectionBuilder whereIn(Columns column, Collection<String> values) {
    Preconditions.checkNotNull(column);
    Preconditions.checkNotNull(values);
    appendAndIfNeeded();
    selectionBuilder.append("(").append(
        ContentUtil.buildInClause(values, column)).append(")");
    return this;
  }

  public SelectionBuilder whereNotIn(Columns column, Collection<String> values) {
    Preconditions.checkNotNull(column);
    Preconditions.checkNotNull(values);
    appendAndIfNeeded();
    selectionBuilder.append("(").append(
        ContentUtil.buildNotInClause(values, column)).append(")");
    return this;
  }

  private void appendAndIfNeeded() {
    if (selectionBuilder.length() > 0) {
      selectionBuilder.append(" AND ");
    }
  }

  public String getSelection() {
    return selectionBuilder.toString();
  }

  public String[] getSelectionArgs() {
    // Returns a new array on each call.
    return argsList.toArray(new String[argsList.size()]);
  }

  @Override
  public String toString() {
    return "SelectionBuilder[selection=" + getSelection() + ", selectionArgs="
        + Arrays.toString(getSelectionArgs()) + "]";
  }

  /**
   * Builds a sort by clause given a list of values that can replace the
   * actual sort by rule in query.
   *
   * @param columnName The attribute on which the sorting should be made
   * @param customSortList A preferred order list
   * @return a sort by case clause
   */
  public static String getSortByList(String columnName, Collection<String> customSortList) {
    StringBuilder sortBySql = new StringBuilder("( case ");
    sortBySql.append(columnName);
    sortBySql.append(" ");
    int index = 0;
    for (String sortElement : customSortList){
      sortBySql.append("when '");
      // Escape quotes so the value stays inside the SQL string literal
      sortBySql.append(String.valueOf(sortElement).replace("'", "''"));
      sortBySql.append("' then ");
      // Each value maps to its position in the list, so rows sort in list order. For example,
      // column status with [b, a] gives ( case status when 'b' then 0 when 'a' then 1 end ) ASC.
      // Values not in the list produce NULL, which SQLite sorts first in ascending order.
      sortBySql.append(index);
      sortBySql.append(" ");
      ++ index;
    }
    sortBySql.append("end ) ASC");
    return sortBySql.toString();
  }
}
