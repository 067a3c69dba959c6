/*
 * Adapter that turns a list of post summaries into full-page list rows, grouped by section, with
 * an optional table-of-contents page first and an action footer last. The post adapter and the
 * preferred-section adapter feed it through two observers, and each change runs rebuild().
 * rebuild() recomputes the group and row structure and a post-to-position map. Position lookups
 * walk that structure group by group. Views are made on demand or ahead of time by precacheViews()
 * and held in a position-keyed cache, which every rebuild() or close() empties. Outside the POSTS
 * mode the adapter shows a single loading or message row.
 */
package com.google.apps.dots.android.app.currents.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build.VERSION;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.app.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.app.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.ItemJsonSerializer;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.apps.dots.android.app.widget.HtmlWidget;
import com.google.apps.dots.android.app.widget.LoadingViewBuilder;
import com.google.apps.dots.android.app.widget.SimpleDotsWidgetStatusListener;
import com.google.apps.dots.android.app.widget.SplashImageTileView;
import com.google.apps.dots.android.app.widget.TabloidView;
import com.google.apps.dots.android.app.widget.TemplateHeaderWidget;
import com.google.apps.dots.android.app.widget.TileViewBase;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinitions;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;
import com.google.protos.dots.DotsShared.TocSplashType;

import java.util.List;
import java.util.Map;

/**
 * An Adapter that provides Views for posts.
 */
public class PostTileAdapter extends BaseAdapter {
  /**
   * Used only for info, debug and error logging of cache activity, mode switches and lookup
   * failures.
   */
  private static final Logd LOGD = Logd.get(PostTileAdapter.class);

  private final Context context;

  // Adapter cache tags.
  private static final String HEADER_VIEW_TAG = "h";
  /**
   * Tags set on reusable loading, message and footer views so that WidgetUtil.checkConvertViewTag
   * can tell whether a convert view is of the kind being built.
   */
  private static final String LOADING_VIEW_TAG = "l";
  private static final String MESSAGE_VIEW_TAG = "m";
  private static final String FOOTER_VIEW_TAG = "f";

  // View types.
  public static final int HEADER_ROW = 0;
  /**
   * View types 0 to 5, matching the count of 6 returned by getViewTypeCount(); TILE_ROW and
   * TOC_ROW are never reported to the list (see getItemViewType).
   */
  private static final int TILE_ROW = 1;
  private static final int TOC_ROW = 2;
  private static final int LOADING_ROW = 3;
  private static final int MESSAGE_ROW = 4;
  private static final int FOOTER_ROW = 5;

  // ViewHelpers.
  private final RelDate relDate;
  private final Navigator navigator;
  private final AndroidUtil util;
  private final ColorHelper color;
  private final DotsConnectivityManager connectivityManager;
  private final ItemJsonSerializer itemJsonSerializer;
  private final SyncManager syncManager;

  /**
   * Fixed at construction, so a rotation needs a new adapter to change tile layouts and splash
   * heights.
   */
  private final boolean isPortrait;

  /**
   * Set by updatePostAdapter(); null until then, which the sync and footer checks receive as is.
   */
  private String appId;

  private BasePostSummaryAdapter postAdapter;
  private PreferredSectionAdapter preferredSectionAdapter;

  // Cache management
  private final AsyncHelper cacheWarmupAsyncHelper = new AsyncHelper();
  /**
   * Cancelled before each row's post-data warm-up, so only the most recently built row keeps
   * warming.
   */
  private final AsyncHelper tileWarmupAsyncHelper = new AsyncHelper();
  /**
   * Passed to every tile created here and cancelled by close().
   */
  private final AsyncHelper tileCreationAsyncHelper = new AsyncHelper();

  // We can't rely on Android's smart View Recycling since we are calling getView()
  // ourselves somtimes. We need to keep our own cache of views.
  private final SparseArray<View> cachedViews = new SparseArray<View>();

  // internal cache of structure to speed up lookup.
  private Rect tmpRect = new Rect();
  /**
   * Ordered section ids from the preferred-section adapter; rebuildTiles() inserts post-less
   * sections in this order and "toc" switches the contents page on.
   */
  private List<String> preferredSectionIds = Lists.newArrayList();
  /**
   * Starts true, so the contents page is shown until a preferred-section list without "toc"
   * arrives.
   */
  private Boolean showToc = true;
  /**
   * LOADING until the first successful rebuild decides between EMPTY and POSTS.
   */
  private Mode mode = Mode.LOADING;
  /**
   * The layout built by rebuildTiles(); every position lookup walks these groups in order, each
   * taking its rows plus one header row when it has a visible header.
   */
  private Group[] groups = new Group[0];
  /**
   * Maps a post id to the list position of the row that holds it; replaced, not cleared, on each
   * rebuild.
   */
  private Map<String, Integer> postIdToPosition = Maps.newHashMap();
  /**
   * For sections whose display style is NONE, the id of the first such post seen, since those
   * sections get no rows of their own.
   */
  private Map<String, String> hiddenSectionToPost = Maps.newHashMap();
  private String emptyMessage;
  private String offlineMessage;

