/*
 * Serves the editions table on top of BaseProvidelet, keyed by the application id read from the
 * URI. Item URIs narrow queries to that app id. Insert, update and delete accept only item URIs
 * and throw IllegalArgumentException for the collection URI. Insert writes the app id into the
 * values before the base insert. Update runs its own db.update and queues the URI for notification
 * only when a listed column changed. Delete goes through the base class, and when rows were
 * removed it clears the app's summary cache entry and queues the URI.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

/**
 * Content provider implementation for the {@link DatabaseConstants.Editions} table.
 */
public class EditionProvidelet extends BaseProvidelet {
  public EditionProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider, "editions",
        DotsDatabase.PrimaryKeys.EDITIONS);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase db, Uri uri, String[] projection,
      SelectionBuilder selection, String sortOrder) {
    // A collection query (ALL_EDITIONS) passes the selection through unchanged and returns rows
    // for every app.
    if (match == DotsContract.EDITION_ITEM) {
      String appId = DatabaseConstants.Editions.getApplicationId(uri);
      selection.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    return super.queryInTransaction(match, db, uri, projection, selection, sortOrder);
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues initialValues, Set<Uri> notifyUris) {
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String appId = DatabaseConstants.Editions.getApplicationId(uri);
    // Overwrites any app id the caller supplied, changing the caller's ContentValues object, so
    // the row always matches the URI.
    initialValues.put(Columns.APP_ID_COLUMN.name, appId);
    return super.insertInTransaction(match, db, uri, initialValues, notifyUris);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues values, SelectionBuilder selection, Set<Uri> notifyUris) {
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String appId = DatabaseConstants.Editions.getApplicationId(uri);
    selection.whereEquals(Columns.APP_ID_COLUMN, appId);
    // Calls db.update directly instead of the base update. The app-id condition is added to the
    // caller's selection, so at most that app's rows change.
    int rowsUpdated = db.update(getTable(), values, selection.getSelection(),
        selection.getSelectionArgs());
    logUpdate(uri, rowsUpdated);
    if (rowsUpdated > 0) {
      boolean needNotify = false;
      // Name, icon, description or splash changes clear the cached app summary and force a
      // notification. For example, values holding only the app name clear the cache and notify,
      // values holding only archive mode notify without clearing, and values with none of the
      // listed columns update rows silently.
      if (values.containsKey(Columns.APP_NAME_COLUMN.name) ||
          values.containsKey(Columns.APP_ICON_ID_COLUMN.name) ||
          values.containsKey(Columns.APP_DESCRIPTION_COLUMN.name) ||
          values.containsKey(Columns.APP_SPLASH_ID_COLUMN.name)) {
        needNotify = true;
        DotsDepend.appSummaryCache().clear(appId);
      }
      if (needNotify || values.containsKey(Columns.ARCHIVE_MODE_COLUMN.name) ||
          values.containsKey(Columns.PROGRESS_PERMILLE_COLUMN.name) ||
          values.containsKey(Columns.IS_APP_SYNCED_ONCE.name)) {
        needNotify = true;
      }
      // Each check carries needNotify forward, so any one listed column is enough to queue the
      // URI.
      if (needNotify ||
          values.containsKey(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name) ||
          values.containsKey(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name)) {
        needNotify = true;
      }

      if (needNotify) {
        // The URI joins the caller's pending set, and DotsContentProvider sends it now or at the
        // end of the transaction.
        notifyUris.add(uri);
      }
    }
    return rowsUpdated;
  }
  
  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri, SelectionBuilder selection, Set<Uri> notifyUris) {
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String appId = DatabaseConstants.Editions.getApplicationId(uri);
    selection.whereEquals(Columns.APP_ID_COLUMN, appId);
    // The base delete receives the narrowed selection, so only rows for the URI's app id are
    // removed.
    int rowsUpdated = super.deleteInTransaction(match, db, uri, selection, notifyUris);
    logDelete(uri, rowsUpdated);
    if (rowsUpdated > 0) {
      // The cache entry is cleared and the URI queued only when at least one row was deleted.
      DotsDepend.appSummaryCache().clear(appId);
      notifyUris.add(uri);
    }
    return rowsUpdated;
  }

}
