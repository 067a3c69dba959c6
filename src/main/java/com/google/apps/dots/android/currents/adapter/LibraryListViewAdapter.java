/*
 * Fills a list with edition search results split into sections, each shown as a loading row, an
 * empty row, or the rows of a child AppRowAdapter. The constructor either builds one section from
 * static breaking-story categories or sends two category searches, approved and unapproved, whose
 * UI-thread callbacks turn loading sections into empty or filled ones. List positions are mapped
 * onto sections by adding up their counts in order, and child adapter changes reach this adapter
 * through one shared observer. close() ends its use: it cancels pending searches, detaches the
 * observer and requests a full sync if an edition was subscribed meanwhile.
 */
package com.google.apps.dots.android.currents.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

public class LibraryListViewAdapter extends BaseAdapter implements AppRowAdapter.EventHandler, Closeable {

  /**
   * View types returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1 so
   * ListView can recycle rows per type.
   */
  private final static int CHILD_TYPE_APP = 0;
  private final static int CHILD_TYPE_LOADING = 1;
  private final static int CHILD_TYPE_EMPTY = 2;

  private final AsyncHelper asyncHelper = new AsyncHelper();
  private final List<ResultView> results = Lists.newArrayList();
  private final DotsActivity activity;
  /**
   * Registered on every child adapter so that a change in any section refreshes this whole list;
   * clearResults unregisters it from the sections held in results.
   */
  private final DataSetObserver childAdapterObserver;
  private DotsCategory currentCategory = null;
  /**
   * Set through the row adapter's subscription event and read in close() to decide whether a full
   * sync is needed.
   */
  private boolean wasEditionAdded = false;

  public LibraryListViewAdapter(DotsActivity activity, DotsCategory category) {
    this.activity = activity;
    currentCategory = category;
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
    // Breaking stories are built locally with no network request; every other category is searched
    // on the server.
    if (currentCategory == DotsCategory.BREAKING_STORIES) {
      showTrending(activity);
    } else {
      showCategorySearch();
    }
    notifyDataSetChanged();
  }

  private boolean positionIsValid(int position) {
    return position >= 0 && position < getCount();
  }

  /**
   * Walks sections in order, moving the start past each one's count; e.g. with a 1-row loading
   * section followed by a 5-row section, position 3 falls in the second section at local index 2.
   * Returns null for positions outside 0 to getCount() - 1.
   */
  private Pair<ResultView, Integer> getResultIndex(int position) {
    if (!positionIsValid(position)) {
      return null;
    }
    int resultStartPos = 0;
    for (ResultView result : results) {
      if (position < resultStartPos + result.getCount()) {
        return new Pair<ResultView, Integer>(result, position - resultStartPos);
      }
      resultStartPos += result.getCount();
    }
    return null;
  }

