/*
 * Turns an edition's post summaries into the rows of a home list: an optional table-of-contents
 * row, then per section an optional header row and rows of tiles laid out by a tabloid layout,
 * then a footer. When there is nothing to show yet, or no posts at all, the list has a single
 * loading or message row instead. Observers on the post adapter and on the preferred-section
 * adapter call rebuild, which recomputes the Group array and the post position maps and then
 * notifies the list. Every position lookup walks the groups, subtracting each group's row count
 * plus its header. Toc, header and tile views are kept in a position-keyed cache: precacheViews
 * fills it around the visible range on delayed callbacks, and rebuild and close empty it.
 */
package com.google.apps.dots.android.currents.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.util.CurrentsNavigator;
import com.google.apps.dots.android.currents.widget.SplashImageTileView;
import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.currents.widget.TileViewBase;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.HtmlWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.SimpleDotsWidgetStatusListener;
import com.google.apps.dots.android.dotslib.widget.TemplateHeaderWidget;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinitions;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.TocSplashType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter whose positions come from the rebuilt groups. Callers bind an edition with
 * updatePostAdapter and pair open with close around the visible lifetime.
 */
public class PostTileAdapter extends BaseAdapter {
  private static final Logd LOGD = Logd.get(PostTileAdapter.class);

  /**
   * Row kinds 0 to 5, matching getViewTypeCount. Only header, loading, message and footer rows are
   * reported to the list for recycling. Tile and toc rows are hidden from recycling.
   */
  private static final int TOC_ROW = 2;
  private static final int TILE_ROW = 1;
  public static final int HEADER_ROW = 0;
  private static final int LOADING_ROW = 3;
  private static final int MESSAGE_ROW = 4;
  private static final int FOOTER_ROW = 5;

  /**
   * Tags passed to WidgetUtil.checkConvertViewTag. They decide whether a recycled convertView can
   * be reused for a given row kind.
   */
  private static final String LOADING_VIEW_TAG = "l";
  private static final String MESSAGE_VIEW_TAG = "m";
  private static final String HEADER_VIEW_TAG = "h";
  private static final String FOOTER_VIEW_TAG = "f";

  /**
   * LOADING and OFFLINE hold before all queries have finished, EMPTY when the post adapter has no
   * posts, and POSTS otherwise. Only POSTS shows groups; every other mode has exactly one row.
   */
  private enum Mode {
    LOADING,
    EMPTY,
    OFFLINE,
    POSTS
  }
  private final Context context;
  private String appId;
  private BasePostSummaryAdapter postAdapter;
  private final RelDate relDate;
  private final CurrentsNavigator navigator;
  private String emptyMessage;
  private String offlineMessage;
  private final AndroidUtil util;
  private final ColorHelper color;

  /**
   * Holds the delayed precache runnables; clearCache and each new precacheViews call cancel them.
   */
  private final AsyncHelper cacheWarmupAsyncHelper = new AsyncHelper();
  /**
   * Post-data warm-up for the most recently built tile row. getTilePage cancels it before starting
   * new work, and close cancels it too.
   */
  private final AsyncHelper tileWarmupAsyncHelper = new AsyncHelper();
  /**
   * Handed to every tile created in makeTileView; close cancels whatever the tiles queued on it.
   */
  private final AsyncHelper tileCreationAsyncHelper = new AsyncHelper();

  /**
   * Fixed at construction. It chooses the tabloid layouts and how tall the toc splash is.
   */
  private final boolean isPortrait;

  /**
   * Keyed by adapter position. Entries are added only through retainCachedView and removed only
   * through disposeOfCachedView, so image loading and HtmlWidget teardown are always switched in
   * pairs.
   */
  private final SparseArray<View> cachedViews = new SparseArray<>();
  /**
   * Reused by isPostClipped so it does not allocate a Rect on each call.
   */
  private Rect tmpRect = new Rect();

  /**
   * Order matters: rebuildTiles consumes it front to back to place sections that have no posts.
   * The entry "toc" switches the table of contents on.
   */
  private List<String> preferredSectionIds = Lists.newArrayList();

  private final DataSetObserver postObserver;
  private final DataSetObserver preferredSectionObserver;
  private PreferredSectionAdapter preferredSectionAdapter;
  /**
   * Starts true, so a toc is shown until the preferred-section list arrives and says otherwise.
   */
  private Boolean showToc = true;

  private Mode mode = Mode.LOADING;

  /**
   * The dependencies are fetched once here. open() registers nothing at this point because no
   * preferred-section adapter exists yet. rebuild() then leaves the adapter in LOADING or OFFLINE,
   * since no post adapter is bound.
   */
  public PostTileAdapter(Context context) {
    this.context = context;
    relDate = DotsDepend.relDate();
    navigator = CurrentsDepend.currentsNavigator();
    util = DotsDepend.util();
    color = DotsDepend.colorHelper();
    isPortrait = AndroidUtil.getOrientation(context) == Orientation.PORTRAIT;

    // Any change or invalidation of the posts recomputes the groups before notifying, so the list
    // never reads positions built from the old data.
    postObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        rebuild();
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };

