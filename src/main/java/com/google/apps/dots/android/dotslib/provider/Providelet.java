/*
 * Declares the operations a content provider forwards to one module for the Uris that module owns.
 * Each operation receives the match code the provider resolved for the Uri. Write operations also
 * take a Set of Uris, to which implementations add the Uris whose data changed.
 * SubscriptionProvidelet, for example, adds the family Uri after an update or delete that changes
 * rows.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * A {@link Providelet} entity is responsible for handling various ContentProvider Uri requests.
 *
 * <p>These should be thought of like servlets, but for ContentProviders - they allow routing and
 * isolation of various Uri's to their relevant modules, as the number of Uri's contained within a
 * single ContentProvider can quickly balloon.
 *
 * @see BaseProvidelet
 */
public interface Providelet {
  /**
   * mode is passed through unchanged. SyncedFileProvidelet ignores it and opens by file name
   * alone.
   */
  AssetFileDescriptor openAssetFile(
      int match, Uri uri, String mode, ContentProvider contentProvider)
      throws FileNotFoundException;

  Cursor query(
      int match,
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder);

  Uri insert(int match, Uri uri, ContentValues values, Set<Uri> notifyUris);

  int bulkInsert(
      int match, Uri uri, ContentValues[] values, Set<Uri> notifyUris, boolean hasForeignKey);

  /**
   * Returns the number of rows removed. SubscriptionProvidelet adds to notifyUris only when this
   * number is above zero.
   */
  int delete(int match, Uri uri, String selection, String[] selectionArgs, Set<Uri> notifyUris);

  int update(
      int match,
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs,
      Set<Uri> notifyUris);
}
