/*
 * Guards writes to the breaking_story_subscriptions table before handing them to BaseProvidelet.
 * Each write method switches on the matched uri code. The item uri carries a category, read with
 * DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategory, while the collection uri
 * needs the category in the submitted values. Inserts and updates must end with a category column
 * present, and deletes are limited to the uri's category. Any other match code throws
 * IllegalArgumentException before the base class is reached.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;

import java.util.Set;

public class BreakingStorySubscriptionProvidelet extends BaseProvidelet {

  public BreakingStorySubscriptionProvidelet(Context context,
                                Provider<DotsDatabase> dbProvider) {
    // The table name and primary key set go to BaseProvidelet, whose matching write method each
    // override below calls as its last step.
    super(context, dbProvider, "breaking_story_subscriptions",
        DotsDatabase.PrimaryKeys.BREAKING_STORY_SUBSCRIPTIONS);
  }

  @Override
  public Uri insertInTransaction(
      int match,
      DotsSqliteDatabase db,
      Uri uri,
      ContentValues submitted,
      Set<Uri> notifyUris) {
    // BREAKING_STORY_SUBSCRIPTION_ITEM takes the category from the uri and overwrites any submitted
    // value. ALL_BREAKING_STORY_SUBSCRIPTIONS relies on the caller to supply it. Any other match
    // throws.
    switch (match) {
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        submitted.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name,
            DatabaseConstants.BreakingStorySubscriptions
                .getBreakingStoryCategory(uri));
        break;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    // checkArgument throws IllegalArgumentException when the key is missing. After the item case
    // has put the category it always passes, so in practice it only rejects collection inserts
    // submitted without a category.
    Preconditions.checkArgument(submitted.containsKey(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
    return super.insertInTransaction(match, db, uri, submitted, notifyUris);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues submitted, SelectionBuilder selectionBuilder,
      Set<Uri> notifyUris) {
    switch (match) {
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        // For the item uri the category is written into the updated values. This method does not
        // narrow selectionBuilder to that category, unlike deleteInTransaction.
        submitted.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name,
            DatabaseConstants.BreakingStorySubscriptions
                .getBreakingStoryCategory(uri));
        break;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        // Only ALL_BREAKING_STORY_SUBSCRIPTIONS is checked here, because
        // BREAKING_STORY_SUBSCRIPTION_ITEM has just set the category.
        Preconditions.checkArgument(submitted.containsKey(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.updateInTransaction(match, db, uri, submitted, selectionBuilder, notifyUris);
  }


  @Override
  public int deleteInTransaction(
      int match,
      DotsSqliteDatabase db,
      Uri uri,
      SelectionBuilder selectionBuilder,
      Set<Uri> notifyUris) {
    // Only BREAKING_STORY_SUBSCRIPTION_ITEM may delete. The uri's category is always added to the
    // selection, so a delete never reaches rows of other categories.
    switch (match) {
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        String category = DatabaseConstants.BreakingStorySubscriptions
            .getBreakingStoryCategory(uri);
        // whereEquals compares the column to the category string. For example, a uri whose
        // category is "sports" limits the delete to rows where that column equals "sports".
        selectionBuilder.whereEquals(Columns.BREAKING_STORY_CATEGORY_COLUMN,
            category);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.deleteInTransaction(match, db, uri, selectionBuilder, notifyUris);
  }
}
