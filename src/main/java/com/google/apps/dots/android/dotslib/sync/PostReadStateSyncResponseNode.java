/*
 * Applies the server's post read states from a sync response to the local posts table, in one of
 * two modes. When the response names an app, it is taken as the full list of read posts for that
 * app. Listed posts are then marked read and every other post of the app unread, touching only
 * rows whose READ_DIRTY is 0. Otherwise each listed state is applied to its own post, but only
 * where the local read state was saved before the client time of the sync. The updates go through
 * one ContentOperations object, and onFinish executes them inside a provider transaction.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.util.List;

public class PostReadStateSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(PostReadStateSyncResponseNode.class);

  private final Context context;
  private final DotsSync.SyncRequestHeader.PostReadStateRequest request;
  private final ContentOperations operations;

  public PostReadStateSyncResponseNode(
      Context context,
      SyncResponseHandler parentIgnored,
      DotsSync.SyncRequestHeader.PostReadStateRequest request) {
    // The base class receives the request's own context string.
    super(parentIgnored, request.getContext());
    this.context = context.getApplicationContext();
    this.request = request;
    operations = new ContentOperations(context.getContentResolver());
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    DotsSync.SyncResponseHeader.PostReadStateResponse response = responseData.getPostReadStateResponse();
    // With no read-state response, nothing is queued and onFinish executes an empty set of
    // operations.
    if (response == null) {
      LOGD.w("Expected a PostIsReadResponse, didn't get one.");
    } else {
      List<String> readPostIds = Lists.newArrayList();
      // An absent or empty app id selects the per-post mode below.
      if (response.hasAppId() && !Strings.isNullOrEmpty(response.getAppId())) {
        // If the request was for all read states within an application.
        String appId = response.getAppId();
        // Read all post ids that are read.
        for (DotsShared.PostReadState postIsRead : response.getPostReadStateList()) {
          readPostIds.add(postIsRead.getPostId());
        }
        // Mark all posts read that are in the user's known read list.
        markAllReadPostsRead(readPostIds, response.getClientTimeOfSync());
        // Mark all posts unread that are not in the user's known read list.
        markAllUnreadPostsUnread(appId, readPostIds, response.getClientTimeOfSync());
      } else {
        // If the request was for a list of post is reads.
        for (DotsShared.PostReadState postIsRead : response.getPostReadStateList()) {
          processPostIsRead(postIsRead, response.getClientTimeOfSync());
        }
      }
    }
  }

  private void markAllReadPostsRead(List<String> readPostIds, long clientTimeOfSync) {
    // Only rows whose READ_DIRTY is 0 are matched. Each matched row also has its saved time and
    // dirty flag reset to 0.
    SelectionBuilder sb = new SelectionBuilder()
        .whereIn(Columns.POST_ID_COLUMN, readPostIds)
        .whereEquals(Columns.READ_DIRTY_COLUMN, "0");
    ContentValues values = new ContentValues();
    values.put(Columns.IS_READ_COLUMN.name, 1);
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);
    operations.update(
        DatabaseConstants.Posts.contentUri(),
        values,
        sb.getSelection(),
        sb.getSelectionArgs()
    );
  }

  private void markAllUnreadPostsUnread(String appId, List<String> readPostIds,
      long clientTimeOfSync) {
    // Example: the app has posts P1, P2 and P3 and the list is [P1]. P1 is set read by the method
    // above, and P2 and P3 are set unread here, each only if its READ_DIRTY is 0.
    SelectionBuilder sb = new SelectionBuilder()
        .whereEquals(Columns.APP_ID_COLUMN, appId)
        .whereNotIn(Columns.POST_ID_COLUMN, readPostIds)
        .whereEquals(Columns.READ_DIRTY_COLUMN, "0");
    ContentValues values = new ContentValues();
    values.put(Columns.IS_READ_COLUMN.name, 0);
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);
    operations.update(
        DatabaseConstants.Posts.contentUri(),
        values,
        sb.getSelection(),
        sb.getSelectionArgs()
    );
  }

  private void processPostIsRead(DotsShared.PostReadState postIsRead, long clientTimeOfSync) {
    // If we have updated the read state of a post since the last sync to the server, ignore
    // the post read state from the server because it's stale.
    SelectionBuilder sb = new SelectionBuilder()
        .whereLessThan(Columns.IS_READ_SAVED_TIME_COLUMN, clientTimeOfSync);
    ContentValues values = new ContentValues();
    // A state other than READ or UNREAD falls through the switch and is written as unread (0).
    int readState = 0;
    switch (postIsRead.getState()) {
      case READ:
        readState = 1;
        break;
      case UNREAD:
        readState = 0;
        break;
    }
    values.put(Columns.IS_READ_COLUMN.name, readState);
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);
    // Example: with clientTimeOfSync 1000, a row saved at 1500 does not match the selection, so
    // the local state stays. A row whose saved time was reset to 0 is overwritten.
    Uri uri = DatabaseConstants.Posts.getUriForPost(postIsRead.getPostId());
    operations.update(
        uri,
        values,
        sb.getSelection(),
        sb.getSelectionArgs()
    );
  }

  @Override
  protected void onFinish() {
    // execute() runs the updates queued by the methods above, and the provider transaction around
    // it applies them together.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    DotsContentProvider.commitTransaction(context);
  }
}
