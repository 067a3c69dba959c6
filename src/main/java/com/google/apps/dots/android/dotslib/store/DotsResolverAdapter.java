/*
 * Looks up post summaries for a section, and reads and writes full post results. The section path
 * runs getPostSummariesInSection, then getPostSummaries. That method has getCollection query the
 * content provider for post ids in the section's sort order, then passes the id list to the shared
 * post summary cache. getCollection projects one column, maps each cursor row through a Function
 * and closes the cursor. Post results are stored as blobs keyed by app id and post id, with a
 * matching row inserted through the content resolver; reads come from the blob store alone.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DotsResolverAdapter {

  private final ContentResolver contentResolver;

  public DotsResolverAdapter(ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
  }

  public List<PostSummary> getPostSummariesInSection(Section section) {
    return getPostSummaries(DatabaseConstants.Posts.getUriForSection(section),
        DatabaseConstants.Posts.getSelectionForSection(section, false), DatabaseConstants.Posts
            .getSortOrderForSection(section)
    );
  }

  /**
   * Locks on this adapter instance, so it serializes calls only among callers that share one
   * adapter.
   */
  private synchronized List<PostSummary> getPostSummaries(Uri uri, SelectionBuilder selectionBuilder,
      String sortOrder) {
    List<String> postIds = getCollection(uri, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), Columns.POST_ID_COLUMN.name, sortOrder,
        new Function<Cursor, String>() {
          @Override
          public String apply(Cursor cursor) {
            // The lookup by name succeeds because getCollection's projection holds exactly this
            // column.
            return cursor.getString(cursor.getColumnIndex(Columns.POST_ID_COLUMN.name));
          }
        }
    );
    // Ids reach the cache in the query's sort order.
    return DotsDepend.postSummaryCache().get(postIds, null);
  }

  public void upsertPostResult(PostResult postResult, byte[] optProtoBytes) throws IOException {
    Post post = postResult.getPost();
    // The blob is written before the row; an IOException from the store propagates and the insert
    // is skipped.
    DotsDepend.blobStore().store(post.getAppId(), post.getPostId(), BlobStore.BlobType.POST_RESULT,
        postResult, optProtoBytes);
    ContentValues values = DatabaseConstants.Posts.toContentValues(postResult);
    contentResolver.insert(DotsContentUris.posts(), values);
  }

  /**
   * Returns the PostResult associated with the provided post id.
   */
  public PostResult getPostResult(String appId, String postId) {
    return (PostResult) DotsDepend.blobStore()
        .read(
            appId, postId, BlobStore.BlobType.POST_RESULT, PostResult.newBuilder());
  }

  private <T> List<T> getCollection(Uri uri, String selection, String[] selectionArgs,
      String resultColumn, String sortOrder, Function<Cursor, T> fn) {
    Cursor cursor = query(uri, selection, selectionArgs, sortOrder, resultColumn);
    // A null cursor or zero rows yields an immutable empty list, so callers must not add to the
    // result.
    List<T> result = Collections.emptyList();
    if (cursor != null && cursor.moveToFirst()) {
      // Capacity is the row count, but rows whose mapping returns null are dropped, so the list
      // may be shorter.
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
    String[] columns = {resultColumn};
    return contentResolver.query(uri, columns, selection, selectionArgs, sortOrder);
  }

  private void safeClose(Cursor c) {
    if (c != null) {
      c.close();
    }
  }
}