  /**
   * Wires the helpers from DotsDepend and the two observers. The preferred-section adapter is
   * still null here, so open() registers nothing. The first rebuild() sees no post adapter and
   * sets mode LOADING or OFFLINE.
   */
  public PostTileAdapter(Context context) {
    this.context = context;
    relDate = DotsDepend.getInstance(RelDate.class);
    navigator = DotsDepend.getInstance(Navigator.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
    color = DotsDepend.getInstance(ColorHelper.class);
    connectivityManager = DotsDepend.getInstance(DotsConnectivityManager.class);
    itemJsonSerializer = DotsDepend.getInstance(ItemJsonSerializer.class);
    syncManager = DotsDepend.getInstance(SyncManager.class);
    isPortrait = AndroidUtil.getOrientation(context) == Orientation.PORTRAIT;

    // Any post data change, including invalidation, rebuilds the whole layout and asks the list to
    // refresh.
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

    preferredSectionObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // The contents page is shown only when the preferred list includes the literal id "toc".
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

  /**
   * Re-registers the preferred-section observer after close(); the post observer stays registered,
   * as close() never removes it.
   */
  public void open() {
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    }
  }

  /**
   * Stops tile work, drops every cached view and detaches from preferred-section changes.
   */
  public void close() {
    tileWarmupAsyncHelper.cancelAll();
    tileCreationAsyncHelper.cancelAll();
    clearCache();
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
  }

  /**
   * Every section counts as preferred until the preferred-section adapter has finished its first
   * query. Calling this before updatePostAdapter() dereferences a null adapter.
   */
  public boolean isPreferredSection(String sectionId) {
    return preferredSectionIds.contains(sectionId) || !preferredSectionAdapter.hasQueriedOnce();
  }

  public List<String> getPreferredSections() {
    return preferredSectionIds;
  }

  /**
   * Moves the post observer from the old adapter to the new one and swaps in the preferred-section
   * adapter for appId. If that adapter already has data, its observer runs at once and rebuilds;
   * otherwise a plain rebuild follows. The messages are stored after the rebuild, but the views
   * that show them are built later.
   */
  public void updatePostAdapter(String appId, BasePostSummaryAdapter postAdapter,
      String emptyMessage) {
    if (this.postAdapter != null) {
      this.postAdapter.unregisterDataSetObserver(postObserver);
    }
    this.postAdapter = postAdapter;
    if (this.postAdapter != null) {
      this.postAdapter.registerDataSetObserver(postObserver);
    }

    this.appId = appId;
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
    preferredSectionAdapter = PreferredSectionAdapter.get(appId, context);
    preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);

    if (preferredSectionAdapter.hasQueriedOnce()) {
      preferredSectionObserver.onChanged();
    } else {
      rebuild();
      notifyDataSetChanged();
    }
    this.emptyMessage = emptyMessage;
    // Read by getMessageView() when mode is OFFLINE, in place of the empty message.
    this.offlineMessage = context.getString(R.string.edition_not_available_offline);
  }

  // Observer to be notified when the underlying data for the tiles has changed.
  private final DataSetObserver postObserver;

  // Observer to be notified when the user changes preferred sections.
  private final DataSetObserver preferredSectionObserver;

  /**
   * Cancels any precaching that is still queued. Views that are already cached are kept.
   */
  public void stopPrecacheView() {
    LOGD.i("stopPrecacheView");
    // Only queued delayed work is cancelled; cachedViews keeps what it holds.
    cacheWarmupAsyncHelper.cancelAll();
  }

