/*
 * Feeds a view pager with home-screen pages built from a list of CategoryAndApp entries.
 * updateEditionCollection stores the entries and a category-to-app-id multimap, then rebuildPages
 * turns each entry into an edition page, the app grid, a category page or nothing, and notifies
 * the pager. Page objects are the pager's keys: instantiateItem creates a view for a page and
 * records it in viewMap, and destroyItem removes it. Page equality comes from adapterEquals, so a
 * rebuilt page finds the view of its earlier equal page and addPage updates that view in place.
 * Between resume and pause, a content observer on the editions table rebuilds the pages whenever
 * the table changes.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.view.DotsPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.widget.IconId;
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
 * Adapter for the Currents home screen view pager.
 */
public class CurrentsHomeStoryPagerAdapter extends DotsPagerAdapter {
  private static final Logd LOGD = Logd.get(CurrentsHomeStoryPagerAdapter.class);

  /**
   * Last size given to setSize, kept only so that an unchanged size skips a rebuild.
   */
  private int measuredWidth;
  private int measuredHeight;

  private final Context context;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Own copy of the last collection, compared against the next one in updateEditionCollection.
   */
  private final List<CategoryAndApp> categoryAndApps = Lists.newArrayList();
  private final ContentObserver editionObserver;
  /**
   * Category to app ids in input order, holding only entries that have an appSummary; starts empty
   * and is replaced by a new multimap on each collection change.
   */
  private ListMultimap<DotsCategory, String> categoryAppMap = ImmutableListMultimap.of();
  private List<Page> pages = Lists.newArrayList();
  /**
   * Keyed by Page equality, so any page adapter-equal to the one that was instantiated finds its
   * view.
   */
  private final Map<Page, CurrentsHomePageViewBase<?>> viewMap = Maps.newHashMap();
  /**
   * True only while rebuildPages is inside notifyDataSetChanged.
   */
  private boolean isUpdating;

  /**
   * Orders by String.compareTo on titles, which is case-sensitive, so "Zeta" sorts before "alpha";
   * every compared entry needs a non-null appSummary.
   */
  private static final Comparator<CategoryAndApp> ALPHABETICAL_APP_SORT = new Comparator<CategoryAndApp>() {
    @Override
    public int compare(CategoryAndApp o1, CategoryAndApp o2) {
      return o1.appSummary.getTitle().compareTo(o2.appSummary.getTitle());
    }
  };

