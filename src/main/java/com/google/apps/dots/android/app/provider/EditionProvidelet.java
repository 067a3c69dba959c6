/*
 * Serves the editions table, filtering single-edition URIs to the application id carried in the
 * URI and rejecting writes to any other URI shape. Queries on the collection URI pass to the base
 * class unfiltered. Updates and deletes that touch rows add the URI to the caller's notification
 * set, and clear the shared application summary cache when summary fields change or rows go away.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.provider.database.DotsSqliteDatabase;
import com.google.inject.Provider;

import java.util.Set;

public class EditionProvidelet extends BaseProvidelet {

  public EditionProvidelet(Context context, Provider<DotsDatabase> database) {
    super(context, database, "editions", DotsDatabase.PrimaryKeys.EDITIONS);
  }

  @Override
  public Cursor queryInTransaction(int uriType, DotsSqliteDatabase db, Uri uri, String[] projection,
      SelectionBuilder sbuilder, String sortOrder) {

    // Only single-edition URIs gain an app-id filter; the collection URI reaches the base query
    // with just the caller's selection.
    if (uriType == DotsContract.EDITION_ITEM) {
      String appFamilyId = DatabaseConstants.Editions.getApplicationId(uri);
      sbuilder.whereEquals(Columns.APP_ID_COLUMN, appFamilyId);
    }
    return super.queryInTransaction(uriType, db, uri, projection, sbuilder, sortOrder);
  }

  @Override
  public Uri insertInTransaction(int uriType, DotsSqliteDatabase db, Uri uri, ContentValues values,
      Set<Uri> notifyUris) {
    if (uriType == DotsContract.EDITION_ITEM) {
      String appFamilyId = DatabaseConstants.Editions.getApplicationId(uri);
      // The app id in the URI overrides any app id the caller put in the values.
      values.put(Columns.APP_ID_COLUMN.name, appFamilyId);
      return super.insertInTransaction(uriType, db, uri, values, notifyUris);
    }
    throw new IllegalArgumentException("unsupported uri");
  }

  @Override
  public int updateInTransaction(int uriType, DotsSqliteDatabase db, Uri uri, ContentValues values,
      SelectionBuilder sbuilder, Set<Uri> notifyUris) {
    if (uriType == DotsContract.EDITION_ITEM) {
      String appFamilyId = DatabaseConstants.Editions.getApplicationId(uri);
      sbuilder.whereEquals(Columns.APP_ID_COLUMN, appFamilyId);
      // Runs the update directly against the table, so the base class's update path is bypassed
      // for editions.
      int count = db.update(getTable(), values,
          sbuilder.getSelection(), sbuilder.getSelectionArgs());
      logUpdate(uri, count);
      // With zero rows changed, neither the cache nor the notification set is touched.
      if (count > 0) {
        boolean notify = false;
        // A change to a summary field such as the name or icon both clears that app's cached
        // summary and forces a notification.
        if (values.containsKey(Columns.APP_NAME_COLUMN.name)
            || values.containsKey(Columns.APP_ICON_ID_COLUMN.name)
            || values.containsKey(Columns.APP_DESCRIPTION_COLUMN.name)
            || values.containsKey(Columns.APP_SPLASH_ID_COLUMN.name)) {
          ApplicationSummaryCache.getSingleton().clear(appFamilyId);
          notify = true;
        }
        // For example, values holding only the progress column notify without clearing the cache,
        // while values holding only some other column do neither.
        if (notify || values.containsKey(Columns.ARCHIVE_MODE_COLUMN.name) || 
            values.containsKey(Columns.PROGRESS_PERMILLE_COLUMN.name) || 
        	values.containsKey(Columns.IS_APP_SYNCED_ONCE.name) || 
        	values.containsKey(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name) ||
        	values.containsKey(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name)) {
        	notifyUris.add(uri);
        }
      }
      return count;
    }
    throw new IllegalArgumentException("unsupported uri");
  }

  @Override
  public int deleteInTransaction(int uriType, DotsSqliteDatabase db, Uri uri, SelectionBuilder sbuilder,
      Set<Uri> notifyUris) {
    if (uriType == DotsContract.EDITION_ITEM) {
      String appFamilyId = DatabaseConstants.Editions.getApplicationId(uri);
      sbuilder.whereEquals(Columns.APP_ID_COLUMN, appFamilyId);
      // The app-id filter is added first, so the base delete removes only that application's
      // edition.
      int count = super.deleteInTransaction(uriType, db, uri, sbuilder, notifyUris);
      logDelete(uri, count);
      if (count > 0) {
        // Deleted editions must not leave a stale summary behind, so any successful delete clears
        // the cache and notifies.
        ApplicationSummaryCache.getSingleton().clear(appFamilyId);
        notifyUris.add(uri);
      }
      return count;
    }
    throw new IllegalArgumentException("unsupported uri");
  }
}
