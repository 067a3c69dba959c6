/*
 * Provider-let for the content_state table that keeps it to a single row and refuses deletes.
 * Upserts pin the key column before BaseProvidelet handles them, and deleteInTransaction always
 * throws IllegalStateException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

public class ContentStateProvidelet extends BaseProvidelet {
  public ContentStateProvidelet(Context context, Provider<DotsDatabase> dbProvider) {
    super(context, dbProvider, "content_state", DotsDatabase.PrimaryKeys.CONTENT_STATE);
  }

  @Override
  protected Uri upsertInTransaction(
      int match,
      DotsSqliteDatabase db,
      Uri uri,
      ContentValues submitted,
      Set<Uri> notifyUris) {
    // Enforce that this is a singleton table.
    submitted.put(Columns.KEY_ID.name, 0);
    // Whatever key the caller supplied has been replaced with 0, so every upsert lands on the same
    // row.
    return super.upsertInTransaction(match, db, uri, submitted, notifyUris);
  }

  @Override
  public int deleteInTransaction(
      int match,
      DotsSqliteDatabase db,
      Uri uri,
      SelectionBuilder sel,
      Set<Uri> notifyUris) {
    throw new IllegalStateException("Deletes are not permitted for the ContentState table");
  }
}