  /**
   * Pre-renders and retains the views around the visible range so that getView() can return them
   * later. Cached views outside of that range are disposed of.
   */
  public void precacheViews(final int firstViewedIndex, int lastViewedIndex,
      final AbsListView listView) {
    LOGD.i("precacheViews");
    // Drops any precache queue left from an earlier call, so only the newest visible range is
    // warmed.
    cacheWarmupAsyncHelper.cancelAll();

    // Extra rows kept on each side of the visible range, as a count scaled by the device memory
    // class.
    int preCacheBefore = util.scaleForMemoryClass(1, 3);
    int preCacheAfter = util.scaleForMemoryClass(1, 3);

    // Calculate range and set of views.
    int precacheStart = Math.max(firstViewedIndex - preCacheBefore, 0);
    // precacheEnd is exclusive. Example: first 5, last 6, 2 rows each side and 20 rows in all give
    // positions 3 to 8.
    int precacheEnd = Math.min(lastViewedIndex + preCacheAfter + 1, getCount());
    LOGD.i("%s, Precaching views from %d to %d", appId, precacheStart, precacheEnd - 1);

    for (int i = 0; i < cachedViews.size(); i++) {
      int cachedViewPosition = cachedViews.keyAt(i);

      // keyAt walks keys in ascending order, and removing the current key shifts later ones down,
      // so i is stepped back to recheck the same index.
      if (cachedViewPosition < precacheStart || cachedViewPosition >= precacheEnd) {
        disposeOfCachedView(cachedViewPosition);
        i--;
      }
    }

    // The first visible row is built right away; the others are queued.
    precacheView(firstViewedIndex, listView);

    // Forward positions come first, nearest first, then backward ones. For the example above the
    // order is 6, 7, 8, 4, 3.
    List<Integer> positionsToPrecache = Lists.newArrayList();
    for (int forwardIndex = firstViewedIndex + 1; forwardIndex < precacheEnd; forwardIndex++) {
      positionsToPrecache.add(forwardIndex);
    }
    for (int backIndex = firstViewedIndex - 1; backIndex >= precacheStart; backIndex--) {
      positionsToPrecache.add(backIndex);
    }

    // Enqueue the requests one after another, spaced 100ms apart.
    int delay = 1;
    for (int i = 0; i < positionsToPrecache.size(); i++) {
      final int viewPosition = positionsToPrecache.get(i);
      LOGD.i("Trying to precaching position %d", viewPosition);
      // Delays of 100, 200, 300 ms and so on, one per queued position, to spread the view building
      // over time.
      cacheWarmupAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          precacheView(viewPosition, listView);
        }
      }, 100 * delay++);
    }
  }

  /**
   * Returns the on-screen child for position, found by its offset from the first visible position,
   * or null when that row is not on screen.
   */
  private View tryGetFromListView(int position, AbsListView listView) {
    int first = listView.getFirstVisiblePosition();
    if (position < first || position >= first + listView.getChildCount()) {
      return null;
    }
    return listView.getChildAt(position - first);
  }

  /**
   * Ensures the row at position is cached, measured and showing its delayed content. Only header,
   * tile and contents rows qualify. A view already on screen is taken over instead of being built
   * a second time.
   */
  private void precacheView(final int position, AbsListView listView) {
    if (!isTypeCacheable(getItemViewTypeInternal(position))) {
      return;
    }

    View view = cachedViews.get(position);

    if (view == null) {
      view = tryGetFromListView(position, listView);
      if (view == null) {
        // Built with caching off, because retainCachedView() below would fail its check if
        // getViewInternal() had already stored the view.
        view = getViewInternal(position, null, listView, false);
        LOGD.i("%s - Generated and cached view at position %d", appId, position);
      } else {
        LOGD.i("%s - Grabbed and cached view at position %d", appId, position);
      }
      retainCachedView(position, view);
      // Measured now at its layout-param size, so the later layout pass has less work.
      AbsListView.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
      view.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
    } else {
      LOGD.d("View already cached at %d", position);
    }

    // Show any delayed views.
    if (view instanceof TabloidView) {
      ((TabloidView) view).showDelayedViews();
    } else if (view instanceof TileViewBase) {
      ((TileViewBase) view).showDelayedViews();
    }
  }

  /**
   * Null when there is no post adapter or it returns no design.
   */
  private Application getApplication() {
    ApplicationDesign appDesign = getAppDesign();
    return appDesign == null ? null : appDesign.getApplication();
  }

  private ApplicationDesign getAppDesign() {
    // The design of the first post stands for the whole edition.
    return postAdapter == null ? null : postAdapter.getAppDesign(0);
  }

  /**
   * Returns the section id of the group that covers position, or null past the last group (for
   * example at the footer).
   */
  public String getSectionId(int position) {
    Group group = getGroup(position);
    return group == null ? null : group.sectionId;
  }

  /**
   * Returns the page within the section that is represented by the page at index 'position' in the
   * view.
   */
  public int getSectionPage(int position) {
    // Page index inside the section is the position within the group minus one, floored at zero.
    // With a header, local position 0 (header) and 1 are both page 0, and 3 is page 2. Positions
    // past every group return 0.
    int page = 0;
    for (Group group : groups) {
      int groupRows = group.getRowCount() + getHeaderCount(group);
      if (position < groupRows) {
        page = Math.max(0, position - 1);
        break;
      } else {
        position -= groupRows;
      }
    }
    return page;
  }

  /**
   * Returns the first post of the tile row at position. Header, contents and footer positions
   * return null.
   */
  public String getPostId(int position) {
    Row row = getRow(position);
    return row != null ? postAdapter.getPostId(row.startPostIndex) : null;
  }

  /**
   * Returns -1 for posts that have no tile, such as posts in hidden sections or posts not in the
   * current data.
   */
  public int getPostIdPosition(String postId) {
    return postIdToPosition.containsKey(postId) ? postIdToPosition.get(postId) : -1;
  }

  public String getPostIdForHiddenSectionId(String sectionId) {
    return hiddenSectionToPost.get(sectionId);
  }

  /**
   * Sums header and row counts of earlier groups to find a section's first position. A section
   * with a visible header starts at its header row.
   */
  public int getSectionIdPosition(String sectionId) {
    if (sectionId == null) {
      return -1;
    }
    int position = 0;
    for (Group s : groups) {
      if (sectionId.equals(s.sectionId)) {
        return position;
      }
      position += s.getRowCount() + getHeaderCount(s);
    }
    return -1;
  }

  /**
   * Logs only on a real change of mode.
   */
  private void setMode(Mode newMode) {
    if (mode != newMode) {
      mode = newMode;
      LOGD.i("%s - Switching to mode: %s", appId, mode);
    }
  }

  private void rebuild() {
    LOGD.i("rebuild");
    // Cached views belong to the old positions, so they are dropped before the structure changes.
    clearCache();

    // Until everything has synced and queried, groups is left as it was and mode alone decides the
    // single row shown.
    if (!hasQueriedOnce()) {
      setMode(isOfflineUnusableApp() ? Mode.OFFLINE : Mode.LOADING);
    } else {
      List<Group> groupList = rebuildTiles();
      groups = groupList.toArray(new Group[groupList.size()]);
    }
  }

  /**
   * Builds the layout in list order: the optional contents group, then one group per run of posts
   * from the same visible section, with post-less preferred sections inserted where the preferred
   * order puts them. layoutIndex tracks the list position of the current row while posts are
   * placed, so postIdToPosition matches what the lookups compute.
   */
  private List<Group> rebuildTiles() {
    List<Group> groupList = Lists.newArrayList();
    if (postAdapter.getCount() == 0) {
      setMode(Mode.EMPTY);
    } else {
      setMode(Mode.POSTS);

      // rows and maxPerPage belong to the current group and current row; currentRow is null
      // whenever the next visible post must open a new row.
      List<Row> rows = null;
      int layoutIndex = 0;
      Group currentGroup = null;
      String currentSectionId = null;
      Row currentRow = null;
      int maxPerPage = 0;

      // Reached only when the post adapter has posts; the application from the first post's design
      // is assumed present.
      Application app = getApplication();
      String appId = app.getAppId();

      // The contents group takes one position, or two when its header is visible, hence the
      // layoutIndex steps of 1 or 2.
      if (showToc) {
        if (app.hasTocTemplate()) {
          TocGroup tocGroup = new TocGroup();
          tocGroup.sectionId = "toc";
          tocGroup.name = Strings.isNullOrEmpty(app.getTocName())
              ? context.getString(R.string.table_of_contents) : app.getTocName();
          Template tocTemplate = util.getCorrectTemplate(app.getTocTemplate());
          // A CUSTOM template is shown as an HTML page. DEFAULT shows a splash image only when the
          // splash type is CUSTOM and an attachment exists. Any other type adds no contents group.
          switch (tocTemplate.getTemplateType()) {
            case CUSTOM:
              tocGroup.template = tocTemplate;
              tocGroup.headerTemplate = util.getCorrectTemplate(app.getTocHeaderTemplate());
              tocGroup.hasVisibleHeader =
                  tocGroup.headerTemplate.getTemplateType() != TemplateType.NONE;
              groupList.add(tocGroup);
              layoutIndex += tocGroup.hasVisibleHeader ? 2 : 1;
              break;
            case DEFAULT:
              if (app.getTocSplashType() == TocSplashType.CUSTOM) {
                String tocSplashAttachmentId;
                // The attachment for the current orientation is preferred, falling back to the
                // other orientation when it is empty.
                if (AndroidUtil.getOrientation(context) == Orientation.LANDSCAPE) {
                  if (!Strings.isNullOrEmpty(app.getTocSplashLandscapeAttachmentId())) {
                    tocSplashAttachmentId = app.getTocSplashLandscapeAttachmentId();
                  } else {
                    tocSplashAttachmentId = app.getTocSplashPortraitAttachmentId();
                  }
                } else if (!Strings.isNullOrEmpty(app.getTocSplashPortraitAttachmentId())) {
                  tocSplashAttachmentId = app.getTocSplashPortraitAttachmentId();
                } else {
                  tocSplashAttachmentId = app.getTocSplashLandscapeAttachmentId();
                }
                if (!Strings.isNullOrEmpty(tocSplashAttachmentId)) {
                  tocGroup.splashAttachmentId = tocSplashAttachmentId;
                  // The header can only be visible when the app asks for it on the first contents
                  // page.
                  if (app.getShowHeaderOnFirstTocPage()) {
                    tocGroup.headerTemplate = util.getCorrectTemplate(app.getTocHeaderTemplate());
                    tocGroup.hasVisibleHeader =
                        tocGroup.headerTemplate.getTemplateType() != TemplateType.NONE;
                  } else {
                    tocGroup.hasVisibleHeader = false;
                  }
                  groupList.add(tocGroup);
                  layoutIndex += tocGroup.hasVisibleHeader ? 2 : 1;
                }
              }
              break;
            default:
              // No toc.
          }
        }
      }

      postIdToPosition = Maps.newHashMap();
      hiddenSectionToPost = Maps.newHashMap();
      // Copy used as a queue: the head is removed as each section is reached or inserted, so the
      // preferred list itself is untouched.
      List<String> usablePreferredSectionIds = Lists.newArrayList(preferredSectionIds);
      for (int i = 0; i < postAdapter.getCount(); i++) {
        Section section = postAdapter.getSection(i);
        String postId = postAdapter.getPostId(i);

        DisplayStyle displayStyle = util.getDisplayStyle(section);
        // Hidden sections add nothing to layoutIndex and do not close the current row.
        if (displayStyle == DisplayStyle.NONE) {
          // Hidden sections get no tiles; remember the first post of each.
          if (!hiddenSectionToPost.containsKey(section.getSectionId())) {
            hiddenSectionToPost.put(section.getSectionId(), postId);
          }
        } else {
          // A section change opens a new group. The same section id seen again later, after other
          // sections, opens a second group.
          if (currentGroup == null
              || !Objects.equal(section.getSectionId(), currentSectionId)) {
            // Add any missing layout-only sections.
            while (!usablePreferredSectionIds.isEmpty()
                && !usablePreferredSectionIds.get(0).equals(section.getSectionId())) {
              // Preferred sections that come before the current one in preferred order, and have
              // no posts here, are inserted as contents-style groups. Each inserted group advances
              // layoutIndex by its one row plus any header.
              Section layoutOnlySection =
                  ApplicationDesignUtil.getSection(getAppDesign(), usablePreferredSectionIds.remove(0));
              if (layoutOnlySection != null) {
                int groupCount = groupList.size();
                addPostlessSection(layoutOnlySection, groupList);
                // addPostlessSection() adds a group only for CUSTOM templates, so the size is
                // compared to tell whether one was added.
                if (groupList.size() > groupCount) {
                  Group addedGroup = groupList.get(groupCount);
                  layoutIndex += addedGroup.getRowCount() + getHeaderCount(addedGroup);
                }
              }
            }

            // Consume current section if any.
            if (!usablePreferredSectionIds.isEmpty()) {
              // The head now either matches the current section or the queue is empty. Removing it
              // keeps a later match from being treated as missing.
              usablePreferredSectionIds.remove(0);
            }

            currentGroup = new Group();
            groupList.add(currentGroup);
            fillInGroupWithSection(currentGroup, section);

            currentSectionId = currentGroup.sectionId;
            rows = currentGroup.rows;

            // Account for potentially closing out this row.
            if (currentRow != null) {
              // A partly filled row from the previous section still takes one position, so
              // layoutIndex moves past it before the new section starts.
              currentRow = null;
              layoutIndex++;
            }

            // Account for section header.
            layoutIndex += currentGroup.hasVisibleHeader ? 1 : 0;
          }
          if (currentRow == null) {
            // Seeded by section, app and post index, so the same data gives the same tile layout
            // on every rebuild and a different one per row.
            int tabloidLayoutDefinitionIndex =
                (currentSectionId + appId + i).hashCode();
            TabloidLayoutDefinition layoutDefinition =
                TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(
                    tabloidLayoutDefinitionIndex, util.getDeviceCategory(), isPortrait);
            // A row holds as many posts as its layout definition has tiles.
            maxPerPage = layoutDefinition.tileCount;
            currentRow = new Row(i, layoutDefinition);
            rows.add(currentRow);
          }

          // endPostIndex is inclusive and grows as each post joins the row.
          currentRow.endPostIndex = i;
          postIdToPosition.put(postId, layoutIndex);

          // Row is full.
          if (i - currentRow.startPostIndex + 1 == maxPerPage) {
            // Example: with a tileCount of 4 and a row starting at post 10, post 13 fills it. The
            // next post then opens a new row one position further on.
            currentRow = null;
            layoutIndex++;
          }
        }
      }

      // Add any remaining missing sections.
      while (!usablePreferredSectionIds.isEmpty()) {
        // Preferred sections after the last post's section are appended. layoutIndex is no longer
        // needed because no posts follow them.
        ApplicationDesignCache applicationDesignCache =
            ApplicationDesignCache.getSingleton();
        Section layoutOnlySection =
            applicationDesignCache.getSection(appId, usablePreferredSectionIds.remove(0));
        if (layoutOnlySection != null) {
          addPostlessSection(layoutOnlySection, groupList);
        }
      }
    }
    return groupList;
  }

  /**
   * Sections with no posts appear only when their display template is CUSTOM, as a single HTML
   * page. rows is set to null because TocGroup reports a fixed count of one.
   */
  private void addPostlessSection(Section section, List<Group> groupList) {
    TocGroup layoutOnlySectionGroup = new TocGroup();
    Template sectionTemplate =
        util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    if (sectionTemplate.getTemplateType() == TemplateType.CUSTOM) {
      layoutOnlySectionGroup.template = sectionTemplate;
      fillInGroupWithSection(layoutOnlySectionGroup, section);
      layoutOnlySectionGroup.rows = null;
      groupList.add(layoutOnlySectionGroup);
    }
  }

  // Modifies group.
  private void fillInGroupWithSection(Group group, Section section) {
    // Fills the shared fields from the section's display options; hasVisibleHeader follows whether
    // the header template type is NONE.
    group.sectionId = section.getSectionId();
    group.name = section.getName();
    group.rows = Lists.newArrayList();
    group.headerTemplate = util.getCorrectTemplate(section.getDisplayOptions().getHeaderTemplate());
    group.hasVisibleHeader = group.headerTemplate.getTemplateType() != TemplateType.NONE;
    group.sectionTemplate =
        util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    group.backgroundColor = color.getTemplateBackgroundColor(group.sectionTemplate);
  }

  /**
   * Builds one page holding one tile per post from startPostIndex to endPostIndex. It then
   * restarts the post-data warm-up for just these posts. Only the last row of a group gets
   * action-bar padding, and the page is full width with height capped at maxHeight.
   */
  private View getTilePage(final DotsActivity activity, Group group, Row row, int width,
      int maxHeight) {
    TabloidView tabloidView = new TabloidView(activity, row.layoutDefinition, isPortrait);
    tabloidView.disableTouchListener();
    tabloidView.enableActionBarPadding(group.rows.indexOf(row) == group.rows.size() - 1);
    // The section of the row's first post is used for every tile in it.
    final Section section = postAdapter.getSection(row.startPostIndex);
    List<String> postIds = Lists.newArrayListWithExpectedSize(
        row.endPostIndex - row.startPostIndex + 1);
    for (int i = row.startPostIndex; i <= row.endPostIndex; i++) {
      ExtendedContentValues contentValues = postAdapter.getContentValues(i);
      final String postId = postAdapter.getPostId(i);
      String renderHint = postAdapter.getRenderHint(i);
      String primaryImageId = postAdapter.getPrimaryImageId(i);
      String title = postAdapter.getTitle(i);
      PostSummary postSummary = postAdapter.getPostSummary(i);
      TileViewBase tile = makeTileView(activity, postId, postSummary, section, contentValues,
          renderHint, primaryImageId, title);
      tabloidView.addTile(tile);
      postIds.add(postId);
    }
    // Cancelling first means only the most recently built row's warm-up keeps running.
    tileWarmupAsyncHelper.cancelAll();
    ApplicationDesign appDesign = postAdapter.getAppDesign(row.startPostIndex);
    itemJsonSerializer.warmUpPostData(postIds, appDesign, tileWarmupAsyncHelper);

    LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
    tabloidView.setLayoutParams(lp);
    tabloidView.setMaxHeight(maxHeight);

    return tabloidView;
  }

  /**
   * Creates a home tile whose click opens the story in one of three ways. Breaking-story editions
   * use their own screen. The saved-posts edition opens under a fixed section name. Any other
   * edition opens the post in its own section, at the start of the post.
   */
  private TileViewBase makeTileView(final DotsActivity activity, final String postId,
      PostSummary postSummary, final Section section, ExtendedContentValues contentValues,
      String renderHint, String primaryImageId, String title) {
    // Passes false for this flag only when the section belongs to the saved-posts edition.
    TileViewBase tile = TileViewBase.generateHomeTile(activity, relDate, util, section,
        postId, postSummary, contentValues, !SavedPostCache.isSavedPostEdition(section.getAppId()),
        renderHint, primaryImageId, title, tileCreationAsyncHelper);
    tile.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (LiveContentUtil.isBreakingStory(section.getAppId())) {
          navigator.showBreakingStoryEdition(activity, connectivityManager,
              section.getAppId(), postId);
        } else if (SavedPostCache.isSavedPostEdition(section.getAppId())) {
          navigator.showPost(activity, section.getAppId(),
              "SavedPostEditionSection",
              postId, PageLocation.fromFraction(0f), false, true, false, v);
        } else {
          navigator.showPost(activity, section.getAppId(), section.getSectionId(),
              postId, PageLocation.fromFraction(0f), false, false, v);
        }
      }
    });
    return tile;
  }

  /**
   * Walks groups, subtracting each group's size, until position falls inside one. The first
   * position of a group with a header is the header and yields null. Contents groups have no row
   * list and also yield null.
   */
  private Row getRow(int position) {
    for (Group s : groups) {
      // If there are group headers, first row maps to header.
      if (position == 0 && hasGroupHeaders(s)) {
        return null;
      }
      int groupRows = s.getRowCount() + getHeaderCount(s);
      if (position < groupRows) {
        // If the headers are there, need to shift index accordingly.
        return s.rows != null ? s.rows.get(position - getHeaderCount(s)) : null;
      } else {
        position -= groupRows;
      }
    }
    return null;
  }

  /**
   * Unlike getRow(), the header position belongs to its group, so headers get the section's name
   * and color.
   */
  private Group getGroup(int position) {
    for (Group s : groups) {
      int rows = s.getRowCount() + getHeaderCount(s);
      if (position < rows) {
        return s;
      } else {
        position -= rows;
      }
    }
    return null;
  }

  /**
   * Ids are derived from section ids and positions in getItemId(), not from the views.
   */
  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Takes keyAt(0) each time because every dispose removes that entry, until the cache is empty.
   */
  public void clearCache() {
    LOGD.i("%s - Clearing cached views", appId);
    cacheWarmupAsyncHelper.cancelAll();
    while (cachedViews.size() > 0) {
      int position = cachedViews.keyAt(0);
      disposeOfCachedView(position);
    }
  }

  /**
   * At most one view per position may be held; retaining twice fails the check. Held views keep
   * loading images and HTML widgets survive detaching, since they may be off screen while cached.
   */
  private void retainCachedView(int position, View view) {
    LOGD.i("%s, Retaining view at position %d", appId, position);
    Preconditions.checkState(cachedViews.get(position) == null);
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
   * Undoes what retainCachedView() set so the view can free its resources once detached; the
   * position must be cached.
   */
  private void disposeOfCachedView(int position) {
    LOGD.i("%s, Disposing view at position %d", appId, position);

    // Allow the view to clean itself up
    View view = cachedViews.get(position);
    Preconditions.checkState(view != null);
    if (view instanceof TabloidView) {
      ((TabloidView) view).setLoadImagesEvenIfDetached(false);
    }
    if (view instanceof TileViewBase) {
      ((TileViewBase) view).setLoadImagesEvenIfDetached(false);
    }
    if (view instanceof HtmlWidget) {
      ((HtmlWidget) view).destroyOnDetach(true);
    }
    cachedViews.remove(position);
  }

  /**
   * Loads the widget's delayed content now and turns off navigation touch points. On API 11 and
   * later it renders in a software layer.
   */
  @TargetApi(11)
  private void setUpHtmlWidget(HtmlWidget htmlView) {
    htmlView.loadDelayedContents(null);
    htmlView.setNavigationTouchpointsEnabled(false);
    if (VERSION.SDK_INT >= 11) {
      htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  /**
   * A header whose template is missing counts as DEFAULT and uses a reusable uppercase text row. A
   * CUSTOM header is a new HTML widget each time, as wide as the list and as tall as the template
   * header's pixel height.
   */
  private View getHeaderView(Group group, View view, ViewGroup parent) {
    TemplateType headerTemplateType = TemplateType.DEFAULT;
    if (group.headerTemplate != null) {
      headerTemplateType = group.headerTemplate.getTemplateType();
    }
    switch (headerTemplateType) {
      case CUSTOM:
        Application app = getApplication();
        HtmlWidget htmlView = new HtmlWidget((DotsActivity) context, group.headerTemplate,
            context.getResources().getString(R.string.loading), app.getAppId());
        htmlView.setTemplateProperties(app.getName(), group.sectionId, group.name);
        int headerWidth = parent.getWidth();
        LayoutParams lp = new LayoutParams(headerWidth,
            TemplateHeaderWidget.getHeaderPixelHeight(util, htmlView));
        htmlView.setLayoutParams(lp);
        setUpHtmlWidget(htmlView);
        return htmlView;
      default:
        // Returns the convert view only when it carries the header tag, otherwise null.
        TextView textView = (TextView) WidgetUtil.checkConvertViewTag(view, HEADER_VIEW_TAG);
        if (textView == null) {
          textView = (TextView) LayoutInflater.from(context).inflate(
              R.layout.currents_home_page_view_section_row, parent, false);
          textView.setTag(HEADER_VIEW_TAG);
        }
        textView.setText(group.name.toUpperCase());
        return textView;
    }
  }

  /**
   * Sizes the page to the whole list, so each tile row fills one screen width and is capped at the
   * list height.
   */
  private View getTileRowView(int position, View view, ViewGroup parent) {
    DotsActivity activity = (DotsActivity) parent.getContext();
    int pageWidth = parent.getWidth();
    int pageHeight = parent.getHeight();
    Group group = getGroup(position);
    Row row = getRow(position);
    return getTilePage(activity, group, row, pageWidth, pageHeight);
  }

  /** Returns an HTML widget for sections with custom TOC templates,
   * or a splash screen for sections with default TOC templates and splash images */
  private View getTocView(TocGroup tocGroup, View convertView, ViewGroup parent) {
    final View view;
    final int pageWidth = parent.getWidth();
    final int pageHeight = parent.getHeight();
    // A splash attachment id is set only on the default-template contents path; any other contents
    // group is an HTML page.
    if (!Strings.isNullOrEmpty(tocGroup.splashAttachmentId)) {
      // Show splash image for default TOCs
      SplashImageTileView splashImage =
          SplashImageTileView.makeTile(context, tocGroup.splashAttachmentId);
      view = splashImage;
      int splashWidth = pageWidth;
      // The splash fills half the list height in portrait and all of it in landscape.
      int splashHeight = isPortrait ? pageHeight / 2 : pageHeight;
      AbsListView.LayoutParams lp = new LayoutParams(splashWidth, splashHeight);
      splashImage.setLayoutParams(lp);
      splashImage.update();
    } else {
      // Show HTML widget for custom TOCs
      Application app = getApplication();
      final HtmlWidget htmlView =
          new HtmlWidget((DotsActivity) context, tocGroup.template, context.getResources().getString(
              R.string.fetching_lastest_stories), app.getAppId(), true);
      htmlView.setTemplateProperties(app.getName(), null, tocGroup.name);
      // When the page reports its page count, the widget is made that many list heights tall.
      // Example: 3 pages at 800 px each give 2400 px. More than one page also removes the software
      // layer set by setUpHtmlWidget() on API 11 and later.
      htmlView.setStatusListener(new SimpleDotsWidgetStatusListener() {
        @Override
        @TargetApi(11)
        public void updatePageNumber(int pageNum, int numPages, boolean isFinal) {
          if (numPages > 1 && VERSION.SDK_INT >= 11) {
            htmlView.setLayerType(View.LAYER_TYPE_NONE, null);
          }
          LayoutParams lp = new LayoutParams(pageWidth, pageHeight * numPages);
          htmlView.setLayoutParams(lp);
        }
      });

      // Starts at one list page high until the page count is known.
      LayoutParams lp = new LayoutParams(pageWidth, pageHeight);
      htmlView.setLayoutParams(lp);

      setUpHtmlWidget(htmlView);

      view = htmlView;
    }
    return view;
  }

  private View getLoadingView(View view, ViewGroup parent) {
    // Reuses the convert view only when it is a loading view.
    view = WidgetUtil.checkConvertViewTag(view, LOADING_VIEW_TAG);
    if (view == null) {
      view = new LoadingViewBuilder(parent.getContext()).setDisableActionBarToggle(true).hideMessage().build();
    }

    int pageWidth = parent.getWidth();
    int pageHeight = parent.getHeight();
    LayoutParams lp = new LayoutParams(pageWidth, pageHeight);
    view.setLayoutParams(lp);

    return view;
  }

  /**
   * One full-page text row whose text depends on the mode: the offline message in OFFLINE, the
   * empty message otherwise.
   */
  private View getMessageView(View view, ViewGroup parent) {
    view = WidgetUtil.checkConvertViewTag(view, MESSAGE_VIEW_TAG);
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.centered_text, null);
    }

    TextView textView = (TextView) view.findViewById(R.id.label);
    textView.setText(mode == Mode.OFFLINE ? offlineMessage : emptyMessage);

    int pageWidth = parent.getWidth();
    int pageHeight = parent.getHeight();
    LayoutParams lp = new LayoutParams(pageWidth, pageHeight);
    view.setLayoutParams(lp);

    return view;
  }

  /**
   * The buttons get text and listeners only when the edition's app family is subscribed. A reused
   * footer keeps whatever an earlier bind set.
   */
  private View getFooterView(View view, ViewGroup parent) {
    view = WidgetUtil.checkConvertViewTag(view, FOOTER_VIEW_TAG);
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.floating_action_bar, null);
      view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    Application app = getApplication();
    // The quick actions are only shown when the edition's app family is subscribed.
    boolean isNotSubscribed =
        !SubscriptionUtil.getAllSubscribedAppFamilies(context).contains(app.getAppFamilyId());
    if (!isNotSubscribed) {
      TextView rightButton = (TextView) view.findViewById(R.id.right_button);
      rightButton.setText(context.getString(R.string.customize_sections).toUpperCase());
      rightButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View buttonView) {
          PreferredSectionsDialog psd = PreferredSectionsDialog.newInstance(appId,
              getApplication().getName());
          psd.show(((FragmentActivity) context).getSupportFragmentManager(),
              "preferred_sections_dialog");
        }
      });

      TextView leftButton = (TextView) view.findViewById(R.id.left_button);
      leftButton.setText(context.getString(R.string.mark_all_read).toUpperCase());
      leftButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View buttonView) {
          // Marks the posts read through PostUtil and updates the loaded values too. The notify
          // below then makes postObserver rebuild the layout from the updated data.
          PostUtil.markAllPostsAsRead(context, appId, true);
          // Also mark the loaded posts as read right away.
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
   * Returns true when the tile for postId at this position may not be fully on screen. Rows
   * strictly between the first and last visible ones count as fully shown. Only the edge rows are
   * checked by comparing the tile's visible height with its full height; any failed lookup also
   * counts as clipped.
   */
  public boolean isPostClipped(ListView listView, int position, String postId) {
    if (!hasQueriedOnce()) {
      return true;
    }

    int startPosition = listView.getFirstVisiblePosition();
    int endPosition = listView.getChildCount() + startPosition - 1;
    if (position < startPosition || position > endPosition) {
      return true;
    }

    // It's visible and not in an corner section- we don't need to adjust anything.
    if (position > startPosition && position < endPosition) {
      return false;
    }

    Row row = getRow(position);
    if (row == null) {
      LOGD.e("Expected a row");
      return true;
    }

    int postIndex = -1;
    // Finds the post's index within the row, which is also the index of its tile inside the
    // TabloidView.
    for (int i = 0; i < row.endPostIndex - row.startPostIndex + 1; i++) {
      String postIdToCompare = postAdapter.getPostId(row.startPostIndex + i);
      if (Objects.equal(postId, postIdToCompare)) {
        postIndex = i;
        break;
      }
    }
    if (postIndex == -1) {
      LOGD.e("Unable to find postId in the row");
      return true;
    }

    // The on-screen child for position is found by asking the list for each child's position.
    View tabloidView = null;
    for (int i = 0; i < listView.getChildCount(); i++) {
      if (listView.getPositionForView(listView.getChildAt(i)) == position) {
        tabloidView = listView.getChildAt(i);
        break;
      }
    }
    if (tabloidView == null) {
      LOGD.e("Unable to find the tabloid view");
      return true;
    }

    if (!(tabloidView instanceof TabloidView)) {
      LOGD.e("Expected a TabloidView, got a %s instead", tabloidView.getClass().getSimpleName());
      return true;
    }

    TabloidView actualTabloidView = (TabloidView) tabloidView;
    View tileView = actualTabloidView.getChildAt(postIndex);
    if (!tileView.getGlobalVisibleRect(tmpRect)) {
      return true;
    }

    // Example: a 300 px tile with only 120 px visible gives 120 < 300, so it is clipped.
    return tmpRect.bottom - tmpRect.top < tileView.getHeight();
  }

  /**
   * Tile and contents rows are reported as IGNORE_ITEM_VIEW_TYPE so the list never recycles them;
   * this adapter keeps its own cache for those instead.
   */
  @Override
  public int getItemViewType(int position) {
    int type = getItemViewTypeInternal(position);
    switch (type) {
      case HEADER_ROW:
      case LOADING_ROW:
      case MESSAGE_ROW:
      case FOOTER_ROW:
        return type;
      default:
        return IGNORE_ITEM_VIEW_TYPE;
    }
  }

  private boolean isInPostsMode() {
    return mode == Mode.POSTS;
  }

  private boolean hasFooter() {
    return !LiveContentUtil.isBreakingStory(appId)
        && !SavedPostCache.isSavedPostEdition(appId);
  }

  /**
   * In LOADING, EMPTY and OFFLINE every position maps to the single loading or message row. In
   * POSTS the groups are walked as in getRow(), and the position right after the last group is the
   * footer when the edition has one.
   */
  private int getItemViewTypeInternal(int position) {
    switch (mode) {
      case LOADING:
        return LOADING_ROW;
      case EMPTY:
      case OFFLINE:
        return MESSAGE_ROW;
    }

    for (Group s : groups) {
      // If there are group headers, first row maps to header.
      if (position == 0 && hasGroupHeaders(s)) {
        return HEADER_ROW;
      }
      int groupRows = s.getRowCount() + getHeaderCount(s);
      if (position < groupRows) {
        return s.getRowType();
      } else {
        position -= groupRows;
      }
    }
    if (position == 0 && hasFooter()) {
      return FOOTER_ROW;
    }
    // getViewInternal() throws for this value, so it must only be reached for positions past
    // getCount().
    return IGNORE_ITEM_VIEW_TYPE;
  }

  @Override
  public int getViewTypeCount() {
    return 6;
  }

  private boolean hasGroupHeaders(Group s) {
    return s.hasVisibleHeader;
  }

  private int getHeaderCount(Group s) {
    return hasGroupHeaders(s) ? 1 : 0;
  }

  /**
   * Outside POSTS there is exactly one row. Otherwise the total is each group's rows plus its
   * header, plus one footer row for editions other than breaking-story and saved-posts ones.
   */
  @Override
  public int getCount() {
    if (!isInPostsMode()) {
      // Mode handles it differently
      return 1;
    }
    int rows = 0;
    for (Group s : groups) {
      rows += (s.getRowCount() + getHeaderCount(s));
    }

    // Add padding (+1) for footer
    int padding = 0;
    padding += hasFooter() ? 1 : 0;
    return rows + padding;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  /**
   * Single-row modes use a fixed id or a hash of the message shown. Headers hash their section id,
   * and other rows hash the section id with their position inside the group. Positions past every
   * group, such as the footer, get 0.
   */
  @Override
  public long getItemId(int position) {
    switch (mode) {
      case LOADING:
        return LOADING_ROW;
      case EMPTY:
        return StringUtil.getLongHash(emptyMessage);
      case OFFLINE:
        return StringUtil.getLongHash(offlineMessage);
    }

    for (Group s : groups) {
      if (position == 0 && hasGroupHeaders(s)) {
        // If there are group headers, first row maps to header.
        return StringUtil.getLongHash(s.sectionId);
      }
      int rows = s.getRowCount() + getHeaderCount(s);
      if (position < rows) {
        return Objects.hashCode(s.sectionId, position);
      } else {
        position -= rows;
      }
    }
    return 0;
  }

  /**
   * Gets the title of the edition based on the current position: the name of the group at that
   * position, or null if there is none or the adapter isn't showing posts.
   */
  public String getTitle(int position) {
    // Null outside POSTS mode or when the position lies past every group.
    String title = null;
    if (isInPostsMode()) {
      Group group = getGroup(position);
      if (group != null) {
        title = group.name;
      }
    }
    return title;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    return getViewInternal(position, view, parent, true);
  }

  private boolean isTypeCacheable(int rowType) {
    return rowType == HEADER_ROW || rowType == TOC_ROW || rowType == TILE_ROW;
  }

  /**
   * When cachable, a view already cached for this position is returned as is. Otherwise a view is
   * built for the row type, and header, contents and tile views are stored for later calls.
   */
  private View getViewInternal(int position, View view, ViewGroup parent, boolean cachable) {
    View retval = null;
    if (cachable) {
      retval = cachedViews.get(position);
      if (retval != null) {
        LOGD.i("%s - Returning caching view at position %d", appId, position);
        return retval;
      }
    }

    Group group = getGroup(position);
    int type = getItemViewTypeInternal(position);
    switch (type) {
      // Construct the view for the tile that was selected
      case HEADER_ROW:
        // A convert view that is also held in the cache belongs to another position, so it is not
        // rebound here.
        retval = getHeaderView(group, cachedViews.indexOfValue(view) >= 0 ? null : view, parent);
        break;
      case TILE_ROW:
        retval = getTileRowView(position, view, parent);
        break;
      case TOC_ROW:
        retval = getTocView((TocGroup) group, view, parent);
        break;
      case LOADING_ROW:
        retval = getLoadingView(view, parent);
        break;
      case MESSAGE_ROW:
        retval = getMessageView(view, parent);
        break;
      case FOOTER_ROW:
        retval = getFooterView(view, parent);
        break;
      default:
        throw new IllegalStateException("getViewInternal called with an invalid position: "
            + appId + " at " + position);
    }

    // Loading, message and footer rows are never cached; the list recycles them instead.
    if (cachable && isTypeCacheable(type)) {
      retainCachedView(position, retval);
    }
    return retval;
  }

  /**
   * Clamps position into range, so positions past the end use the last group's color. Returns null
   * outside POSTS mode.
   */
  public Integer getBackgroundColor(int position) {
    if (isInPostsMode()) {
      position = Math.max(0, Math.min(position, getCount() - 1));
      Group s = getGroup(position);
      if (s != null) {
        return s.backgroundColor;
      }
    }
    return null;
  }

  /**
   * Offline only matters when the app has never synced; a synced app loads from local data.
   */
  private boolean isOfflineUnusableApp() {
    return !connectivityManager.isConnected() && !appHasSynced();
  }

  private boolean appHasSynced() {
    return ObjectId.isNullOrFakeAppId(appId) || syncManager.getAppSyncState(appId).isAppSyncedOnce;
  }

  /**
   * True only after the app has synced, a post adapter is set and both the post and
   * preferred-section adapters have finished a first query.
   */
  public boolean hasQueriedOnce() {
    return appHasSynced() && postAdapter != null && postAdapter.hasQueriedOnce()
        && preferredSectionAdapter.hasQueriedOnce();
  }

  /**
   * LOADING, EMPTY and OFFLINE each show a single row; only POSTS uses the built groups.
   */
  private enum Mode {
    LOADING,
    EMPTY,
    OFFLINE,
    POSTS
  }

  // POJOs
  private static class Group {
    /**
     * Consecutive posts of one section, shown as an optional header row followed by its tile rows.
     */
    String sectionId;
    String name;
    Template sectionTemplate;
    Template headerTemplate;
    Integer backgroundColor;
    List<Row> rows;

    /**
     * Starts true; every path that builds a group sets it from the header template, or sets it to
     * false for a splash contents page.
     */
    boolean hasVisibleHeader = true;

    protected int getRowCount() {
      return rows.size();
    }

    // By default, this is a tile row. Override for other types.
    public int getRowType() {
      return TILE_ROW;
    }
  }

  /**
   * A one-page group: the contents page, or a post-less section drawn from its HTML template. Its
   * row count stays 1 even though rows is null.
   */
  private static class TocGroup extends Group {
    Template template;
    /**
     * Set only for splash-style contents pages; getTocView() checks it to choose between splash
     * and HTML.
     */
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
   * One tile page holding posts startPostIndex to endPostIndex of the post adapter, both
   * inclusive.
   */
  private static class Row {
    final int startPostIndex;
    final TabloidLayoutDefinition layoutDefinition;
    private int endPostIndex;

    /**
     * Starts with a single post; rebuildTiles() extends endPostIndex as posts join.
     */
    public Row(int startPostIndex, TabloidLayoutDefinition tabloidLayoutDefinition) {
      this.startPostIndex = startPostIndex;
      endPostIndex = startPostIndex;
      this.layoutDefinition = tabloidLayoutDefinition;
    }
  }
}
