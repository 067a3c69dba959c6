/*
 * Builds an expandable list with one group per category in ORDERED_CATEGORIES, each showing up to
 * three child rows. loadCategories adds a placeholder ResultView for each category. It fills
 * breaking stories at once from preferences and queues an edition search for every other category
 * on a single SyncResponseHandlerExecutor. Each callback either stores an AppRowAdapter on its
 * ResultView or marks it empty. When the executor finishes, searching turns false, child adapter
 * changes are relayed through childAdapterObserver, and the list refreshes. close cancels pending
 * work and unregisters and drops all results.
 */
package com.google.apps.dots.android.currents.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperRunnable;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * CurrentsHomeAddEditionsListViewAdapter provides the category groups and their editions for the
 * Add Editions view.
 */
public class CurrentsHomeAddEditionsListViewAdapter extends BaseExpandableListAdapter implements
    ExpandableListView.OnGroupClickListener, AppRowAdapter.EventHandler, Closeable {

  /**
   * These values double as view type indices, so they must stay within 0 to getChildTypeCount()
   * minus one.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_LOADING = 1;
  private static final int CHILD_TYPE_EMPTY = 2;
  private static final int CHILD_TYPE_ALL_SUBSCRIBED = 3;
  /**
   * Caps the child rows per group and the size of each edition search, and sets the loading row
   * height to three rows.
   */
  private static final int MAX_EDITIONS_COUNT = 3;

  /**
   * Order in which the categories are shown.
   */
  public static final List<DotsCategory> ORDERED_CATEGORIES = Lists.newArrayList();

  static {
    ORDERED_CATEGORIES.add(DotsCategory.FEATURED);
    ORDERED_CATEGORIES.add(DotsCategory.RECOMMENDED);
    ORDERED_CATEGORIES.add(DotsCategory.NEWS);
    ORDERED_CATEGORIES.add(DotsCategory.LIFESTYLE);
    ORDERED_CATEGORIES.add(DotsCategory.BUSINESS);
    ORDERED_CATEGORIES.add(DotsCategory.SCIENCE_TECH);
    ORDERED_CATEGORIES.add(DotsCategory.SPORTS);
    ORDERED_CATEGORIES.add(DotsCategory.ENTERTAINMENT);
    ORDERED_CATEGORIES.add(DotsCategory.DESIGN);
    ORDERED_CATEGORIES.add(DotsCategory.OTHER);
    ORDERED_CATEGORIES.add(DotsCategory.CURATORS);
    ORDERED_CATEGORIES.add(DotsCategory.BREAKING_STORIES);
    ORDERED_CATEGORIES.add(DotsCategory.BLOGS);
  }

  private final DotsActivity activity;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Holds one entry per category in ORDERED_CATEGORIES order, and a group position indexes
   * straight into it.
   */
  private final List<ResultView> results = Lists.newArrayList();

  // Whether the adapter is still waiting on search results.
  private boolean searching = true;

  /**
   * Forwards any change or invalidation from a child AppRowAdapter as a change of this adapter, so
   * the list redraws when subscribable apps change.
   */
  private final DataSetObserver childAdapterObserver;

  public CurrentsHomeAddEditionsListViewAdapter(final DotsActivity activity) {
    this.activity = activity;
    // The YouTube category is only shown when it is enabled in the config.
    final Resources resources = activity.getResources();
    // The contains check keeps YOUTUBE from being appended again when another adapter is
    // constructed.
    if (resources.getBoolean(R.bool.enable_youtube_from_subscriptions)
        && !ORDERED_CATEGORIES.contains(DotsCategory.YOUTUBE)) {
      ORDERED_CATEGORIES.add(DotsCategory.YOUTUBE);
    }
    childAdapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    // Loading starts as soon as the adapter is built.
    loadCategories();
  }

  private boolean positionIsValid(int position) {
    return position >= 0 && position < results.size();
  }

  private boolean positionIsValid(int group, int child) {
    // The child bound comes from getChildrenCount, so it shifts as the search state changes.
    return positionIsValid(group) && child >= 0 && child < getChildrenCount(group);
  }

  private boolean isAllSubscribedChild(ResultView result, int child) {
    // This is true only for the first child of a finished, non-empty group whose adapter now has
    // no items left.
    return !searching && !result.empty && result.childListAdapter.getCount() == 0 && child == 0;
  }

  @Override
  public int getGroupCount() {
    return results.size();
  }

  @Override
  public int getChildrenCount(int group) {
    if (!positionIsValid(group)) {
      return 0;
    }

    ResultView result = results.get(group);

    if (searching || result.empty) {
      return 1;
    }

    // For example, 5 subscribable apps give min(5, 3) = 3 rows, while 0 give a single
    // all-subscribed row.
    int subscribableCount = result.childListAdapter.getCount();
    if (subscribableCount == 0) {
      return 1;
    }
    return Math.min(subscribableCount, MAX_EDITIONS_COUNT);
  }

  @Override
  public Object getGroup(int group) {
    return positionIsValid(group) ? results.get(group) : null;
  }

  @Override
  public Object getChild(int group, int child) {
    if (!positionIsValid(group, child)) {
      return null;
    }

    ResultView result = results.get(group);

    if (searching || result.empty) {
      // Placeholder children have no data item, so their id stands in as the child object.
      return getChildId(group, child);
    } else if (isAllSubscribedChild(result, child)) {
      return getChildId(group, child);
    } else {
      return result.childListAdapter.getItem(child);
    }
  }

  @Override
  public long getGroupId(int group) {
    // The category's title resource id serves as the group id.
    return positionIsValid(group) ? results.get(group).category.titleResource : -1;
  }

  @Override
  public long getChildId(int group, int child) {
    if (!positionIsValid(group, child)) {
      return -1;
    }

    ResultView result = results.get(group);

    // Checks run in the same order as in getChildType and getChildView (searching, then empty,
    // then all-subscribed), so the id, the type and the view agree.
    if (searching) {
      return R.id.loadingChildId;
    }

    if (result.empty) {
      return R.id.emptyChildId;
    }

    if (isAllSubscribedChild(result, child)) {
      return R.id.allSubscribedChildId;
    }

    return result.childListAdapter.getItemId(child);
  }

  @Override
  public int getChildType(int group, int child) {
    if (!positionIsValid(group, child)) {
      return -1;
    }

    ResultView result = results.get(group);

    return searching ? CHILD_TYPE_LOADING : result.empty ? CHILD_TYPE_EMPTY
        : isAllSubscribedChild(result, child) ? CHILD_TYPE_ALL_SUBSCRIBED : CHILD_TYPE_APP;
  }

  @Override
  public int getChildTypeCount() {
    return 4; // APP, LOADING, EMPTY and ALL_SUBSCRIBED.
  }

  @Override
  public boolean hasStableIds() {
    // Stability rests on the ids from getGroupId and getChildId, which depend only on the
    // category, the search state and AppRowAdapter's item ids.
    return true;
  }

  @Override
  public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
    if (!positionIsValid(group)) {
      return null;
    }

    Context context = parent.getContext();

    View view = convertView;
    if (view == null) {
      view =
          LayoutInflater.from(context).inflate(R.layout.currents_home_add_editions_header_row, null);
      // Only freshly inflated headers get the minimum height; recycled ones already have it.
      ViewManipulation.of(view).setMinimumHeight()
          .toDimension(R.dimen.currents_home_row_height);
    }

    ResultView result = results.get(group);

    // Category titles are shown in upper case.
    String title =
        context.getString(result.category == DotsCategory.BLOGS ? R.string.category_blogs
            : result.category.titleResource);
    TextView text = (TextView) view.findViewById(R.id.title);

    // A null title becomes empty before being upper-cased in the default locale.
    WidgetUtil.fastSetText(text, Strings.nullToEmpty(title).toUpperCase(Locale.getDefault()));

    return view;
  }

  private void applyMinimumHeight(View view) {
    // The loading row is as tall as three app rows, so a group keeps its full height while
    // loading; a 100-pixel row height gives 300.
    ViewManipulation.of(view)
        .setMinimumHeight()
        .toValue(AppRowAdapter.getRowHeightPixels(view.getResources()) * MAX_EDITIONS_COUNT);
  }

  @Override
  public View getChildView(int group, int child, boolean isLastChild, View convertView,
      ViewGroup parent) {
    if (!positionIsValid(group, child)) {
      return null;
    }

    Context context = parent.getContext();

    ResultView result = results.get(group);
    View view;

    if (searching) {
      view = WidgetUtil.checkConvertViewTag(convertView, R.layout.loading_row);
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
        // The layout id is stored as the tag, so a recycled view can be matched back to this
        // layout.
        view.setTag(R.layout.loading_row);
        applyMinimumHeight(view);
      }
    } else if (result.empty) {
      view = WidgetUtil.checkConvertViewTag(convertView, R.layout.empty_row);
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        view.setTag(R.layout.empty_row);
      }
    } else if (isAllSubscribedChild(result, child)) {
      // This child reuses the empty_row layout but replaces its text with the all-subscribed
      // message.
      view = WidgetUtil.checkConvertViewTag(convertView, R.layout.empty_row);
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        view.setTag(R.layout.empty_row);
      }
      TextView title = (TextView) view.findViewById(R.id.text);
      title.setText(context.getString(R.string.subscribed_to_everything_in_category,
          context.getString(result.category.titleResource)));
    } else {
      // App rows are built entirely by the group's AppRowAdapter, which gets convertView as
      // passed.
      view = result.childListAdapter.getView(child, convertView, parent);
    }

    return view;
  }

  @Override
  public boolean isChildSelectable(int group, int child) {
    // Children are never selectable; navigation happens only through onGroupClick.
    return false;
  }

  /**
   * Clicking on a group brings the user to the library management page of its category.
   */
  @Override
  public boolean onGroupClick(ExpandableListView parent, View clickedView, int group, long id) {
    if (!positionIsValid(group)) {
      return false;
    }
    ResultView result = results.get(group);
    CurrentsDepend.currentsNavigator().showLibraryManagement(clickedView.getContext(),
        result.category);
    // Returning true consumes the click, so the group is not expanded or collapsed.
    return true;
  }

  public void loadCategories() {
    // One executor batches every category search, so the finished runnable fires once for the
    // whole set.
    SyncResponseHandlerExecutor executor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    executor.setFinishedRunnable(new AsyncHelperRunnable(asyncHelper) {
      @Override
      public void postedRun() {
        // Observers are registered only here, once the executor reports that it is done.
        searching = false;
        // Registers the AppRowAdapters with childAdapterObserver to ensure
        // notifyDataSetChanged is automatically called when there are
        // updates to the list of subscribable apps for a result.
        for (ResultView result : results) {
          if (result.childListAdapter != null) {
            result.childListAdapter.registerDataSetObserver(childAdapterObserver);
          }
        }
        notifyDataSetChanged();
      }
    });
    // Results are appended in ORDERED_CATEGORIES order, so the group index matches the category's
    // position.
    for (DotsCategory category : ORDERED_CATEGORIES) {
      ResultView view = makeLoadingView(category);
      results.add(view);
      // Breaking stories are built locally and never go through the executor.
      if (category == DotsCategory.BREAKING_STORIES) {
        loadBreakingStorySearch(view);
      } else {
        loadCategorySearch(category, view, executor);
      }
    }
    // The executor starts only after every request has been added.
    executor.execute(asyncHelper);
    // Show loading views.
    notifyDataSetChanged();
  }

  private void clearResults() {
    for (ResultView result : results) {
      if (result.childListAdapter != null) {
        result.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  private void loadBreakingStorySearch(ResultView result) {
    DotsSync.SyncResponseHeader.EditionSearchResponse.Builder response =
        DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder();
    final LiveContentUtil liveContentUtil = CurrentsDepend.liveContentUtil();
    // Adds one result per available category; if there are none, setupAppsList marks the group
    // empty.
    Set<DotsCategory> categories = DotsDepend.prefs().getAvailableBreakingStoryCategories();
    for (DotsCategory category : categories) {
      response.addResult(DotsSync.SyncResponseHeader.EditionSearchResult.newBuilder()
          .setAppFamilyId(liveContentUtil.getAppFamilyId(category))
          .setAppId(liveContentUtil.getAppId(category))
          .setCategory(category.protoCategory)
          .setName(activity.getString(category.titleResource)));
    }
    setupAppsList(response.build(), result);
  }

  private void loadCategorySearch(DotsCategory category, ResultView resultView,
      SyncResponseHandlerExecutor executor) {
    // Asks for up to MAX_EDITIONS_COUNT approved editions, searching by the category's name.
    executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(null, category.toString(),
        DotsShared.EditionApproval.APPROVED_CURRENTS, MAX_EDITIONS_COUNT, true),
        createCallbackForList(resultView));
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView resultView) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(activity) {

      @Override
      public void onSuccessUi(SyncResponseData responseData) {
        setupAppsList(responseData.getEditionSearchResponse(), resultView);
      }

      @Override
      public void onExceptionUi(Throwable t) {
        // On failure an empty response is used, so the group ends up marked empty.
        setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder().build(),
            resultView);
      }
    };
  }

  @Override
  public void close() {
    // Pending work is cancelled before the results are cleared, so no queued callback fills a
    // discarded ResultView.
    asyncHelper.cancelAll();
    clearResults();
  }

  private void requestFullSync() {
    // The receiver is created on the calling thread before the background task runs.
    final ResultReceiver resultReceiver = activity.makeDefaultResultReceiver();

    // Run the sync request in a queued task.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {

      @Override
      protected void doInBackground() {
        DotsDepend.syncUtil().requestFullSync(false, resultReceiver);
      }
    }.execute();
  }

  /**
   * childListAdapter stays null until a response with results arrives, and empty becomes true when
   * a response has none.
   */
  private static class ResultView {
    public ListAdapter childListAdapter;
    public boolean empty = false;
    public DotsCategory category = null;
  }

  private ResultView makeLoadingView(DotsCategory category) {
    ResultView view = new ResultView();
    view.category = category;
    return view;
  }

  private void setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse response,
      ResultView result) {
    // Otherwise an AppRowAdapter is built with this adapter as its event handler, which routes new
    // subscriptions to onNewEditionSubscription.
    if (response.getResultCount() == 0) {
      result.empty = true;
    } else {
      AppRowAdapter adapter = new AppRowAdapter(activity, response, this);
      result.childListAdapter = adapter;
    }
  }

  @Override
  public void onNewEditionSubscription(String appId) {
    // Every new subscription triggers a full sync, whatever the appId.
    requestFullSync();
  }
}
