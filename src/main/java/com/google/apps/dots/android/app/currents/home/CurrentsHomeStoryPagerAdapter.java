/*
 * Builds and serves the ordered home pages shown by a view pager: an app grid, category pages and
 * edition pages, each a Page subclass that creates its own view. rebuildPages turns the current
 * category-and-app list into a fresh pages list. It runs when a new edition collection arrives,
 * when the view size changes, or when the editions content observer fires. Rebuilt pages are
 * matched to already-created views through viewMap, whose keys compare by category and app id, so
 * existing views are updated in place instead of recreated. resume registers the content observer
 * and pause unregisters it, so callers are expected to pair the two.
 */
package com.google.apps.dots.android.app.currents.home;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.view.DotsPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter holding the ordered list of home pages: the app grid, category pages and edition
 * pages. Pages are rebuilt whenever the edition collection, the view size or the editions content
 * changes.
 */
public class CurrentsHomeStoryPagerAdapter extends DotsPagerAdapter {

  private final Context context;
  /**
   * Only cancelAll is called on it here, from pause.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Last accepted collection, in caller order; it is compared against new input so an unchanged
   * collection skips the rebuild.
   */
  private final List<CategoryAndApp> categoryAndApps = Lists.newArrayList();
  /**
   * Maps each category to its app ids, built only from entries that have a summary. It starts
   * empty so instantiateItem and category pages work before any collection arrives.
   */
  private ListMultimap<DotsCategory, String> categoryAppMap = ImmutableListMultimap.of();

  /**
   * Each page's index equals its position field, because every page is created with pages.size()
   * just before it is appended.
   */
  private List<Page> pages = Lists.newArrayList();
  private final ContentObserver editionObserver;

  // True while a dataset change is being notified.
  private boolean isUpdating;

  // Last measured view size.
  private int measuredWidth;
  private int measuredHeight;

  // Views of instantiated pages, keyed by page.
  private final Map<Page, CurrentsHomePageViewBase<?>> viewMap = Maps.newHashMap();

  /**
   * Orders by summary title with String.compareTo, which is case-sensitive, so for example "Zebra"
   * sorts before "apple".
   */
  private static final Comparator<CategoryAndApp> ALPHABETICAL_APP_SORT = new Comparator<CategoryAndApp>() {
    @Override
    public int compare(CategoryAndApp lhs, CategoryAndApp rhs) {
      return lhs.appSummary.getTitle().compareTo(rhs.appSummary.getTitle());
    }
  };

