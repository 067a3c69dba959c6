/*
 * Lists the posts saved for later, newest save first, and supplies each row with the data a paged
 * view needs to draw it. The query matches rows whose saved-for-later column equals "1" and sorts
 * them by save time. As each row loads, the saved-post application design and section from
 * SavedPostCache are attached, along with the post summary from the summary cache. Read state is
 * never reported for these entries.
 */
package com.google.apps.dots.android.app.edition;

import android.content.Context;

import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.protos.dots.DotsShared;

/**
 * Adapter that is backed by the post and summary caches to feed the paged view.
 * This is pointed at the posts saved for later.
 */
public class SavedPostEditionSummaryAdapter extends BasePostSummaryAdapter {

  public SavedPostEditionSummaryAdapter(Context context) {
    super(context);
    initQuery();
    setLoadPostSummaries(false);
  }

  @Override
  protected ContentQuery makeContentQuery() {
    // Only rows flagged "1" match, and DESC on the save time puts the most recently saved post at
    // position 0.
    SelectionBuilder sBuilder = new SelectionBuilder()
        .whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
    return new ContentQuery(DatabaseConstants.Posts.CONTENT_URI, getDefaultProjection(), sBuilder.getSelection(),
        sBuilder.getSelectionArgs(), Columns.SAVED_FOR_LATER_TIME_COLUMN + " DESC");
  }

  @Override
  public boolean isPostRead(int position) {
    // Saved posts always report unread, whatever their stored state.
    return false;
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    // The base values load first, so the post id read below is already present.
    super.onLoadContentValues(contentValues);
    contentValues.put("_appDesign", SavedPostCache.getSavedPostEditionAppDesign(appContext));
    contentValues.put("_section", SavedPostCache.getSavedPostEditionSection(appContext));
    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    // A post id missing from the cache gives a null "_postSummary", which the widgets downstream
    // treat as a post with no summary.
    DotsShared.PostSummary postSummary = postSummaryCache.get(postId,
        "SavedPostEditionApp");
    contentValues.put("_postSummary", postSummary);
  }
}
