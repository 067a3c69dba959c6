/*
 * Builds the home screen: a paged grid of subscribed edition icons with an extra Add More cell, an
 * optional trending list, and an endlessly scrolling, self-rotating strip of featured articles.
 * Edition rows come from a database query in HomeEditionAdapter, and editionWidgetListDelegate
 * lays its cells out into pages sized from the measured frame. Featured content comes from
 * HomeFeaturedAdapter through featuredWidgetListDelegate and a small state machine driven by
 * featuredObserver. resume() and pause() bracket the active period: resume opens adapters,
 * registers for sync updates and shows a tab, while pause stops rotation, closes the trending
 * adapter and remembers the account and tab. Grid dimensions, page counts and the view-holder
 * cache are shared state that several observers reset.
 */
package com.google.apps.dots.android.app.widget.home;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.SimpleAsyncTask;
import com.google.apps.dots.android.app.content.BaseQueryAdapter;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.BundleUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.MotionHelper;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.app.widget.PagedWidgetList;
import com.google.apps.dots.android.app.widget.Restorable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Handles displaying the full home screens, including user edition apps, the trending tab, and featured articles.
 *
 */
public class HomeWidget extends RelativeLayout implements SyncManager.GlobalUpdateListener, Restorable {

  // The fake app ID for the Add More icon in the Library tab.
  public static final String ADD_MORE_ID = "/FAKE_ADD_MORE/";

  /**
   * Tabs the home screen can show; changeTab accepts only LIBRARY and TRENDING and throws for
   * NONE.
   */
  public static enum Tab {
    NONE, LIBRARY, TRENDING
  };

  // Milliseconds between rotating front page articles
  private static final int FEATURED_ROTATE_DELAY = 8000;

  // Milliseconds to animate the transition between front page articles when
  // the user is passively viewing the front page
  private static final int FEATURED_ROTATE_DURATION = 1200;

  // Delay the addition of the caption card to a front page article
  private static final int FEATURED_ANIMATION_DELAY = 500;

  // Divisors of the screen height that give the vertical position of the center point
  private static final float CANDY_PANE_HEIGHT_RATIO_PHONE = 2.4f;
  private static final float CANDY_PANE_HEIGHT_RATIO_TABLET = 2.5f;
  private static final float CANDY_PANE_HEIGHT_RATIO_REAL_TABLET = 2.3f;

  /**
   * Bundle key under which saveInstanceState stores the current tab's enum name and
   * restoreInstanceState reads it back.
   */
  public static final String CURRENT_TAB_KEY = BundleUtil.makeKey(HomeWidget.class, "currentTab");

  /**
   * Adapter for the edition icons shown in the Library tab
   */

  private class HomeEditionAdapter extends BaseQueryAdapter {

    /**
     * Stays false until the first query completes, so the Add More cell never appears ahead of the
     * edition rows; once true it adds one cell after the last cursor row.
     */
    protected boolean enableAddMore = false;

     public HomeEditionAdapter(Context context) {
      super(context, null, true, Priority.ASYNC_LOW, null);
      // Re-runs the query whenever the subscriptions table changes, so reordering or removing a
      // subscription refreshes the grid.
      requeryOnContentChange(DatabaseConstants.Subscriptions.CONTENT_URI, true);
      changeQuery(createQuery());
    }

    /**
     * Every completed query, including the first, turns on the Add More cell before handing the
     * cursor to the base class.
     */
    @Override
    protected void completeQuery(Future<Cursor> task, Cursor newCursor) {
      enableAddMore = true;
      super.completeQuery(task, newCursor);
    }

    /**
     * Cursor rows plus the Add More cell; with 11 editions loaded this returns 12, while before
     * the first query it returns the base count alone.
     */
    @Override
    public int getCount() {
      return super.getCount() + (enableAddMore ? 1 : 0);
    }

    /**
     * Positions at or beyond the cursor row count are the Add More cell; with 11 rows, only
     * position 11 qualifies.
     */
    protected boolean isAddMorePosition(int position) {
      return enableAddMore && position >= super.getCount();
    }

    /**
     * Fills the long-press menu for an edition cell; the Add More cell and positions without a
     * cursor get no items. The header shows the app name, and a single listener bound to the row's
     * appFamilyId handles every menu item.
     */
    public void showContextMenu(int index, ContextMenu menu) {
      if (!isAddMorePosition(index)) {
        Cursor cursor = (Cursor) getItem(index);
        if (cursor != null) {
          new MenuInflater(getContext()).inflate(R.menu.currents_home_edition_menu, menu);

          String appFamilyId = cursor.getString(cursor.getColumnIndex("appFamilyId"));
          String appName = cursor.getString(cursor.getColumnIndex("appName"));
          menu.setHeaderTitle(appName);

          MenuItem.OnMenuItemClickListener listener = new EditionMenuClickListener(appFamilyId);
          int numMenuItems = menu.size();
          for (int i = 0; i < numMenuItems; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
          }
        }
      }
    }

    protected String getAddMoreIconName() {
      return getContext().getResources().getString(ResourceResolver.getAddAppsTitle(getContext()));
    }

    protected void performAddMoreClick() {
      navigator.showLibraryManagement(getContext());
    }

    /**
     * Routes a tap: the Add More cell opens library management, while an edition cell is clicked
     * through its cached view holder. A row whose holder was never built by getView does nothing.
     */
    public void onItemClick(int index) {
      DotsInstrumentation.before(DotsInstrumentation.ScenarioTag.SHOW_EDITION);
      if (isAddMorePosition(index)) {
        performAddMoreClick();
      } else {
        Cursor cursor = (Cursor) getItem(index);
        if (cursor != null) {
          String appId = cursor.getString(cursor.getColumnIndex("appId"));
          String appName = cursor.getString(cursor.getColumnIndex("appName"));
          HomeEditionViewHolder viewHolder = editionViewHoldersCache.get(appId);
          if (viewHolder != null) {
            viewHolder.click(appName, HomeWidget.this.navigator);
          }
        }
      }
    }

