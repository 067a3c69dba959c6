package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.app.activity.adapter.AppRowAdapter.EventHandler;
import com.google.apps.dots.android.app.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.app.activity.adapter.PostSummaryView.Builder;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.app.store.DotsResolverAdapter;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.sync.SyncNodes;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.ViewManipulation;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;

import java.io.Closeable;
import java.util.List;

/**
 * Performs queries against the back end and displays the list of hits grouped by result type.
 * These queries may occur in quick succession with only the result from the most recent query
 * being displayed. Thus, it is backed by a {@link AsyncHelper} which may be cancelled at any time.
 * When an item is shown it hands off to {@link Navigator} or {@link PostUtil} to open it.
 */
public class SearchResultListViewAdapter extends BaseExpandableListAdapter
    implements ExpandableListView.OnChildClickListener, EventHandler, Closeable {

  private final DotsActivity context;
  private final SearchResultListView parent;

  private AndroidUtil util;
  private SyncUtil syncUtil;
  private DotsStore store;
  private Navigator navigator;
  private final AsyncHelper asyncHelper = new AsyncHelper();

  private final List<ResultView> results = Lists.newArrayList();
  private String currentQuery = null;
  private int searchGeneration = 0;
  private boolean wasEditionAdded = false;
  private final DataSetObserver childAdapterObserver;

  private static final int CHILD_TYPE_POST = 0;
  private static final int CHILD_TYPE_APP = 1;
  private static final int CHILD_TYPE_LOADING = 2;
  private static final int CHILD_TYPE_EMPTY = 3;
  private static final int CHILD_TYPE_MORE = 4;

  // With multiple result groups, how many children are shown before a "more" row.
  private static final int COLLAPSED_CHILD_COUNT = 5;

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);
    store = DotsDepend.getInstance(DotsStore.class);
    navigator = DotsDepend.getInstance(Navigator.class);
  }

  public SearchResultListViewAdapter(DotsActivity context, SearchResultListView parent) {
    this.context = context;
    this.parent = parent;
    dotsDepend();
    // Any change in a child adapter refreshes the whole expandable list.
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
  }

  private boolean positionIsValid(int groupPosition) {
    return groupPosition >= 0 && groupPosition < results.size();
  }

  private boolean positionIsValid(int groupPosition, int childPosition) {
    return positionIsValid(groupPosition) && childPosition >= 0
        && childPosition < getChildrenCount(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return results.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Invalid group positions report no children instead of throwing.
    if (!positionIsValid(groupPosition)) return 0;

    ResultView resultView = results.get(groupPosition);
    int childCount = resultView.getResultCount();
    // Collapsing applies only when more than one group is shown and this group has not been
    // expanded. Example: a group with 12 results reports 6 children, five items plus the "more"
    // row at position 5.
    if (results.size() > 1 && !resultView.resultsAreExpanded && childCount > COLLAPSED_CHILD_COUNT) {
      childCount = COLLAPSED_CHILD_COUNT + 1;
    }
    return childCount;
  }

  private boolean isMoreRow(ResultView resultView, int childPosition) {
    // Position 5 only exists when getChildrenCount capped the group, so this matches only the
    // extra row, never a real item.
    return results.size() > 1 && !resultView.resultsAreExpanded
        && childPosition == COLLAPSED_CHILD_COUNT;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return positionIsValid(groupPosition) ? results.get(groupPosition) : null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) return null;

    ResultView resultView = results.get(groupPosition);
    if (resultView.searching || resultView.empty || isMoreRow(resultView, childPosition)) {
      // Placeholder and "more" rows have no data item, so their id is returned as the child
      // object.
      return getChildId(groupPosition, childPosition);
    } else {
      return resultView.getChildItem(childPosition);
    }
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Group ids come from the title resource, so ids stay distinct only while no two groups share
    // a title.
    return positionIsValid(groupPosition) ? results.get(groupPosition).titleResource : -1;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) return -1;

    ResultView resultView = results.get(groupPosition);
    if (resultView.searching) {
      return R.id.loadingChildId;
    } else if (resultView.empty) {
      return R.id.emptyChildId;
    } else if (isMoreRow(resultView, childPosition)) {
      return R.id.moreChildId;
    } else {
      return resultView.getChildItemId(childPosition);
    }
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) return -1;

    ResultView resultView = results.get(groupPosition);
    if (resultView.searching) {
      return CHILD_TYPE_LOADING;
    } else if (resultView.empty) {
      return CHILD_TYPE_EMPTY;
    } else if (isMoreRow(resultView, childPosition)) {
      return CHILD_TYPE_MORE;
    } else {
      // Article rows come from SearchPostAdapter; every other list here holds editions.
      return resultView.childListAdapter instanceof SearchPostAdapter ?
          CHILD_TYPE_POST : CHILD_TYPE_APP;
    }
  }

  @Override
  public int getChildTypeCount() {
    // Child types run from 0 to CHILD_TYPE_MORE, so the count is the last constant plus one. A new
    // type must keep the highest value last.
    return CHILD_TYPE_MORE + 1;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    if (positionIsValid(groupPosition)) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.currents_home_add_editions_header_row, null);
        ViewManipulation.of(convertView).setMinimumHeight()
            .toDimension(R.dimen.currents_home_row_height);

        // Hide the "see all" link and the arrow of the header layout
        convertView.findViewById(R.id.seeAllResults).setVisibility(View.GONE);
        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
      }

      final String headerTitle = context.getString(
          results.get(groupPosition).titleResource);
      TextView title = (TextView) convertView.findViewById(R.id.title);
      // Header titles are shown in upper case; a null title becomes an empty string.
      WidgetUtil.fastSetText(title, Strings.nullToEmpty(headerTitle).toUpperCase());
    }
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    if (!positionIsValid(groupPosition, childPosition)) return convertView;

    ResultView resultView = results.get(groupPosition);
    if (resultView.searching) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
      }
    } else if (resultView.empty) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
      }
      TextView text = (TextView) convertView.findViewById(R.id.text);
      // The empty message quotes the current query.
      text.setText(context.getString(R.string.search_empty_for_query, currentQuery));
    } else if (isMoreRow(resultView, childPosition)) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.more_row, null);
      }
      TextView text = (TextView) convertView.findViewById(R.id.text);
      text.setText(context.getString(R.string.goto_more, context.getString(resultView.titleResource)));
    } else {
      return resultView.getChildView(childPosition, convertView, parent);
    }

    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) return false;

    ResultView resultView = results.get(groupPosition);
    // Only the "more" row and article rows are selectable; edition rows are not.
    return isMoreRow(resultView, childPosition) || (resultView.childListAdapter != null
        && resultView.childListAdapter instanceof SearchPostAdapter);
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
      int childPosition, long id) {
    if (!positionIsValid(groupPosition, childPosition)) return false;

    ResultView resultView = results.get(groupPosition);

    if (isMoreRow(resultView, childPosition)) {
      resultView.resultsAreExpanded = true;
      this.notifyDataSetChanged();
      return true;
    }

    if (isChildSelectable(groupPosition, childPosition)) {
      // The cast holds because selectable rows other than "more" only come from SearchPostAdapter.
      // Articles never get a secondary adapter, so the position indexes childListAdapter directly.
      showItem((PostSummaryResult) resultView.childListAdapter.getItem(childPosition));
      return true;
    }

    return false;
  }

  /**
   * Changes the query String which will be used by this result adapter.
   * @param query The new query String on which to search.
   */
  public void setQuery(String query) {
    // Must be set before showQuerySearch, because makeLoadingView stamps each new row with this
    // query.
    currentQuery = query;
    searchGeneration++;
    showQuerySearch();
    this.notifyDataSetChanged();
  }

  /**
   * Clears the current results and their sub-objects.
   */
  private void clearResults() {
    // Observers are removed from discarded child adapters so those adapters no longer refresh this
    // one.
    for (ResultView result : results) {
      if (result.childListAdapter != null) {
        result.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  /**
   * Starts the edition searches (not in Magazines) and a post search. The results are inserted
   * into the UI as they arrive.
   */
  private void showQuerySearch() {
    final SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(
        SyncNodes.makeRequestHeader(context));

    // Clear previous results.
    clearResults();

    if (!util.isMagazines()) { // Don't search for Editions in Magazines.
      // Request approved, unapproved and web feed editions.
      final ResultView currentEditionsResultView = makeLoadingView(R.string.editions);
      results.add(currentEditionsResultView);

      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, null,
          EditionApproval.APPROVED_CURRENTS), createCallbackForList(currentEditionsResultView, true));

      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, null,
          EditionApproval.UNAPPROVED_CURRENTS), new UiThreadErrorHandledCallback<SyncResponseData>(
              context) {
        @Override
        public void onSuccessUi(SyncResponseData result) {
          if (isCurrentResult(currentEditionsResultView)) {
            EditionSearchResponse response = result.getEditionSearchResponse();
            if (response.getResultCount() > 0) {
              AppRowAdapter adapter = new AppRowAdapter(context, response,
                  SearchResultListViewAdapter.this);
              adapter.registerDataSetObserver(childAdapterObserver);
              // The approved search also feeds this row. While that search is still running, or
              // once it has found editions, the unapproved editions are kept as a secondary
              // adapter shown after the approved ones. If the approved search already came back
              // empty, these results become the row's own list.
              if (currentEditionsResultView.searching || !currentEditionsResultView.empty) {
                currentEditionsResultView.secondaryChildListAdapter = adapter;
                SearchResultListViewAdapter.this.notifyDataSetChanged();
              } else {
                setupList(currentEditionsResultView, true, adapter, response.getResultCount());
              }
            }
          }
        }
      });

      // The feed-edition row is not in the list yet. It is added on arrival only if it has
      // results.
      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, Category.WEB.toString(),
          null), createCallbackForList(makeLoadingView(R.string.feed_editions), false));

      // All three edition requests go out together through one executor tied to asyncHelper, which
      // close cancels.
      executor.execute(asyncHelper);
    }

    // Search posts
    final ResultView articleResultView = makeLoadingView(R.string.articles);
    // Outside Magazines the articles row is not added up front. setupArticleList then passes
    // false, so the row appears only if posts are found.
    if (util.isMagazines()) {
      results.add(articleResultView);
    }
    store.searchPosts(currentQuery, null, asyncHelper,
        new ErrorHandledCallback<PostSummaryResults>() {
          @Override
          public void onSuccess(final PostSummaryResults results) {
            // Result handling is posted to the UI thread before it touches the group list or
            // notifies the adapter.
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isCurrentResult(articleResultView)) {
                  setupArticleList(results, articleResultView);
                }
              }
            });
          }

          @Override
          public void onException(final Throwable e) {
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isCurrentResult(articleResultView)) {
                  if (e instanceof OfflineSyncException) {
                    Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT)
                        .show();
                  }
                  setupArticleList(PostSummaryResults.newBuilder().build(), articleResultView);
                }
              }
            });
          }
        });
  }

  /**
   * Makes a callback for a SyncResponseHandlerExecutor.
   * @param resultView is the view the results should be fed to
   * @param autoExpand is true if the view is already part of the list; otherwise it is added
   *     and expanded only when it has results
   */
  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView resultView, final boolean autoExpand) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(context) {
      @Override
      public void onSuccessUi(SyncResponseData result) {
        if (isCurrentResult(resultView)) {
          setupAppsList(result.getEditionSearchResponse(), resultView, autoExpand);
        }
      }

      @Override
      public void onExceptionUi(Throwable t) {
        if (isCurrentResult(resultView)) {
          if (t instanceof OfflineSyncException) {
            Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
          }
          // On failure the row is filled from an empty response. It then stops showing the loading
          // child and becomes empty, or shows the unapproved editions if they already arrived.
          setupAppsList(EditionSearchResponse.newBuilder().build(), resultView, autoExpand);
        }
      }
    };
  }

  /**
   * Returns true if the view's result corresponds to the most recent query.
   */
  private boolean isCurrentResult(ResultView view) {
    // Each ResultView records the search it was made for. Callbacks from an older search, even
    // for the same query, find a mismatch and are dropped, so only the latest search updates
    // the list.
    return view.searchGeneration == searchGeneration;
  }

  /**
   * When the adapter is closed we request a full sync if an edition was added and stop any
   * searches currently being done.
   */
  @Override
  public void close() {
    // Subscribing to an edition during search only sets a flag. The full sync is requested once
    // here, on the database write queue.
    if (wasEditionAdded) {
      final ResultReceiver receiver = context.makeDefaultResultReceiver();
      new QueueTask(Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
    // Cancels searches still running, then drops all groups and their observers.
    asyncHelper.cancelAll();
    clearResults();
  }

  /**
   * Makes a new loading view for given titleResource
   */
  private ResultView makeLoadingView(int titleResource) {
    ResultView loadingView = new ResultView();
    loadingView.titleResource = titleResource;
    loadingView.currentQuery = currentQuery;
    loadingView.searchGeneration = searchGeneration;
    return loadingView;
  }

  /**
   * Fills in a loading view with the given edition results.
   *
   * @param response should contain an EditionSearchResponse from the Sync api.
   * @param loadingRow should have been returned from {@link #makeLoadingView(int)}
   * @param autoExpand true if the row is already part of the list.
   */
  private void setupAppsList(EditionSearchResponse response, ResultView loadingRow,
      boolean autoExpand) {
    AppRowAdapter adapter = new AppRowAdapter(context, response, this);
    adapter.registerDataSetObserver(childAdapterObserver);
    setupList(loadingRow, autoExpand, adapter, response.getResultCount());
  }

  /**
   * Fills in the {@link ResultView} with the article results.
   *
   * @param results should contain a PostSummaryResults from the Dots Store
   * @param loadingRow should have been returned from {@link #makeLoadingView(int)}
   */
  private void setupArticleList(PostSummaryResults results, ResultView loadingRow) {
    SearchPostAdapter adapter = new SearchPostAdapter(context, results.getSummaryList());
    adapter.registerDataSetObserver(childAdapterObserver);
    setupList(loadingRow, util.isMagazines(), adapter, results.getSummaryCount());
  }

  /**
   * Sets the list on a {@link ResultView} so that the data is displayed to the user.
   *
   * @param loadingRow should have been returned from {@link #makeLoadingView(int)}
   * @param autoExpand true if the row is already part of the list; otherwise it is added and
   *     expanded only when the dataset is not empty.
   * @param list is a {@link ListAdapter} with actual data
   * @param datasetSize is the size of the dataset to be displayed
   */
  private void setupList(ResultView loadingRow, boolean autoExpand, ListAdapter list,
      int datasetSize) {
    loadingRow.searching = false;
    loadingRow.empty = false;
    // An empty primary result promotes any secondary adapter that arrived earlier, so unapproved
    // editions still show when no approved ones match. The row reads as empty only when neither
    // search found anything.
    if (datasetSize == 0) {
      if (loadingRow.secondaryChildListAdapter == null) {
        loadingRow.empty = true;
      } else {
        loadingRow.childListAdapter = loadingRow.secondaryChildListAdapter;
        loadingRow.secondaryChildListAdapter = null;
      }
    } else {
      loadingRow.childListAdapter = list;
    }
    // Rows not yet in the list are appended and expanded only when they have results, so an empty
    // feed-edition or article search adds no group at all.
    if (!autoExpand && datasetSize > 0) {
      results.add(loadingRow);
      // The group was just appended, so its index is the last one.
      parent.expandGroup(results.size() - 1);
    }
    this.notifyDataSetChanged();
  }

  /**
   * Register whether a new edition was added.
   */
  @Override
  public void onNewEditionSubscription(String appId) {
    wasEditionAdded = true;
  }

  /**
   * Opens the given post, its replica format, or a preview if it is not stored locally.
   */
  private void showItem(final PostSummaryResult result) {
    final String appId = result.getSummary().getAppId();
    final String postId = result.getSummary().getPostId();
    // The post lookup reads the database, so it runs on the database read queue rather than the
    // calling thread.
    new QueueTask(Queue.DATABASE_READ) {
      @Override
      protected void doInBackground() {
        DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
        PostResult postResult = adapter.getPostResult(appId, postId);
        if (postResult != null) {
          // A stored post with a replica format opens that format, otherwise the post itself. A
          // post not stored locally opens as a preview.
          AltFormat altFormat = PostUtil.getReplicaAltFormat(postResult.getPost());
          if (altFormat != null) {
            PostUtil.showAltFormat(context, altFormat, appId);
          } else {
            navigator.showPost(context, postResult.getPost());
          }
        } else {
          navigator.showPostPreview(context, postId, appId, false);
        }
      }
    }.execute();
  }

  private static class ResultView {
    public ListAdapter childListAdapter;
    public ListAdapter secondaryChildListAdapter;
    public int titleResource;
    public boolean searching = true;
    public boolean empty = false;
    public boolean resultsAreExpanded = false;
    public String currentQuery = null;
    public int searchGeneration;

    public int getResultCount() {
      // A searching or empty row has exactly one placeholder child.
      if (searching || empty) return 1;

      int resultCount = childListAdapter.getCount();
      if (secondaryChildListAdapter != null) {
        resultCount += secondaryChildListAdapter.getCount();
      }
      return resultCount;
    }

    public Object getChildItem(int childPosition) {
      // Positions past the primary adapter map into the secondary one. Example: with 3 primary
      // items and 4 secondary, position 5 is secondary item 2.
      if (childPosition < childListAdapter.getCount()) {
        return childListAdapter.getItem(childPosition);
      } else if (secondaryChildListAdapter != null) {
        int secondaryChildPosition = childPosition - childListAdapter.getCount();
        return secondaryChildListAdapter.getItem(secondaryChildPosition);
      } else {
        // Should never happen.
        return null;
      }
    }

    public long getChildItemId(int childPosition) {
      if (childPosition < childListAdapter.getCount()) {
        return childListAdapter.getItemId(childPosition);
      } else if (secondaryChildListAdapter != null) {
        int secondaryChildPosition = childPosition - childListAdapter.getCount();
        return secondaryChildListAdapter.getItemId(secondaryChildPosition);
      } else {
        // Should never happen.
        return -1;
      }
    }

    public View getChildView(int childPosition, View convertView, ViewGroup parent) {
      if (childPosition < childListAdapter.getCount()) {
        return childListAdapter.getView(childPosition, convertView, parent);
      } else if (secondaryChildListAdapter != null) {
        int secondaryChildPosition = childPosition - childListAdapter.getCount();
        return secondaryChildListAdapter.getView(secondaryChildPosition, convertView, parent);
      } else {
        // Should never happen.
        return null;
      }
    }
  }

  /**
   * An adapter for Post Summary List Items.
   */
  private static class SearchPostAdapter extends ArrayAdapter<PostSummaryResult> {
    private final Builder postViewBuilder = PostSummaryView.newBuilder().setShowDateAndAuthor(true)
        .setShowEditionName(true);

    public SearchPostAdapter(Context context, List<PostSummaryResult> posts) {
      super(context, 0, posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final PostSummaryResult postSummaryResult = getItem(position);
      PostSummaryView view;
      if (convertView != null) {
        // A recycled row is rebound rather than inflated again.
        view = postViewBuilder.build(convertView);
      } else {
        view = postViewBuilder.build(getContext(), parent);
      }
      view.bindPostSummaryToView(postSummaryResult.getSummary());
      return view.getView();
    }
  }
}
