/*
 * Default implementation of every Providelet operation: each one throws
 * UnsupportedOperationException, so a subclass overrides only the operations its uris support. The
 * uriMatch argument that each method receives is what the subclasses shown here switch on,
 * comparing it with DotsContract constants to pick a case.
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
 * Abstract {@link Providelet}, throwing {@link UnsupportedOperationException} for all actions which
 * don't get overridden by the inheritor.
 */
public class AbstractProvidelet implements Providelet {

  @Override
  public Cursor query(int uriMatch, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  /**
   * Bulk inserts are unsupported by default, even in subclasses that override insert, unless they
   * also override this method.
   */
  @Override
  public int bulkInsert(int uriMatch, Uri uri, ContentValues[] values, Set<Uri> notificationUris,
      boolean syncToNetwork) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs,
      Set<Uri> notificationUris) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(int uriMatch, Uri uri, ContentValues values, Set<Uri> notificationUris) {
    throw new UnsupportedOperationException();
  }

  /**
   * Without an override, a request for a file fails with this unchecked exception rather than the
   * declared FileNotFoundException.
   */
  @Override
  public AssetFileDescriptor openAssetFile(int uriMatch, Uri uri, String mode,
      ContentProvider contentProvider) throws FileNotFoundException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(int uriMatch, Uri uri, ContentValues values, String selection,
      String[] selectionArgs, Set<Uri> notificationUris) {
    throw new UnsupportedOperationException();
  }

}
