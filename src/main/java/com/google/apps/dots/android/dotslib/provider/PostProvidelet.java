/*
 * Maps post URIs onto the posts table through BaseProvidelet. Each operation checks the match
 * code, narrows the SelectionBuilder to the app, section or post the URI names, and leaves the SQL
 * itself to the superclass. Writes first work out which post IDs they touch and call the
 * superclass with a null notify set. Afterwards they add post, section and application URIs for
 * those IDs to the caller's notifyUris. Deletes must read the matching IDs before the rows go, and
 * updates notify only when certain columns were written.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class PostProvidelet extends BaseProvidelet {
  public PostProvidelet(Context context, Provider<DotsDatabase> dbProvider) {
    // The table name and primary key are handed to BaseProvidelet, which this class relies on for
    // the actual queries and writes.
    super(context, dbProvider, "posts", DotsDatabase.PrimaryKeys.POSTS);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      String[] projection, SelectionBuilder qb, String sortOrder) {
    // Each case adds at most one bound where clause; ALL_POSTS keeps the caller's selection
    // unchanged, and unknown codes throw before the superclass runs.
    switch (match) {
      case DotsContract.ALL_POSTS:
        break;
      case DotsContract.APPLICATION_POSTS:
        qb.where(Columns.APP_ID_COLUMN + " = ?",
            new String[]{DatabaseConstants.Posts.extractApplicationId(uri)});
        break;
      case DotsContract.SECTION_POSTS:
        qb.where(Columns.SECTION_ID_COLUMN + " = ?",
            new String[]{DatabaseConstants.Posts.extractSectionId(uri)});
        break;
      case DotsContract.POST_ITEM:
        qb.where(Columns.POST_ID_COLUMN + " = ?",
            new String[]{DatabaseConstants.Posts.extractPostId(uri)});
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.queryInTransaction(match, db, uri, projection, qb, sortOrder);
  }

  @Override
  public Uri insertInTransaction(final int match, final DotsSqliteDatabase db, final Uri uri,
      ContentValues values, Set<Uri> notifyUris) {

    if (match != DotsContract.POST_ITEM && match != DotsContract.ALL_POSTS) {
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    String postId;
    // A POST_ITEM URI supplies the ID itself; for ALL_POSTS the ID must be in the values, and a
    // missing or empty ID throws IllegalStateException.
    if (match == DotsContract.POST_ITEM) {
      postId = DatabaseConstants.Posts.extractPostId(uri);
    } else {
      postId = values.getAsString(Columns.POST_ID_COLUMN.name);
    }
    Preconditions.checkState(!Strings.isNullOrEmpty(postId));
    List<String> postIds = ImmutableList.of(postId);
    // The superclass gets null instead of notifyUris; the post, section and application URIs are
    // added here only when the insert returned a URI.
    Uri insertedUri = super.insertInTransaction(match, db, uri, values, null);
    if (insertedUri != null) {
      Collection<Uri> postNotifyUris = createPostNotifyUris(db, uri, postIds);
      notifyUris.addAll(postNotifyUris);
    }
    return insertedUri;
  }

  /**
   * Get the list of postIds the supplied uri and selection refers to.
   */
  private List<String> getMatchingPostIds(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selection) {
    List<String> postIds = Lists.newLinkedList();
    String[] projection = new String[]{Columns.POST_ID_COLUMN.name};
    // Goes through this class's own queryInTransaction, so the match-based filter and the caller's
    // selection both apply, and only the post ID column is read.
    Cursor cursor = queryInTransaction(match, db, uri, projection, selection, null);
    try {
      int postIdIndex = cursor.getColumnIndex(Columns.POST_ID_COLUMN.name);
      while (cursor.moveToNext()) {
        postIds.add(cursor.getString(postIdIndex));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return postIds;
  }

  @Override
  public int updateInTransaction(final int match, final DotsSqliteDatabase db, final Uri uri,
      final ContentValues values, final SelectionBuilder selection, Set<Uri> notifyUris) {
    // Filter down the number of posts updated if it's just one
    if (match != DotsContract.POST_ITEM && match != DotsContract.ALL_POSTS) {
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    List<String> postIds;
    if (match == DotsContract.POST_ITEM) {
      String postId = DatabaseConstants.Posts.extractPostId(uri);
      // Narrowing the selection to this one ID keeps the superclass from updating any other row.
      selection.whereEquals(Columns.POST_ID_COLUMN, postId);
      postIds = ImmutableList.of(postId);
    } else {
      String postId = values.getAsString(Columns.POST_ID_COLUMN.name);
      // For ALL_POSTS, an ID in the values alone decides which post is notified; without one, the
      // rows matching the selection are looked up before the update runs.
      if (Strings.isNullOrEmpty(postId)) {
        postIds = getMatchingPostIds(match, db, uri, selection);
      } else {
        postIds = ImmutableList.of(postId);
      }
    }
    // A null notify set again; the URIs are built by createPostNotifyUris below, and only when
    // rows actually changed.
    int rowsUpdated = super.updateInTransaction(match, db, uri, values, selection, null);
    logUpdate(uri, rowsUpdated);

    // Notify only when one of these columns was updated.
    if (rowsUpdated > 0 && (
        values.containsKey(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name) ||
            values.containsKey(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name) ||
            values.containsKey(Columns.POST_EXTERNAL_CREATED_TIME.name) ||
            values.containsKey(Columns.POST_UPDATED_COLUMN.name) ||
            values.containsKey(Columns.POST_TITLE_COLUMN.name) ||
            values.containsKey(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN.name) ||
            values.containsKey(Columns.IS_READ_COLUMN.name) ||
            values.containsKey(Columns.IS_SAVED_FOR_LATER_COLUMN.name) ||
            values.containsKey(Columns.IS_POPULAR_COLUMN.name) ||
            values.containsKey(Columns.IS_RECOMMENDED_COLUMN.name) ||
            values.containsKey(Columns.TRANSLATION_CODE_COLUMN.name))) {
      Collection<Uri> postNotifyUris = createPostNotifyUris(db, uri, postIds);
      notifyUris.addAll(postNotifyUris);
    }
    return rowsUpdated;
  }

  @Override
  public int deleteInTransaction(final int match, final DotsSqliteDatabase db, final Uri uri,
      final SelectionBuilder selection, Set<Uri> notifyUris) {
    List<String> postIds;
    switch (match) {
      case DotsContract.ALL_POSTS:
        // IDs are read before the delete because afterwards no rows would match the selection.
        postIds = getMatchingPostIds(match, db, uri, selection);
        break;
      case DotsContract.POST_ITEM:
        String postId = DatabaseConstants.Posts.extractPostId(uri);
        // Restricts the delete to the single post named in the URI.
        selection.whereEquals(Columns.POST_ID_COLUMN, postId);
        postIds = ImmutableList.of(postId);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int rowsDeleted = super.deleteInTransaction(match, db, uri, selection, null);
    logDelete(uri, rowsDeleted);
    // Nothing is notified when the selection matched no rows.
    if (rowsDeleted > 0) {
      Collection<Uri> postNotifyUris = createPostNotifyUris(db, uri, postIds);
      notifyUris.addAll(postNotifyUris);
    }
    return rowsDeleted;
  }

  private Collection<Uri> createPostNotifyUris(DotsSqliteDatabase db, Uri originalUri,
      List<String> postIds) {
    // An empty list yields an empty collection; a null list throws NullPointerException.
    Preconditions.checkNotNull(postIds);
    List<Uri> notifyUris = Lists.newLinkedList();
    Set<String> sectionIds = Sets.newHashSet();
    Set<String> appIds = Sets.newHashSet();
    for (String postId : postIds) {
      // Every post gets its own URI, and the original request's encoded query string is copied
      // onto each notify URI.
      Uri postBaseUri = DatabaseConstants.Posts.contentUri().buildUpon()
          .appendEncodedPath(postId)
          .encodedQuery(originalUri.getQuery())
          .build();
      notifyUris.add(postBaseUri);
      // Section and application IDs are derived from the post ID itself, not read from the
      // database. The sets keep one URI per section and per app, so three posts in one section of
      // one app give five URIs: three post URIs plus one section URI and one application URI.
      String sectionId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.SECTION);
      if (!sectionIds.contains(sectionId)) {
        Uri sectionUri = DatabaseConstants.Posts.sectionPostsContentUri().buildUpon()
            .appendEncodedPath(sectionId)
            .encodedQuery(originalUri.getQuery())
            .build();
        notifyUris.add(sectionUri);
        sectionIds.add(sectionId);
      }
      String appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
      if (!appIds.contains(appId)) {
        Uri appUri = DatabaseConstants.Posts.applicationPostsContentUri().buildUpon()
            .appendEncodedPath(appId)
            .encodedQuery(originalUri.getQuery())
            .build();
        notifyUris.add(appUri);
        appIds.add(appId);
      }
    }
    return notifyUris;
  }
}
