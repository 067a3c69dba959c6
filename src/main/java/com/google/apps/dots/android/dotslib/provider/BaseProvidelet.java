/*
 * Maps content-provider query, insert, update, delete and bulk insert calls onto one SQLite table
 * whose primary-key column is fixed at construction. Each public entry point fetches the database
 * and hands off to an *InTransaction method; those take the database as a parameter, so bulkInsert
 * can run many of them inside one transaction. An upsert first updates by the primary key found in
 * the values and falls back to an insert that replaces on conflict. Any uri whose rows changed is
 * added to the caller's notifyUris set, and log output is gated by a flag that is off until
 * enableLogging is called.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * BaseProvidelet provides basic CRUD operations for a table in a database.
 * Upserts (update if the primary key matches, else insert) are handled by
 * {@link #upsertInTransaction}.
 */
public class BaseProvidelet extends AbstractDatabaseProvidelet {
  /**
   * Uses the runtime class, so log lines carry the concrete subclass name rather than
   * BaseProvidelet.
   */
  private final String tag = getClass().getSimpleName();
  private final String table;
  private final Columns primaryKeyColumn;
  /**
   * False by default, and only enableLogging sets it; the log* methods return without logging
   * while it is false.
   */
  private boolean enableLogging;
  
  public BaseProvidelet(Context context, Provider<DotsDatabase> database, String table,
      Columns primaryKeyColumn) {
    super(context, database);
    // A null or empty table name fails with IllegalArgumentException and a null key column with
    // NullPointerException, so the other methods can use both fields without null checks.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(table));
    Preconditions.checkNotNull(primaryKeyColumn);
    this.table = table;
    this.primaryKeyColumn = primaryKeyColumn;
  }

  /**
   * Returns this so the call can be chained right after construction.
   */
  public BaseProvidelet enableLogging() {
    this.enableLogging = true;
    return this;
  }

