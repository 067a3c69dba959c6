/*
 * Supplies post summaries from the app's preferred sections by building a posts query over the
 * section ids taken from the shared PreferredSectionAdapter for this app. An anonymous
 * DataSetObserver rebuilds the query whenever that adapter reports a change. It is registered only
 * while auto-querying, so startAutoQuery first re-checks the section list and the show-read-posts
 * preference for changes missed while stopped. When read posts are hidden the query keeps only
 * unread rows and the read flag leaves the equality fields. After loading, rows without a summary
 * take one from the post result cache, and filterResults reverses each section run whose section
 * asks for ascending order.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.List;

/**
 * Adapter that provides post summaries from the preferred sections of an app.
 */
public class LatestPostSummaryAdapter extends BasePostSummaryAdapter {

  /**
   * Row-equality fields used while read posts are shown, so a change in a post's read flag alone
   * counts as a changed row.
   */
  protected static final String[] EQUALITY_FIELDS_PLUS_READ = {
    Columns.POST_UPDATED_COLUMN.name, Columns.IS_READ_COLUMN.name, Columns.IS_POPULAR_COLUMN.name,
    Columns.IS_RECOMMENDED_COLUMN.name
  };

  /**
   * Row-equality fields used while read posts are hidden; the query then keeps only rows whose
   * read flag is "0", so the flag cannot differ between rows.
   */
  protected static final String[] EQUALITY_FIELDS = {
      Columns.POST_UPDATED_COLUMN.name, Columns.IS_POPULAR_COLUMN.name, Columns.IS_RECOMMENDED_COLUMN.name
  };

  private final String appId;
  private final PreferredSectionAdapter preferredSectionAdapter;
  private final LocalPreferences prefs;
  private final DataSetObserver preferredSectionObserver;
  /**
   * Inverse of the show-read-posts preference, sampled only in the constructor and in
   * startAutoQuery, so a preference change while auto-querying is not picked up until the next
   * start.
   */
  private boolean hideReadPosts;
  // List of section ids used to generate the query
  private List<String> sectionIds;

  public LatestPostSummaryAdapter(Context context, String appId) {
    super(context);
    this.appId = appId;
    // Any change to the preferred sections, including invalidation, rebuilds the query so its
    // section filter follows the user's choice.
    this.preferredSectionObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        initQuery();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    // One shared instance per app id; PreferredSectionAdapter.get requires the main thread, so
    // this constructor must run there too.
    this.preferredSectionAdapter = PreferredSectionAdapter.get(appId, context);
    prefs = DotsDepend.prefs();
    hideReadPosts = !prefs.getShowReadPosts();
    setLoadPostSummaries(false);
    // appId, preferredSectionAdapter and hideReadPosts, which makeContentQuery reads, are all set
    // before this call.
    initQuery();
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    // Acts only on the transition into auto-querying, so the observer is registered at most once
    // per start.
    if (!isAutoQuerying()) {
      // If we have not previously registered, make sure we're in sync with preferredSections
      boolean hideReadPostsNow = !prefs.getShowReadPosts();
      // For example, if the user turned off showing read posts or changed sections while stopped,
      // the stored flag or sectionIds list no longer matches and the query is rebuilt before
      // querying resumes.
      if (hideReadPosts != hideReadPostsNow
          || !Objects.equal(sectionIds, preferredSectionAdapter.getPreferredSectionIdList())) {
        hideReadPosts = hideReadPostsNow;
        initQuery();
      }
      // Paired with the unregister in stopAutoQuery so the observer is attached exactly while
      // auto-querying.
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    }
    return super.startAutoQuery();
  }

  @Override
  public BaseContentQueryAdapter stopAutoQuery() {
    if (isAutoQuerying()) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
    return super.stopAutoQuery();
  }

  @Override
  protected ContentQuery makeContentQuery() {
    // Stored so startAutoQuery can later compare it against the adapter's current list.
    sectionIds = preferredSectionAdapter.getPreferredSectionIdList();
    // With no preferred sections there is nothing to query, so a null query is returned.
    if (sectionIds.isEmpty()) {
      return null;
    }
    Uri uri = DatabaseConstants.Posts.getUriForApplication(appId);
    String[] projection = getDefaultProjection();

    SelectionBuilder select = new SelectionBuilder();
    select.whereIn(Columns.SECTION_ID_COLUMN, sectionIds);
    if (hideReadPosts) {
      select.whereEquals(Columns.IS_READ_COLUMN, "0");
    }
    // Section order comes first in the sort, so rows of the same section sit together as the runs
    // filterResults walks; the sort key orders rows within each section.
    String sortOrder = getSectionIdSortOrder(sectionIds) + ", ";
    sortOrder += getSortKeyOrder();
    return new ContentQuery(uri, projection, select.getSelection(), select.getSelectionArgs(),
        sortOrder);
  }

  @Override
  protected String[] equalityFields() {
    // The read flag only counts toward row equality when read posts are shown.
    return hideReadPosts ? EQUALITY_FIELDS : EQUALITY_FIELDS_PLUS_READ;
  }

  @Override
  protected String getAppIdForPostSummaryLoading() {
    return appId;
  }

  @Override
  public boolean hasQueriedOnce() {
    // The query depends on the section list, so it only counts as done when both this adapter and
    // the section adapter have queried once.
    return super.hasQueriedOnce() && preferredSectionAdapter.hasQueriedOnce();
  }
  
  @Override
  protected void onLoadContentValues(ExtendedContentValues values) {
    super.onLoadContentValues(values);
    // Check if the post is stored in the post result cache and add it here
    if (values.get("_postSummary") == null) {
      String postId = values.getAsString(Columns.POST_ID_COLUMN.name);
      DotsShared.PostResult postResult = DotsDepend.postResultCache().get(postId, "SavedPostEditionApp");
      if (postResult != null) {
        DotsShared.PostSummary summary = postResult.getPost().getSummary();
        values.put("_postSummary", summary);
      }
    }
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> results) {
    // Nothing to reorder with fewer than two rows, and rows for a null or fake app id are left as
    // loaded.
    if (results.size() > 1 && !ObjectId.isNullOrFakeAppId(appId)) {
      DotsShared.Section section;
      int sectionStartIndex = 0;
      section = (DotsShared.Section) results.get(0).get("_section");
      for (int i = 1; i < results.size(); i++) {
        DotsShared.Section newSection = (DotsShared.Section) results.get(i).get("_section");
        // Sections are compared by reference; for example sections A, A, B, B, A give runs [0,2),
        // [2,4) and [4,5), each checked separately.
        if (section != newSection) {
          reverseIfNeeded(results, section, sectionStartIndex, i);
          section = newSection;
          sectionStartIndex = i;
        }
      }
      // Last section
      reverseIfNeeded(results, section, sectionStartIndex, results.size());
    }
    return results;
  }

  /**
   * Reverses results[startIndex, endIndex) in place through a subList view, only when the
   * section's display options ask for ascending order; section must not be null.
   */
  public static void reverseIfNeeded(List<ExtendedContentValues> results, DotsShared.Section section,
                                     int startIndex, int endIndex) {
    if (section.hasDisplayOptions() &&
        section.getDisplayOptions().getDefaultSortDirection() ==
            DotsShared.Section.DisplayOptions.SortDirection.ASCENDING) {
      Collections.reverse(results.subList(startIndex, endIndex));
    }
  }

}