    // Dereferences preferredSectionAdapter, so it is only ever registered after that adapter is
    // set. It replaces the id list, derives showToc from whether "toc" is present, then rebuilds
    // and notifies.
    preferredSectionObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        preferredSectionIds = preferredSectionAdapter.getPreferredSectionIdList();
        showToc = preferredSectionIds.contains("toc");
        rebuild();
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };

    open();
    rebuild();
  }

  /** Should be called when the view is ready to resume */
  public void open() {
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    }
  }

  /** Should be called when the view is stopped */
  public void close() {
    tileWarmupAsyncHelper.cancelAll();
    tileCreationAsyncHelper.cancelAll();
    clearCache();

    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
  }

  /**
   * Until the preferred-section adapter has queried once, every section counts as preferred.
   * updatePostAdapter must have run first, because the adapter is dereferenced here.
   */
  public boolean isPreferredSection(String sectionId) {
    return preferredSectionIds.contains(sectionId) || !preferredSectionAdapter.hasQueriedOnce();
  }

  /**
   * Returns the field itself. The observer swaps in a new list on each change rather than editing
   * this one.
   */
  public List<String> getPreferredSections() {
    return preferredSectionIds;
  }

  /**
   * Moves the post observer from the old adapter to the new one, which may be null. It then
   * rebinds to the preferred-section adapter for newAppId. If that adapter has already queried,
   * calling the observer directly picks up its ids, the toc flag and a rebuild in one step. The
   * messages are read only when views are built.
   */
  public void updatePostAdapter(String newAppId, BasePostSummaryAdapter postSummaryAdapter,
      String newEmptyMessage) {
    if (postAdapter != null) {
      postAdapter.unregisterDataSetObserver(postObserver);
    }
    postAdapter = postSummaryAdapter;
    if (postAdapter != null) {
      postAdapter.registerDataSetObserver(postObserver);
    }

    appId = newAppId;
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
    preferredSectionAdapter = PreferredSectionAdapter.get(appId, context);
    preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    if (preferredSectionAdapter.hasQueriedOnce()) {
      preferredSectionObserver.onChanged();
    } else {
      // The preferred sections aren't known yet, so rebuild with what is available now.
      rebuild();
      notifyDataSetChanged();
    }

    emptyMessage = newEmptyMessage;
    offlineMessage = context.getString(R.string.edition_not_available_offline);
  }

  /**
   * Stops pending precache runnables but keeps views that were already cached.
   */
  public void stopPrecacheView() {
    LOGD.i("stopPrecacheView");
    cacheWarmupAsyncHelper.cancelAll();
  }

  /**
   * Caches rows around the visible range so that scrolling finds them ready. Example: first
   * visible 4, last visible 5, and two rows on each side give the window [2, 8), clipped to
   * getCount. Position 4 is built at once, then 5, 6, 7, 3, 2 at 100, 200, 300, 400 and 500 ms.
   */
  public void precacheViews(int firstVisibleItem, int lastVisibleItem,
      final AbsListView listView) {
    LOGD.i("precacheViews");

    // Runnables from an earlier scroll position would otherwise warm positions that are no longer
    // near the screen.
    cacheWarmupAsyncHelper.cancelAll();

    final int precacheNumBefore = util.scaleForMemoryClass(1, 3);
    final int precacheNumAfter = util.scaleForMemoryClass(1, 3);

    int precacheStart = firstVisibleItem - precacheNumBefore;
    int precacheEnd = lastVisibleItem + precacheNumAfter + 1;
    precacheStart = Math.max(precacheStart, 0);
    precacheEnd = Math.min(precacheEnd, getCount());
    LOGD.i("%s, Precaching views from %d to %d", appId, precacheStart, precacheEnd - 1);

    // Remove any cached that are outside the bounds
    for (int i = 0; i < cachedViews.size(); i++) {
      int key = cachedViews.keyAt(i);
      if (key < precacheStart || key >= precacheEnd) {
        // Disposal removes the entry at index i and shifts later keys down, hence the i-- that
        // follows.
        disposeOfCachedView(key);
        // Adjust for the removal in the loop
        i--;
      }
    }

    // First precache the view that is visible
    precacheView(firstVisibleItem, listView);

    // After positions first ascend, then before positions descend. Rows just below the visible
    // one, the usual scroll direction, get the shortest delays.
    List<Integer> precacheOrder = Lists.newArrayList();
    for (int pos = firstVisibleItem + 1; pos < precacheEnd; pos++) {
      precacheOrder.add(pos);
    }
    for (int pos = firstVisibleItem - 1; pos >= precacheStart; pos--) {
      precacheOrder.add(pos);
    }

    // Then precache the views around the visible view
    int precacheDelay = 1;
    for (int i = 0; i < precacheOrder.size(); i++) {
      final int positionToWarm = precacheOrder.get(i);
      LOGD.i("Trying to precaching position %d", positionToWarm);
      cacheWarmupAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          precacheView(positionToWarm, listView);
        }
      }, 100 * precacheDelay);
      precacheDelay++;
    }
  }

  /**
   * Maps an adapter position to a child index by subtracting the first visible position. Example:
   * first visible 10 with 4 children maps positions 10 to 13 onto children 0 to 3. Any other
   * position gives null.
   */
  private View tryGetFromListView(int position, AbsListView listView) {
    int firstVisiblePosition = listView.getFirstVisiblePosition();
    View viewToRet = null;

    // Try and grab a view from the list view if it is available
    if (position >= firstVisiblePosition &&
        position < firstVisiblePosition + listView.getChildCount()) {
      viewToRet = listView.getChildAt(position - firstVisiblePosition);
    }
    return viewToRet;
  }

  /**
   * Takes the view at the given position from the cache, the list view or a new one, caches it
   * and measures it.
   */
  private void precacheView(int position, AbsListView listView) {
    // Only some view types are cached
    int type = getItemViewTypeInternal(position);

    // Loading, message and footer rows are not worth caching, and IGNORE positions past the footer
    // are also skipped here, before getViewInternal would throw on them.
    if (!isTypeCacheable(type)) {
      return;
    }
    // Check for the view in the map first
    View view = cachedViews.get(position);

    if (view == null) {
      // First check if we can get the view from the listview
      view = tryGetFromListView(position, listView);
      // If we couldn't, get the view from getView
      if (view == null) {
        // useCache is false, so getViewInternal neither returns nor retains a cached view. The
        // retain below is the only one for this position, and it satisfies retainCachedView's
        // empty-slot check.
        view = getViewInternal(position, null, listView, false);
        LOGD.i("%s - Generated and cached view at position %d", appId, position);
      } else {
        LOGD.i("%s - Grabbed and cached view at position %d", appId, position);
      }

      retainCachedView(position, view);

      // Measure the view ahead of layout, using the size set in its layout params.
      AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
      // The cast needs AbsListView.LayoutParams on every cacheable view. The tile, toc and
      // custom-header paths set them explicitly.
      view.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
    } else {
      LOGD.d("View already cached at %d", position);
    }
    // Let the view show the contents it delayed.
    if (view instanceof TabloidView) {
      ((TabloidView)view).showDelayedViews();
    } else if (view instanceof TileViewBase) {
      ((TileViewBase)view).showDelayedViews();
    }
  }

  /**
   * Both read the design of post index 0 and give null while no post adapter is bound.
   */
  private Application getApplication() {
    ApplicationDesign appDesign = getAppDesign();
    return appDesign == null ? null : appDesign.getApplication();
  }

  private ApplicationDesign getAppDesign() {
    return postAdapter == null ? null : postAdapter.getAppDesign(0);
  }

  /**
   * Null for positions past the last group, such as the footer.
   */
  public String getSectionId(int position) {
    Group group = getGroup(position);
    return group == null ? null : group.sectionId;
  }

  /**
   * Returns the offset within the matching group minus one, floored at 0. Example: a group with a
   * header and 3 rows covers offsets 0 to 3, which give pages 0, 0, 1 and 2. Positions beyond all
   * groups give 0.
   */
  public int getSectionPage(int position) {
    int sectionPage = 0;
    for (Group group : groups) {
      int groupRows = group.getRowCount() + getHeaderCount(group);
      if (position < groupRows) {
        sectionPage = Math.max(0, position - 1);
        break;
      }
      position -= groupRows;
    }
    return sectionPage;
  }

  /**
   * Gives the first post of the row. Headers, toc rows, postless sections and the footer have no
   * Row, so they give null.
   */
  public String getPostId(int position) {
    Row row = getRow(position);
    return row != null ? postAdapter.getPostId(row.startPostIndex) : null;
  }

  /**
   * Every post in one tile row maps to that row's position. Posts of hidden sections are absent
   * and give -1.
   */
  public int getPostIdPosition(String postId) {
    if (postIdToPosition.containsKey(postId)) {
      return postIdToPosition.get(postId);
    }
    return -1;
  }

  /**
   * Records the first post of a section whose display style is NONE; other sections give null.
   */
  public String getPostIdForHiddenSectionId(String sectionId) {
    return hiddenSectionToPost.get(sectionId);
  }

  /**
   * Returns the group's first position, which is its header when one is shown. Null or unknown ids
   * give -1.
   */
  public int getSectionIdPosition(String sectionId) {
    if (sectionId == null) {
      return -1;
    }
    int position = 0;
    for (Group group : groups) {
      if (sectionId.equals(group.sectionId)) {
        return position;
      }
      position += group.getRowCount() + getHeaderCount(group);
    }
    return -1;
  }

  /**
   * Logs only actual transitions, since rebuild runs on every data change.
   */
  private void setMode(Mode newMode) {
    if (mode != newMode) {
      mode = newMode;
      LOGD.i("%s - Switching to mode: %s", appId, newMode);
    }
  }

  /**
   * Replaced as a whole on each rebuild. A position is resolved by summing, group by group, the
   * row count plus one for a visible header.
   */
  private Group[] groups = {};
  private Map<String, Integer> postIdToPosition = Maps.newHashMap();
  private Map<String, String> hiddenSectionToPost = Maps.newHashMap();


  /**
   * Rebuilds metadata to get the number of rows per section and then creates all the tableViews.
   */
  private void rebuild() {
    LOGD.i("rebuild");
    clearCache();
    if (!hasQueriedOnce()) {
      setMode(isOfflineUnusableApp() ? Mode.OFFLINE : Mode.LOADING);
    } else {
      List<Group> groupList;
      groupList = rebuildTiles();
      groups = groupList.toArray(new Group[groupList.size()]);
    }
  }

  /**
   * Builds the groups in list order and records, for each post, the adapter position of the row
   * holding it. rowPosition counts every position consumed so far: toc, headers, postless sections
   * and tile rows.
   */
  private List<Group> rebuildTiles() {
    List<Group> groupList = Lists.newArrayList();

    // With no posts the mode is EMPTY and no groups are produced.
    if (postAdapter.getCount() == 0) {
      setMode(Mode.EMPTY);
    } else {
      setMode(Mode.POSTS);
      // group and secRows are the section being filled and row is the open tile row. rowTileCount
      // is how many posts that row's layout holds.
      Group group = null;
      List<Row> secRows = null;
      String prevRowsSectionId = null;
      Row row = null;
      int rowTileCount = 0;
      int rowPosition = 0;

      Application application = getApplication();
      // Local appId shadows the field. It comes from the design of post 0 and feeds the layout
      // seed and the lookups of postless sections.
      String appId = application.getAppId();

      // showToc reflects the preferred list, and the application must also define a toc template.
      if (showToc && application.hasTocTemplate()) {
        TocGroup toc = new TocGroup();
        toc.sectionId = "toc";
        toc.name = Strings.isNullOrEmpty(application.getTocName()) ?
          context.getString(R.string.table_of_contents) : application.getTocName();
        Template tocTemplate = util.getCorrectTemplate(application.getTocTemplate());
        switch (tocTemplate.getTemplateType()) {
          // A DEFAULT toc template shows a splash image only for a CUSTOM splash type with a
          // non-empty attachment id. The other orientation's attachment is used as a fallback.
          case DEFAULT:
            // If TemplateType is DEFAULT, we use the toc splash attachments instead
            if (application.getTocSplashType() == TocSplashType.CUSTOM) {
              // Use the correct splashAttachmentId based on device orientation.
              String splashAttachmentId;
              if (AndroidUtil.getOrientation(context) == Orientation.LANDSCAPE) {
                if (!Strings.isNullOrEmpty(application.getTocSplashLandscapeAttachmentId())) {
                  splashAttachmentId = application.getTocSplashLandscapeAttachmentId();
                } else {
                  splashAttachmentId = application.getTocSplashPortraitAttachmentId();
                }
              } else {
                if (!Strings.isNullOrEmpty(application.getTocSplashPortraitAttachmentId())) {
                  splashAttachmentId = application.getTocSplashPortraitAttachmentId();
                } else {
                  splashAttachmentId = application.getTocSplashLandscapeAttachmentId();
                }
              }
              // Only add the toc splash if we actually find an attachmentId for it.
              if (!Strings.isNullOrEmpty(splashAttachmentId)) {
                toc.splashAttachmentId = splashAttachmentId;
                if (application.getShowHeaderOnFirstTocPage()) {
                  toc.headerTemplate = util.getCorrectTemplate(application.getTocHeaderTemplate());
                  toc.hasVisibleHeader = toc.headerTemplate.getTemplateType() !=
                    TemplateType.NONE;
                } else {
                  toc.hasVisibleHeader = false;
                }
                groupList.add(toc);
                // The toc takes its single row plus one more when its header is visible.
                rowPosition += toc.hasVisibleHeader ? 2 : 1;
              }
            }
            break;
          // A CUSTOM toc is rendered by getTocView as an HTML template with its header template.
          case CUSTOM:
            toc.template = tocTemplate;
            toc.headerTemplate = util.getCorrectTemplate(application.getTocHeaderTemplate());
            toc.hasVisibleHeader = toc.headerTemplate.getTemplateType() != TemplateType.NONE;
            groupList.add(toc);
            rowPosition += toc.hasVisibleHeader ? 2 : 1;
            break;
        }
      }

      // Reset these two maps.
      postIdToPosition = Maps.newHashMap();
      hiddenSectionToPost = Maps.newHashMap();

      // Keep track of the preferred sections in this local list, and slowly remove them.
      List<String> localPreferredSectionIds = Lists.newArrayList(preferredSectionIds);

      // Posts are walked in adapter order. A new group starts whenever the section id differs from
      // the previous group's, so a section that reappears after another section gets a second
      // group.
      for (int i = 0; i < postAdapter.getCount(); i++) {
        Section section = postAdapter.getSection(i);
        String postId = postAdapter.getPostId(i);
        Section.DisplayOptions.DisplayStyle displayStyle = util.getDisplayStyle(section);

        // Posts of hidden sections produce no row and do not advance rowPosition. They are skipped
        // before the group logic, so they do not end the open row.
        if (displayStyle == Section.DisplayOptions.DisplayStyle.NONE) {
          if (!hiddenSectionToPost.containsKey(section.getSectionId())) {
            hiddenSectionToPost.put(section.getSectionId(), postId);
          }
          continue;
        }

        if (group == null || !Objects.equal(section.getSectionId(), prevRowsSectionId)) {

          // If the preferred section list has sections before the current section, add sections that
          // don't have posts.
          int postlessStart = groupList.size();
          // Preferred sections listed ahead of the current one are emitted now as postless groups.
          // Example: preferred [a, b, c] with the first post in c adds a and b (if found and
          // custom), then removes c below. A section missing from the list drains it completely.
          while (!localPreferredSectionIds.isEmpty() && !localPreferredSectionIds.get(0)
              .equals(section.getSectionId())) {
            String nextPreferredSectionId = localPreferredSectionIds.remove(0);
            Section nextSection = ApplicationDesignUtil.getSection(getAppDesign(),
                nextPreferredSectionId);
            if (nextSection != null) {
              addPostlessSection(nextSection, groupList);
            }
          }
          // Postless groups are TocGroups, so each takes one row plus its header.
          for (int g = postlessStart; g < groupList.size(); g++) {
            rowPosition += groupList.get(g).getRowCount() + getHeaderCount(groupList.get(g));
          }

          // Remove this section id from our local preferred sections list.
          if (!localPreferredSectionIds.isEmpty()) {
            // After the loop the head is the current section's id, so this drops it.
            localPreferredSectionIds.remove(0);
          }

          group = new Group();
          groupList.add(group);

          // Now process the current section.
          fillInGroupWithSection(group, section);
          prevRowsSectionId = group.sectionId;
          secRows = group.rows;

          // A partly filled row from the previous section still took a position, so rowPosition
          // steps past it.
          if (row != null) {
            row = null;
            rowPosition++;
          }
          rowPosition += (group.hasVisibleHeader ? 1 : 0);
        }
        if (row == null) {
          // Seeding from section id, app id and post index gives the same layout for the same post
          // on every rebuild. Example: section s, app a and index 7 always hash the string "sa7".
          int layoutSeed = (prevRowsSectionId + appId + i).hashCode();
          TabloidLayoutDefinition rowLayout =
              TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(layoutSeed,
                  util.getDeviceCategory(), isPortrait);
          rowTileCount = rowLayout.tileCount;
          row = new Row(i, rowLayout);
          secRows.add(row);
        }
        // The open row grows to this post, and the post maps to the row's position.
        row.endPostIndex = i;
        postIdToPosition.put(postId, rowPosition);
        // The row is full once it holds tileCount posts counted from its start. Example: tileCount
        // 3 starting at post 5 closes after post 7 and advances rowPosition.
        if ((i - row.startPostIndex + 1) == rowTileCount) {
          row = null;
          rowPosition++;
        }
      }

      // Add sections with no posts to the end of the list.
      while (!localPreferredSectionIds.isEmpty()) {
        String nextPreferredSectionId = localPreferredSectionIds.remove(0);
        Section nextSection = DotsDepend.appDesignCache().getSection(appId,
            nextPreferredSectionId);
        if (nextSection != null) {
          addPostlessSection(nextSection, groupList);
        }
      }
    }
    return groupList;
  }

  /**
   * Adds a section without any posts, if its display template is custom.
   */
  private void addPostlessSection(Section section, List<Group> groupList) {
    TocGroup group = new TocGroup();
    Template t = util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    if (t.getTemplateType() == TemplateType.CUSTOM) {
      group.template = t;

      fillInGroupWithSection(group, section);
      // A postless section has no rows.
      group.rows = null;
      groupList.add(group);
    }
  }

  /**
   * Reads section id, name, header visibility (hidden only for NONE header templates), the display
   * template and the background color derived from it.
   */
  private void fillInGroupWithSection(Group group, Section section) {
    group.sectionId = section.getSectionId();
    group.name = section.getName();
    group.rows = Lists.newArrayList();
    group.headerTemplate = util.getCorrectTemplate(section.getDisplayOptions().getHeaderTemplate());
    group.hasVisibleHeader = group.headerTemplate.getTemplateType() != TemplateType.NONE;
    group.sectionTemplate = util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    group.backgroundColor = color.getTemplateBackgroundColor(group.sectionTemplate);
  }

  /**
   * Creates the tile container for a set of posts.
   */
  private View getTilePage(DotsActivity activity, Group groupForRow, Row row, int w, int h) {

    TabloidView tabloid = new TabloidView(activity, row.layoutDefinition, isPortrait);
    tabloid.disableTouchListener();

    // Row does not override equals, so indexOf finds this exact Row object.
    int rowIndex = groupForRow.rows.indexOf(row);
    int lastRowIndex = groupForRow.rows.size() - 1;
    tabloid.enableActionBarPadding(rowIndex == lastRowIndex);
    // Rows never span groups, so the first post's section is used for every tile.
    Section section = postAdapter.getSection(row.startPostIndex);
    List<String> postIds = Lists.newArrayListWithExpectedSize(row.endPostIndex - row.startPostIndex
        + 1);
    for (int i = row.startPostIndex; i <= row.endPostIndex; ++i) {
      final ExtendedContentValues contentValues = postAdapter.getContentValues(i);
      final int groupIndex = i;
      final String postId = postAdapter.getPostId(groupIndex);

      final String renderingHint = postAdapter.getRenderHint(groupIndex);
      final String primaryImageId = postAdapter.getPrimaryImageId(groupIndex);
      String title = postAdapter.getTitle(groupIndex);
      final int numAudio = postAdapter.getAudioCount(groupIndex);
      DotsShared.PostSummary optPostSummary = postAdapter.getPostSummary(groupIndex);
      tabloid.addTile(
          makeTileView(
              activity, postId, optPostSummary, section, contentValues,
              renderingHint, primaryImageId, title, numAudio));
      postIds.add(postId);
    }
    // Warm up post data.
    tileWarmupAsyncHelper.cancelAll();
    DotsShared.ApplicationDesign appDesign = postAdapter.getAppDesign(row.startPostIndex);
    DotsDepend.itemJsonSerializer().warmUpPostData(postIds, appDesign, tileWarmupAsyncHelper);
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(w,
        AbsListView.LayoutParams.WRAP_CONTENT);
    tabloid.setLayoutParams(params);
    tabloid.setMaxHeight(h);
    return tabloid;
  }

  /**
   * Builds one tile and routes a click by edition type. Breaking stories open the breaking-story
   * edition. Saved-post editions open the post under a fixed section name. Others open it in its
   * own section at the start of the page.
   */
  private TileViewBase makeTileView(final DotsActivity activity, final String postId,
      DotsShared.PostSummary summary, final Section section,
      ExtendedContentValues values, String rendingHint, String primaryImageId, String title,
      int numAudio) {
    TileViewBase tile = TileViewBase.generateHomeTile(activity, relDate, util, section, appId,
        postId, summary, values, !SavedPostCache.isSavedPostEdition(section.getAppId()),
        rendingHint, primaryImageId, title, numAudio, tileCreationAsyncHelper);
    tile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (LiveContentUtil.isBreakingStory(section.getAppId())) {
          navigator.showBreakingStoryEdition(activity, section.getAppId(), postId);
        } else if (SavedPostCache.isSavedPostEdition(section.getAppId())) {
          navigator.showPost(activity, section.getAppId(), "SavedPostEditionSection", postId,
              PageLocation.fromFraction(0f), false, true, false, view);
        } else {
          navigator.showPost(activity, section.getAppId(), section.getSectionId(), postId,
              PageLocation.fromFraction(0f), false, false, view);
        }
      }
    });
    return tile;
  }

  /**
   * A section's slice of the list: a header when hasVisibleHeader is set, then getRowCount rows of
   * getRowType. hasVisibleHeader defaults to true until a builder sets it.
   */
  private static class Group {
    String sectionId;
    String name;
    List<Row> rows;

    Template headerTemplate;
    boolean hasVisibleHeader = true;
    Template sectionTemplate;
    Integer backgroundColor;

    protected int getRowCount() {
      return rows.size();
    }

    public int getRowType() {
      return TILE_ROW;
    }
  }

  /**
   * Always one TOC_ROW. It is used for the table of contents and for sections without posts, and
   * rows stays null. splashAttachmentId selects an image and template an HTML page.
   */
  private static class TocGroup extends Group {
    Template template;
    String splashAttachmentId;

    @Override
    protected int getRowCount() {
      return 1;
    }

    @Override
    public int getRowType() {
      return TOC_ROW;
    }
  }

  /**
   * An inclusive range [startPostIndex, endPostIndex] of post adapter indexes. The end starts
   * equal to the start and grows as posts are added.
   */
  private static class Row {
    final int startPostIndex;
    final TabloidLayoutDefinition layoutDefinition;
    int endPostIndex;

    public Row(int startPostIndex, TabloidLayoutDefinition layout) {
      this.startPostIndex = startPostIndex;
      this.endPostIndex = startPostIndex;
      this.layoutDefinition = layout;
    }
  }

  /**
   * Headers at offset 0 and groups with null rows give null. Example: groups of (header + 2 rows)
   * and (header + 1 row): position 4 leaves 1 after the first group's 3, and subtracting the
   * header gives rows.get(0) of the second.
   */
  private Row getRow(int position) {
    for (Group group : groups) {
      if (position == 0 && hasGroupHeaders(group)) {
        return null;
      }

      int groupRows = group.getRowCount() + getHeaderCount(group);
      if (position < groupRows) {
        return group.rows == null ? null : group.rows.get(position - getHeaderCount(group));
      }
      position -= groupRows;
    }
    return null;
  }

  /**
   * Counts header positions as part of their group and gives null past the last group.
   */
  private Group getGroup(int position) {
    for (Group group : groups) {
      int groupRows = group.getRowCount() + getHeaderCount(group);
      if (position < groupRows) {
        return group;
      }
      position -= groupRows;
    }
    return null;
  }

  /**
   * The ids come from getItemId, which derives them from section ids and offsets rather than
   * positions alone.
   */
  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Disposes from index 0 until empty, because each disposal removes that entry. Pending precache
   * is cancelled first so nothing refills the cache afterwards.
   */
  public void clearCache() {
    LOGD.i("%s - Clearing cached views", appId);
    cacheWarmupAsyncHelper.cancelAll();
    while (cachedViews.size() > 0) {
      int key =  cachedViews.keyAt(0);
      disposeOfCachedView(key);
    }
  }

  /**
   * Cached views may be offscreen, so they keep loading images while detached. HtmlWidgets are not
   * destroyed on detach, so they survive leaving the list. Throws if the position is already
   * cached.
   */
  private void retainCachedView(int position, View view) {
    LOGD.i("%s, Retaining view at position %d", appId, position);
    // We should only be caching views that aren't already being shown and are owned
    // by us.
    Preconditions.checkState(cachedViews.get(position) == null);
    // Tell our view to load any images, regardless of whether they're currently
    // attached to a parent.
    if (view instanceof TabloidView) {
      ((TabloidView) view).setLoadImagesEvenIfDetached(true);
    }
    if (view instanceof TileViewBase) {
      ((TileViewBase) view).setLoadImagesEvenIfDetached(true);
    }
    if (view instanceof HtmlWidget) {
      ((HtmlWidget) view).destroyOnDetach(false);
    }
    cachedViews.put(position, view);
  }

  /**
   * Undoes exactly what retainCachedView switched on, then drops the entry. Throws for an unknown
   * key.
   */
  private void disposeOfCachedView(int cacheKey) {
    LOGD.i("%s, Disposing view at position %d", appId, cacheKey);
    View viewToDispose = cachedViews.get(cacheKey);
    // We should only be disposing of views that we know about.
    Preconditions.checkState(viewToDispose != null);
    // And turn off loading of the images.
    if (viewToDispose instanceof TabloidView) {
      ((TabloidView) viewToDispose).setLoadImagesEvenIfDetached(false);
    }
    if (viewToDispose instanceof TileViewBase) {
      ((TileViewBase) viewToDispose).setLoadImagesEvenIfDetached(false);
    }
    if (viewToDispose instanceof HtmlWidget) {
      ((HtmlWidget) viewToDispose).destroyOnDetach(true);
    }
    cachedViews.remove(cacheKey);
  }

  @TargetApi(11)
  private void setUpHtmlWidget(HtmlWidget htmlView) {
    htmlView.loadDelayedContents(null);
    htmlView.setNavigationTouchpointsEnabled(false);
    if(Build.VERSION.SDK_INT >= 11) {
      htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  /**
   * A CUSTOM header is a new HtmlWidget each time, as wide as the parent and as tall as
   * TemplateHeaderWidget reports. Any other type reuses or inflates the text row, which shows the
   * group name upper-cased in the default locale.
   */
  private View getHeaderView(Group group, View headerView, ViewGroup parent) {
    // Without a header template, the default text header is used.
    TemplateType headerTemplate = TemplateType.DEFAULT;
    if (group.headerTemplate != null) {
      headerTemplate = group.headerTemplate.getTemplateType();
    }
    switch (headerTemplate) {
      case CUSTOM:
        Application app = getApplication();
        HtmlWidget htmlWidget = new HtmlWidget((DotsActivity) context, group.headerTemplate,
            context.getResources().getString(R.string.loading), app.getAppId());
        htmlWidget.setTemplateProperties(app.getName(), group.sectionId, group.name);
        int width = parent.getWidth();
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width,
            TemplateHeaderWidget.getHeaderPixelHeight(htmlWidget));
        htmlWidget.setLayoutParams(params);
        setUpHtmlWidget(htmlWidget);
        return htmlWidget;
      default:
        // Do nothing. The default view is at the end of this function.
        break;
    }

    headerView = WidgetUtil.checkConvertViewTag(headerView, HEADER_VIEW_TAG);
    if (headerView == null) {
      headerView = LayoutInflater.from(context).inflate(
          R.layout.currents_home_page_view_section_row, parent, false);
      headerView.setTag(HEADER_VIEW_TAG);
    }
    ((TextView) headerView).setText(group.name.toUpperCase(Locale.getDefault()));
    return headerView;
  }

  /**
   * convertView is not used: tile rows are never recycled, so each call builds a new TabloidView.
   * The parent's context must be a DotsActivity.
   */
  private View getTileRowView(int position, View convertView, ViewGroup parent) {
    DotsActivity activity = (DotsActivity) parent.getContext();
    int width = parent.getWidth();
    int height = parent.getHeight();

    // the row view contains several tiles

    return getTilePage(activity, getGroup(position), getRow(position), width,
        height);
  }

  /**
   * A splash id yields an image tile. Otherwise the group's template is shown in an HtmlWidget one
   * parent-height tall.
   */
  private View getTocView(final TocGroup group, View convertView, ViewGroup parent) {
    final int width = parent.getWidth();
    final int height = parent.getHeight();

    if (!Strings.isNullOrEmpty(group.splashAttachmentId)) {
      SplashImageTileView splashImageView =
        SplashImageTileView.makeTile(context, group.splashAttachmentId);
      // In portrait the splash takes only half the height, so the stories below show up top.
      int viewHeight = isPortrait ? height / 2 : height;
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, viewHeight);
      splashImageView.setLayoutParams(params);
      splashImageView.update();
      return splashImageView;
    }

    final Application app = getApplication();
    final HtmlWidget htmlView = new HtmlWidget(
      (DotsActivity) context, group.template,
      context.getResources().getString(R.string.fetching_lastest_stories),
      app.getAppId(), true);
    htmlView.setTemplateProperties(app.getName(), null, group.name);
    // Once the page count is known the widget grows to that many parent heights; example: 3 pages
    // at 800 px gives 2400. With more than one page the software layer from setUpHtmlWidget is
    // turned off.
    htmlView.setStatusListener(new SimpleDotsWidgetStatusListener() {
      @TargetApi(11)
      @Override
      public void updatePageNumber(int newPageNum, int pageCount, boolean isPageCountFinal) {
        if (pageCount > 1) {
          if(Build.VERSION.SDK_INT >= 11) {
            htmlView.setLayerType(View.LAYER_TYPE_NONE, null);
          }
        }
        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(width,
            pageCount * height);
        htmlView.setLayoutParams(params);
      }
    });
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
    htmlView.setLayoutParams(params);
    setUpHtmlWidget(htmlView);
    return htmlView;
  }

  /**
   * Fills the whole parent, since it is the only row while loading.
   */
  private View getLoadingView(View view, ViewGroup parent) {
    view = WidgetUtil.checkConvertViewTag(view, LOADING_VIEW_TAG);
    if (view == null) {
      view = new LoadingViewBuilder(parent.getContext())
          .setDisableActionBarToggle(true)
          .hideMessage()
          .build();
    }

    int width = parent.getWidth();
    int height = parent.getHeight();
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
    view.setLayoutParams(params);
    return view;
  }

  /**
   * The only row in OFFLINE and EMPTY modes. OFFLINE shows the offline message and EMPTY the
   * caller's empty message.
   */
  private View getMessageView(View view, ViewGroup parent) {
    view = WidgetUtil.checkConvertViewTag(view, MESSAGE_VIEW_TAG);
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.centered_text, null);
    }

    TextView messageView = (TextView) view.findViewById(R.id.label);
    messageView.setText(mode == Mode.OFFLINE ? offlineMessage : emptyMessage);

    int width = parent.getWidth();
    int height = parent.getHeight();
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
    view.setLayoutParams(params);
    return view;
  }

  /**
   * The buttons are wired only when the user subscribes to this app's family; otherwise the
   * inflated bar is returned as is.
   */
  private View getFooterView(View convertView, ViewGroup parent) {
    View view = WidgetUtil.checkConvertViewTag(convertView, FOOTER_VIEW_TAG);
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.floating_action_bar, null);
      view.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
          ListView.LayoutParams.WRAP_CONTENT));
    }
    boolean isUnsubscribed = !SubscriptionUtil.getAllSubscribedAppFamilies(context)
        .contains(getApplication().getAppFamilyId());
    if (!isUnsubscribed) {
      TextView right = (TextView) view.findViewById(R.id.right_button);
      right.setText(context.getString(R.string.customize_sections).toUpperCase(Locale.getDefault()));
      right.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PreferredSectionsDialog dialog = PreferredSectionsDialog.newInstance(appId,
              getApplication().getName());
          dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "preferred_sections_dialog");
        }
      });
      TextView left = (TextView) view.findViewById(R.id.left_button);
      left.setText(context.getString(R.string.mark_all_read).toUpperCase(Locale.getDefault()));
      left.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // After the sync call the local values are flagged read and the post adapter is
          // notified. That triggers postObserver, which rebuilds this list.
          DotsDepend.postReadStateSyncableContent().markAllPostsAsRead(context, appId, true);
          // Immediately show all the posts as read
          for (int i = 0; i < postAdapter.getCount(); i++) {
            ExtendedContentValues values = postAdapter.getContentValues(i);
            values.put(Columns.IS_READ_COLUMN.name, 1);
          }
          postAdapter.notifyDataSetChanged();
        }
      });
    }
    return view;
  }

  /**
   * Answers true whenever it cannot prove the tile is fully visible. Rows strictly between the
   * first and last visible ones are unclipped. Only an edge row is measured, through the tile at
   * the post's index in its TabloidView.
   */
  public boolean isPostClipped(ListView listView, int topPosition, String postId) {
    if (!hasQueriedOnce()) {
      return true;
    }

    int firstVisibleItem = listView.getFirstVisiblePosition();
    int bottomPosition = firstVisibleItem + listView.getChildCount() - 1;
    // If topPosition is out of range, it is considered out of the view
    // And don't bother if it is in the middle of view
    if (topPosition < firstVisibleItem || topPosition > bottomPosition) {
      return true;
    }
    if (topPosition > firstVisibleItem && topPosition < bottomPosition) {
      return false;
    }

    Row row = getRow(topPosition);
    if (row == null) {
      LOGD.e("Expected a row");
      return true;
    }
    // getTilePage adds tiles in post order, so the post's offset in the row is also its child
    // index in the TabloidView.
    int expectedCount = row.endPostIndex - row.startPostIndex + 1;
    int index = -1;
    for (int i = 0; i < expectedCount; i++) {
      String tilePostId = postAdapter.getPostId(row.startPostIndex + i);
      if (Objects.equal(postId, tilePostId)) {
        index = i;
        break;
      }
    }

    if (index == -1) {
      // If we can't find postId in the row it's considered clipped
      LOGD.e("Unable to find postId in the row");
      return true;
    }

    //  Find the tabloid view that wrapped our tiles.
    //  Caution: The index of tabloid view and position is not the same in the listView
    View view = null;
    for (int i = 0; i < listView.getChildCount(); i++) {
      if (listView.getPositionForView(listView.getChildAt(i)) == topPosition) {
        view = listView.getChildAt(i);
        break;
      }
    }

    if (view == null) {
      LOGD.e("Unable to find the tabloid view");
      return true;
    }

    if (!(view instanceof TabloidView)) {
      LOGD.e("Expected a TabloidView, got a %s instead", view.getClass().getSimpleName());
      return true;
    }

    TabloidView tabloidView = (TabloidView) view;
    View tilePage = tabloidView.getChildAt(index);
    // The tile is clipped if less than its full height is visible.
    if (tilePage.getGlobalVisibleRect(tmpRect)) {
      // Example: a 300 px tile whose visible rect is 250 px tall is clipped.
      return (tmpRect.bottom - tmpRect.top) < tilePage.getHeight();
    } else {
      // If getGlobalVisibleRect returns false then we know the tilePage is fully offscreen.
      return true;
    }
  }

  /**
   * Tile and toc rows are reported as IGNORE_ITEM_VIEW_TYPE, so the ListView never passes them
   * back as convertView. They are rebuilt or served from the cache.
   */
  @Override
  public int getItemViewType(int position) {
    int type = getItemViewTypeInternal(position);
    switch (type) {
      case LOADING_ROW:
      case MESSAGE_ROW:
      case FOOTER_ROW:
      case HEADER_ROW:
        return type;
      default:
        return IGNORE_ITEM_VIEW_TYPE;
    }
  }

  private boolean isInPostsMode() {
    return mode == Mode.POSTS;
  }

  /** Returns true if a footer should be rendered for this edition. */
  private boolean hasFooter() {
    return !LiveContentUtil.isBreakingStory(appId) && !SavedPostCache.isSavedPostEdition(appId);
  }

  /* Returns the view type for the given position, including the tile and toc row types that
   * getItemViewType hides from view recycling.
   */
  private int getItemViewTypeInternal(int position) {
    switch (mode) {
      case LOADING:
        return LOADING_ROW;
      case OFFLINE:
      case EMPTY:
        return MESSAGE_ROW;
      default:
        for (Group group : groups) {
          if (position == 0 && hasGroupHeaders(group)) {
            return HEADER_ROW;
          }
          int groupRows = group.getRowCount() + getHeaderCount(group);
          if (position < groupRows) {
            return group.getRowType();
          }
          position -= groupRows;
        }
        // Right after the last group comes the footer row, if there is one.
        if (position == 0 && hasFooter()) {
          return FOOTER_ROW;
        } else {
          return IGNORE_ITEM_VIEW_TYPE;
        }
    }
  }

  @Override
  public int getViewTypeCount() {
    return 6;
  }

  private boolean hasGroupHeaders(Group group) {
    return group.hasVisibleHeader;
  }

  /**
   * A group's header, when visible, takes exactly one position before its rows.
   */
  private int getHeaderCount(Group group) {
    return hasGroupHeaders(group) ? 1 : 0;
  }

  /**
   * Outside POSTS mode the count is 1. Example: a toc with header (2), one section with header and
   * 3 rows (4) and a footer give 7.
   */
  @Override
  public int getCount() {
    if (!isInPostsMode()) {
      return 1;
    }
    int count = 0;
    for (Group group : groups) {
      count += group.getRowCount() + getHeaderCount(group);
    }

    return count + (hasFooter() ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  /**
   * Loading uses a constant id, and messages hash their text. Headers hash their section id. Other
   * rows hash the section id with the offset inside the group, so a row keeps its id when earlier
   * sections change length. Footer and later positions give 0.
   */
  @Override
  public long getItemId(int position) {
    if (mode == Mode.LOADING) {
      return LOADING_ROW;
    }
    if (mode == Mode.OFFLINE) {
      return StringUtil.getLongHash(offlineMessage);
    }
    if (mode == Mode.EMPTY) {
      return StringUtil.getLongHash(emptyMessage);
    }

    for (Group group : groups) {
      if (position == 0 && hasGroupHeaders(group)) {
        return StringUtil.getLongHash(group.sectionId);
      }

      int groupRows = group.getRowCount() + getHeaderCount(group);
      if (position < groupRows) {
        return Objects.hashCode(group.sectionId, position);
      }
      position -= groupRows;
    }
    return 0;
  }

  /**
   * Returns the title for a given item.
   */
  public String getTitle(int position) {
    String title = null;
    if (isInPostsMode()) {
      Group group = getGroup(position);
      if (group != null) {
        title = group.name;
      }
    }
    return title;
  }

  /**
   * The list always goes through the cache, so cacheable views it receives are also retained.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getViewInternal(position, convertView, parent, true);
  }

  private boolean isTypeCacheable(int type) {
    // We only care about precaching the following types
    return type == TOC_ROW || type == HEADER_ROW || type == TILE_ROW;
  }

  /**
   * With useCache, a cached view wins over convertView. Newly built toc, header and tile views are
   * retained until disposed. Positions typed IGNORE throw.
   */
  private View getViewInternal(int position, View convertView, ViewGroup parent, boolean useCache) {
    // If we have a view we're going to use and it's supposed to be cached, return that
    // immediately.
    if (useCache) {
      View cachedView = cachedViews.get(position);
      if (cachedView != null) {
        LOGD.i("%s - Returning caching view at position %d", appId, position);
        return cachedView;
      }
    }

    Group group = getGroup(position);
    View view;
    int type = getItemViewTypeInternal(position);
    switch (type) {
      case HEADER_ROW:
        // A convertView that is still cached must not be reused, or a cached header would be
        // rewritten for another position.
        view = getHeaderView(group, cachedViews.indexOfValue(convertView) >= 0 ? null : convertView,
            parent);
        break;
      case TOC_ROW:
        view = getTocView((TocGroup) group, convertView, parent);
        break;
      case LOADING_ROW:
        view = getLoadingView(convertView, parent);
        break;
      case MESSAGE_ROW:
        view = getMessageView(convertView, parent);
        break;
      case FOOTER_ROW:
        view = getFooterView(convertView, parent);
        break;
      case IGNORE_ITEM_VIEW_TYPE:
        throw new IllegalStateException(
            "getViewInternal called with an invalid position: " + appId + " at " + position);
      default: // TILE_ROW
        view = getTileRowView(position, convertView, parent);
        break;
    }
    if (useCache && isTypeCacheable(type)) {
      retainCachedView(position, view);
    }
    return view;
  }

  public Integer getBackgroundColor(int position) {
    Integer backgroundColor = null;
    if (isInPostsMode()) {
      // Out-of-range positions are clamped into [0, count - 1] first; a position past the groups
      // still gives null.
      position = Math.max(0, Math.min(position, getCount() - 1));
      Group group = getGroup(position);
      if (group != null) {
        backgroundColor = group.backgroundColor;
      }
    }
    return backgroundColor;
  }

  /**
   * Offline with an app that never synced leads to OFFLINE mode instead of an endless loading row.
   */
  private boolean isOfflineUnusableApp() {
    boolean connected = DotsDepend.connectivityManager().isConnected();
    return !connected && !appHasSynced();
  }

  /**
   * Ids accepted by ObjectId.isNullOrFakeAppId count as synced without asking the sync manager.
   */
  private boolean appHasSynced() {
    return ObjectId.isNullOrFakeAppId(appId) || DotsDepend.syncManager().getAppSyncState(appId).isAppSyncedOnce;
  }

  /**
   * Returns true once the app has synced (or has a null or fake app id) and both the post adapter
   * and the preferred section adapter have queried at least once.
   */
  public boolean hasQueriedOnce() {
    // The null check on postAdapter comes before either adapter is dereferenced, so it returns
    // false while no edition is bound. Once an edition is bound, updatePostAdapter has also set
    // the preferred-section adapter.
    return appHasSynced() && postAdapter != null && postAdapter.hasQueriedOnce()
        && preferredSectionAdapter.hasQueriedOnce();
  }

}