  @Override
  public Cursor query(int match, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    DotsSqliteDatabase db = getDatabase();
    SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs);
    // Passing the request uri registers it as the cursor's notification uri, so observers of that
    // uri see later changes.
    return queryInTransaction(match, db, uri, projection, selectionBuilder, sortOrder);
  }

  @Override
  public Uri insert(int match, Uri uri, ContentValues values, Set<Uri> notifyUris) {
    // The uri decides the path: upsert uris go through update-then-insert, other uris insert
    // directly, though that insert still replaces a conflicting row.
    boolean upsert = DotsContentUris.isUpsert(uri);
    Uri result;
    if (upsert) {
      // Strip uri params before performing database operations.
      Uri strippedUri = UriUtil.stripParams(uri);
      result = upsertInTransaction(match, getDatabase(), strippedUri, values, notifyUris);
    } else {
      result = insertInTransaction(match, getDatabase(), uri, values, notifyUris);
    }
    return result;
  }

  @Override
  public int update(int match, Uri uri, ContentValues values, String selection,
      String[] selectionArgs, Set<Uri> notifyUris) {
    return updateInTransaction(match, getDatabase(), uri, values,
        new SelectionBuilder(selection, selectionArgs), notifyUris);
  }
  
  @Override
  public int delete(int match, Uri uri, String selection, String[] selectionArgs,
      Set<Uri> notifyUris) {
    SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs);
    return deleteInTransaction(match, getDatabase(), uri, selectionBuilder, notifyUris);
  }

  @Override
  public int bulkInsert(int match, Uri uri, ContentValues[] valuesArray, Set<Uri> notifyUris, 
      boolean startTransaction) {
    DotsSqliteDatabase db = getDatabase();
    // When startTransaction is false, the caller's own transaction, if any, covers these writes
    // and this method neither begins nor ends one.
    if (startTransaction) {
      db.beginTransactionNonExclusive();
    }
    int count = 0;
    try {
      for (ContentValues values : valuesArray) {
        // Every row is upserted, whatever flags the uri carries; a null result counts as a failed
        // row.
        Uri result = upsertInTransaction(match, db, uri, values, notifyUris);
        if (result != null) {
          count++;
        }
      }
      // The transaction is marked successful only if at least one row yields a uri, so with no
      // successful row endTransaction rolls back.
      if (startTransaction && count > 0) {
        db.setTransactionSuccessful();
      }
    } finally {
      // In finally so the transaction ends even if an upsert throws, and it rolls back because it
      // was never marked successful.
      if (startTransaction) {
        db.endTransaction();
      }
    }
    return count;
  }

  /**
   * With values {key: "a1"}, this updates rows where key = "a1"; if one or more change it returns
   * uri/a1, otherwise it inserts and returns the insert's uri (null on failure). Values without a
   * key go straight to insert.
   */
  protected Uri upsertInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
      Set<Uri> notifyUris) {
    Uri result = null;
    Columns primaryKeyColumn = getPrimaryKeyColumn();
    String primaryKey = values.getAsString(primaryKeyColumn.name);
    boolean succeeded = false;
    if (primaryKey != null) {
      // Update, if there's a primary key to update on.
      boolean updated = updateInTransaction(match, db, uri, values, new SelectionBuilder(),
          notifyUris) > 0;
      if (updated) {
        succeeded = true;
        result = Uri.withAppendedPath(uri, primaryKey);
      }
    }
    if (!succeeded) {
      // If there is no primary key or the update was unsuccessful,
      // "upsert" by performing an insert.
      result = insertInTransaction(match, db, uri, values, notifyUris);
    }
    return result;
  }

  public Cursor queryInTransaction(int match, DotsSqliteDatabase db, Uri uri, String[] projection,
                                   SelectionBuilder selection, String sortOrder) {
    // No GROUP BY or HAVING; the selection and its args come straight from the builder.
    Cursor cursor = db.query(getTable(), projection, selection.getSelection(),
                             selection.getSelectionArgs(), null, null, sortOrder);
    // A null uri gives a cursor with no notification uri.
    if (uri != null) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }

  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
                                 Set<Uri> notifyUris) {
    Uri result = null;
    Columns primaryKeyColumn = getPrimaryKeyColumn();
    String primaryKey = values.getAsString(primaryKeyColumn.name);
    // A missing key is allowed only when the key column is KEY_ID; for any other column it logs an
    // error, and checkState(false) throws IllegalStateException.
    if (primaryKey == null && primaryKeyColumn != Columns.KEY_ID) {
      Log.e(tag, "Missing primary key for uri: " + uri);
      Preconditions.checkState(false);
    }
    // CONFLICT_REPLACE deletes any row that clashes on a unique constraint before inserting; the
    // call returns -1 if the insert fails.
    long insertedRowIndex = db.insertWithOnConflict(table, null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
    logInsert(uri, insertedRowIndex);
    // The result uri ends in the key if the values have one, else in the returned row id: no key
    // and row id 42 gives uri/42.
    if (insertedRowIndex >= 0) {
      result = Uri.withAppendedPath(uri,
          primaryKey != null ? primaryKey : String.valueOf(insertedRowIndex));
      if (notifyUris != null) {
        notifyUris.add(uri);
      }
    }
    return result;
  }

  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
                                 SelectionBuilder selection, Set<Uri> notifyUris) {
    String table = getTable();
    Columns selectionColumn = getPrimaryKeyColumn();
    // When the values carry a key, the selection is narrowed to that key; without one, only the
    // caller's selection limits which rows change.
    String selectionValue = values.getAsString(selectionColumn.name);
    if (selectionValue != null) {
      selection.whereEquals(selectionColumn, selectionValue);
    }
    int rowsUpdated = db.update(table, values, selection.getSelection(),
        selection.getSelectionArgs());
    logUpdate(uri, rowsUpdated);
    // The uri is queued only when rows actually changed, and notifyUris may be null.
    if (rowsUpdated > 0 && notifyUris != null) {
      notifyUris.add(uri);
    }
    return rowsUpdated;
  }

  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selection, Set<Uri> notifyUris) {
    String table = getTable();
    // Unlike update, delete never adds a primary-key condition; the caller's selection alone picks
    // the rows.
    int rowsDeleted = db.delete(table, selection.getSelection(), selection.getSelectionArgs());
    logDelete(uri, rowsDeleted);
    if (rowsDeleted > 0 && notifyUris != null) {
      notifyUris.add(uri);
    }
    return rowsDeleted;
  }
  
  private Columns getPrimaryKeyColumn() {
    return primaryKeyColumn;
  }

  protected String getTable() {
    return table;
  }

  protected void logInsert(Uri uri, long insertedRowIndex) {
    if (enableLogging) {
      // -1 is the failure value returned by insertWithOnConflict.
      if (insertedRowIndex == -1) {
        Log.i(tag, String.format("Failed to INSERT row with uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("INSERTED row %d, uri: %s", insertedRowIndex, uri.toString()));
      }
    }
  }
  
  protected void logUpdate(Uri uri, int rowsUpdated) {
    if (enableLogging) {
      // Zero rows is logged as a failure even though it can simply mean no row matched.
      if (rowsUpdated == 0) {
        Log.i(tag, String.format("Failed to UPDATE row at uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("UPDATED %d rows, uri: %s", rowsUpdated, uri.toString()));
      }
    }
  }
  
  protected void logDelete(Uri uri, int rowsDeleted) {
    if (enableLogging) {
      if (rowsDeleted == 0) {
        Log.i(tag, String.format("Failed to DELETE rows at uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("DELETED %d rows, uri: %s", rowsDeleted, uri.toString()));
      }
    }
  }
}