  public CurrentsHomeStoryPagerAdapter(Context context) {
    this.context = context;
    // Rebuild the pages whenever the editions content changes.
    editionObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        rebuildPages();
      }
    };
  }

  public void setSize(int width, int height) {
    // Pages are rebuilt when the view size changes.
    if (measuredWidth != width || measuredHeight != height) {
      measuredWidth = width;
      measuredHeight = height;
      rebuildPages();
    }
  }

  public boolean isUpdating() {
    return isUpdating;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  /**
   * The object is the Page returned by instantiateItem, and indexOf finds a rebuilt page equal to
   * it by adapterEquals. If that page sits at the index it was built with, -1 is returned. If it
   * moved, its new index is returned; e.g. a page built at 2 and now found at 3 gives 3. A page
   * with no match gives POSITION_NONE.
   */
  @Override
  public int getItemPosition(Object object) {
    Page page = (Page) object;
    int pos = pages.indexOf(page);
    if (pos != -1) {
      return page.position == pos ? -1 : pos;
    }
    return POSITION_NONE;
  }

  /**
   * Equality is by list contents, so passing an equal list does nothing. Entries without a summary
   * still feed the page loop but are left out of categoryAppMap.
   */
  public void updateEditionCollection(List<CategoryAndApp> newCategoryAndApps) {
    if (!Objects.equal(newCategoryAndApps, categoryAndApps)) {
      categoryAndApps.clear();
      categoryAndApps.addAll(newCategoryAndApps);

      // Keeps the insertion order of the apps within each category.
      categoryAppMap = LinkedListMultimap.create();
      for (CategoryAndApp categoryAndApp : newCategoryAndApps) {
        if (categoryAndApp.appSummary == null) {
          continue;
        }
        categoryAppMap.put(categoryAndApp.category, categoryAndApp.getAppId());
      }
      rebuildPages();
    }
  }

  /**
   * Appends the page, then looks up a view created for an equal earlier page. viewMap keys are old
   * Page objects, but equals and hashCode use category and app id, so the new page finds them. The
   * view is re-bound only when deepEquals reports a difference.
   */
  private <T extends Page> void addPage(T newPage) {
    pages.add(newPage);

    // Update the existing view only if the page changed.
    @SuppressWarnings("unchecked")
    CurrentsHomePageViewBase<T> viewPage = (CurrentsHomePageViewBase<T>) viewMap.get(newPage);
    if (viewPage != null) {
      if (!newPage.deepEquals(viewPage.getPage())) {
        viewPage.updatePage(newPage);
      }
    }
  }

  private void rebuildPages() {
    // Old pages are discarded, but their views stay in viewMap until destroyItem removes them.
    pages.clear();

    // Get user apps excluding breaking stories.
    List<CategoryAndApp> userApps = Lists.newArrayList();
    // The grid list skips entries with no appId (category entries) and breaking-story apps, then
    // sorts by title.
    for (CategoryAndApp categoryAndApp : categoryAndApps) {
      String appId = categoryAndApp.getAppId();
      if (appId != null && !LiveContentUtil.isBreakingStory(appId)) {
        userApps.add(categoryAndApp);
      }
    }
    Collections.sort(userApps, ALPHABETICAL_APP_SORT);

    // Pages follow the order of categoryAndApps, not the sorted grid order.
    for (CategoryAndApp categoryAndApp : categoryAndApps) {
      // Populate edition pages or category page.
      String appId = categoryAndApp.getAppId();
      if (appId == null) {
        getCategoryPage(categoryAndApp, userApps);
      } else {
        DotsCategory category = categoryAndApp.category;
        // pages.size() is the index this page is about to take.
        EditionPostPage newPage = new EditionPostPage(pages.size(), category, appId);
        newPage.appSummary = categoryAndApp.appSummary;
        // Reads the summary's icon attachment id, so an entry with an appId must carry a non-null
        // summary here.
        newPage.iconId = IconId.getAppIconId(
            appId, category, newPage.appSummary.getIconAttachmentId());
        newPage.title = categoryAndApp.getTitle(context);
        addPage(newPage);
      }
    }

    // isUpdating lets code reached from notifyDataSetChanged tell that a rebuild is being
    // published; it is false again once the call returns.
    isUpdating = true;
    notifyDataSetChanged();
    isUpdating = false;
  }

  /**
   * Adds the page for a CategoryAndApp without an appId.
   */
  private void getCategoryPage(CategoryAndApp categoryAndApp, List<CategoryAndApp> userApps) {
    // ALL yields the app grid and ADD yields no page. SAVED and RECOMMENDED yield edition pages
    // with default summaries. Every other category yields a CategoryPage over its app ids from
    // categoryAppMap.
    switch (categoryAndApp.category) {
      case ALL:
        addPage(new AppGridPage(context, pages.size(), userApps));
        break;
      case ADD:
        break;
      case SAVED:
        addPage(makeFakeEditionPage(categoryAndApp, "SavedPostEditionApp"));
        break;
      case RECOMMENDED:
        // If this lookup gives null, the EditionPostPage constructor throws NullPointerException.
        String appId = LiveContentUtil.getSingleton(context).getAppId(DotsCategory.RECOMMENDED);
        addPage(makeFakeEditionPage(categoryAndApp, appId));
        break;
      default:
        addPage(new CategoryPage(pages.size(), context, categoryAndApp.category,
            categoryAppMap.get(categoryAndApp.category)));
    }
  }

  /**
   * Builds an edition page for a category entry that has no summary of its own: a default
   * ApplicationSummary, the Currents icon and the category's title resource.
   */
  private EditionPostPage makeFakeEditionPage(CategoryAndApp categoryAndApp, String appId) {
    EditionPostPage editionPostPage = new EditionPostPage(pages.size(), categoryAndApp.category,
        appId);
    editionPostPage.appSummary = DotsShared.ApplicationSummary.getDefaultInstance();
    editionPostPage.iconId = IconId.CURRENTS_ICON;
    editionPostPage.title = context.getString(categoryAndApp.category.titleResource);
    return editionPostPage;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The Page itself is returned as the pager's key object; isViewFromObject and destroyItem
    // depend on that. A page whose getView gives null is still returned but gets no view.
    Page page = pages.get(position);
    CurrentsHomePageViewBase<?> view = page.getView(context, categoryAppMap);
    if (view != null) {
      container.addView(view);
      // Remember the view created for this page.
      viewMap.put(page, view);
    }
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Remove the page's view association.
    Page page = (Page) object;
    // Removal by key works because the object is the Page from instantiateItem. Active views are
    // deactivated and paused before they leave the container.
    CurrentsHomePageViewBase<?> pageView = viewMap.remove(page);
    if (pageView.isActive()) {
      pageView.setActive(false);
      pageView.pause();
    }
    container.removeView(pageView);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    Page page = (Page) object;
    if (view instanceof CurrentsHomePageViewBase<?>) {
      CurrentsHomePageViewBase<?> pageView = (CurrentsHomePageViewBase<?>) view;
      // Matches by adapterEquals, so a view still bound to an older Page with the same category
      // and app id counts as this page's view.
      return page.adapterEquals(pageView.getPage());
    }
    return false;
  }

  private boolean invalidPosition(int position) {
    // Valid range is 0 to size-1; with 5 pages, -1 and 5 are invalid.
    return position < 0 || position >= pages.size();
  }

  public DotsShared.ApplicationDesign getAppDesign(int position) {
    CurrentsHomePageViewBase<?> pageView = getPageView(position);
    // Null when the position is invalid or its page has no instantiated view.
    return pageView != null ? pageView.getAppDesign() : null;
  }

  @Override
  public String getPageTitle(int position) {
    return invalidPosition(position) ? null : pages.get(position).title;
  }

  @Override
  public IconId getPageIconId(int position) {
    return invalidPosition(position) ? IconId.CURRENTS_ICON : pages.get(position).iconId;
  }

  public CurrentsHomePageViewBase<?> getPageView(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    Page page = pages.get(position);
    // The lookup uses the Page's equals and hashCode, so a view stored under an earlier equal page
    // is found.
    return viewMap.get(page);
  }

  public DotsCategory getCategory(int position) {
    return invalidPosition(position) ? null : pages.get(position).category;
  }

  public DotsShared.ApplicationSummary getAppSummary(int position) {
    return invalidPosition(position) ? null : pages.get(position).getAppSummary();
  }

  public String getAppId(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    Page page = pages.get(position);
    String appId = null;
    // Only edition pages, including the saved and recommended ones, carry an app id; grid and
    // category pages give null.
    if (page instanceof EditionPostPage) {
      appId = ((EditionPostPage) page).appId;
    }
    return appId;
  }

  /**
   * Gives -1 for an invalid position and 0 for any valid one.
   */
  public int getAppPage(int position) {
    if (invalidPosition(position)) {
      return -1;
    }
    return 0;
  }

  /**
   * With a null appId, the first page of that category matches whatever its type. Otherwise only
   * an edition page with the same category and app id matches. E.g. findPage(SAVED, null) finds
   * the saved page, while findPage(SAVED, "x") matches only an edition page whose app id is x.
   * Returns -1 when nothing matches.
   */
  public int findPage(DotsCategory category, String appId) {
    for (int i = 0; i < pages.size(); i++) {
      Page page = pages.get(i);
      if (appId == null && page.category == category) {
        return i;
      } else if (page instanceof EditionPostPage) {
        EditionPostPage editionPage = (EditionPostPage) page;
        if (editionPage.category == category && Objects.equal(appId, editionPage.appId)) {
          return i;
        }
      }
    }
    return -1;
  }

  public void pause() {
    // Stop pending async work and the editions observer while paused.
    asyncHelper.cancelAll();
    context.getContentResolver().unregisterContentObserver(editionObserver);
    for (CurrentsHomePageViewBase<?> pageView : viewMap.values()) {
      pageView.pause();
    }
  }

  public void resume() {
    // Observe edition changes again.
    context.getContentResolver()
        .registerContentObserver(DatabaseConstants.Editions.CONTENT_URI, true, editionObserver);
    for (CurrentsHomePageViewBase<?> page : viewMap.values()) {
      page.resume();
    }
  }

  /**
   * Deactivates active views but, unlike destroyItem, neither pauses them nor removes them from
   * their container.
   */
  public void close() {
    for (CurrentsHomePageViewBase<?> viewPage : viewMap.values()) {
      if (viewPage.isActive()) {
        viewPage.setActive(false);
      }
    }
  }

  /**
   * Pages act as value keys: equals delegates to adapterEquals, and each subclass shown hashes the
   * same fields that comparison uses. HashMap lookups in viewMap and indexOf in getItemPosition
   * rely on that. position is fixed at construction and records the index the page was built at.
   */
  public abstract static class Page {

    final int position;
    DotsCategory category;
    IconId iconId;
    String title;

    public Page(int position, DotsCategory category) {
      this.position = position;
      this.category = category;
    }

    @Override
    public String toString() {
      return String.format("%s - %s", this.getClass().getSimpleName(), title);
    }

    @Override
    public boolean equals(Object o) {
      return adapterEquals(o);
    }

    /**
     * Determines whether two pages look similar to the Adapter. Views with different {@code adapterEquals} conditions will be created.
     */
    public abstract boolean adapterEquals(Object o);

    /**
     * Determines whether the views need to be re-bound after a dataset change.
     */
    public abstract boolean deepEquals(Object o);

    public abstract CurrentsHomePageViewBase<?> getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap);

    public abstract DotsShared.ApplicationSummary getAppSummary();
  }

  /**
   * Identified by category and app id only. deepEquals adds nothing, so a changed title or summary
   * for the same app does not trigger updatePage in addPage.
   */
  public static class EditionPostPage extends Page {

    final String appId;
    DotsShared.ApplicationSummary appSummary;

    public EditionPostPage(int position, DotsCategory category, String appId) {
      super(position, category);
      this.appId = appId;
      Preconditions.checkNotNull(appId);
      Preconditions.checkNotNull(category);
    }

    @Override
    public String toString() {
      return String.format("EditionPostPage - title: %s, category: %s, appId: %s", title, category,
          appId);
    }

    @Override
    public boolean adapterEquals(Object o) {
      if (o instanceof EditionPostPage) {
        EditionPostPage other = (EditionPostPage) o;
        return Objects.equal(other.category, category) && Objects.equal(other.appId, appId);
      }
      return false;
    }

    @Override
    public boolean deepEquals(Object o) {
      return adapterEquals(o);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(EditionPostPage.class, category, appId);
    }

    @Override
    public CurrentsHomePageView getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomePageView pageView = new CurrentsHomePageView(context);
      pageView.updatePage(this);
      return pageView;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return appSummary;
    }
  }

  public static class CategoryPage extends Page {
    public final List<String> appIds;

    public CategoryPage(int position, Context context, DotsCategory category,
        Collection<String> appIds) {
      super(position, category);

      Preconditions.checkNotNull(category);

      // Keeps only ids that ObjectId treats as neither null nor fake, so appIds can be shorter
      // than the category's list in categoryAppMap.
      this.appIds = Lists.newArrayList(Iterables.filter(appIds, new Predicate<String>() {
        @Override
        public boolean apply(String appId) {
          return !ObjectId.isNullOrFakeAppId(appId);
        }
      }));
      title = context.getResources().getString(category.titleResource);
      iconId = IconId.CURRENTS_ICON;
    }

    @Override
    public String toString() {
      return String.format("CategoryPage - title: %s, category: %s", title, category);
    }

    @Override
    public boolean adapterEquals(Object o) {
      if (o instanceof CategoryPage) {
        CategoryPage other = (CategoryPage) o;
        return category == other.category;
      }
      return false;
    }

    @Override
    public boolean deepEquals(Object o) {
      // Compares only the number of app ids: a category going from 3 to 4 apps is re-bound, but
      // swapping one app for another while staying at 3 is not.
      return adapterEquals(o) && appIds.size() == ((CategoryPage) o).appIds.size();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(CategoryPage.class, category);
    }

    @Override
    public CurrentsHomeCategoryView getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomeCategoryView pageView = new CurrentsHomeCategoryView(context);
      pageView.updatePage(this);
      return pageView;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }

  /**
   * Any two grid pages compare equal and hash alike, so a rebuilt grid page reuses the existing
   * grid view. userApps holds the list passed in, not a copy.
   */
  public static class AppGridPage extends Page {

    public final List<CategoryAndApp> userApps;

    public AppGridPage(Context context, int position, List<CategoryAndApp> appGridApps) {
      super(position, DotsCategory.ALL);
      userApps = appGridApps;
      iconId = IconId.CURRENTS_ICON;
      title = context.getResources().getString(category.titleResource);
    }

    @Override
    public boolean adapterEquals(Object o) {
      if (o instanceof AppGridPage) {
        return true;
      }
      return false;
    }

    @Override
    public boolean deepEquals(Object o) {
      // Re-binds only when the number of grid apps changes, e.g. from 5 to 6.
      return adapterEquals(o) && userApps.size() == ((AppGridPage) o).userApps.size();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(AppGridPage.class);
    }

    @Override
    public String toString() {
      return String.format("AppGridPage");
    }

    @Override
    public CurrentsHomeAppGridPageView getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomeAppGridPageView pageView = new CurrentsHomeAppGridPageView(context);
      pageView.updatePage(this);
      return pageView;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }
}