  @Override
  public int getCount() {
    int count = 0;
    for (ResultView result : results) {
      count += result.getCount();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    Pair<ResultView, Integer> resultPos = getResultIndex(position);
    return resultPos != null ? resultPos.first.getItem(resultPos.second) : null;
  }

  @Override
  public long getItemId(int position) {
    Pair<ResultView, Integer> resultPos = getResultIndex(position);
    // -1 marks a position that lies outside every section.
    return resultPos != null ? resultPos.first.getItemId(resultPos.second) : -1;
  }

  @Override
  public int getItemViewType(int position) {
    Pair<ResultView, Integer> resultPos = getResultIndex(position);
    return resultPos != null ? resultPos.first.getItemViewType(resultPos.second) : -1;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public boolean hasStableIds() {
    // Loading and empty rows use fixed resource ids; app rows use the ids of the section's child
    // adapter.
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View result = null;
    Pair<ResultView, Integer> resultPos = getResultIndex(position);
    if (resultPos == null) {
      result = null;
    } else {
      Context context = parent.getContext();
      // ListView hands back recycled rows of the same view type, so a non-null convertView here is
      // already a loading row and can be returned as is.
      if (resultPos.first.searching) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
        }
        result = convertView;
      } else if (resultPos.first.empty) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        }
        result = convertView;
      } else {
        // App rows are drawn entirely by the section's child adapter, using the section-local
        // index.
        result =
            resultPos.first.childListAdapter.getView(resultPos.second, convertView, parent);
      }
    }
    return result;
  }

  private void clearResults() {
    for (ResultView rv : results) {
      if (rv.childListAdapter != null) {
        rv.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  private void showTrending(Context context) {
    // Construct a fake search result from static data.
    EditionSearchResponse.Builder editionSearchResponse =
        EditionSearchResponse.newBuilder();
    LiveContentUtil liveContentUtil = CurrentsDepend.liveContentUtil();
    Set<DotsCategory> availableCategories = DotsDepend.prefs().getAvailableBreakingStoryCategories();
    for (DotsCategory category : availableCategories) {
      editionSearchResponse.addResult(EditionSearchResult.newBuilder()
          .setAppFamilyId(liveContentUtil.getAppFamilyId(category))
          .setAppId(liveContentUtil.getAppId(category))
          .setCategory(category.protoCategory)
          .setName(context.getString(category.titleResource)));
    }
    // Marked required, so setupList does not add it; it is added here after setup, and shows a
    // single empty row if no categories are available.
    ResultView rv = makeLoadingView();
    setupAppsList(editionSearchResponse.build(), rv, true);
    results.add(rv);
  }

  private void showCategorySearch() {
    SyncResponseHandlerExecutor searchExecutor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    // The required section is added before the request so the list shows a loading row at once;
    // the unapproved section below is added later by setupList, and only if it has results.
    ResultView currentsResults = makeLoadingView();
    results.add(currentsResults);
    // Approved editions, up to 100; this section is required and stays visible even when empty.
    searchExecutor.addEditionSearchRequest(
        SyncNodes.makeEditionSearchRequest(null, currentCategory.toString(),
            DotsShared.EditionApproval.APPROVED_CURRENTS, 100, false),
        createCallbackForList(currentsResults, true));
    searchExecutor.addEditionSearchRequest(
        SyncNodes.makeEditionSearchRequest(null, currentCategory.toString(),
            DotsShared.EditionApproval.UNAPPROVED_CURRENTS, 50, false),
        createCallbackForList(makeLoadingView(), false));
    // Both requests run through asyncHelper, so close() can cancel them.
    searchExecutor.execute(asyncHelper);
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView rv,
      final boolean isRequired) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(activity) {

      @Override
      public void onSuccessUi(SyncResponseData syncResponse) {
        setupAppsList(syncResponse.getEditionSearchResponse(), rv, isRequired);
      }

      @Override
      public void onExceptionUi(Throwable throwable) {
        if (throwable instanceof OfflineSyncException) {
          Toast.makeText(activity, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
        }
        // A failure is handled as an empty response, so the section leaves its loading state, and
        // a required one shows an empty row instead of loading indefinitely.
        setupAppsList(EditionSearchResponse.newBuilder().build(), rv, isRequired);
      }
    };
  }

  /**
   * When the view is closing, cancel all callbacks and kick off a sync if needed.
   */
  @Override
  public void close() {
    if (wasEditionAdded) {
      final ResultReceiver refreshReceiver = activity.makeDefaultResultReceiver();
      // The sync request runs on the DATABASE_WRITE queue off the UI thread; the receiver is
      // created first, on the calling thread.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          DotsDepend.syncUtil().requestFullSync(false, refreshReceiver);
        }
      }.execute();
    }
    // Pending searches are cancelled through the same helper that started them.
    asyncHelper.cancelAll();
    clearResults();
  }

  @Override
  public void onNewEditionSubscription(String editionCardId) {
    // Called by the AppRowAdapters, which get this adapter as their event handler.
    wasEditionAdded = true;
  }

  // Methods to transform list results into list adapters etc. ***********************************************************

  private ResultView makeLoadingView() {
    return new ResultView();
  }

  private void setupAppsList(EditionSearchResponse response, ResultView resultView, boolean isRequired) {
    // A new child adapter is built on each call, even for an empty response, and registered with
    // the shared observer.
    AppRowAdapter childAdapter = new AppRowAdapter(activity, response, this);
    childAdapter.registerDataSetObserver(childAdapterObserver);
    setupList(resultView, isRequired, childAdapter, response.getResultCount());
  }

  private void setupList(ResultView resultView, boolean isRequired, ListAdapter listAdapter,
      int resultCount) {
    resultView.searching = false;
    // An empty section keeps a null child adapter, so its count stays 1 for the empty row.
    if (resultCount == 0) {
      resultView.empty = true;
    } else {
      resultView.childListAdapter = listAdapter;
    }
    // Optional sections join the list only when they have results; required ones are already in
    // results or are added by the caller.
    if (!isRequired && resultCount > 0) {
      results.add(resultView);
    }
    notifyDataSetChanged();
  }

  /**
   * One section of the list: loading until setupList runs, then either empty or backed by a child
   * adapter.
   */
  private static class ResultView {

    public boolean searching = true;
    public boolean empty = false;
    public ListAdapter childListAdapter;

    public int getCount() {
      // 1 for the single loading or empty row.
      return childListAdapter != null ? childListAdapter.getCount() : 1;
    }

    public Object getItem(int position) {
      // Loading and empty rows have no data item, so their id is returned as the item.
      return searching || empty ? getItemId(position) : childListAdapter.getItem(position);
    }

    public long getItemId(int position) {
      return searching ? R.id.loadingChildId : empty ? R.id.emptyChildId : childListAdapter
          .getItemId(position);
    }

    public int getItemViewType(int position) {
      return searching ? CHILD_TYPE_LOADING : empty ? CHILD_TYPE_EMPTY : CHILD_TYPE_APP;
    }
  }
}
