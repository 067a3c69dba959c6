/*
 * Accumulates a SQLite selection string together with its positional arguments for content
 * provider calls. Each where call wraps its clause in parentheses, joins it to earlier clauses
 * with AND, and appends its arguments in the same order. This keeps getSelection and
 * getSelectionArgs aligned placeholder for placeholder. whereIn adds a prebuilt IN clause and no
 * arguments. getSortByList is a separate static helper that builds an ORDER BY fragment.
 */
package com.google.apps.dots.android.app.provider;

import android.text.TextUtils;

import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helper for building selection clauses for SQLite. Each <code>where</code> clause is surrounded by
 * parentheses and appended using <code>AND</code>.
 *
 * @see android.content.ContentProvider#query(android.net.Uri, String[], String, String[], String)
 */
public class SelectionBuilder {
  /**
   * Holds the joined clauses. Being empty means no filter, and the AND-joining checks rely on
   * that.
   */
  private final StringBuilder selectionBuilder = new StringBuilder();
  /**
   * String forms of the bind arguments, in the order their ? marks appear in the selection.
   */
  private final List<String> argsList = Lists.newArrayList();

  public SelectionBuilder() {}

  public SelectionBuilder(String selection, String... selectionArgs) {
    // Delegates to where, so a null or empty selection with no arguments yields an empty builder.
    this();
    where(selection, selectionArgs);
  }

  /** Reset any existing selection and arguments. */
  public SelectionBuilder reset() {
    // Both are cleared together. Clearing only one would leave arguments out of step with the
    // placeholders.
    selectionBuilder.setLength(0);
    argsList.clear();
    return this;
  }

  /**
   * Convenience method for adding <code>.where(column + " = ?", value)</code>. This will append
   * onto any existing selection, by using <code>AND</code>.
   *
   * @see #where(String, String...)
   */
  public SelectionBuilder whereEquals(Columns column, String value) {
    return whereEquals(column.name, value);
  }

  /**
   * Convenience method for adding <code>.where(column + " = ?", value)</code>. This will append
   * onto any existing selection, by using <code>AND</code>.
   *
   * @see #where(String, String...)
   */
  public SelectionBuilder whereEquals(String column, String value) {
    return where(column + " = ?", new String[] {value});
  }

  /**
   * Append the given selection clause to the internal state. Each clause is
   * surrounded with parenthesis and combined using <code>AND</code>.
   */
  public SelectionBuilder where(String selection, String... selectionArgs) {
    // The cast picks the Object varargs overload; without it this call would resolve to itself.
    return where(selection, (Object[]) selectionArgs);
  }

  /**
   * Append the given selection clause to the internal state. Each clause is
   * surrounded with parenthesis and combined using <code>AND</code>.
   */
  public SelectionBuilder where(String selection, Object... selectionArgs) {
    // A null or empty clause adds nothing. Arguments with no clause would shift every later
    // placeholder, so that combination is rejected.
    if (TextUtils.isEmpty(selection)) {
      if (selectionArgs != null && selectionArgs.length > 0) {
        throw new IllegalArgumentException("Valid selection required when including arguments=");
      }

      // Shortcut when clause is empty
      return this;
    }

    if (selectionBuilder.length() > 0) {
      selectionBuilder.append(" AND ");
    }

    // Parentheses keep an OR inside one clause from spreading across the AND. For example, a = ?
    // OR b = ? followed by c = ? becomes (a = ? OR b = ?) AND (c = ?).
    selectionBuilder.append("(").append(selection).append(")");
    if (selectionArgs != null) {
      for (Object arg : selectionArgs) {
        // String.valueOf turns a null argument into the text null and a number into its decimal
        // text.
        argsList.add(String.valueOf(arg));
      }
    }

    return this;
  }

  /** Convenience method for adding a column IN (values) selection clause. */
  public SelectionBuilder whereIn(Columns column, Collection<String> ids) {
    Preconditions.checkNotNull(column);
    Preconditions.checkNotNull(ids);
    if (selectionBuilder.length() > 0) {
      selectionBuilder.append(" AND ");
    }

    // No arguments are added here, so the text from buildInClause is used in the selection as it
    // stands.
    selectionBuilder.append("(").append(ContentUtil.buildInClause(ids, column)).append(")");
    return this;
  }

  /** Return selection string for current internal state. */
  public String getSelection() {
    return selectionBuilder.toString();
  }

  /** Return selection arguments for current internal state. */
  public String[] getSelectionArgs() {
    return argsList.toArray(new String[argsList.size()]);
  }

  @Override
  public String toString() {
    return "SelectionBuilder[selection=" + getSelection() +
        ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
  }

  /**
   * @param columnName the name of the column whose value we'll sort on.
   * @param targets the ordered collection of target String sort values.
   * @return a SortBy grouping clause, that will sort based on the order desired.
   */
  public static String getSortByList(String columnName, Collection<String> targets) {
    // Example: column x with targets [b, a] gives ( case x when 'b' then 0 when 'a' then 1 end )
    // ASC, which ranks rows by the position of their value in targets. Values that match no target
    // yield NULL from the CASE, and SQLite sorts NULL first in ascending order.
    StringBuilder sb = new StringBuilder("( case ");
    sb.append(columnName);
    sb.append(" ");
    int order = 0;
    for (String target : targets) {
      sb.append("when '");
      // Escape single quotes so the value stays inside the SQL string literal.
      sb.append(String.valueOf(target).replace("'", "''"));
      sb.append("' then ");
      sb.append(order);
      sb.append(" ");
      order++;
    }
    sb.append("end ) ASC");
    return sb.toString();
  }
}
