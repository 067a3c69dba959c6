/*
 * Adapts each operation on the subscriptions table, which is keyed by app family, before handing
 * it to the base providelet. On item URIs, the app family ID from the URI becomes a filter for
 * queries and deletes, and is written into the values for inserts and updates. Collection URIs are
 * accepted for queries, inserts and updates, and those writes must carry the ID in their values.
 * After a successful update or delete, the family's subscription cache entry is cleared and the
 * URI is added to notifyUris, so observers learn of the change.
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * Providelet class for subscriptions.
 */
public class SubscriptionProvidelet extends BaseProvidelet {

  public SubscriptionProvidelet(Context context, Provider<DotsDatabase> dbp) {
    super(context, dbp, "subscriptions", DotsDatabase.PrimaryKeys.SUBSCRIPTIONS);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      String[] projection, SelectionBuilder selectionBuilder, String sortOrder) {
    // For SUBSCRIPTION_ITEM, the app family id from the URI narrows the query. For
    // ALL_SUBSCRIPTIONS, no filter is added.
    switch (match) {
      case DotsContract.ALL_SUBSCRIPTIONS:
        break;
      case DotsContract.SUBSCRIPTION_ITEM:
        String appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        // This condition is ANDed onto whatever selection the caller passed, so rows from other
        // families are never returned.
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.queryInTransaction(match, db, uri, projection, selectionBuilder, sortOrder);
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
      Set<Uri> notifyUris) {
    // For ALL_SUBSCRIPTIONS, values must carry a non-empty app family id, and the URI is replaced
    // by that family's URI before the base insert. For SUBSCRIPTION_ITEM, the id from the URI
    // overwrites any id in values.
    switch (match) {
      case DotsContract.ALL_SUBSCRIPTIONS:
        String appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        // The base insert receives the family's item URI instead of the collection URI.
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      case DotsContract.SUBSCRIPTION_ITEM:
        values.put(Columns.APP_FAMILY_ID_COLUMN.name,
            DatabaseConstants.Subscriptions.getAppFamilyId(uri));
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.insertInTransaction(match, db, uri, values, notifyUris);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri, ContentValues values,
      SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    // Both accepted cases set this value, so the cache can be cleared for the right family once
    // the update succeeds.
    String appFamilyId;
    switch (match) {
      case DotsContract.ALL_SUBSCRIPTIONS:
        appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        // A collection update without a non-empty family ID in values fails with
        // IllegalStateException before any row is touched.
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      case DotsContract.SUBSCRIPTION_ITEM:
        appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        // The URI's ID replaces any ID in values, so every updated row takes the URI's family.
        values.put(Columns.APP_FAMILY_ID_COLUMN.name,
            DatabaseConstants.Subscriptions.getAppFamilyId(uri));
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int rows = super.updateInTransaction(match, db, uri, values, selectionBuilder,
        notifyUris);
    // A zero-row update leaves both the cache and notifyUris unchanged.
    if (rows > 0) {
      DotsDepend.subscriptionCache().clear(appFamilyId);
      notifyUris.add(uri);
    }
    return rows;
  }

  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    // Only SUBSCRIPTION_ITEM is accepted, so a delete always targets one app family and never the
    // whole table.
    String appFamilyId = null;
    switch (match) {
      case DotsContract.SUBSCRIPTION_ITEM:
        appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int rows = super.deleteInTransaction(match, db, uri, selectionBuilder, notifyUris);
    if (rows > 0) {
      DotsDepend.subscriptionCache().clear(appFamilyId);
      notifyUris.add(uri);
    }
    return rows;
  }
}
