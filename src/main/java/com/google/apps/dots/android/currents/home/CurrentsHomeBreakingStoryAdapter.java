/*
 * Loads the breaking-story rows from SubscriptionUtil's query, projecting their category and sync
 * state. Rows are keyed by category, so hasBreakingStory is a lookup on the loaded values.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

public class CurrentsHomeBreakingStoryAdapter extends BaseContentQueryAdapter {
  private static final String[] DEFAULT_PROJECTION = {
    Columns.BREAKING_STORY_CATEGORY_COLUMN.name,
    Columns.SYNC_STATE_COLUMN.name,
  };
  /**
   * The same array serves as the projection and the equality fields, so a change in either column
   * counts as a change.
   */
  protected static final String[] DEFAULT_EQUALITY_FIELDS = DEFAULT_PROJECTION;

  public CurrentsHomeBreakingStoryAdapter(Context context) {
    super(context);
    setupQuery();
  }

  protected void setupQuery() {
    // The category column is set as the primary column that containsPrimaryValue matches against.
    setQuery(SubscriptionUtil.getBreakingStoryContentQuery(false, DEFAULT_PROJECTION),
        Columns.BREAKING_STORY_CATEGORY_COLUMN);
  }

  public boolean hasBreakingStory(DotsCategory category) {
    // Matches the enum constant's name, so the stored category values must be those names.
    return containsPrimaryValue(category.name());
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }
}
