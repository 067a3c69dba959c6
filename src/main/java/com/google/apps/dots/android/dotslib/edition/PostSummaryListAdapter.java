/*
 * Exposes an in-memory PostSummaryList through the post summary adapter interface, with no
 * database query. Until setPostSummaryList is called, the count is 0, lookups return null or
 * false, and hasQueriedOnce is false. Swapping the list takes effect at once, but observers are
 * notified later through a Handler.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

/**
 * An adapter that wraps a simple in-memory {@link PostSummaryList}.
 */
public class PostSummaryListAdapter extends BasePostSummaryAdapter {
  /**
   * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
   * that builds this adapter, and notifications run on that thread.
   */
  private final Handler handler = new Handler();

  private PostSummaryList postSummaryList = null;

  public PostSummaryListAdapter(Context appContext) {
    super(appContext);
  }

  /**
   * Sets a new PostSummaryList, and notifies observers of the dataset change. The change is
   * notified asynchronously through the handler.
   */
  public void setPostSummaryList(PostSummaryList postSummaryList) {
    // Null is rejected, so once a list is set the adapter never returns to the empty state and
    // hasQueriedOnce stays true.
    Preconditions.checkNotNull(postSummaryList);
    this.postSummaryList = postSummaryList;
    // Reads see the new list immediately, but observers hear of it only when the posted runnable
    // runs.
    handler.post(new Runnable() {
        @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }

  @Override
  public void close() {
    // Intentional no-op
  }

  @Override
  public int getCount() {
    return postSummaryList != null ? postSummaryList.getCount() : 0;
  }

  @Override
  public boolean hasQueriedOnce() {
    // Becomes true the first time a list is set.
    return postSummaryList != null;
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    return postSummaryList != null ? postSummaryList.getContentValues(position) : null;
  }

  @Override
  public String getPostId(int position) {
    return postSummaryList != null ? postSummaryList.getPostId(position) : null;
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    return postSummaryList != null ? postSummaryList.getPostSummary(position) : null;
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return postSummaryList != null ? postSummaryList.getSection(position) : null;
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    return postSummaryList != null ? postSummaryList.getAppDesign(position) : null;
  }

  @Override
  public boolean isPostRead(int position) {
    return postSummaryList != null ? postSummaryList.isPostRead(position) : false;
  }

  @Override
  public boolean isFeaturable(int position) {
    return postSummaryList != null ? postSummaryList.isFeaturable(position) : false;
  }

  @Override
  public long getItemId(int position) {
    // Item ids are a long hash of the post id, and 0 is returned before any list is set.
    return postSummaryList != null ? StringUtil.getLongHash(postSummaryList.getPostId(position)) : 0;
  }

  // No query; the data comes from the in-memory PostSummaryList.
  @Override
  protected ContentQuery makeContentQuery() {
    return null;
  }
}
