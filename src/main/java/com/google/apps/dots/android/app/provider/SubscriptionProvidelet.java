/*
 * Routes subscription-table operations by match code, narrowing or filling in the app family id
 * before handing the work to BaseProvidelet. Match 16 carries the family id in the Uri. Match 6
 * addresses the whole table, and its writes take the id from the values instead. After an update
 * or delete that changes rows, that family's SubscriptionCache entry is cleared and the family Uri
 * is added to updatedUris.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.content.SubscriptionCache;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.provider.database.DotsSqliteDatabase;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.util.Set;

/** Providelet for subscriptions, keyed by app family. */
public class SubscriptionProvidelet extends BaseProvidelet {
  public SubscriptionProvidelet(Context context, Provider<DotsDatabase> database) {
    super(context, database, "subscriptions",
        DotsDatabase.PrimaryKeys.SUBSCRIPTIONS);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      String[] projection, SelectionBuilder builder, String sortOrder) {
    switch (match) {
      case 6:
        // Don't restrict query to a particular app.
        break;
      case 16: {
        String appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        // Limits the query to rows of the family named in the Uri, ANDed with any selection the
        // caller already put in the builder.
        builder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.queryInTransaction(match, db, uri, projection, builder, sortOrder);
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> updatedUris) {
    switch (match) {
      case 6: {
        String appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        // A write on the table Uri must say which family it belongs to. A missing or empty id
        // fails with IllegalStateException before anything is written.
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        // The table Uri is replaced by this family's Uri, so the base call receives the
        // family-specific Uri.
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      }
      case 16: {
        String appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        // The family id from the Uri overwrites any id in values, so the row always belongs to the
        // family its Uri names.
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.insertInTransaction(match, db, uri, values, updatedUris);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
      SelectionBuilder builder, Set<Uri> updatedUris) {
    String appFamilyId;
    switch (match) {
      case 6: {
        appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        // Same rule as insert. The id is also kept in appFamilyId so the matching cache entry can
        // be cleared after the update.
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      }
      case 16: {
        appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int result = super.updateInTransaction(match, db, uri, values, builder, updatedUris);
    // If the update was successful, clear the SubscriptionCache.
    if (result > 0) {
      // appFamilyId is always set at this point, because every unmatched case throws above. The
      // cache is cleared only when at least one row changed.
      SubscriptionCache.getSingleton().clear(appFamilyId);
      updatedUris.add(uri);
    }
    return result;
  }

  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder builder, Set<Uri> updatedUris) {
    String appFamilyId;
    // Only match 16 is accepted, so every delete is limited to a single app family, and a Uri for
    // the whole table throws.
    switch (match) {
      // Don't allow full delete of the table!
      case 16: {
        appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        builder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int result = super.deleteInTransaction(match, db, uri, builder, updatedUris);
    if (result > 0) {
      SubscriptionCache.getSingleton().clear(appFamilyId);
      updatedUris.add(uri);
    }
    return result;
  }
}
