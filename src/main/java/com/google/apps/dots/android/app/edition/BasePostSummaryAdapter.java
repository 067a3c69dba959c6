/*
 * Exposes post rows from a content query by position and adds cached objects to each loaded row.
 * onLoadContentValues attaches a post summary, the application design and the section under the
 * underscore keys. keepResult drops any row that lacks a title or any of those attached objects,
 * and the typed getters read the values back, returning null or false for invalid positions.
 * Subclasses supply the query through makeContentQuery, and initQuery installs it keyed on the
 * post id column.
 */
package com.google.apps.dots.android.app.edition;

import android.content.Context;

import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;

/**
 * An adapter managing collections of post summaries corresponding to all news posts in an edition.
 * This is the base class for use with collections of posts.
 */
public abstract class BasePostSummaryAdapter extends BaseContentQueryAdapter implements
    PostSummaryCollection {
  /**
   * Keys for values that are not columns; onLoadContentValues stores them in each row's
   * ExtendedContentValues next to the projected columns, and the getters here and
   * EditionTreeAdapter read them back with casts.
   */
  public static final String POST_SUMMARY_KEY = "_postSummary";
  public static final String APP_DESIGN_KEY = "_appDesign";
  public static final String SECTION_KEY = "_section";

  /**
   * Columns every row carries; getDefaultProjection returns this array, and subclasses may return
   * a different one.
   */
  private static final String[] DEFAULT_PROJECTION = {
      Columns.POST_ID_COLUMN.name,
      Columns.APP_ID_COLUMN.name,
      Columns.SECTION_ID_COLUMN.name,
      Columns.POST_EXTERNAL_CREATED_TIME.name,
      Columns.POST_UPDATED_COLUMN.name,
      Columns.POST_TITLE_COLUMN.name,
      Columns.IS_SAVED_FOR_LATER_COLUMN.name,
      Columns.IS_READ_COLUMN.name,
      Columns.IS_POPULAR_COLUMN.name,
      Columns.FEATURED_COLUMN.name,
      Columns.RENDERING_HINT_COLUMN.name,
      Columns.PRIMARY_IMAGE_ID_COLUMN.name,
      Columns.TRANSLATION_CODE_COLUMN.name,
  };

  /**
   * Returned by equalityFields, so the base class compares rows only on the post updated time and
   * translation code.
   */
  protected static final String[] DEFAULT_EQUALITY_FIELDS = new String[] {
      Columns.POST_UPDATED_COLUMN.name,
      Columns.TRANSLATION_CODE_COLUMN.name
      };

  /**
   * When false, onLoadContentValues fetches no summary and keepResult stops requiring one;
   * getPostSummary and preferedPost then see no summary for those rows.
   */
  private boolean loadPostSummaries = true;

  /**
   * Sets whether the adapter loads post summaries for its results.
   */
  protected void setLoadPostSummaries(boolean loadPostSummaries) {
    this.loadPostSummaries = loadPostSummaries;
  }

  /**
   * Passed as the second argument of every postSummaryCache.get call in onLoadContentValues;
   * subclasses override it to supply an app id for that lookup.
   */
  protected String getAppIdForPostSummaryLoading() {
    return null;
  }

  /**
   * Process-wide singletons, shared with every other user of these caches.
   */
  protected final PostSummaryCache postSummaryCache = PostSummaryCache.getSingleton();
  private final ApplicationDesignCache appDesignCache = ApplicationDesignCache.getSingleton();

  public BasePostSummaryAdapter(Context appContext) {
    super(appContext);
  }

  @Override
  public String getPostId(int position) {
    return !isPositionValid(position) ? null
        : getContentValues(position).getAsString(Columns.POST_ID_COLUMN.name);
  }

  public String getSectionId(int position) {
    return !isPositionValid(position) ? null
        : getContentValues(position).getAsString(Columns.SECTION_ID_COLUMN.name);
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    return !isPositionValid(position) ? null
        : (DotsShared.PostSummary) getContentValues(position).get(POST_SUMMARY_KEY);
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    return !isPositionValid(position) ? null
        : (DotsShared.ApplicationDesign) getContentValues(position).get(APP_DESIGN_KEY);
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return !isPositionValid(position) ? null
        : (DotsShared.Section) getContentValues(position).get(SECTION_KEY);
  }

  @Override
  public boolean isPostRead(int position) {
    // True only for a valid position whose read flag is above zero; a flag of 0 or an invalid
    // position gives false.
    return isPositionValid(position)
        && getContentValues(position).getAsInteger(Columns.IS_READ_COLUMN.name) > 0;
  }

  @Override
  public boolean isFeaturable(int position) {
    // Featurable only when the featured column is exactly 1; a value of 2 counts as not
    // featurable.
    return isPositionValid(position) ? getContentValues(position).getAsInteger(
        Columns.FEATURED_COLUMN.name) == 1 : false;
  }

  @Override
  public String getRenderHint(int position) {
    return !isPositionValid(position) ? null
        : getContentValues(position).getAsString(Columns.RENDERING_HINT_COLUMN.name);
  }

  @Override
  public String getPrimaryImageId(int position) {
    return !isPositionValid(position) ? null
        : getContentValues(position).getAsString(Columns.PRIMARY_IMAGE_ID_COLUMN.name);
  }

  @Override
  public String getTitle(int position) {
    return !isPositionValid(position) ? null
        : getContentValues(position).getAsString(Columns.POST_TITLE_COLUMN.name);
  }

  protected void initQuery() {
    // Rows are identified by post id, the same column getPostId reads.
    setQuery(makeContentQuery(), Columns.POST_ID_COLUMN);
  }

  protected abstract ContentQuery makeContentQuery();

  protected String[] getDefaultProjection() {
    return DEFAULT_PROJECTION;
  }

  protected String getCreatedTimeSortOrder() {
    // Newest external creation time first.
    return Columns.POST_EXTERNAL_CREATED_TIME.name + " DESC";
  }

  protected String getSectionIdSortOrder(Collection<String> sectionId) {
    // Builds an ordering that follows the given section ids, using SelectionBuilder.
    return SelectionBuilder.getSortByList(Columns.SECTION_ID_COLUMN.name, sectionId);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    // Read before the flag check because it is needed only for the summary lookup.
    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    if (loadPostSummaries) {
      DotsShared.PostSummary postSummary =
          postSummaryCache.get(postId, getAppIdForPostSummaryLoading());
      contentValues.put(POST_SUMMARY_KEY, postSummary);
    }

    // Load the application design.
    String appId = contentValues.getAsString(Columns.APP_ID_COLUMN.name);
    // The design and section are attached only when the row has an app id; without one, keepResult
    // later rejects the row for the missing design.
    if (appId != null) {
      DotsShared.ApplicationDesign appDesign = appDesignCache.get(appId);
      contentValues.put(APP_DESIGN_KEY, appDesign);

      // Load the section.
      String sectionId = contentValues.getAsString(Columns.SECTION_ID_COLUMN.name);
      if (sectionId != null) {
        // The section is resolved inside the design just loaded, so it depends on the cached
        // design for this app.
        DotsShared.Section section = ApplicationDesignUtil.getSection(appDesign, sectionId);
        contentValues.put(SECTION_KEY, section);
      }
    }
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    // Checks run in a fixed order: title, summary, design, section. Only the first missing value
    // is logged before the row is dropped.
    if (result.get(Columns.POST_TITLE_COLUMN.name) == null) {
      logd().e("Found a result with an empty title - postId: %s",
          result.get(Columns.POST_ID_COLUMN.name));
      return false;
    }
    // The summary is required only while loadPostSummaries is true.
    if (loadPostSummaries && result.get(POST_SUMMARY_KEY) == null) {
      logd().e("Found a result with an empty postSummary - postId: %s, title: %s",
          result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
      return false;
    }
    if (result.get(APP_DESIGN_KEY) == null) {
      logd().e("Found a result with an empty appDesign - postId: %s, title: %s",
          result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
      return false;
    }
    if (result.get(SECTION_KEY) == null) {
      logd().e("Found a result with an empty section - postId: %s, title: %s",
          result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
      return false;
    }
    return true;
  }

  /**
   * Compare two matching {@link ExtendedContentValues} and return the index of the one to keep
   * based on the corresponding PostSummary externalCreated field
   */
  protected static int preferedPost(int index1, ExtendedContentValues result1, int index2,
      ExtendedContentValues result2) {
    DotsShared.PostSummary post1 = (DotsShared.PostSummary) result1.get(POST_SUMMARY_KEY);
    DotsShared.PostSummary post2 = (DotsShared.PostSummary) result2.get(POST_SUMMARY_KEY);
    // A tie goes to index2. For example, times 200 and 100 keep index1, while 100 and 100 keep
    // index2. Both rows need a summary under POST_SUMMARY_KEY for this to work.
    return post1.getExternalCreated() > post2.getExternalCreated() ? index1 : index2;
  }

  /**
   * Filter this adapter's posts by given section id, or accept all if null.
   */
  public PostSummaryList filterBySectionId(String sectionIdString) {
    // 25 is only the starting capacity; the list grows as rows match.
    final List<ExtendedContentValues> filteredValues = Lists.newArrayListWithExpectedSize(25);
    for (int i = 0; i < getCount(); i++) {
      // A null filter keeps every row. With a non-null filter, rows whose section id is null never
      // match.
      if (sectionIdString == null || sectionIdString.equals(getSectionId(i))) {
        filteredValues.add(getContentValues(i));
      }
    }
    return new PostSummaryList(filteredValues);
  }
}
