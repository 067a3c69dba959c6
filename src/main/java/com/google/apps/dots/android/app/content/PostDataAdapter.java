/*
 * Loads one post by id: changing the id swaps in a query on the posts table, and when that cursor
 * is ready on the background thread the post's PostResult blob is read and its section's form is
 * looked up from the design cache. getPost and getForm ignore their position argument and return
 * these cached values.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * Maintains post data from PostResult blob for the current post
 */
public class PostDataAdapter extends BaseQueryAdapter {
  private final BlobStore blobStore = DotsDepend.getInstance(BlobStore.class);

  private String currentPostId;
  private DotsShared.PostResult currentPostResult;
  private String currentAppId;
  private DotsShared.Form currentForm;

  public PostDataAdapter(Context context) {
    super(context, null, Priority.ASYNC_LOW);
  }

  public String getPostId() {
    return currentPostId;
  }

  protected ContentQuery createQuery() {
    ContentQuery query = null;
    if (currentPostId != null) {
      String[] params = {
        currentPostId
      };
      String sqlQuery = "SELECT _id, sectionId FROM posts WHERE (postId == ?)";
      query = new ContentQuery(sqlQuery, params, null);
    }
    return query;
  }

  public DotsShared.Form getForm(int position) {
    return currentForm;
  }

  public DotsShared.PostResult getPost(int position) {
    return currentPostResult;
  }

  /**
   * Only a changed post id reloads; a new appId with the same postId is ignored, and a null postId
   * gives a null query, which loads nothing.
   */
  public void setIds(String appId, String postId) {
    boolean samePostId = Objects.equal(currentPostId, postId);
    if (!samePostId) {
      currentPostId = postId;
      currentAppId = appId;
      changeQuery(createQuery());
    }
  }

  @Override
  protected void onCursorReady(Cursor cursor) {
    currentPostResult = (DotsShared.PostResult) blobStore.read(currentAppId, currentPostId,
        BlobStore.BlobType.POST_RESULT, DotsShared.PostResult.newBuilder());
    if (currentPostResult != null) {
      String sectionId = currentPostResult.getPost().getSectionId();
      currentForm = ApplicationDesignCache.getSingleton().getFormForSection(currentAppId,
          sectionId);
    } else {
      // A missing blob also clears the form, so a form from an earlier post is not kept.
      currentForm = null;
    }
  }
}