    /**
     * Selects subscription-type editions joined to their subscription rows, skipping those whose
     * syncState is 2, in subscription position order. Because the WHERE clause tests a
     * subscriptions column, editions with no matching subscription row drop out as well, since a
     * comparison with NULL is never true.
     */
    protected ContentQuery createQuery() {
      String rawQuery = "SELECT editions._id, editions.appId, editions.appName, editions.appIconId, subscriptions.appFamilyId"
          + " FROM editions"
          + " LEFT OUTER JOIN subscriptions"
          + " ON subscriptions.appFamilyId = editions.appFamilyId"
          + " WHERE (subscriptions.syncState != 2"
          + " AND editions.appSummaryType = " + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + ")"
          + " ORDER BY subscriptions.position ASC";
      return new ContentQuery(rawQuery, null, DotsContentUris.EDITIONS);
    }

    /**
     * Handles the edition long-press menu for one app family; database writes run on the
     * DATABASE_WRITE queue before the matching sync is requested.
     */
    private class EditionMenuClickListener implements MenuItem.OnMenuItemClickListener {

      private final String appFamilyId;

      EditionMenuClickListener(String appFamilyId) {
        this.appFamilyId = appFamilyId;
      }

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Assumes the widget's context is a DotsActivity; the cast throws otherwise.
        final DotsActivity activity = (DotsActivity) getContext();
        boolean handled = true;
        if (item.getItemId() == R.id.menu_move_to_first) {
          new SimpleAsyncTask(5, DotsAsyncTask.Queue.DATABASE_WRITE) {
            @Override
            protected void doInBackground() {
              SubscriptionUtil.moveSubscriptionToTop(activity, appFamilyId, false);
              // The library sync is requested only after the move has been written, within the
              // same background task.
              syncUtil.requestLibrarySync(activity.makeDefaultResultReceiver());
            }
          }.execute();
        } else if (item.getItemId() == R.id.menu_reorder) {
          navigator.showManageContent(getContext(), true);
        } else if (item.getItemId() == R.id.menu_remove_edition) {
          new SimpleAsyncTask(5, DotsAsyncTask.Queue.DATABASE_WRITE) {
            @Override
            protected void doInBackground() {
              SubscriptionUtil.removeSubscription(activity, appFamilyId, false);
              // Removal requests a full sync rather than a library-only one.
              syncUtil.requestFullSync(false, activity.makeDefaultResultReceiver());
            }
          }.execute();
        } else {
          // Unknown item ids return false so the menu system can handle them by other means.
          handled = false;
        }
        return handled;
      }
    }

    /**
     * Builds or reuses the cell for one grid position. View holders are cached by appId across
     * pages and adapter instances, so a cached holder's view is detached from its previous page
     * first, because Android refuses to add a view that still has a parent. Positions past the
     * cursor rows become the Add More cell, keyed by ADD_MORE_ID.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      HomeEditionViewHolder viewHolder = null;
      Cursor cursor = null;

      String appId = null;
      if (position < super.getCount()) {
        cursor = (Cursor) getItem(position);
        if (cursor != null) {
          appId = cursor.getString(cursor.getColumnIndex("appId"));
          viewHolder = editionViewHoldersCache.get(appId);

          if (viewHolder != null) {
            // If view was previously inflated remove it from its parent
            ViewGroup oldParent = (ViewGroup) viewHolder.getView().getParent();
            if (oldParent != null) {
              oldParent.removeView(viewHolder.getView());
            }
          }
        }
      } else {
        appId = ADD_MORE_ID;
      }

      // New holders get an icon sized from app_grid_icon_size, are tagged on their root view and,
      // when an id is known, stored in the cache so later pages and clicks find them.
      if (viewHolder == null) {
        int size = getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
        viewHolder = new HomeEditionViewHolder(getContext(), size);
        viewHolder.setView(layoutInflater.inflate(R.layout.app_grid_icon, parent, false));
        viewHolder.setTitle((TextView) viewHolder.getView().findViewById(R.id.title));
        viewHolder.setIcon((CacheableAttachmentView) viewHolder.getView().findViewById(R.id.icon));
        viewHolder.setAppId(appId);

        viewHolder.giveIconHighlight();
        getContext().getResources().getColor(R.color.home_background);
        viewHolder.getView().setTag(viewHolder);
        if (appId != null) {
          editionViewHoldersCache.put(appId, viewHolder);
        }
      }

      // Cursor rows render name and icon id; the Add More cell renders the add-apps title with the
      // add_more_icon drawable; anything else returns the holder's view as it stands.
      if (cursor != null) {
        String appName = cursor.getString(cursor.getColumnIndex("appName"));
        String appIconId = cursor.getString(cursor.getColumnIndex("appIconId"));
        return viewHolder.getView(appName, appIconId, 0);
      } else if (ADD_MORE_ID.equals(appId)) {
        return viewHolder.getView(getAddMoreIconName(), null, R.drawable.add_more_icon);
      }
      return viewHolder.getView();
    }
  }

  /**
   * Model/logic abstraction for a tab button
   */
  private class HomeTab {
    /**
     * Resource id of the tab's label view; -1 makes select and reset do nothing.
     */
    private final int textId;

    public HomeTab(int textId) {
      this.textId = textId;
    }

