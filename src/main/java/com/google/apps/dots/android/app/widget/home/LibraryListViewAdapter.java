/*
 * Merges several edition result sections into one flat list adapter. Each ResultView section shows
 * one loading row, one empty row, or the rows of its own AppRowAdapter, and flat positions map
 * onto sections by walking them in order. The constructor builds a trending section from local
 * data or starts two edition searches. Those searches fill their sections from UI-thread
 * callbacks. One shared observer passes changes in child adapters up to this adapter. close()
 * cancels pending async work, unregisters the child adapters, and queues a full sync if a
 * subscription was reported.
 */
package com.google.apps.dots.android.app.widget.home;

import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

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
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.sync.SyncNodes;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

/**
 * A list adapter that shows the edition search results for a category.
 */
public class LibraryListViewAdapter extends BaseAdapter implements
    AppRowAdapter.EventHandler, Closeable {

  /**
   * View type ids must stay within 0 to getViewTypeCount() minus one, which is 3 here.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_LOADING = 1;
  private static final int CHILD_TYPE_EMPTY = 2;

  /**
   * Runs the search requests; close() cancels whatever is still pending.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Ordered sections; their counts add up to getCount(), and a section's place here fixes its
   * place in the list.
   */
  private final List<ResultView> results = Lists.newArrayList();
  
  private LocalPreferences prefs;
  private SyncUtil syncUtil;
  private LiveContentUtil liveContentUtil;
  private DotsCategory currentCategory = null;

  /**
   * One instance is registered on every child adapter; it re-notifies this adapter so the list
   * asks for counts and views again.
   */
  private final DataSetObserver childAdapterObserver;
  private final DotsActivity context;
  /**
   * Set by onNewEditionSubscription and read only in close().
   */
  private boolean wasEditionAdded = false;

  public LibraryListViewAdapter(DotsActivity context, DotsCategory currentCategory) {
    this.context = context;
    this.currentCategory = currentCategory;

    // Must run before showTrending, which reads prefs and liveContentUtil.
    dotsDepend();

    childAdapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        notifyDataSetChanged();
      }
    };

    // The trending branch fills its section right away; the search branch leaves loading rows
    // until the network callbacks arrive.
    if (currentCategory == DotsCategory.BREAKING_STORIES) {
      showTrending();
    } else {
      showCategorySearch();
    }
    notifyDataSetChanged();
  }

  private void dotsDepend() {
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
    liveContentUtil = DotsDepend.getInstance(LiveContentUtil.class);
  }

  private boolean positionIsValid(int position) {
    return (position >= 0 && position < getCount());
  }

  /**
   * Example: sections with counts 1 and 5 and position 3. The first section fails 3 < 1, so
   * nSkipped becomes 1. The second passes 3 < 6, giving (second, 2). Invalid positions return
   * null.
   */
  private Pair<ResultView, Integer> getResultIndex(int position) {
    if (positionIsValid(position)) {
      int nSkipped = 0;
      for (ResultView result : results) {
        if (position < nSkipped + result.getCount()) {
          return new Pair<ResultView, Integer>(result, position - nSkipped);
        }
        nSkipped += result.getCount();
      }
    }
    return null;
  }

  @Override
  public int getCount() {
    // A section with no child adapter counts as one placeholder row; the total is recomputed on
    // every call.
    int count = 0;
    for (ResultView result : results) {
      count += result.getCount();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    Pair<ResultView, Integer> item = getResultIndex(position);
    return (item != null) ? item.first.getItem(item.second) : null;
  }

  @Override
  public long getItemId(int position) {
    Pair<ResultView, Integer> item = getResultIndex(position);
    return (item != null) ? item.first.getItemId(item.second) : -1;
  }

  @Override
  public int getItemViewType(int position) {
    Pair<ResultView, Integer> item = getResultIndex(position);
    // Positions out of range get ITEM_VIEW_TYPE_IGNORE, so the list does not recycle their views.
    return (item != null) ? item.first.getItemViewType(item.second) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public boolean hasStableIds() {
    // Placeholder rows use resource ids as their item ids, and app rows use their child adapter's
    // ids.
    return true;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    Pair<ResultView, Integer> item = getResultIndex(position);
    if (item == null) {
      // For an invalid position the recycled view is returned as is, and it may be null.
      return view;
    } else if (item.first.searching) {
      // A recycled view can be reused without checking it, because view types keep loading, empty
      // and app rows in separate pools.
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
      }
    } else if (item.first.empty) {
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
      }
    } else {
      // The child adapter gets the position local to its section.
      view = item.first.childListAdapter.getView(item.second, view, parent);
    }
    return view;
  }

  private void clearResults() {
    // Unregisters the child adapters and removes all results.
    for (ResultView resultView : results) {
      if (resultView.childListAdapter != null) {
        resultView.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }
  
  /**
   * Every section starts in the searching state with no adapter; setupList ends searching and then
   * either marks it empty or attaches the adapter.
   */
  private static class ResultView {
    public boolean searching = true;
    public boolean empty = false;
    public ListAdapter childListAdapter;

    public int getCount() {
      // Loading and empty sections both have no adapter, so each shows exactly one row.
      return childListAdapter != null ? childListAdapter.getCount() : 1;
    }

    public Object getItem(int position) {
        // Placeholder rows return their id, boxed as a Long, as their item.
        return searching || empty ? getItemId(position) : childListAdapter.getItem(position);
    }

    public long getItemId(int position) {
      if (searching) {
        return R.id.loadingChildId;
      }
      if (empty) {
        return R.id.emptyChildId;
      }
      return childListAdapter.getItemId(position);
    }

    public int getItemViewType(int position) {
      if (searching) {
        return CHILD_TYPE_LOADING;
      } else if (empty) {
        return CHILD_TYPE_EMPTY;
      }
      return CHILD_TYPE_APP;
    }
  }

  /**
   * Shows the available breaking story categories as trending editions.
   */
  private void showTrending() {
    DotsSync.SyncResponseHeader.EditionSearchResponse.Builder response =
        DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder();
    // Adds one search result for each available breaking story category, named with that
    // category's title resource.
    Set<DotsCategory> dotsCategories = prefs.getAvailableBreakingStoryCategories();

    for (DotsCategory dotsCategory : dotsCategories) {
      response.addResult(
          DotsSync.SyncResponseHeader.EditionSearchResult.newBuilder()
              .setAppFamilyId(liveContentUtil.getAppFamilyId(dotsCategory))
              .setAppId(liveContentUtil.getAppId(dotsCategory))
              .setCategory(dotsCategory.protoCategory)
              .setName(context.getString(dotsCategory.titleResource)));
    }

    // The section is marked required, so setupAppsList does not add it; it is added here even with
    // zero results and then shows the empty row.
    ResultView result = makeLoadingView();
    setupAppsList(response.build(), result, true);
    results.add(result);
  }

  /**
   * Triggers the showing of an edition search for a specific
   * category.
   */
  private void showCategorySearch() {
    SyncResponseHandlerExecutor syncExecutor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader(context));

    // The approved section is added now, so its loading row shows while the request runs.
    ResultView currentStoriesSearch = makeLoadingView();
    results.add(currentStoriesSearch);
    syncExecutor.addEditionSearchRequest(
        SyncNodes.makeEditionSearchRequest(
            null, currentCategory.toString(), DotsShared.EditionApproval.APPROVED_CURRENTS),
        createCallbackForList(currentStoriesSearch, true));

    // The unapproved section is not added here; setupList appends it only if its response has
    // results, so it never shows a loading or empty row.
    ResultView unofficialStoriesSearch = makeLoadingView();
    syncExecutor.addEditionSearchRequest(
        SyncNodes.makeEditionSearchRequest(
            null, currentCategory.toString(), DotsShared.EditionApproval.UNAPPROVED_CURRENTS),
        createCallbackForList(unofficialStoriesSearch, false));

    // Both requests run through asyncHelper so that close() can cancel them.
    syncExecutor.execute(asyncHelper);
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView resultView, final boolean isRequired) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(context) {
      @Override
      public void onSuccessUi(SyncResponseData responseData) {
        setupAppsList(responseData.getEditionSearchResponse(), resultView, isRequired);
      }

      @Override
      public void onExceptionUi(Throwable t) {
        // Only offline failures show a toast; every failure is treated as an empty response so the
        // section still leaves the loading state.
        if (t instanceof OfflineSyncException) {
          Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
        }
        setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder().build(),
            resultView, isRequired);
      }
    };
  }

  @Override
  public void close() {
    // request a full sync if an edition was added
    if (wasEditionAdded) {
      // The receiver is made on the calling thread and then used by the background task.
      final ResultReceiver receiver = context.makeDefaultResultReceiver();
      // The full sync request runs on the database-write queue.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
    // Pending searches are cancelled before the sections and their observers are cleared.
    asyncHelper.cancelAll();
    clearResults();
  }

  private ResultView makeLoadingView() {
    // The defaults of a new ResultView (searching, not empty) make it show a loading row.
    ResultView resultView = new ResultView();
    return resultView;
  }

  private void setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse response,
      ResultView view, boolean isRequired) {
    // This adapter is passed as the event handler so that subscription events reach
    // onNewEditionSubscription.
    AppRowAdapter adapter = new AppRowAdapter(context, response, this);
    adapter.registerDataSetObserver(childAdapterObserver);
    setupList(view, isRequired, adapter, response.getResultCount());

  }

  private void setupList(ResultView view, boolean isRequired, ListAdapter listAdapter, int nResults) {
    view.searching = false;
    // A response with zero results marks the section empty and does not attach the adapter, so the
    // section shows one empty row.
    if (nResults == 0) {
      view.empty = true;
    } else {
      view.childListAdapter = listAdapter;
    }
    // Required sections were already added by the caller. Optional ones are appended, after any
    // existing sections, only when they have results.
    if (!isRequired && nResults > 0) results.add(view);

    notifyDataSetChanged();
  }

  @Override
  public void onNewEditionSubscription(String appId) {
    // Only records the event; the full sync waits until close().
    wasEditionAdded = true;
  }

}
