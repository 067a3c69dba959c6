/*
 * Reads and writes post data through two stores: a content provider that holds a queryable posts
 * table, and BlobStore, which holds full PostResult protos keyed by app id, post id and blob type.
 * To list a section's posts, the adapter queries only the post id column in the section's sort
 * order and then resolves those ids to summaries through PostSummaryCache. Writing a post stores
 * the blob first and then inserts a provider row built from the same result.
 */
package com.google.apps.dots.android.app.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DotsResolverAdapter {

  private final ContentResolver contentResolver;
  private final BlobStore blobStore;

  public DotsResolverAdapter(ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
    // Only the content resolver is passed in; the BlobStore is looked up through DotsDepend when
    // the adapter is built.
    this.blobStore = DotsDepend.getInstance(BlobStore.class);
  }

  public List<DotsShared.PostSummary> getPostSummariesInSection(final DotsShared.Section section) {
    return getPostSummaries(DatabaseConstants.Posts.getUriForSection(section),
        DatabaseConstants.Posts.getSelectionForSection(section, false),
        DatabaseConstants.Posts.getSortOrderForSection(section));
  }

  /**
   * This works in two steps: a single-column id query, then a cache lookup. The lock is on this
   * adapter instance, so it only serializes calls made through the same adapter.
   */
  private synchronized List<DotsShared.PostSummary> getPostSummaries(Uri uri,
      SelectionBuilder selection, String sortOrder) {
    // First, get all the post ids from the content resolver
    List<String> postIds = getCollection(uri, selection.getSelection(), selection
        .getSelectionArgs(), Columns.POST_ID_COLUMN.name, sortOrder, new Function<Cursor, String>() {
      @Override
      public String apply(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Columns.POST_ID_COLUMN.name));
      }
    });
    // The ids reach the cache in query order. When the query finds no rows, an empty list is still
    // passed to the cache.
    return PostSummaryCache.getSingleton().get(postIds, null);
  }

  /**
   * If the blob store throws IOException, the method exits before the insert, so no provider row
   * is written for that post.
   */
  public void upsertPostResult(DotsShared.PostResult postResult, byte[] optRawProto)
      throws IOException {
    DotsShared.Post post = postResult.getPost();
    blobStore
        .store(post.getAppId(), post.getPostId(), BlobStore.BlobType.POST_RESULT, postResult,
            optRawProto);

    ContentValues values = DatabaseConstants.Posts.toContentValues(postResult);
    contentResolver.insert(DotsContentUris.POSTS, values);
  }

  public DotsShared.PostResult getPostResult(String appId, String postId) {
    return (DotsShared.PostResult) blobStore
        .read(appId, postId, BlobStore.BlobType.POST_RESULT, DotsShared.PostResult.newBuilder());
  }

  /**
   * Maps each row of a single-column query through fn and skips rows where fn returns null. A null
   * cursor or a cursor with no rows yields the shared immutable empty list, so callers must not
   * add to the result.
   */
  private <T> List<T> getCollection(Uri uri, String selection, String[] selectionArgs,
      String resultColumn, String sortOrder, Function<Cursor, T> fn) {
    Cursor cursor = query(uri, selection, selectionArgs, sortOrder, resultColumn);
    List<T> result = Collections.emptyList();
    if (cursor != null && cursor.moveToFirst()) {
      // The capacity is the row count, so the list never has to grow while it is being filled.
      result = Lists.newArrayListWithCapacity(cursor.getCount());
      do {
        T fnResult = fn.apply(cursor);
        if (fnResult != null) {
          result.add(fnResult);
        }
      } while (cursor.moveToNext());
    }
    safeClose(cursor);
    return result;
  }

  private Cursor query(Uri uri, String selection, String[] selectionArgs, String sortOrder,
      String resultColumn) {
    // The projection asks for just the one column that fn reads.
    String[] projection = {resultColumn};
    return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  private void safeClose(Cursor c) {
    if (c != null) {
      c.close();
    }
  }
}