    /**
     * Hidden tabs are removed from layout with GONE and get no click listener; shown tabs switch
     * to their Tab on click.
     */
    public void init(final Tab tab, boolean showTab) {
      View textView = findViewById(textId);
      if (showTab) {
        textView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            changeTab(tab);
          }
        });
      } else {
        textView.setVisibility(View.GONE);
      }
    }

    public void select() {
      if (textId != -1) {
        setBackgroundResourceWorkaround(findViewById(textId), R.drawable.home_list_header_background_selected);
      }
    }

    public void reset() {
      if (textId != -1) {
        setBackgroundResourceWorkaround(findViewById(textId), android.R.color.white);
      }
    }

    // Setting the background resource of a view can reset its padding,
    // so the padding is saved and restored around the call.
    private void setBackgroundResourceWorkaround(View view, int resourceId) {
      int paddingBottom = view.getPaddingBottom();
      int paddingTop = view.getPaddingTop();
      int paddingLeft = view.getPaddingLeft();
      int paddingRight = view.getPaddingRight();
      view.setBackgroundResource(resourceId);
      view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
  }

  /**
   * Collaborators looked up from DotsDepend in dotsDepend(), which the constructor calls before
   * anything else uses them.
   */
  protected BundleUtil bundleUtil;
  protected ColorHelper colorHelper;
  protected Navigator navigator;
  protected AndroidUtil util;
  protected LocalPreferences prefs;
  protected RelDate relDate;
  /**
   * Read from a boolean resource and combined with shouldShowTabs to decide whether the trending
   * tab appears.
   */
  protected Boolean enableTrending;
  protected SyncManager syncManager;
  protected SyncUtil syncUtil;

  private void dotsDepend() {
    navigator = DotsDepend.getInstance(Navigator.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
    relDate = DotsDepend.getInstance(RelDate.class);
    bundleUtil = DotsDepend.getInstance(BundleUtil.class);
    enableTrending = DotsDepend.getBooleanResource(R.bool.enable_trending);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    colorHelper = DotsDepend.getInstance(ColorHelper.class);
    syncManager = DotsDepend.getInstance(SyncManager.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
  }

  /**
   * Icon size including its border, used to spread icons across the page when there are three or
   * more columns.
   */
  private final int iconSize;
  private final int outerMargin;

  private final LayoutInflater layoutInflater;

  // Home icon frame layout holds both the page view for the edition app icons
  // and the Library and Trending tabs
  private final FrameLayout homeIconFrameLayout;

  private final PagedWidgetList editionWidgetList;
  private final ListView trendingList;
  private final ChromeBarLightsOut chromeBar;
  private ProgressBar syncProgressBar;
  private final LinearLayout homeButtonRow;

  private TrendingListAdapter trendingAdapter;
  private HomeTab libraryTab;
  private HomeTab trendingTab;
  /**
   * Cached page count for the edition grid; 0 means unknown, and getViewCount recomputes it. Tab
   * resets, data changes and state restore set it back to 0.
   */
  private int numCurrentPages = 0;
  private HomeEditionAdapter iconAdapter;

  /**
   * Usable size of the edition grid in pixels; a width of 0 means not measured yet, and
   * scheduleLayout keeps retrying until it is non-zero. screenHeight excludes the frame's top
   * padding and the chrome bar.
   */
  private int screenWidth = 0;
  private int screenHeight = 0;
  /**
   * Cells per column and per row of a page, derived from the screen size and app_grid_cell_size.
   */
  private int numRows = 0;
  private int numColumns = 0;
  /**
   * Null until a tab is chosen; resume also sets it back to null after an account change so
   * changeTab rebuilds the adapter.
   */
  private Tab currentTab = null;
  /**
   * Tab to show on the next resume; pause copies currentTab here and restoreInstanceState fills it
   * from the saved bundle.
   */
  private Tab resumeTab = Tab.LIBRARY;

  /**
   * Three featured widgets created once in the constructor and handed to each new
   * HomeFeaturedAdapter.
   */
  private final List<HomeFeaturedWidget> homeFeaturedWidgets;
  private final PagedWidgetList featuredWidgetList;
  private HomeFeaturedAdapter featuredAdapter;

  private Runnable onChangeTabCallback;

  /**
   * Edition view holders keyed by appId, including ADD_MORE_ID; the map outlives each
   * HomeEditionAdapter and is cleared only when the account changes.
   */
  private final Map<String, HomeEditionViewHolder> editionViewHoldersCache;

  /**
   * WidgetList.Delegate that displays content from an HomeEditionAdapter in pages appropriate to the dimensions of the
   * device.
   */
  private final PagedWidgetList.PagedWidgetListDelegate editionWidgetListDelegate =
      new PagedWidgetList.PagedWidgetListDelegate() {

    @Override
    public int getGroupCount() {
      return 1;
    }

    // Returns the cached page count, or computes it once the grid is measured as the cell count
    // divided by cells per page, rounded up. With 23 editions plus Add More (24 cells) on a 4x3
    // page, (24 + 11) / 12 = 2 pages; with 25 cells it becomes 3. Until measurements or the
    // adapter exist it returns 1 and leaves numCurrentPages at 0, so the next call tries again. A
    // computed count is also pushed to the chrome bar's page indicator.
    @Override
    public int getViewCount(int group) {
      if (numCurrentPages > 0) {
        return numCurrentPages;
      }
      scheduleLayout();
      if (screenWidth == 0) {
        return 1;
      }
      int pageSize = numRows * numColumns;
      if (pageSize == 0 || iconAdapter == null) {
        return 1;
      }
      numCurrentPages = (iconAdapter.getCount() + pageSize - 1) / pageSize;
      if (numCurrentPages > 0){
        chromeBar.setPageCount(numCurrentPages);
        return numCurrentPages;
      } else {
        return 1;
      }
    }

    // Returns a full-page frame for one page of icons; before measurement it returns an empty
    // frame, since scheduleLayout has not yet set screenWidth.
    @Override
    public View getView(int group, final int position, boolean isDraw) {
      final FrameLayout table = new FrameLayout(getContext());
      scheduleLayout();
      if (screenWidth == 0 || iconAdapter == null) {
        // don't know dimensions yet
        return table;
      }

      // Make the entire table as wide as the entire screen, so that scrolling is well-behaved
      table.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));

      // When called for drawing the page is filled at once; otherwise the fill is posted to run
      // after the current pass.
      if (isDraw) {
        populateView(table, position);
      } else {
        // Can't add children during layout.
        post(new Runnable() {
          @Override
          public void run() {
            populateView(table, position);
          }
        });
      }

      return table;
    }

    // Places this page's icons on an absolute grid using margins. Page p covers adapter positions
    // from p times rows times columns onward, so on a 4-column, 3-row page, page 1 starts at
    // position 12 and the cell at row 1, column 2 is 4 + 12 + 2 = 18; the loop stops at the
    // adapter's end.
    private void populateView(final FrameLayout table, int position) {
      int numCellsPerPage = numRows * numColumns;
      int pageOffset = numCellsPerPage * position;
      if (numCellsPerPage > 0) {
        int cellWidth = screenWidth / numColumns;
        int cellHeight = screenHeight / numRows;

        // Don't use the cell width and height if there are 3 or more icons in a row.
        int leftGap = 0;
        // Example: screenWidth 720, four columns, iconSize 100 and outerMargin 20 give
        // totalWhiteSpace 320, iconGap (320 - 40) / 3 = 93, gap 40 - 93 = -53, cellWidth 193 and
        // leftGap -26, so columns start at -26, 167, 360 and 553. With fewer than three columns
        // the screen-divided cell width is used.
        if (numColumns >= 3) {
          // Put white space between the icons
          int totalWhiteSpace = screenWidth - numColumns * iconSize;
          int iconGap = (totalWhiteSpace - outerMargin * 2) / (numColumns - 1);

          // Move the icons to the left a bit and add margin so that the left edge of the left-most icon and the
          // right-most icon are outerMargin away from its screen edge
          int gap = outerMargin * 2 - iconGap;
          cellWidth = iconSize + iconGap;
          leftGap = gap / 2;
        }

        // Shared by every icon on the page; the index in the menu info, set on each icon below,
        // picks the adapter row.
        View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
          @Override
          public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (iconAdapter == null) return;

            // Feed synthetic move and up events so the icon and the list drop their current touch state.
            long time = Integer.MAX_VALUE;
            v.onTouchEvent(MotionEvent.obtain(1, time, MotionEvent.ACTION_MOVE, 0, 0, 0));
            editionWidgetList.onTouchEvent(MotionEvent.obtain(1, time, MotionEvent.ACTION_UP, 0, 0, 0));

            iconAdapter.showContextMenu(((AppGridIcon.IndexContextMenuInfo) menuInfo).index, menu);
          }
        };

        for (int row = 0; row < numRows; row++) {
          for (int col = 0; col < numColumns; col++) {
            int iconPosition = row * numColumns + pageOffset + col;
            if (iconAdapter == null) {
              // Bail if the icon adapter has been closed
              return;
            } else if (iconPosition >= iconAdapter.getCount()) {
              // Bail if we've reached the end of the adapter
              break;
            }
            View icon = iconAdapter.getView(iconPosition, null, table);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellWidth, cellHeight, Gravity.NO_GRAVITY);
            params.leftMargin = col * cellWidth + leftGap;
            params.topMargin = row * cellHeight;
            // Each icon gets its own touch listener bound to its adapter position; the cast
            // assumes the inflated app_grid_icon root is an AppGridIcon, whose index the context
            // menu reads back.
            OnTouchListener touchHandler = makeIconTouchListener(iconPosition);
            icon.setOnCreateContextMenuListener(contextMenuListener);
            icon.setOnTouchListener(touchHandler);
            ((AppGridIcon) icon).setIndex(iconPosition);
            table.addView(icon, params);
          }
        }
      }
    }

    // Turns a down/up sequence without scrolling into a click on iconPosition. Any scroll on
    // either axis after the down clears the pressed state, cancels the long press and marks the
    // tap cancelled until the next down. MotionHelper sees every event, with onStartTouchEvent
    // before the checks and onEndTouchEvent after. Only a completed tap returns true.
    private OnTouchListener makeIconTouchListener(final int iconPosition) {
      return new OnTouchListener() {
        public boolean cancelTap;
        MotionHelper motionHelper = new MotionHelper(getContext());
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          motionHelper.onStartTouchEvent(event);
          boolean success = false;
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelTap = false;
            view.setPressed(true);
          } else if (motionHelper.getDidScrollX(event) || motionHelper.getDidScrollY(event)) {
            view.setPressed(false);
            cancelTap = true;
            view.cancelLongPress();
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!cancelTap) {
              view.setPressed(false);
              view.cancelLongPress();
              if (iconAdapter != null) {
                iconAdapter.onItemClick(iconPosition);
              }
              success = true;
              // Cancel propagation
              event.setAction(MotionEvent.ACTION_CANCEL);
            }
            cancelTap = false;
          }
          motionHelper.onEndTouchEvent(event);
          return success;

        }
      };
    }

    @Override
    public void subpageDidChange(int position, int count, boolean temporary) {
      // do nothing.
    }

    // Keeps the chrome bar's page indicator in step with the page shown.
    @Override
    public void didShowView(int group, int position) {
      chromeBar.setPageNumber(position);
    }
  };

  /**
   * Any change or invalidation of the edition adapter clears the cached page count and reloads the
   * grid, so rows that spill onto a new page are picked up; scheduleLayout also calls it directly
   * once dimensions are known.
   */
  private final DataSetObserver editionObserver = new DataSetObserver() {
    public void onChanged() {
      super.onChanged();
      update();
    }

    public void onInvalidated() {
      super.onInvalidated();
      update();
    }

    private void update() {
      // reset number of pages and pager position.
      numCurrentPages = 0;
      restoreEditionWidgetListPosition();
    }
  };

  /**
   * Presents the featured articles as an endless strip: a single group with Integer.MAX_VALUE
   * positions, each mapped to an article by position modulo the article count.
   */
  private final PagedWidgetList.PagedWidgetListDelegate featuredWidgetListDelegate =
      new PagedWidgetList.PagedWidgetListDelegate() {

        @Override
        public int getGroupCount() {
          // only populate first group since articles should be infinitely scrolling.
          return 1;
        }

        @Override
        public int getViewCount(int group) {
          // allow for infinite scrolling to the right
          // only populate first group since articles should be infinite scroll.
          return Integer.MAX_VALUE;
        }

        @Override
        public View getView(int group, final int position, boolean isDraw) {
          // With 3 articles, positions 7, 8 and 9 show articles 1, 2 and 0; with none, an empty
          // placeholder view is returned.
          int floor = (featuredAdapter == null) ? 0 : featuredAdapter.getCount();
          final View view;
          if (floor > 0) {
            view = featuredAdapter.getView(position % floor, null, null);
          } else {
            View dummyView = new View(getContext());
            return dummyView;
          }
          return view;
        }

        @Override
        public void subpageDidChange(int position, int count, boolean temporary) {
          // do nothing.
        }

        // Each newly shown page cancels any pending caption and restarts the rotation timer when
        // more than one article exists; its caption card is shown FEATURED_ANIMATION_DELAY ms
        // later if the page is a HomeFeaturedWidget.
        @Override
        public void didShowView(int group, int position) {
          cancelShowInfoRunnable();
          cancelRotateRunnable();
          if (canWrapFeaturedArticles()) {
            scheduleRotateRunnable();
          }
          final View view = featuredWidgetList.getCurrentView();
          if (view != null && view instanceof HomeFeaturedWidget) {
            showFeaturedInfoRunnable = new Runnable() {
              @Override
              public void run() {
                ((HomeFeaturedWidget) view).showFeaturedInfo();
              }
            };
            delayHandler.postDelayed(showFeaturedInfoRunnable, FEATURED_ANIMATION_DELAY);
          }
        }
      };

  /**
   * HomeFeaturedAdapter observer that handles changes to the featured article content
   */
  private final DataSetObserver featuredObserver = new DataSetObserver() {

    @Override
    public void onChanged() {
      super.onChanged();
      handleFeaturedAdapterChange();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      handleFeaturedAdapterChange();
    }
  };

  /**
   * Tracks what the featured strip last displayed: NEVER_SHOWN for no articles or a fresh start,
   * STARTED for a rotating set of two or more, STOPPED for a single fixed article.
   */
  private enum FeaturedState {
    NEVER_SHOWN, STARTED, STOPPED;
  }

  /**
   * Runs the rotation, caption and trending-adapter runnables; the rotation and caption posts are
   * removed by identity through the cancel methods.
   */
  private final Handler delayHandler = new Handler();
  private FeaturedState featuredState = FeaturedState.NEVER_SHOWN;
  private Runnable showFeaturedInfoRunnable;
  private Runnable rotateFeaturedRunnable;
  /**
   * Starts true so the first resume() does its full setup; resume and pause each act only on a
   * change of this flag, so repeated calls do nothing.
   */
  private boolean paused = true;
  /**
   * Account seen at the last pause, compared on resume to detect a switch.
   */
  private Account currentAccount;

  public HomeWidget(Context context) {
    this(context, null);
  }

  public HomeWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * dotsDepend() runs first because util is passed to the featured widgets below; the layout is
   * inflated into this view before any findViewById.
   */
  public HomeWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepend();
    iconSize = getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size_with_border);
    outerMargin = getResources().getDimensionPixelSize(R.dimen.home_outer_margin);

    layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.home, this, true);

    homeIconFrameLayout = (FrameLayout) findViewById(R.id.home_icon_frame_layout);
    editionWidgetList = (PagedWidgetList) findViewById(R.id.home_icon_list);
    trendingList = (ListView) findViewById(R.id.home_trending_list);
    chromeBar = (ChromeBarLightsOut) findViewById(R.id.home_icon_chrome_bar);
    syncProgressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
    homeButtonRow = (LinearLayout) findViewById(R.id.home_button_row);

    homeFeaturedWidgets = Lists.newArrayListWithExpectedSize(3);
    for (int i = 0; i < 3; i++) {
      homeFeaturedWidgets.add(new HomeFeaturedWidget(context, util));
    }

    // Posts creation of the trending adapter rather than creating it now.
    updateTrendingAdapter();
    trendingList.setDivider(null);
    trendingList.setDividerHeight(0);
    trendingList.setCacheColorHint(0);
    trendingList.setSelector(android.R.color.transparent);

    editionWidgetList.setBackgroundResource(R.color.home_background);
    editionWidgetList.setChildrenHaveInternalScroll(false);
    featuredWidgetList = (PagedWidgetList) findViewById(R.id.featuredWidgetList);

    editionViewHoldersCache = Maps.newHashMap();

    editionWidgetList.setDelegate(editionWidgetListDelegate);
    featuredWidgetList.setDelegate(featuredWidgetListDelegate);
    // A single runnable instance is kept so cancelRotateRunnable can remove it by identity.
    rotateFeaturedRunnable = new Runnable() {
      @Override
      public void run() {
        rotateFeatured();
      }
    };

    enableOrientationDependentShadows();
    setUpTabs();

    // The paged lists keep no saved view state of their own; the widget saves only its tab through
    // saveInstanceState.
    featuredWidgetList.setSaveEnabled(false);
    editionWidgetList.setSaveEnabled(false);
  }

  /**
   * The screen size in pages is done lazily, because we don't immediately know the dimensions of the page view once
   * it's added (also we don't know the height of the chrome bar until it is compressed horizontally!). Once it knows,
   * it down-factors to an integer number of pagination-ready rows and columns.
   */
  private void scheduleLayout() {
    // Runs once per measurement: after screenWidth becomes non-zero every call returns here until
    // restoreInstanceState zeroes it.
    if (screenWidth != 0) return;

    int cellSize = getResources().getDimensionPixelSize(R.dimen.app_grid_cell_size);

    // A zero width means the frame has not been laid out; the call reposts itself until it has.
    screenWidth = homeIconFrameLayout.getWidth();
    if (screenWidth == 0) {
      post(new Runnable() {
        @Override
        public void run() {
          scheduleLayout();
        }
      });
    } else {
      // Example: a 720x1000 frame with no top padding, a 48 px chrome bar and a 56 px
      // action_bar_default_height gives 1000 - 0 - 56 = 944; with a 150 px cell that is 944 / 150
      // = 6 rows and 720 / 150 = 4 columns.
      screenHeight =
          homeIconFrameLayout.getHeight()
              - homeIconFrameLayout.getPaddingTop()
              - Math.max(chromeBar.getHeight(),
                  getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
      numRows = screenHeight / cellSize;
      numColumns = screenWidth / cellSize;
      /*
       * It's possible for devices to give unrealistic values for the display dimensions that can cause the library tab
       * to display blank; handle it by removing the featured panel.
       */
      if (screenWidth != 0 && (numRows == 0 || numColumns == 0)) {
        // The featured panel is hidden only while it is still visible, and whichever of the two
        // center point views the layout contains is pinned to the parent's top left corner.
        View homeFeatured = findViewById(R.id.home_featured);
        if (homeFeatured.getVisibility() == View.VISIBLE) {
          homeFeatured.setVisibility(View.GONE);
          // Move the library list to the top left of the screen
          View centerPoint = null;
          centerPoint = findViewById(R.id.centerPointLandscape);
          if (centerPoint == null) {
            centerPoint = findViewById(R.id.centerPointPortrait);
          }
          RelativeLayout.LayoutParams layoutParams =
              new RelativeLayout.LayoutParams(0, 0);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          centerPoint.setLayoutParams(layoutParams);
        }
      }
      // Now that dimensions exist, the observer clears the page count and reloads the grid with
      // real pages.
      editionObserver.onChanged();
    }
  }

  @Override
  public void globalStateUpdated(final SyncManager.GlobalSyncState summary) {
    ((DotsActivity) getContext()).post(new Runnable() {
      @Override
      public void run() {
        updateFromSyncSummary(summary);
      }
    });
  }

  /**
   * The bar shows progressPermille during the two user syncing phases; in other phases INVISIBLE
   * keeps its space in the layout.
   */
  private void updateFromSyncSummary(SyncManager.GlobalSyncState summary) {
    if (syncProgressBar == null) return;

    // Show the sync progress bar only while user content or images are syncing.
    if (summary.phase == SyncManager.SyncPhase.SYNCING_USER_CONTENT
        || summary.phase == SyncManager.SyncPhase.SYNCING_USER_IMAGES) {
      syncProgressBar.setVisibility(View.VISIBLE);
      syncProgressBar.setProgress(summary.progressPermille);
    } else {
      syncProgressBar.setVisibility(View.INVISIBLE);
    }
  }


  /**
   * Are tabs on app grid shown?
   */
  public boolean shouldShowTabs() {
    // Tab buttons are shown only on platform versions below API level 11.
    return Build.VERSION.SDK_INT < 11;
  }

  private void setUpTabs() {
    libraryTab = new HomeTab(R.id.home_button_library_text);
    libraryTab.init(Tab.LIBRARY, shouldShowTabs());
    trendingTab = new HomeTab(R.id.home_button_trending_text);
    // Trending needs both visible tabs and the enable_trending resource.
    trendingTab.init(Tab.TRENDING, shouldShowTabs() && enableTrending);
  }

  /**
   * Clears both tab highlights before the new one is selected and forces a page count recompute.
   */
  private void resetTabs() {
    libraryTab.reset();
    trendingTab.reset();
    numCurrentPages = 0;
  }

  /**
   * Removes every observer, including editionObserver, before closing, and always leaves
   * iconAdapter null so later code can test for it.
   */
  private void closeEditionAdapter() {
    if (iconAdapter != null) {
      iconAdapter.unregisterAllDataSetObservers();
      iconAdapter.close();
    }
    iconAdapter = null;
  }

  /**
   * Detaches the adapter from the ListView before closing it.
   */
  private void closeTrendingAdapter() {
    if (trendingAdapter != null) {
      trendingList.setAdapter(null);
      trendingAdapter.unregisterAllDataSetObservers();
      trendingAdapter.close();
      trendingAdapter = null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    closeEditionAdapter();
    closeTrendingAdapter();
    resetHomeFeaturedWidgets();
  }

  /**
   * Steps run in order: the featured strip is rebuilt, the trending adapter replaced, sync updates
   * subscribed and the current sync state applied at once, the account checked, and finally the
   * remembered tab shown. On an account change the edition adapter, its cached view holders and
   * the featured adapter are all rebuilt, so none of the previous account's views are reused.
   */
  public void resume() {
    if (paused) {
      paused = false;
      resetHomeFeaturedWidgets();
      startFeatured();
      updateTrendingAdapter();
      syncManager.registerGlobalUpdateListener(this);
      updateFromSyncSummary(syncManager.getGlobalState());


      /*
       * Changing account happens after onPause() but before onResume() so we have to check if the user has changed
       * accounts in order for things to be correct.
       */
      Account previousAccount = currentAccount;
      Account currentAccount = prefs.getAccount();
      if (previousAccount != null && currentAccount != null && !previousAccount.name.equals(currentAccount.name)) {
        closeEditionAdapter();
        currentTab = null; //reset current tab so we always reset the database adapter
        editionViewHoldersCache.clear();
        featuredAdapter.unregisterDataSetObserver(featuredObserver);
        featuredAdapter.close();
        featuredAdapter = new HomeFeaturedAdapter(getContext(), homeFeaturedWidgets);
        featuredAdapter.registerDataSetObserver(featuredObserver);
      }
      // Trending is redisplayed directly only when a tab was already active; with no edition
      // adapter, changeTab builds one for the remembered tab; otherwise the existing adapter is
      // reattached.
      if (resumeTab == Tab.TRENDING && currentTab != null) {
        displayTrendingList();
      } else if (iconAdapter == null) {
        changeTab(resumeTab);
      } else {
        displayEditionWidgetList();
      }
    }
  }

  /**
   * Featured content is cleared after 5000 ms only if the widget is still paused then, so a quick
   * pause and resume keeps the articles. The edition adapter stays open but loses its observers;
   * displayEditionWidgetList registers editionObserver again on resume.
   */
  public void pause() {
    if (!paused) {
      paused = true;
      stopFeatured();
      syncManager.unregisterGlobalUpdateListener(this);

      // Remove article contents.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (paused) {
            featuredWidgetList.clearViewData();
          }
        }
      }, 5000);

      if (iconAdapter != null) {
        iconAdapter.unregisterAllDataSetObservers();
      }
      closeTrendingAdapter();
      // Account and tab are recorded here for resume() to compare and restore.
      currentAccount = prefs.getAccount();
      resumeTab = currentTab;
    }
  }

  private void resetHomeFeaturedWidgets() {
    for (HomeFeaturedWidget homeFeaturedWidget : homeFeaturedWidgets) {
      // Unset the adapter references
      homeFeaturedWidget.updateFeatured(null, null, null, 0, null);
    }
  }

  /**
   * When tab buttons are hidden the button row collapses to zero height.
   */
  private void displayTrendingList() {
    if (!shouldShowTabs()) {
      homeButtonRow.getLayoutParams().height = 0;
    }
    trendingList.setVisibility(View.VISIBLE);
    editionWidgetList.setVisibility(View.INVISIBLE);
    chromeBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Needs a non-null iconAdapter: it registers editionObserver on it and reloads the grid at the
   * remembered page.
   */
  private void displayEditionWidgetList() {
    if (!shouldShowTabs()) {
      // Set to height to half of default actionbar height.
      homeButtonRow.getLayoutParams().height = getContext().getResources()
          .getDimensionPixelSize(R.dimen.action_bar_default_height) / 2;
    }
    chromeBar.setVisibility(View.VISIBLE);
    editionWidgetList.setVisibility(View.VISIBLE);
    trendingList.setVisibility(View.GONE);
    iconAdapter.registerDataSetObserver(editionObserver);
    restoreEditionWidgetListPosition();
  }

  /**
   * When switching back to the edition list, restore the list to the page it was on previously
   */
  private void restoreEditionWidgetListPosition() {
    // The position is read with an offset for any animation in progress, -1 for LEFT and 1 for
    // RIGHT. The page is clamped to the last one, so a list on page 3 that now has 2 pages reloads
    // at min(3, 2 - 1) = 1. Calling getViewCount here also recomputes a page count that callers
    // cleared.
    int direction = 0;
    PagedWidgetList.Direction animatingDirection = editionWidgetList.getAnimatingDirection();
    if (animatingDirection != null) {
      switch (animatingDirection) {
        case LEFT:
          direction = -1;
          break;
        case RIGHT:
          direction = 1;
          break;
          default:
            direction = 0;
            break;
      }
    }
    Pair<Integer, Integer> position = editionWidgetList.getPositionOffset(direction);

    if (position != null) {
      editionWidgetList.reloadViews(position.first,
          Math.min(position.second, editionWidgetListDelegate.getViewCount(position.first) - 1));
    } else {
      editionWidgetList.reloadViews(0, 0);
    }
  }

  public Tab getCurrentTab() {
    return currentTab;
  }

  /**
   * Switching to the tab already shown does nothing. Otherwise the edition adapter is always
   * closed first, so only the library tab holds one. After the view switch, highlights are reset,
   * the new tab is selected and the callback, if set, is run.
   */
  public void changeTab(Tab tab) {
    if (currentTab != tab) {
      currentTab = tab;
      HomeTab hometab;
      closeEditionAdapter();
      switch(currentTab) {
        case LIBRARY:
          hometab = libraryTab;
          iconAdapter = new HomeEditionAdapter(getContext());
          displayEditionWidgetList();
          break;
        case TRENDING:
          hometab = trendingTab;
          displayTrendingList();
          break;
        default: throw new IllegalArgumentException("Unexpected tab type: "  + tab);
      }
      resetTabs();
      hometab.select();
      if (onChangeTabCallback != null) {
        onChangeTabCallback.run();
      }
    }
  }

  /**
   * Set a Runnable callback to be run when a tab changes.
   */
  public void setOnChangeTab(Runnable onChangeTabCallback) {
    this.onChangeTabCallback = onChangeTabCallback;
  }

  /**
   * Posted through delayHandler so the swap happens after the current work; each call replaces and
   * closes the previous adapter.
   */
  private void updateTrendingAdapter() {
    delayHandler.post(new Runnable() {
      @Override
      public void run() {
        // Close an existing adapter and and observer so there are no memory leaks.
        closeTrendingAdapter();

        // Update the adapter and set its query.
        trendingAdapter = new TrendingListAdapter(getContext(), navigator, layoutInflater);
        trendingList.setAdapter(trendingAdapter);
      }
    });
  }

  /**
   * Expects no featured adapter to be open, which stopFeatured ensures; reloads the strip at the
   * wrap-around start position and starts the rotation timer.
   */
  private void startFeatured() {
    assert (featuredAdapter == null);
    featuredAdapter = new HomeFeaturedAdapter(getContext(), homeFeaturedWidgets);
    featuredAdapter.registerDataSetObserver(featuredObserver);
    featuredWidgetList.reloadViews(0, getReloadPosition());
    scheduleRotateRunnable();
  }

  /**
   * Cancels both timers before closing, and resets the state so the next content change starts the
   * strip fresh.
   */
  private void stopFeatured() {
    cancelRotateRunnable();
    cancelShowInfoRunnable();
    if (featuredAdapter != null) {
      featuredAdapter.unregisterDataSetObserver(featuredObserver);
      featuredAdapter.close();
      featuredAdapter = null;
    }
    featuredState = FeaturedState.NEVER_SHOWN;
  }

  /**
   * Wrapping and rotation need at least two articles.
   */
  private boolean canWrapFeaturedArticles() {
    return featuredAdapter != null && featuredAdapter.getCount() > 1;
  }

  /**
   * Reacts to a new article count. With two or more, a rotating strip reloads only offscreen
   * pages; from NEVER_SHOWN the strip reloads at the wrap start, from STOPPED only offscreen views
   * reload, and rotation restarts. With exactly one, rotation stops and the strip reloads at 0.
   * With zero, the state returns to NEVER_SHOWN and the strip reloads. Repeated notifications with
   * an unchanged count do nothing except the offscreen reload while STARTED.
   */
  private void handleFeaturedAdapterChange() {
    final int newCount = (featuredAdapter == null) ? 0 : featuredAdapter.getCount();
    if (newCount > 1) {
      if (featuredState == FeaturedState.STARTED) {
        featuredWidgetList.reloadOffscreenViews();
      } else {
        cancelRotateRunnable();
        if (featuredState == FeaturedState.NEVER_SHOWN) {
          featuredWidgetList.reloadViews(0, getReloadPosition());
        } else {
          // Don't arbitrarily reload the views that could affect the scrolling state.
          featuredWidgetList.reloadOffscreenViews();
        }
        scheduleRotateRunnable();
        featuredState = FeaturedState.STARTED;
      }
    } else if (newCount == 1 && featuredState != FeaturedState.STOPPED) {
      featuredState = FeaturedState.STOPPED;
      cancelRotateRunnable();
      featuredWidgetList.reloadViews(0, getReloadPosition());  // Don't let user keep scrolling.
    } else if (newCount == 0 && featuredState != FeaturedState.NEVER_SHOWN) {
      featuredState = FeaturedState.NEVER_SHOWN;
      cancelRotateRunnable();
      featuredWidgetList.reloadViews(0, getReloadPosition());  // Restart infinite scroll when featured to show.
    }
  }

  /**
   * Starts in the middle of the endless range, rounded down to a multiple of the article count so
   * it maps to article 0 and the user can scroll both ways. Integer.MAX_VALUE / 2 is 1073741823;
   * with 4 articles the remainder is 3, giving 1073741820, and 1073741820 % 4 = 0. With fewer than
   * two articles it is 0.
   */
  private int getReloadPosition() {
    return canWrapFeaturedArticles() ? Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2)
      % featuredAdapter.getCount() : 0;
  }

  private void cancelShowInfoRunnable() {
    if (showFeaturedInfoRunnable != null) {
      delayHandler.removeCallbacks(showFeaturedInfoRunnable);
      showFeaturedInfoRunnable = null;
    }
  }

  /**
   * Advances one page over FEATURED_ROTATE_DURATION ms unless the user is scrolling, and
   * reschedules itself every time, so rotation resumes after the user lets go; only
   * cancelRotateRunnable ends the loop.
   */
  private void rotateFeatured() {
    if (!featuredWidgetList.getIsUserScrolling()) {
      Pair<Integer, Integer> pos = featuredWidgetList.getPositionOffset(1);
      if (pos != null) {
        featuredWidgetList.jumpToPosition(pos.first, pos.second, FEATURED_ROTATE_DURATION);
      }
    }
    scheduleRotateRunnable();
  }

  private void cancelRotateRunnable() {
    delayHandler.removeCallbacks(rotateFeaturedRunnable);
  }

  private void scheduleRotateRunnable() {
    // Rotation is not scheduled at all when instrumentation disables it.
    if (!DotsInstrumentation.disableFeaturedRotate()) {
      delayHandler.postDelayed(rotateFeaturedRunnable, FEATURED_ROTATE_DELAY);
    }
  }

  /*
   * Shows the featured pane divider for the current orientation and positions the center point.
   */
  private void enableOrientationDependentShadows() {
    // The view found decides the orientation: the portrait center point means portrait and shows
    // the bottom divider, otherwise the landscape one is used with the right divider. The center
    // point is then placed at half the display width and at getCenteredHeight from the top.
    View centerPoint = findViewById(R.id.centerPointPortrait);
    boolean isPortrait = true;
    if (centerPoint == null) { // Landscape
      isPortrait = false;
      centerPoint = findViewById(R.id.centerPointLandscape);
    }
    if (isPortrait) {
      findViewById(R.id.featuredFrameBottomDivider).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.featuredFrameRightDivider).setVisibility(View.VISIBLE);
    }
    RelativeLayout.LayoutParams centerPointParams = new RelativeLayout.LayoutParams(0, 0);
    centerPointParams.topMargin = getCenteredHeight();
    centerPointParams.leftMargin = getCenteredWidth();
    centerPoint.setLayoutParams(centerPointParams);
    centerPoint.getParent().requestLayout();
  }

  private int getCenteredWidth() {
    return util.getMetrics().widthPixels / 2;
  }

  /**
   * Divides the display height by a device-dependent ratio; a 1280 px phone display gives 1280 /
   * 2.4 = 533 px after truncation.
   */
  private int getCenteredHeight() {
    boolean isTablet = util.getDeviceCategory().isTablet();
    boolean isRealTablet = util.getDeviceCategory().isNormalTablet();
    float factor = isTablet ? (isRealTablet ? CANDY_PANE_HEIGHT_RATIO_REAL_TABLET : CANDY_PANE_HEIGHT_RATIO_TABLET)
        : CANDY_PANE_HEIGHT_RATIO_PHONE;
    return (int) (util.getMetrics().heightPixels / factor);
  }

  @Override
  public void saveInstanceState(Bundle outState) {
    if (currentTab != null) {
      outState.putString(CURRENT_TAB_KEY, currentTab.name());
    }
  }

  /**
   * Zeroes measurements and the page count so scheduleLayout measures again, and sets resumeTab
   * rather than currentTab, so the saved tab is applied on the next resume.
   */
  @Override
  public void restoreInstanceState(Bundle savedInstanceState) {
    screenWidth = 0;
    screenHeight = 0;
    numRows = 0;
    numColumns = 0;
    numCurrentPages = 0;
    Tab currentTab = bundleUtil.getEnum(
        savedInstanceState, CURRENT_TAB_KEY, Tab.class);
    if (currentTab != null) {
      resumeTab = currentTab;
    }
  }
}
