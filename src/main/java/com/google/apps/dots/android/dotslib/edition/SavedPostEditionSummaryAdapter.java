/*
 * Lists posts flagged as saved for later, newest save first, and fills each loaded row with the
 * saved-post edition's app design and section from SavedPostCache. It also fills each row with a
 * post summary fetched under the "SavedPostEditionApp" app ID. The constructor builds the query
 * from makeContentQuery, then passes false to setLoadPostSummaries, and onLoadContentValues puts
 * its own summary into each row.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.protos.dots.DotsShared.PostSummary;

public class SavedPostEditionSummaryAdapter extends BasePostSummaryAdapter {

  public SavedPostEditionSummaryAdapter(Context context) {
    super(context);
    initQuery();
    setLoadPostSummaries(false);
  }

  @Override
  protected ContentQuery makeContentQuery() {
    SelectionBuilder selection = new SelectionBuilder()
        .whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
    return new ContentQuery(DatabaseConstants.Posts.contentUri(),
        getDefaultProjection(), selection.getSelection(),
        selection.getSelectionArgs(),
        Columns.SAVED_FOR_LATER_TIME_COLUMN + " DESC");
  }

  @Override
  public boolean isPostRead(int position) {
    // SavedPostEdition never shows any posts being already Read.
    return false;
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    super.onLoadContentValues(contentValues);

    // The base call runs first, so these keys and the summary below replace anything it put under
    // the same names.
    contentValues.put("_appDesign", SavedPostCache.getSavedPostEditionAppDesign(appContext));
    contentValues.put("_section", SavedPostCache.getSavedPostEditionSection(appContext));

    // Replace the PostSummary on the ContentValues with one we fetch with our special
    // appId.
    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    PostSummary postSummary = DotsDepend.postSummaryCache().get(postId, "SavedPostEditionApp");
    contentValues.put("_postSummary", postSummary);
  }
}
