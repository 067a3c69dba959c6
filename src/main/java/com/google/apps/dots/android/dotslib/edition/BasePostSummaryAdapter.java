/*
 * Turns rows of a post query into list entries with typed getters per position.
 * onLoadContentValues adds to each row a post summary, an app design and a section, all taken from
 * caches and stored under the underscore keys. keepResult rejects rows whose title, or whose
 * looked-up objects, are missing. Subclasses supply the query through makeContentQuery, which
 * initQuery installs together with the post id column. filterBySectionId copies the rows of one
 * section into a PostSummaryList.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;

public abstract class BasePostSummaryAdapter extends BaseContentQueryAdapter implements PostSummaryCollection {
  /**
   * Extra keys under which onLoadContentValues stores looked-up objects in each row's content
   * values; keepResult and the getters read them back by these names.
   */
  public static final String POST_SUMMARY_KEY = "_postSummary";
  public static final String APP_DESIGN_KEY = "_appDesign";
  public static final String SECTION_KEY = "_section";
  public static final String POST_RESULT_KEY = "_postResult";

  /**
   * When false, no post summary is looked up or stored and keepResult skips its post-summary
   * checks, so getPostSummary returns null for every row.
   */
  private boolean loadPostSummaries = true;
  private static final String[] DEFAULT_PROJECTION = {
    Columns.POST_ID_COLUMN.name, Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name,
    Columns.POST_EXTERNAL_CREATED_TIME.name, Columns.POST_UPDATED_COLUMN.name, Columns.POST_TITLE_COLUMN.name,
    Columns.IS_SAVED_FOR_LATER_COLUMN.name, Columns.IS_READ_COLUMN.name, Columns.IS_POPULAR_COLUMN.name,
    Columns.IS_RECOMMENDED_COLUMN.name, Columns.FEATURED_COLUMN.name, Columns.RENDERING_HINT_COLUMN.name,
    Columns.PRIMARY_IMAGE_ID_COLUMN.name,
    Columns.TRANSLATION_CODE_COLUMN.name,
    Columns.NUM_AUDIO_COLUMN.name
  };

  protected static final String[] DEFAULT_EQUALITY_FIELDS = {
      // Field names for comparing results
      Columns.POST_UPDATED_COLUMN.name,
      Columns.TRANSLATION_CODE_COLUMN.name
  };

  public BasePostSummaryAdapter(Context appContext) {
    super(appContext);
  }

  protected void setLoadPostSummaries(boolean load) {
    loadPostSummaries = load;
  }

  /**
   * App id handed to the post-summary cache lookup; null here, and subclasses may override it.
   */
  protected String getAppIdForPostSummaryLoading() {
    return null;
  }

  @Override
  public String getPostId(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsString(Columns.POST_ID_COLUMN.name) : null;
  }

  public String getSectionId(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsString(Columns.SECTION_ID_COLUMN.name) : null;
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    return isPositionValid(position) ?
        (DotsShared.PostSummary) getContentValues(position).get(POST_SUMMARY_KEY) : null;
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    return isPositionValid(position) ?
        (DotsShared.ApplicationDesign) getContentValues(position).get(APP_DESIGN_KEY) :
        null;
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return isPositionValid(position) ? (DotsShared.Section) getContentValues(position).get(
        SECTION_KEY) : null;
  }

  @Override
  public boolean isPostRead(int position) {
    // Any positive value counts as read, whereas isFeaturable below needs the featured column to
    // equal exactly 1.
    return isPositionValid(position) ?
        getContentValues(position).getAsInteger(Columns.IS_READ_COLUMN.name) > 0 : false;
  }

  @Override
  public boolean isFeaturable(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsInteger(Columns.FEATURED_COLUMN.name) == 1 : false;
  }

  @Override
  public String getRenderHint(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsString(Columns.RENDERING_HINT_COLUMN.name) : null;
  }

  @Override
  public String getPrimaryImageId(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsString(Columns.PRIMARY_IMAGE_ID_COLUMN.name) : null;
  }

  @Override
  public String getTitle(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsString(Columns.POST_TITLE_COLUMN.name) : null;
  }

  public int getAudioCount(int position) {
    return isPositionValid(position) ?
        getContentValues(position).getAsInteger(Columns.NUM_AUDIO_COLUMN.name) : 0;
  }

  protected void initQuery() {
    setQuery(makeContentQuery(), Columns.POST_ID_COLUMN);
  }

  protected String[] getDefaultProjection() {
    return DEFAULT_PROJECTION;
  }

  protected String getSortKeyOrder() {
    // Orders rows by the sort column, highest value first.
    return Columns.SORT_COLUMN.name + " DESC";
  }

  /**
   * Builds an ordering on the section id column that follows the given collection of ids, via
   * SelectionBuilder.getSortByList.
   */
  protected String getSectionIdSortOrder(Collection<String> sectionIds) {
    return SelectionBuilder.getSortByList(Columns.SECTION_ID_COLUMN.name, sectionIds);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    if (loadPostSummaries) {
      DotsShared.PostSummary postSummary =
          DotsDepend.postSummaryCache().get(postId, getAppIdForPostSummaryLoading());
      contentValues.put(POST_SUMMARY_KEY, postSummary);
    }

    String appId = contentValues.getAsString(Columns.APP_ID_COLUMN.name);
    // Rows without an app id get neither design nor section, so keepResult drops them.
    if (appId != null) {
      DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(
          appId);
      contentValues.put(APP_DESIGN_KEY, appDesign);

      String sectionId = contentValues.getAsString(Columns.SECTION_ID_COLUMN.name);
      if (sectionId != null) {
        // The section is resolved from the design fetched just above, so it depends on that
        // lookup.
        DotsShared.Section section = ApplicationDesignUtil.getSection(appDesign, sectionId);
        contentValues.put(SECTION_KEY, section);
      }
    }
  }

  protected abstract ContentQuery makeContentQuery();

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    // Each check runs only while keep is still true, so a rejected row logs exactly one error,
    // naming the first missing piece found.
    boolean keep = true;
    if (result.get(Columns.POST_TITLE_COLUMN.name) == null) {
      keep = false;
      logd().e("Found a result with an empty title - postId: %s", result.get(Columns.POST_ID_COLUMN.name));
    } else if (loadPostSummaries) {
      DotsShared.PostSummary postSummary = (DotsShared.PostSummary) result.get(POST_SUMMARY_KEY);
      if (postSummary == null) {
        keep = false;
        logd().e("Found a result with an empty postSummary - postId: %s, title: %s",
            result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
      } else if (Strings.isNullOrEmpty(postSummary.getPostId())) {
        keep = false;
        logd().e("Found a result with a PostSummary with an empty postId - postId: %s, " +
            "title: %s", result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
      }
    }
    if (keep && result.get(APP_DESIGN_KEY) == null) {
      keep = false;
      logd().e("Found a result with an empty appDesign - postId: %s, title: %s",
          result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
    }
    if (keep && result.get(SECTION_KEY) == null) {
      keep = false;
      logd().e("Found a result with an empty section - postId: %s, title: %s",
          result.get(Columns.POST_ID_COLUMN.name), result.get(Columns.POST_TITLE_COLUMN.name));
    }
    return keep;
  }

  /**
   * Function to determine the preferred post when 2 posts have the same POST_ID
   * @param position1 - The first position in question
   * @param values1 - The content values of the first position
   * @param position2 - The second position in question
   * @param values2 - The content values of the second position
   * @return The position of the post created later; position2 if both were created at the same time
   */
  protected static int preferedPost(int position1, ExtendedContentValues values1, int position2,
                                    ExtendedContentValues values2) {
    DotsShared.PostSummary post1 = (DotsShared.PostSummary) values1.get(POST_SUMMARY_KEY);
    DotsShared.PostSummary post2 = (DotsShared.PostSummary) values2.get(POST_SUMMARY_KEY);
    // Both rows must carry a post summary, since each is cast and read without a null check; for
    // example, created times 300 and 200 return position1.
    return post1.getExternalCreated() <= post2.getExternalCreated() ? position2 : position1;
  }

  public PostSummaryList filterBySectionId(String sectionId) {
    // 25 is only a sizing hint; the list grows past it.
    List<ExtendedContentValues> filteredValues = Lists.newArrayListWithExpectedSize(25);
    for (int i = 0; i < getCount(); i++) {
      // A null section id keeps every row, so the result is a copy of all loaded rows.
      if (sectionId == null || sectionId.equals(getSectionId(i))) {
        filteredValues.add(getContentValues(i));
      }
    }
    return new PostSummaryList(filteredValues);
  }
}
