/*
 * Lists an app's sections, with a table-of-contents entry first when the design has one, each
 * carrying a preferred flag derived from the app's stored blacklist column. get hands out one
 * shared instance per app id from a static map, created on the main thread with auto-querying
 * already started. After get finishes setting one up, starting or stopping auto-query fails the
 * isMutable check, and close always throws. Consumers read preferred ids or sections in row order,
 * setPreferredSections edits the flags in place and notifies, and observers are wrapped in
 * WeakDataSetObserver.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.WeakDataSetObserver;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ListAdapter that shows a list of checkable preferred sections of an app.
 */
public class PreferredSectionAdapter extends BaseContentQueryAdapter {
  /**
   * Keys of the synthetic per-row values built in filterResults.
   */
  public static final String SECTION_NAME_KEY = "_sectionName";
  public static final String IS_PREFERRED_KEY = "_preferred";
  public static final String SECTION_ID_KEY = "_sectionId";
  public static final String SECTION_KEY = "_section";

  /**
   * Rows compare equal when section name and preferred flag match.
   */
  protected static final String[] DEFAULT_EQUALITY_FIELDS = {
      SECTION_NAME_KEY, IS_PREFERRED_KEY
  };

  private String appId;
  /**
   * Set to false by get once setup is done; after that startAutoQuery and stopAutoQuery fail with
   * IllegalStateException.
   */
  private boolean isMutable = true;

  /**
   * Shared by all callers and not synchronized; get requires the main thread when it touches it.
   */
  private static final Map<String, PreferredSectionAdapter> adapterMap = Maps.newHashMap();

  /**
   * Returns a cached instance per app id, with auto-querying started.
   */
  public static PreferredSectionAdapter get(String appId, Context context) {
    Preconditions.checkNotNull(appId);
    // Besides thread rules for the adapter, this keeps all access to the plain HashMap on one
    // thread.
    Preconditions.checkState(AndroidUtil.isMainThread(context));
    PreferredSectionAdapter adapter = adapterMap.get(appId);
    if (adapter == null) {
      adapter = new PreferredSectionAdapter(context);
      // Must run before setAppId so that setAppId sees auto-querying and queries at once, and
      // before isMutable is cleared because startAutoQuery checks it.
      adapter.startAutoQuery();
      adapter.setAppId(appId);
      adapterMap.put(appId, adapter);
      adapter.isMutable = false;
    }
    return adapter;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Observers are held weakly through WeakDataSetObserver.
    super.registerDataSetObserver(new WeakDataSetObserver(observer));
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(new WeakDataSetObserver(observer));
  }

  /**
   * Drops all cached instances so later get calls build new ones; existing holders keep the
   * instances they already have.
   */
  public static void clearCache() {
    adapterMap.clear();
  }

  private PreferredSectionAdapter(Context context) {
    super(context);
  }

