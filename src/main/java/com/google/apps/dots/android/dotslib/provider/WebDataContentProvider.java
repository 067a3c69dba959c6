package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.Logd;

import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.List;

/**
 * A content provider that provides access to cached web network attachments.
 */
public class WebDataContentProvider extends ContentProvider {
  public static final String INTERNAL_SEGMENT = "internal";
  public static final String EXTERNAL_SEGMENT = "external";

  private static final Logd LOGD = Logd.get(WebDataContentProvider.class);

  /**
   * Built once and then reused. It combines the content authority plus ".webdata" with the
   * per-process request token as the first path segment.
   */
  private static Uri contentUri;

  /**
   * A token that every request URI must start with. It is regenerated every time
   * the process starts, so URIs from an earlier run no longer match.
   */
  private static final String REQUEST_TOKEN = Integer.toHexString(
      new SecureRandom().nextInt());

  private WebDataProvidelet providelet;

  /**
   * @return the content URI for this {@link ContentProvider}
   */
  public static Uri contentUri() {
    if (contentUri == null) {
      String authority = DotsContentUris.contentAuthority() + ".webdata";
      contentUri = new Uri.Builder()
          .scheme("content")
          .authority(authority)
          .path(REQUEST_TOKEN)
          .build();
    }
    return contentUri;
  }

  @Override
  public boolean onCreate() {
    providelet = new WebDataProvidelet();
    return true;
  }

  private int getMatch(Uri uri) {
    // Returns WEBDATA_BY_APP_SECTION_POST_FIELD_IDS for /<token>/internal/...,
    // WEBDATA_BY_APP_SECTION_IDS for /<token>/external/..., and -1 otherwise, including for a
    // token from an earlier process. Callers turn -1 into IllegalArgumentException.
    List<String> pathSegments = uri.getPathSegments();
    int match = -1;
    // The path must start with the request token, followed by the attachment kind.
    if (pathSegments.size() >= 2 && REQUEST_TOKEN.equals(pathSegments.get(0))) {
      String subpath = pathSegments.get(1);
      if (INTERNAL_SEGMENT.equals(subpath)) {
        match = DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS;
      } else if (EXTERNAL_SEGMENT.equals(subpath)) {
        match = DotsContract.WEBDATA_BY_APP_SECTION_IDS;
      }
    }
    return match;
  }

  @Override
  public String getType(Uri uri) {
    int match = getMatch(uri);
    LOGD.i("getType(%s) ~ %d", uri, match);
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS:
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS:
        // Both kinds report the same type, taken from the providelet.
        return providelet.getContentType(match, uri);
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws
      FileNotFoundException {
    int match = getMatch(uri);
    LOGD.i("openAssetFile(%s, %s) ~ %d", uri, mode, match);
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS:
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS:
        return providelet.openAssetFile(match, uri, mode, this);
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Only getType and openAssetFile are served, and every table operation throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
