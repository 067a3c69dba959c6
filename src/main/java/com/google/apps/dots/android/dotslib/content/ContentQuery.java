/*
 * Describes one provider query as a value. Each constructor fills one set of fields and leaves the
 * other null, and query runs the query on a given ContentResolver. equals, hashCode and toString
 * cover the same fields, so two queries built alike compare equal, for example as map keys.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * A query to run against the content provider: either a content URI with projection, selection
 * and sort order, or raw SQL that goes through the provider's SQL URI.
 */
public class ContentQuery {
  private final Uri uri;
  private final String[] projection;
  private final String selection;
  private final String sql;
  private final String[] selectionArgs;
  private final String sortOrder;
  private final Uri notificationUri;

  /**
   * Raw SQL, with selectionArgs bound to its placeholders. The cursor is watched for changes on
   * notificationUri, when given.
   */
  public ContentQuery(String sql, String[] selectionArgs, Uri notificationUri) {
    // uri stays null in this mode; query and toString test uri to tell raw SQL from a URI query.
    this.uri = null;
    this.projection = null;
    this.selection = null;
    this.sql = sql;
    this.selectionArgs = selectionArgs;
    this.sortOrder = null;
    this.notificationUri = notificationUri;
  }

  public ContentQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    this.uri = uri;
    this.projection = projection;
    this.selection = selection;
    this.sql = null;
    this.selectionArgs = selectionArgs;
    this.sortOrder = sortOrder;
    this.notificationUri = null;
  }

  /**
   * Returns whatever the resolver returns, which may be null. The caller owns the cursor and must
   * close it.
   */
  public Cursor query(ContentResolver resolver) {
    if (uri != null) {
      return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    // The SQL travels inside the URI that createCustomSqlUri builds, with projection, selection
    // and sort order left null; only the arguments are passed separately.
    Cursor cursor = resolver.query(
        DatabaseConstants.Sql.createCustomSqlUri(sql), null, null, selectionArgs, null);
    // A raw SQL cursor is tied to no content URI of its own, so setting one makes it observe
    // changes there. A null cursor is skipped.
    if (cursor != null && notificationUri != null) {
      cursor.setNotificationUri(resolver, notificationUri);
    }
    return cursor;
  }

  /** The content URI queried, or null for a raw SQL query. */
  public Uri getUri() {
    return uri;
  }

  /** The URI a raw SQL query is watched on; null for a content URI query. */
  public Uri getNotificationUri() {
    return notificationUri;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ContentQuery)) {
      return false;
    }
    ContentQuery other = (ContentQuery) o;
    // Arrays are compared by content, so queries built with separate but equal projection or
    // argument arrays are equal.
    return Objects.equal(uri, other.uri)
        && Arrays.equals(projection, other.projection)
        && Objects.equal(selection, other.selection)
        && Objects.equal(sql, other.sql)
        && Arrays.equals(selectionArgs, other.selectionArgs)
        && Objects.equal(sortOrder, other.sortOrder)
        && Objects.equal(notificationUri, other.notificationUri);
  }

  @Override
  public int hashCode() {
    // Arrays are hashed by content so that the hash agrees with equals.
    return Objects.hashCode(uri, Arrays.hashCode(projection), selection, sql,
        Arrays.hashCode(selectionArgs), sortOrder, notificationUri);
  }

  @Override
  public String toString() {
    return uri != null
        ? "uri: " + uri + ", projection: " + Arrays.toString(projection) + ", selection: "
            + selection + ", selectionArgs: " + Arrays.toString(selectionArgs) + ", sortOrder: "
            + sortOrder
        : "sql: " + sql + ", selectionArgs: " + Arrays.toString(selectionArgs)
            + ", notificationUri: " + notificationUri;
  }
}