  public String getSectionId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(SECTION_ID_KEY);
  }

  public DotsShared.Section getSection(int position) {
    return !isPositionValid(position) ? null : (DotsShared.Section) getContentValues(position).get(SECTION_KEY);
  }

  public boolean isPreferred(int position) {
    // Out-of-range positions count as not preferred.
    return !isPositionValid(position) ? false : getContentValues(position).getAsBoolean(IS_PREFERRED_KEY);
  }

  /**
   * @return a newly allocated Set of all preferred section ids.
   */
  public Set<String> getPreferredSectionIdSet() {
    // Built in row order, so the table-of-contents id, when preferred, comes first.
    Set<String> result = Sets.newHashSet();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        result.add(getSectionId(i));
      }
    }
    return result;
  }

  /**
   * @return a newly allocated List of all preferred section ids.
   */
  public List<String> getPreferredSectionIdList() {
    List<String> result = Lists.newArrayList();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        result.add(getSectionId(i));
      }
    }
    return result;
  }

  /**
   * @return a newly allocated List of all preferred sections.
   */
  public List<DotsShared.Section> getPreferredSections() {
    List<DotsShared.Section> result = Lists.newArrayList();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        result.add(getSection(i));
      }
    }
    return result;
  }

  /**
   * Sets the preferred sections to the provided section ids. Notifies the dataset observers
   * if any section changed.
   */
  public void setPreferredSections(Set<String> sectionIds) {
    boolean preferredSectionChanged = false;
    for (int i = 0; i < getCount(); i++) {
      ExtendedContentValues values = getContentValues(i);
      // Rows whose id is absent from the set become non-preferred and ids with no row are ignored;
      // an empty set clears every flag, with no fallback like the one in filterResults.
      boolean isPreferred = sectionIds.contains(values.getAsString(SECTION_ID_KEY));
      if (isPreferred(i) != isPreferred) {
        values.put(IS_PREFERRED_KEY, isPreferred);
        preferredSectionChanged = true;
      }
    }

    // Observers are notified only when at least one flag actually changed.
    if (preferredSectionChanged) {
      notifyDataSetChanged();
    }
  }

  private PreferredSectionAdapter setAppId(String appId) {
    // Setting the same app id again does nothing and triggers no query.
    if (Objects.equal(this.appId, appId)) return this;
    this.appId = appId;
    initQuery();
    // Queries right away only if auto-querying is already on; get starts it first so this path
    // runs.
    if (isAutoQuerying()) {
      queryOnce();
    }
    return this;
  }

  protected void initQuery() {
    // Without an app id there is nothing to query, so a null query is set.
    if (appId == null) {
      setNullQuery();
      return;
    }
    Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
    String[] projection = {Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name};
    ContentQuery contentQuery = new ContentQuery(uri, projection, null, null, null);
    setQuery(contentQuery, SECTION_ID_KEY, 3);
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> results) {
    // Only the first row is read, and it holds the packed blacklist column for the app; an empty
    // result passes through unchanged.
    if (!results.isEmpty()) {
      String packedPreferredSections = results.get(0).getAsString(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);

      // Sections and their order come from the cached app design, not the query; SubscriptionUtil
      // turns the blacklist into the set of preferred section ids.
      DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
      List<DotsShared.Section> sections = ApplicationDesignUtil.getOrderedSections(appDesign);
      Set<String> preferredSectionIds = SubscriptionUtil.convertBlacklistToPreferredSections(
          appDesign, sections, packedPreferredSections);

      // The table of contents, if present, is put first.
      boolean hasToc = ApplicationDesignUtil.hasToc(appDesign);
      // Capacity is exact: one row per section plus one for the table of contents.
      List<ExtendedContentValues> newResults = Lists.newArrayListWithCapacity(
          hasToc ? sections.size() + 1 : sections.size());
      boolean isAnyPreferred = false;
      if (hasToc) {
        ExtendedContentValues cv = new ExtendedContentValues();
        // An empty or null design name for the table of contents falls back to the localized
        // default string.
        String tocName = appDesign.getApplication().getTocName();
        if (Strings.isNullOrEmpty(tocName)) {
          tocName = appContext.getString(R.string.table_of_contents);
        }
        // A synthetic section with id "toc" stands for the table of contents so it can be chosen
        // like any other section.
        DotsShared.Section section = DotsShared.Section.newBuilder()
            .setAppId(appId)
            .setName(tocName).setSectionId("toc")
            .build();
        cv.put(SECTION_KEY, section);
        cv.put(SECTION_NAME_KEY, tocName);
        cv.put(SECTION_ID_KEY, "toc");
        boolean preferred = preferredSectionIds.contains("toc");
        cv.put(IS_PREFERRED_KEY, preferred);
        isAnyPreferred |= preferred;
        newResults.add(cv);
      }

      for (DotsShared.Section section : sections) {
        String sectionId = section.getSectionId();
        ExtendedContentValues cv = new ExtendedContentValues();
        cv.put(SECTION_KEY, section);
        cv.put(SECTION_NAME_KEY, section.getName());
        cv.put(SECTION_ID_KEY, sectionId);
        boolean preferred = preferredSectionIds.contains(sectionId);
        cv.put(IS_PREFERRED_KEY, preferred);
        isAnyPreferred |= preferred;
        newResults.add(cv);
      }
      // When no section came out preferred every row is marked preferred; for example, a blacklist
      // covering all sections still leaves every section selected.
      if (!isAnyPreferred) {
        for (ExtendedContentValues cv : newResults) {
          cv.put(IS_PREFERRED_KEY, true);
        }
      }
      results = newResults;
    }
    return results;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CheckedTextView currentCheckedTextView = null;
    // A recycled view is reused only if it is a CheckedTextView; otherwise a new row is inflated.
    if (convertView instanceof CheckedTextView) {
      currentCheckedTextView = (CheckedTextView) convertView;
    }
    if (currentCheckedTextView == null) {
      currentCheckedTextView = (CheckedTextView) LayoutInflater.from(parent.getContext())
          .inflate(R.layout.preferred_section_row, null);
    }

    DotsShared.Section section = getSection(position);
    // The name is upper-cased with the default locale; a valid position is assumed, since
    // getSection returns null otherwise.
    currentCheckedTextView.setText(section.getName().toUpperCase());
    return currentCheckedTextView;
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    Preconditions.checkState(isMutable);
    return super.startAutoQuery();
  }

  @Override
  public BaseContentQueryAdapter stopAutoQuery() {
    Preconditions.checkState(isMutable);
    return super.stopAutoQuery();
  }

  /**
   * Shared instances live in the static cache and must never be closed, so this always throws.
   */
  @Override
  public void close() {
    throw new IllegalStateException();
  }
}
