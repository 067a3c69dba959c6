/*
 * Queries every post whose saved-for-later flag is "1" from the general posts content URI rather
 * than an application URI, using the default projection. Post summaries are not loaded by this
 * adapter, as set in its constructor.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared;

/**
 * PostEntryAdapter for posts in the saved posts section.
 */
public class SavedPostEditionSectionPostEntryAdapter extends SectionPostEntryAdapter {

  public SavedPostEditionSectionPostEntryAdapter(Context appContext, Supplier<DotsShared.Section> sectionSupplier) {
    super(appContext, sectionSupplier, false);
    setLoadPostSummaries(false);
  }

  @Override
  protected ContentQuery makeContentQuery() {
    Uri uri = DatabaseConstants.Posts.contentUri();
    SelectionBuilder select = new SelectionBuilder()
        .whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
    return new ContentQuery(uri, getDefaultProjection(), select.getSelection(),
        select.getSelectionArgs(), Columns.SAVED_FOR_LATER_TIME_COLUMN + " DESC");
  }
}