  public CurrentsHomeStoryPagerAdapter(Context context) {
    this.context = context;
    // new Handler() binds to the constructing thread's Looper, so onChange and the rebuild it
    // starts run on that thread.
    editionObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        rebuildPages();
      }
    };
  }

  public void setSize(int measuredWidth, int measuredHeight) {
    // Both fields start at 0, so a first call with a 0x0 size returns here without building.
    if (this.measuredWidth == measuredWidth && this.measuredHeight == measuredHeight) {
      return;
    }
    this.measuredWidth = measuredWidth;
    this.measuredHeight = measuredHeight;
    rebuildPages();
  }

  /**
   * Is the collection of editions updating?
   */
  public boolean isUpdating() {
    return isUpdating;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // indexOf matches through equals, which is adapterEquals, so an old page object is found at
    // its rebuilt index.
    Page page = (Page) object;
    int pos = pages.indexOf(page);
    if (pos == -1) {
      // The page no longer exists.
      return POSITION_NONE;
    }
    // Force recreation if position changed (moved or inserted before).
    return (page.position == pos) ? POSITION_UNCHANGED : pos;
  }

  /**
   * Updates the pages once the collection of editions has changed.
   */
  public void updateEditionCollection(List<CategoryAndApp> categoryAndApps) {
    // Objects.equal compares the lists element by element, so an equal collection causes no
    // rebuild.
    if (!Objects.equal(categoryAndApps, this.categoryAndApps)) {
      this.categoryAndApps.clear();
      this.categoryAndApps.addAll(categoryAndApps);
      categoryAppMap = LinkedListMultimap.create();
      for (CategoryAndApp categoryAndApp : categoryAndApps) {
        // Entries without an appSummary are left out of the map and so never appear in category
        // pages.
        if (categoryAndApp.appSummary != null) {
          categoryAppMap.put(categoryAndApp.category, categoryAndApp.getAppId());
        }
      }
      rebuildPages();
    }
  }

  /**
   * Adds the page to the pager adapter and updates the corresponding view if it is managed by the
   * adapter (i.e. if the view currently exists and the page's data has changed).
   */
  private <T extends Page> void addPage(T page) {
    // Callers build the page with pages.size() as its position, so its stored position equals the
    // index it is appended at.
    pages.add(page);
    // A hit means the pager already shows a view for an adapter-equal page; that view keeps its
    // old key and gets the new data only if deepEquals reports a difference.
    CurrentsHomePageViewBase<?> view = viewMap.get(page);
    if (view != null) {
      @SuppressWarnings("unchecked")
      CurrentsHomePageViewBase<T> typesPageView = (CurrentsHomePageViewBase<T>) view;
      if (!page.deepEquals(typesPageView.getPage())) {
        typesPageView.updatePage(page);
      }
    }
  }

  /**
   * Builds new pages based on editions and updates the pager adapter.
   */
  private void rebuildPages() {
    // Build the pages
    pages.clear();

    // Grid contents: entries with an app id, without breaking stories, sorted by title; the same
    // list is handed to the AppGridPage built below.
    List<CategoryAndApp> userApps = Lists.newArrayList();
    for (CategoryAndApp categoryAndApp : categoryAndApps) {
      String appId = categoryAndApp.getAppId();
      // Breaking stories are not shown in the grid.
      if (appId != null && !LiveContentUtil.isBreakingStory(appId)) {
        userApps.add(categoryAndApp);
      }
    }
    // Sort alphabetically by title.
    Collections.sort(userApps, ALPHABETICAL_APP_SORT);

    // Pages follow the order of categoryAndApps, not the sorted grid order.
    for (CategoryAndApp categoryAndApp : categoryAndApps) {
      final String appId = categoryAndApp.getAppId();
      if (appId != null) {
        final DotsCategory category = categoryAndApp.category;
        // getIconAttachmentId below is read from appSummary, so an entry with an app id must also
        // carry a summary.
        EditionPostPage page = new EditionPostPage(pages.size(), category, appId);
        page.appSummary = categoryAndApp.appSummary;
        page.iconId =
            IconId.getAppIconId(appId, category, page.appSummary.getIconAttachmentId());
        page.title = categoryAndApp.getTitle(context);
        addPage(page);
      } else {
        // This is a non-edition page (Grid, category page, etc).
        getCategoryPage(categoryAndApp, userApps);
      }
    }
    // Lets code called back during the data-set change ask isUpdating whether the change came from
    // a rebuild.
    isUpdating = true;
    notifyDataSetChanged();
    isUpdating = false;
  }

  /**
   * Construct page for categories (home, grid, etc).
   */
  private void getCategoryPage(CategoryAndApp categoryAndApp, List<CategoryAndApp> userApps) {
    // ADD yields no page; SAVED and RECOMMENDED become edition pages under a fixed or looked-up
    // app id; ALL becomes the grid; any other category becomes a CategoryPage of that category's
    // app ids.
    switch (categoryAndApp.category) {
      case ALL:
        // Show the grid with all the apps.
        addPage(new AppGridPage(context, pages.size(), userApps));
        break;
      case ADD:
        break;
      case SAVED:
        addPage(makeFakeEditionPage(categoryAndApp, "SavedPostEditionApp"));
        break;
      case RECOMMENDED:
        addPage(makeFakeEditionPage(categoryAndApp,
            CurrentsDepend.liveContentUtil().getAppId(DotsCategory.RECOMMENDED)));
        break;
      default:
        addPage(new CategoryPage(pages.size(), context, categoryAndApp.category,
            categoryAppMap.get(categoryAndApp.category)));
        break;
    }
  }

  /**
   * Builds an edition page that has no real summary: it uses the default summary instance, the
   * Currents icon and the category's own title.
   */
  private EditionPostPage makeFakeEditionPage(
      CategoryAndApp categoryAndApp, String appId) {
    EditionPostPage page = new EditionPostPage(pages.size(), categoryAndApp.category, appId);
    page.appSummary = DotsShared.ApplicationSummary.getDefaultInstance();
    page.iconId = IconId.CURRENTS_ICON;
    page.title = context.getString(categoryAndApp.category.titleResource);
    return page;
  }

  @Override
  public Object instantiateItem(ViewGroup collection, int position) {
    // The Page itself is returned as the item key; when getView gives null, nothing is added or
    // recorded.
    Page page = pages.get(position);
    CurrentsHomePageViewBase<?> view = page.getView(context, categoryAppMap);
    if (view != null) {
      collection.addView(view);
      viewMap.put(page, view);
    }
    return page;
  }

  @Override
  public void destroyItem(ViewGroup collection, int position, Object object) {
    // The view is looked up by page equality, so the key passed in need not be the same object
    // that instantiateItem returned.
    Page page = (Page) object;
    CurrentsHomePageViewBase<?> view = viewMap.remove(page);
    if (view == null) {
      LOGD.e("Got a null view in destroyItem for page: %s", page);
    } else {
      // On the off chance that this is destroyed while active, force it to close.
      if (view.isActive()) {
        view.setActive(false);
        view.pause();
      }
      collection.removeView(view);
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    Page page = (Page) object;
    if (view instanceof CurrentsHomePageViewBase<?>) {
      CurrentsHomePageViewBase<?> pageView = ((CurrentsHomePageViewBase<?>) view);
      // A view belongs to the key when the page it displays is adapter-equal to it, not only when
      // it is the same object.
      return page.adapterEquals(pageView.getPage());
    }
    return false;
  }

  private boolean invalidPosition(int position) {
    return position < 0 || position >= pages.size();
  }

  /**
   * Null for an invalid position or for a page whose view is not instantiated.
   */
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    CurrentsHomePageViewBase<?> pageView = getPageView(position);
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
    } else {
      Page page = pages.get(position);
      return page instanceof EditionPostPage ? ((EditionPostPage) page).appId : null;
    }
  }

  /**
   * Any valid position maps to 0; an invalid one maps to -1.
   */
  public int getAppPage(int position) {
    return invalidPosition(position) ? -1 : 0;
  }

  public int findPage(DotsCategory category, String appId) {
    for (int i = 0; i < pages.size(); i++) {
      Page page = pages.get(i);
      boolean match = false;
      // With no app id, the first page of any type in the category matches, so findPage(SAVED,
      // null) returns the saved page's index; otherwise only an edition page with the same
      // category and app id matches.
      if (appId == null && page.category == category) {
        match = true;
      } else if (page instanceof EditionPostPage) {
        EditionPostPage posPage = (EditionPostPage) page;
        match = posPage.category == category && Objects.equal(appId, posPage.appId);
      }
      if (match) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Cancels pending async work, stops edition-change rebuilds and pauses every instantiated view;
   * resume undoes the last two.
   */
  public void pause() {
    asyncHelper.cancelAll();
    context.getContentResolver().unregisterContentObserver(editionObserver);
    for (CurrentsHomePageViewBase<?> view : viewMap.values()) {
      view.pause();
    }
  }

  public void resume() {
    // Passing true also reports changes to URIs below the editions URI.
    context.getContentResolver()
        .registerContentObserver(DatabaseConstants.Editions.contentUri(), true, editionObserver);
    for (CurrentsHomePageViewBase<?> view : viewMap.values()) {
      view.resume();
    }
  }

  /**
   * Deactivates active views without pausing or removing them.
   */
  public void close() {
    for (CurrentsHomePageViewBase<?> view : viewMap.values()) {
      if (view.isActive()) {
        view.setActive(false);
      }
    }
  }

  /**
   * Pages serve as "array indices" into the adapter.
   */
  public static abstract class Page {
    IconId iconId;
    String title;
    /**
     * Index in pages when the page was built; getItemPosition compares it with the current index.
     */
    final int position;
    DotsCategory category;

    public Page(int position, DotsCategory category) {
      this.position = position;
      this.category = category;
    }

    @Override
    public String toString() {
      return String.format("%s - %s", this.getClass().getSimpleName(), title);
    }

    @Override
    public boolean equals(Object obj) {
      // Equality is adapter identity; the three subclasses each supply a hashCode over the same
      // fields.
      return adapterEquals(obj);
    }

    /**
     * Identity for the pager: same kind, and for edition pages the same category and app id.
     */
    public abstract boolean adapterEquals(Object obj);

    /**
     * Identity plus content; addPage uses it to decide whether a view needs updating.
     */
    public abstract boolean deepEquals(Object obj);

    public abstract CurrentsHomePageViewBase<?> getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap);

    public abstract DotsShared.ApplicationSummary getAppSummary();
  }

  /**
   * An app page in the pager adapter.
   */
  public static class EditionPostPage extends Page {
    final String appId;
    DotsShared.ApplicationSummary appSummary;

    public EditionPostPage(int position, DotsCategory category, String appId) {
      super(position, category);
      this.appId = appId;
      // The checks run after assignment, so a null app id or category throws before the page is
      // used.
      Preconditions.checkNotNull(appId);
      Preconditions.checkNotNull(category);
    }

    @Override
    public String toString() {
      return String.format("EditionPostPage - title: %s, category: %s, appId: %s", title,
          category, appId);
    }

    @Override
    public boolean adapterEquals(Object obj) {
      if (obj instanceof EditionPostPage) {
        EditionPostPage posPage = (EditionPostPage) obj;
        return Objects.equal(posPage.category, category) && Objects.equal(posPage.appId, appId);
      }
      return false;
    }

    @Override
    public boolean deepEquals(Object obj) {
      return adapterEquals(obj);
    }

    @Override
    public int hashCode() {
      // Hashes the class and the two fields adapterEquals compares, which keeps viewMap lookups
      // consistent with equals.
      return Objects.hashCode(EditionPostPage.class, category, appId);
    }

    @Override
    public CurrentsHomePageView getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomePageView view = new CurrentsHomePageView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return appSummary;
    }
  }

  /**
   * A category page of apps in the pager adapter.
   */
  public static class CategoryPage extends Page {
    public final List<String> appIds;

    public CategoryPage(int position, Context context, DotsCategory category,
        Collection<String> appIds) {
      super(position, category);
      Preconditions.checkNotNull(category);
      // Prevent the "null" appId from being shown.
      this.appIds = Lists.newArrayList(Iterables.filter(appIds, new Predicate<String>() {
        @Override
        public boolean apply(String input) {
          return !ObjectId.isNullOrFakeAppId(input);
        }
      }));
      this.title = context.getResources().getString(category.titleResource);
      this.iconId = IconId.CURRENTS_ICON;
    }

    @Override
    public String toString() {
      return String.format("CategoryPage - title: %s, category: %s", title, category);
    }

    @Override
    public boolean adapterEquals(Object obj) {
      if (obj instanceof CategoryPage) {
        CategoryPage posPage = (CategoryPage) obj;
        return category == posPage.category;
      }
      return false;
    }

    @Override
    public boolean deepEquals(Object obj) {
      // Content is compared only by count: two same-category pages whose id lists have equal sizes
      // count as equal.
      return adapterEquals(obj) && appIds.size() == ((CategoryPage) obj).appIds.size();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(CategoryPage.class, category);
    }

    @Override
    public CurrentsHomeCategoryView getView(Context context,
        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomeCategoryView view = new CurrentsHomeCategoryView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }

  /**
   * A grid page of all the user's apps in the pager adapter.
   */
  public static class AppGridPage extends Page {
    public final List<CategoryAndApp> userApps;

    public AppGridPage(Context context, int pos, List<CategoryAndApp> userApps) {
      super(pos, DotsCategory.ALL);
      // Stores the given list as is.
      this.userApps = userApps;
      this.iconId = IconId.CURRENTS_ICON;
      this.title = context.getResources().getString(category.titleResource);
    }

    @Override
    public boolean adapterEquals(Object obj) {
      // Any two grid pages are equal, and hashCode is constant to match.
      return obj instanceof AppGridPage;
    }

    @Override
    public boolean deepEquals(Object obj) {
      return adapterEquals(obj) && userApps.size() == ((AppGridPage) obj).userApps.size();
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
      CurrentsHomeAppGridPageView view = new CurrentsHomeAppGridPageView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }
}
