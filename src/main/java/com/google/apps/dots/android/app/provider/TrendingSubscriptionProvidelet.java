/*
 * Serves the trending subscription table, one row per trendingCategory. Inserts and updates accept
 * two uri matches: 7 requires the caller to supply trendingCategory in the values, while 19 takes
 * it from the uri itself. Deletes accept only 19, scoped to that category. Any other match throws
 * before the base class touches the database.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.provider.database.DotsDatabase;
import com.google.apps.dots.android.app.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.app.provider.database.TrendingSubscriptionsTable;
import com.google.common.base.Preconditions;
import com.google.inject.Provider;

import java.util.Set;

/** Provides access to the set of trending categories
 * that the user has subscribed */
public class TrendingSubscriptionProvidelet extends BaseProvidelet {
  public TrendingSubscriptionProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider, TrendingSubscriptionsTable.TABLE_NAME,
        TrendingSubscriptionsTable.PRIMARY_KEY);
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> notifyUris) {
    switch (match) {
      case 7:
        break;
      // With match 19 the category from the uri overwrites any trendingCategory the caller put in
      // values.
      case 19: {
        values.put("trendingCategory",
            DatabaseConstants.TrendingSubscriptions.getTrendingCategory(uri));
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }

    // Both accepted matches must leave trendingCategory set; checkArgument throws
    // IllegalArgumentException if it is missing.
    Preconditions.checkArgument(values.containsKey("trendingCategory"));

    return super.insertInTransaction(match, db, uri, values, notifyUris);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues values, SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    switch (match) {
      // Here the category is only required in values; no where clause is added, so the selection
      // passed in decides which rows change.
      case 7:
        Preconditions.checkArgument(
            values.containsKey("trendingCategory"));
        break;
      case 19: {
        values.put("trendingCategory",
            DatabaseConstants.TrendingSubscriptions.getTrendingCategory(uri));
        // Restricting the selection to the uri's category makes the update touch only that one
        // row, since the column is unique.
        selectionBuilder.whereIdEquals("trendingCategory",
            DatabaseConstants.TrendingSubscriptions.getTrendingCategory(uri));
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }

    return super.updateInTransaction(match, db, uri, values, selectionBuilder, notifyUris);
  }

  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    switch (match) {
      case 19: {
        String trendingCategory =
            DatabaseConstants.TrendingSubscriptions.getTrendingCategory(uri);
        selectionBuilder.whereIdEquals("trendingCategory",
            trendingCategory);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.deleteInTransaction(match, db, uri, selectionBuilder, notifyUris);
  }
}
