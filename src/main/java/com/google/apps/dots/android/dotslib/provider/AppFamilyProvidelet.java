/*
 * Handles single-row writes to the appFamilies table, keyed by the appFamilyId taken from an
 * APP_FAMILY_ITEM uri; every other match throws IllegalArgumentException before anything is
 * written. Each method works inside a transaction already opened by its caller on
 * dotsSqliteDatabase. Changed uris are reported by adding them to notificationUris. Updates and
 * deletes narrow the caller's SelectionBuilder to that id, and when at least one row changes they
 * clear that id's entry in the app family summary cache.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

/**
 * A {@link com.google.apps.dots.android.dotslib.provider.Providelet} for the appFamilies table.
 */
public class AppFamilyProvidelet extends BaseProvidelet {

  public AppFamilyProvidelet(Context context, Provider<DotsDatabase> dotsDatabaseProvider) {
    // Hands the table name and its primary key to the base class.
    super(context, dotsDatabaseProvider, "appFamilies", DotsDatabase.PrimaryKeys.APP_FAMILIES);
  }

  @Override
  public Uri insertInTransaction(int uriMatch, DotsSqliteDatabase dotsSqliteDatabase, Uri uri,
      ContentValues values, Set<Uri> notificationUris) {
    // Only APP_FAMILY_ITEM is accepted. Any other match throws before anything is written.
    switch (uriMatch) {
      case DotsContract.APP_FAMILY_ITEM:
        // The appFamilyId column is taken from the uri and needs to be set in the values here.
        String appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        break;
      default:
        throw new IllegalArgumentException("unsupported uri");
    }
    // The row is then inserted by the base class with the id column already filled in.
    return super.insertInTransaction(uriMatch, dotsSqliteDatabase, uri, values, notificationUris);
  }

  @Override
  public int updateInTransaction(int uriMatch, DotsSqliteDatabase dotsSqliteDatabase, Uri uri,
      ContentValues values, SelectionBuilder selectionBuilder, Set<Uri> notificationUris) {
    int numberUpdated;
    switch (uriMatch) {
      case DotsContract.APP_FAMILY_ITEM:
        String appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        // Restricts the caller's selection to the row of this app family.
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        // The update is run here directly, so the cache clearing and the column-dependent
        // notification below apply to it.
        numberUpdated = dotsSqliteDatabase.update(getTable(),
            values, selectionBuilder.getSelection(),
            selectionBuilder.getSelectionArgs());

        logUpdate(uri, numberUpdated);
        // When nothing matched, the cache is left alone and no uri is added.
        if (numberUpdated > 0) {
          DotsDepend.appFamilySummaryCache().clear(appFamilyId);
          // Only the six listed columns cause a notification; e.g. an update that sets none of
          // them still clears the cache but adds no uri.
          if (values.containsKey(Columns.APP_FAMILY_NAME_COLUMN.name) ||
              values.containsKey(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name) ||
              values.containsKey(Columns.APP_FAMILY_ICON_ID_COLUMN.name) ||
              values.containsKey(Columns.SHORT_SHARE_URL_COLUMN.name) ||
              values.containsKey(Columns.LONG_SHARE_URL_COLUMN.name) ||
              values.containsKey(Columns.ANALYTICS_ID_COLUMN.name)) {
            notificationUris.add(uri);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("unsupported uri");
    }
    return numberUpdated;
  }

  @Override
  public int deleteInTransaction(int uriMatch, DotsSqliteDatabase dotsSqliteDatabase, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> notificationUris) {
    int numberDeleted;
    switch (uriMatch) {
      case DotsContract.APP_FAMILY_ITEM:
        String appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        // The base class performs the delete with the id restriction already in the builder.
        numberDeleted = super.deleteInTransaction(uriMatch, dotsSqliteDatabase, uri,
            selectionBuilder, notificationUris);
        logDelete(uri, numberDeleted);
        if (numberDeleted > 0) {
          DotsDepend.appFamilySummaryCache().clear(appFamilyId);
          // Unlike an update, any delete that removes a row adds the uri, whichever columns the
          // row had.
          notificationUris.add(uri);
        }
        break;
      default:
        throw new IllegalArgumentException("unsupported uri");
    }
    return numberDeleted;
  }
}
