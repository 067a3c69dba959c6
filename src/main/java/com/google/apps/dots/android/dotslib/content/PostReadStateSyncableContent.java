/*
 * Keeps each post's read or unread flag in the posts table through the syncable-content base
 * class, and turns the entries waiting to sync into PostReadState protos. A single change goes
 * through saveReadStateToPost and the base class's saveValue, where syncToServer decides whether
 * the row is marked dirty. getPostsReadStateToSync reads the pending entries back. A change for a
 * whole app skips that path and updates the table directly, setting the dirty flag and the save
 * time on every matching row.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ClientTimeUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.PostReadState;

import java.util.List;

/**
 * Provides access to the post read states, and the queue of posts whose read state has been
 * updated but not yet synced to the server.
 */
public class PostReadStateSyncableContent extends BaseSyncableContent {
  private static final Logd LOGD = Logd.get(PostReadStateSyncableContent.class);

  public PostReadStateSyncableContent(Context context) {
    // Column names go to the base class in this order: post id, read dirty flag, read saved time,
    // then the read flag as the single value column.
    super(context, DatabaseConstants.Posts.contentUri(), Columns.POST_ID_COLUMN.name, Columns.READ_DIRTY_COLUMN.name,
        Columns.IS_READ_SAVED_TIME_COLUMN.name, Columns.IS_READ_COLUMN.name);
  }

  @Override
  protected void requestSyncToServer() {
  }

  @Override
  protected ContentValues convertFromCursorToContentValues(Cursor cursor) {
    int isReadColumnIndex = cursor.getColumnIndex(Columns.IS_READ_COLUMN.name);

    ContentValues cv = new ContentValues();
    // Only a stored 1 counts as read, and 0 or any other integer gives false, which matches the 1
    // and 0 written by convertPostStates.
    cv.put(Columns.IS_READ_COLUMN.name, cursor.getInt(isReadColumnIndex) == 1);
    return cv;
  }

  @Override
  protected Uri getUpdateUri(String id) {
    return DatabaseConstants.Posts.getUriForPost(id);
  }

  public List<PostReadState> getPostsReadStateToSync() {
    List<SyncableEntry> toSync = getEntriesToSync();
    List<PostReadState> postsReadState = Lists.newArrayListWithCapacity(toSync.size());
    // Read once, so every entry's elapsed update time is measured against the same instant rather
    // than drifting as the loop runs.
    final long nowTime = System.currentTimeMillis();
    for (SyncableEntry post : toSync) {
      postsReadState.add(PostReadState.newBuilder()
          .setPostId(post.id)
          .setState(post.value.getAsBoolean(Columns.IS_READ_COLUMN.name) ? PostReadState.State.READ
              : PostReadState.State.UNREAD)
          .setUpdateTime(ClientTimeUtil.createElapsedTime(post.timeSaved, nowTime)).build());
    }
    return postsReadState;
  }

  /**
   * Saves a postRead state and marks it dirty only if syncToServer is true. Marks it as read if
   * isRead is true, marks it as unread otherwise.
   */
  public void saveReadStateToPost(String postId, boolean isRead, boolean syncToServer) {
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_READ_COLUMN.name, isRead);
    saveValue(postId, cv, syncToServer);
  }

  public void markAllPostsAsRead(Context context, final String appId, boolean executeAsync) {
    convertPostStates(context, appId, executeAsync, true);
  }

  public void markAllPostsAsUnread(Context context, final String appId, boolean executeAsync) {
    convertPostStates(context, appId, executeAsync, false);

  }

  private void convertPostStates(Context context, final String appId, boolean executeAsync,
      final boolean isPostRead) {
    // Throws IllegalArgumentException for a null or empty app id before anything is scheduled, so
    // a queued update never runs with a bad filter.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(appId));
    // The runnable keeps the application context rather than the caller's context, since it may
    // run later on the database write queue.
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.IS_READ_COLUMN.name, isPostRead ? 1 : 0);
        // Each matched row is marked dirty, with the current time as its save time, in the same
        // columns the constructor named as the dirty and saved-time columns.
        cv.put(Columns.READ_DIRTY_COLUMN.name, 1);
        cv.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, System.currentTimeMillis());
        // Every post row with this app id is updated in one call, whatever its current read state.
        SelectionBuilder selection = new SelectionBuilder().whereEquals(Columns.APP_ID_COLUMN, appId);
        int numUpdated = appContext.getContentResolver().update(DatabaseConstants.Posts.contentUri(),
            cv, selection.getSelection(), selection.getSelectionArgs());
        LOGD.i("Changed state for %d post", numUpdated);
      }
    };
    // With executeAsync the update is queued on the DATABASE_WRITE queue and this method returns
    // at once; otherwise the caller blocks until the update is done.
    if (executeAsync) {
      QueueTask.make(DotsAsyncTask.Queue.DATABASE_WRITE, runnable).execute();
    } else {
      runnable.run();
    }
  }
}
