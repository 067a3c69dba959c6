/*
 * Builds an expandable list with one group per category in ORDERED_CATEGORIES, each showing at
 * most three edition rows taken from an AppRowAdapter. The constructor fills results with
 * placeholder ResultViews in the searching state. It queues one edition-search request per
 * category on a shared SyncResponseHandlerExecutor and then sends them all; breaking stories are
 * instead built locally from preferences. Each response or failure reaches setupAppsList, which
 * moves its placeholder to the loaded or empty state and notifies the list. Child adapters report
 * changes through childAdapterObserver, close cancels pending work and unregisters that observer,
 * and a subscription made from a row requests a full sync.
 */
package com.google.apps.dots.android.app.widget.home;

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

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.sync.SyncNodes;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ViewManipulation;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

public class CurrentsHomeAddEditionsListViewAdapter extends
    BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener,
    AppRowAdapter.EventHandler, Closeable {
  /**
   * Child view types. They must stay within 0 to getChildTypeCount() - 1, because the list uses
   * them as recycling buckets; getChildTypeCount returns 4 to match these four values.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_LOADING = 1;
  private static final int CHILD_TYPE_EMPTY = 2;
  private static final int CHILD_TYPE_ALL_SUBSCRIBED = 3;  // user has already subscribed to all.

  /**
   * Caps the rows shown per group: a category with 7 results shows 3.
   */
  private static final int MAX_EDITIONS_COUNT = 3;

  /**
   * Static and mutable, so its order sets the group order for every instance. The constructor may
   * append YOUTUBE; that entry then stays for later instances, and the contains check keeps it
   * from being added twice.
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

  /**
   * Per-group state. It starts with searching true; setupAppsList sets searching false and then
   * either sets empty or sets childListAdapter, so childListAdapter is null while searching and
   * when the result is empty.
   */
  private static class ResultView {
    public ListAdapter childListAdapter;
    public boolean searching = true;
    public boolean empty = false;
    public DotsCategory category = null;
  }

  private final DotsActivity context;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private Navigator navigator;
  private final List<ResultView> results = Lists.newArrayList();
  private SyncUtil syncUtil;
  private LocalPreferences prefs;
  private LiveContentUtil liveContentUtil;
  /**
   * Forwards any change in a child AppRowAdapter to this adapter, so the affected group
   * re-renders.
   */
  private final DataSetObserver childAdapterObserver;


  /**
   * Order matters here. Dependencies and childAdapterObserver must be set before loadCategories,
   * because the breaking-stories group calls setupAppsList synchronously, reading prefs and
   * registering the observer.
   */
  public CurrentsHomeAddEditionsListViewAdapter(DotsActivity context) {
    this.context = context;
    dotsDepend();

    Resources res = context.getResources();
    if (res.getBoolean(R.bool.enable_youtube_from_subscriptions)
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
        // Invalidation is handled the same way as a change.
        onChanged();
      }
    };
    loadCategories();
  }

  private void dotsDepend() {
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
    liveContentUtil = DotsDepend.getInstance(LiveContentUtil.class);
    navigator = DotsDepend.getInstance(Navigator.class);
  }

   private boolean positionIsValid(int groupPosition) {
    return groupPosition >= 0 && groupPosition < results.size();
  }

  private boolean positionIsValid(int groupPosition, int childPosition) {
    return positionIsValid(groupPosition) && childPosition >= 0
        && childPosition < getChildrenCount(groupPosition);
  }

  /**
   * True only for row 0 of a group whose search returned results but whose adapter now reports no
   * rows. getChildrenCount reports 1 for that case, so this message row is the group's only child.
   */
  private boolean isAllSubscribedChild(ResultView result, int childPosition) {
    return !result.searching && !result.empty && result.childListAdapter.getCount() == 0
        && childPosition == 0;
  }

  @Override
  public int getGroupCount() {
    return results.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    if (!positionIsValid(groupPosition)) {
      return 0;
    }
    ResultView r = results.get(groupPosition);
    if (r.searching || r.empty) {
      // loading and empty cases
      return 1;
    }
    int count = r.childListAdapter.getCount();
    // Example: 0 rows gives 1 (the all-subscribed row), 2 gives 2, 7 gives 3.
    return count == 0 ? 1 : Math.min(count, MAX_EDITIONS_COUNT);
  }

  @Override
  public Object getGroup(int groupPosition) {
    return !positionIsValid(groupPosition) ? null : results.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return null;
    }
    ResultView r = results.get(groupPosition);
    if (r.searching || r.empty || isAllSubscribedChild(r, childPosition)) {
      // Placeholder rows have no backing item, so their child ID, boxed, stands in as the item.
      return getChildId(groupPosition, childPosition);
    }
    return r.childListAdapter.getItem(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Uses the category's title resource as the group ID. It stays unique because each category
    // appears in the list once.
    return !positionIsValid(groupPosition) ? -1L : results.get(groupPosition).category
        .titleResource;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return -1L;
    }
    ResultView r = results.get(groupPosition);
    // Checks run in the order searching, empty, all-subscribed, adapter row. Placeholder rows get
    // fixed resource IDs, which keeps the IDs stable as hasStableIds promises.
    return r.searching ? R.id.loadingChildId : r.empty ? R.id.emptyChildId : isAllSubscribedChild(r,
        childPosition) ? R.id.allSubscribedChildId : r.childListAdapter.getItemId(childPosition);
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return -1;
    }
    ResultView r = results.get(groupPosition);
    // Uses the same precedence as getChildId and getChildView, so each row's type matches the
    // layout built for it.
    return r.searching ? CHILD_TYPE_LOADING : r.empty ? CHILD_TYPE_EMPTY : isAllSubscribedChild(r,
        childPosition) ? CHILD_TYPE_ALL_SUBSCRIBED : CHILD_TYPE_APP;
  }

  @Override
  public int getChildTypeCount() {
    return 4;  //see above for defs.
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    if (positionIsValid(groupPosition)) {
      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.currents_home_add_editions_header_row,
            null);
        ViewManipulation.of(view).setMinimumHeight()
            .toDimension(R.dimen.currents_home_row_height);
      }
      DotsCategory category = results.get(groupPosition).category;
      // The header uses a separate string for BLOGS; the all-subscribed message still uses
      // titleResource.
      int titleRes = category == DotsCategory.BLOGS
          ? R.string.category_blogs
          : category.titleResource;
      String text = context.getString(titleRes);
      TextView title = (TextView) view.findViewById(R.id.title);
      WidgetUtil.fastSetText(title, Strings.nullToEmpty(text).toUpperCase());
      return view;
    } else {
      // For an invalid position the given convertView is returned unchanged, which may be null.
      return convertView;
    }
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView r = results.get(groupPosition);
      if (r.searching) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
        }
      } else if (r.empty) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        }
      } else if (isAllSubscribedChild(r, childPosition)) {
        // Reuses the empty_row layout but fills in its text. Because this has its own child type,
        // recycled views here are always earlier all-subscribed rows.
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(context.getString(
            R.string.subscribed_to_everything_in_category, context.getString(r.category
            .titleResource)));
      } else {
        convertView = r.childListAdapter.getView(childPosition, convertView, parent);
        // Replaces the passed flag with one derived from the capped count. With 7 results,
        // position 2 is last and gets the last-child padding.
        isLastChild = childPosition == getChildrenCount(groupPosition) - 1;  
        // Padding is set on every bind because a recycled view may still carry the other padding
        // value.
        ViewManipulation.of(convertView)
          .setPaddingBottom().toDimension(isLastChild
          ? R.dimen.add_more_edition_bottom_padding_last_child
          : R.dimen.add_more_edition_bottom_padding);
      }
    }
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    if (!positionIsValid(groupPosition)) {
      return false;
    }
    navigator.showLibraryManagement(context, results.get(groupPosition).category);
    return true;
  }


  /**
   * Appends one placeholder per category to results without clearing earlier entries; clearResults
   * is called only from close.
   */
  public void loadCategories() {
    SyncResponseHandlerExecutor syncExecutor = new SyncResponseHandlerExecutor(
        SyncNodes.makeRequestHeader(context));
    for (DotsCategory category : ORDERED_CATEGORIES) {
      // First display an empty category with a loading indicator.
      ResultView results = makeLoadingView(category);
      this.results.add(results);
      // The breaking-stories group is loaded synchronously here, so it is already out of the
      // loading state when notifyDataSetChanged runs below.
      if (category == DotsCategory.BREAKING_STORIES) {
        loadBreakingStorySearch(results);
      } else {
        loadCategorySearch(category, results, syncExecutor);
      }
    }
    // All category searches are queued before this single execute; results arrive later through
    // the callbacks from createCallbackForList.
    syncExecutor.execute(asyncHelper);
    notifyDataSetChanged();
  }

  /**
   * Unregisters before clearing, so discarded child adapters no longer notify this adapter.
   */
  private void clearResults() {
    for (ResultView r : results) {
      if (r.childListAdapter != null) {
        r.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  private void loadBreakingStorySearch(ResultView results) {
    DotsSync.SyncResponseHeader.EditionSearchResponse.Builder responseBuilder =
        DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder();
    // Adds one result per available breaking-story category. An empty set yields an empty
    // response, so the group shows the empty row.
    Set<DotsCategory> availableCategories = prefs.getAvailableBreakingStoryCategories();
    for (DotsCategory category : availableCategories) {
      responseBuilder.addResult(DotsSync.SyncResponseHeader.EditionSearchResult.newBuilder()
          .setAppFamilyId(liveContentUtil.getAppFamilyId(category))
          .setAppId(liveContentUtil.getAppId(category))
          .setCategory(category.protoCategory)
          .setName(context.getString(category.titleResource)));
    }
    setupAppsList(responseBuilder.build(), results);
  }

  private void loadCategorySearch(DotsCategory category, ResultView results,
      SyncResponseHandlerExecutor executor) {
    executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(null, category.toString(),
        DotsShared.EditionApproval.APPROVED_CURRENTS), createCallbackForList(results));
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView results) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(context) {

      @Override
      public void onSuccessUi(SyncResponseData response) {
        setupAppsList(response.getEditionSearchResponse(), results);
      }

      @Override
      public void onExceptionUi(Throwable exception) {
        // A failure is treated as an empty response, so the group leaves the loading state and
        // shows the empty row instead of loading forever.
        setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder().build(),
            results);
      }
    };
  }

  @Override
  public void close() {
    // Pending searches are cancelled before the groups and their observers are dropped.
    asyncHelper.cancelAll();
    clearResults();
  }

  private void requestFullSync() {
    final ResultReceiver receiver = context.makeDefaultResultReceiver();
    // The sync request runs on the DATABASE_WRITE queue rather than on the calling thread.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        syncUtil.requestFullSync(false, receiver);
      }
    }.execute();
  }

  private ResultView makeLoadingView(DotsCategory category) {
    ResultView results = new ResultView();
    results.category = category;
    return results;
  }

  private void setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse response,
      ResultView results) {
    results.searching = false;
    if (response.getResultCount() == 0) {
      results.empty = true;
    } else {
      // Passes this as the EventHandler, so subscriptions made from a row come back to
      // onNewEditionSubscription.
      AppRowAdapter adapter = new AppRowAdapter(context, response, this, true);
      adapter.registerDataSetObserver(childAdapterObserver);
      results.childListAdapter = adapter;
    }
    notifyDataSetChanged();
  }

  @Override
  public void onNewEditionSubscription(String appId) {
    requestFullSync();
  }
}
