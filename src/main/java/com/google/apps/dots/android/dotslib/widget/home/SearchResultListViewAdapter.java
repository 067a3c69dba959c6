/*
 * Drives the search page as an expandable list in which each group is a ResultView holding one
 * category of results for the query that was current when it was made. setQuery clears the groups
 * and starts asynchronous edition and post searches. Their callbacks fill a ResultView through
 * setupList, but only while its query still matches currentQuery. Each child row is a loading,
 * empty or "more" placeholder, or an item delegated to the group's child adapters. When more than
 * one group exists, long groups collapse until their "more" row is clicked. close cancels pending
 * work and, if an edition was subscribed meanwhile, requests a full sync.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.DotsResolverAdapter;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the search page containing lists of search results.
 */
public class SearchResultListViewAdapter extends BaseExpandableListAdapter implements
    OnChildClickListener, AppRowAdapter.EventHandler, Closeable {
  /**
   * Child view types must stay within 0 to getChildTypeCount() - 1, because the list recycles
   * views per type.
   */
  private static final int CHILD_TYPE_POST = 0;
  private static final int CHILD_TYPE_APP = 1;
  private static final int CHILD_TYPE_LOADING = 2;
  private static final int CHILD_TYPE_EMPTY = 3;
  private static final int CHILD_TYPE_MORE = 4;
  /**
   * Real rows shown by a collapsed group. A group with 12 results shows 5 of them plus a "more"
   * row, which is 6 children.
   */
  private static final int COLLAPSED_CHILD_COUNT = 5;
  private final DotsActivity context;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Groups in display order, so a group position is an index into this list.
   */
  private final List<ResultView> results = Lists.newArrayList();
  private final SearchResultListView parent;
  /**
   * Stamped into every ResultView at creation, so callbacks can detect answers that belong to an
   * earlier query.
   */
  private String currentQuery = null;
  /**
   * Set by onNewEditionSubscription and checked in close to decide whether a full sync is needed.
   */
  private boolean wasEditionAdded = false;
  /**
   * Registered on every child adapter this class creates and unregistered in clearResults. It
   * turns any child adapter change into a redraw of the whole expandable list.
   */
  private final DataSetObserver childAdapterObserver;

  public SearchResultListViewAdapter(DotsActivity context, SearchResultListView parent) {
    this.context = context;
    this.parent = parent;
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
    return 0 <= groupPosition && groupPosition < results.size();
  }

  /**
   * Validity also depends on the collapsed count from getChildrenCount, so a row past the "more"
   * row counts as invalid.
   */
  private boolean positionIsValid(int groupPosition, int childPosition) {
    return positionIsValid(groupPosition)
        && 0 <= childPosition && childPosition < getChildrenCount(groupPosition);
  }

  // BaseExpandableListAdapter methods

  @Override
  public int getGroupCount() {
    return results.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // A group that is searching or empty reports a single placeholder row through getResultCount.
    int childrenCount = 0;
    if (positionIsValid(groupPosition)) {
      ResultView result = results.get(groupPosition);
      childrenCount = result.getResultCount();
      // Collapsing only applies when there are several groups; a lone group always shows every
      // result. With 2 groups and 8 results the count becomes 6.
      if ((results.size() > 1) && !result.resultsAreExpanded && (childrenCount > COLLAPSED_CHILD_COUNT)) {
        childrenCount = COLLAPSED_CHILD_COUNT + 1;
      }
    }
    return childrenCount;
  }

  private boolean isMoreRow(ResultView result, int ChildPosition) {
    // The "more" row sits at the index just after the last collapsed row, which is index 5.
    return (results.size() > 1) && !result.resultsAreExpanded && (ChildPosition == COLLAPSED_CHILD_COUNT);
  }

  @Override
  public Object getGroup(int groupPosition) {
    if (positionIsValid(groupPosition)) {
      return results.get(groupPosition);
    }
    return null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      // Placeholder rows have no backing item, so their child id is returned instead, boxed as a
      // Long.
      return (!listResult.searching && !listResult.empty
              && !isMoreRow(listResult, childPosition))
          ? listResult.getChildItem(childPosition) : getChildId(groupPosition, childPosition);
    }
    return null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    if (positionIsValid(groupPosition)) {
      // The title string resource doubles as the stable group id, so each group needs a distinct
      // title.
      return results.get(groupPosition).titleResource;
    }
    return -1;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      // Placeholder rows use fixed R.id values as ids. Real rows take their ids from the child
      // adapters.
      return listResult.searching ? R.id.loadingChildId
          : listResult.empty ? R.id.emptyChildId
          : isMoreRow(listResult, childPosition) ? R.id.moreChildId
          : listResult.getChildItemId(childPosition);
    }
    return -1;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      // The checks run in the same order as in getChildId and getChildView, so the type always
      // matches the view that gets built.
      return listResult.searching ? CHILD_TYPE_LOADING
          : listResult.empty ? CHILD_TYPE_EMPTY
          : isMoreRow(listResult, childPosition) ? CHILD_TYPE_MORE
          : (listResult.childListAdapter instanceof SearchPostAdapter) ?
              CHILD_TYPE_POST : CHILD_TYPE_APP;
    }
    return -1;
  }

  @Override
  public int getChildTypeCount() {
    // Must equal the number of CHILD_TYPE constants.
    return 5;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    if (positionIsValid(groupPosition)) {
      View headerView = convertView;
      // The visibility changes and the minimum height are applied only when the header is
      // inflated. Recycled headers already carry them.
      if (headerView == null) {
        headerView = LayoutInflater.from(context).inflate(R.layout.currents_home_add_editions_header_row, null);
        ViewManipulation.of(headerView)
            .setMinimumHeight().toDimension(R.dimen.currents_home_row_height);
        headerView.findViewById(R.id.seeAllResults).setVisibility(View.GONE);
        headerView.findViewById(R.id.arrow).setVisibility(View.GONE);
      }

      String title = context.getString(results.get(groupPosition).titleResource);
      TextView text = (TextView) headerView.findViewById(R.id.title);
      // A null title becomes empty before upper-casing in the device locale.
      WidgetUtil.fastSetText(text, Strings.nullToEmpty(title).toUpperCase(Locale.getDefault()));
      return headerView;
    }
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      // A recycled loading row needs no rebinding, since it shows no data.
      if (listResult.searching) {
        return (convertView == null)
            ? LayoutInflater.from(context).inflate(R.layout.loading_row, null)
            : convertView;
      } else if (listResult.empty) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
        }
        TextView emptyText = (TextView) convertView.findViewById(R.id.text);
        // The text is rebound on every call because a recycled empty row may carry an older query.
        emptyText.setText(context.getString(R.string.search_empty_for_query, currentQuery));
        return convertView;
      } else if (isMoreRow(listResult, childPosition)) {
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.more_row, null);
        }
        TextView moreText = (TextView) convertView.findViewById(R.id.text);
        moreText.setText(context.getString(R.string.goto_more, context.getString(listResult.titleResource)));
        return convertView;
      }
      // Real rows go to the group's primary adapter first and then to its secondary one.
      return listResult.getChildView(childPosition, convertView, parent);
    }
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      // Only "more" rows and article rows are selectable. Edition rows from AppRowAdapter are not,
      // so they handle their own events through EventHandler.
      return isMoreRow(listResult, childPosition)
          || (listResult.childListAdapter != null &&
              listResult.childListAdapter instanceof SearchPostAdapter);
    }
    return false;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    if (positionIsValid(groupPosition, childPosition)) {
      ResultView listResult = results.get(groupPosition);
      if (isMoreRow(listResult, childPosition)) {
        // Expanding one group drops its "more" row. getChildrenCount then reports every result,
        // and notifyDataSetChanged redraws the list.
        listResult.resultsAreExpanded = true;
        notifyDataSetChanged();
        return true;
      } else if (isChildSelectable(groupPosition, childPosition)) {
        // isChildSelectable has excluded app rows, so this cast to PostSummaryResult only meets
        // SearchPostAdapter items.
        PostSummaryResult summaryResult = (PostSummaryResult) listResult.childListAdapter.getItem(childPosition);
        showItem(summaryResult);
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the query and starts searching for it.
   */
  public void setQuery(String query) {
    // The query must be set before showQuerySearch, because makeLoadingView copies it into each
    // new group.
    currentQuery = query;
    showQuerySearch();
    notifyDataSetChanged();
  }

  // Private methods

  private void clearResults() {
    // Observers are detached before the groups are dropped, so discarded adapters can no longer
    // trigger redraws.
    for (ResultView result : results) {
      if (result.childListAdapter != null) {
        result.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  private void showQuerySearch() {
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    clearResults();

    // Outside magazines, three edition searches are batched on one executor. Approved and
    // unapproved editions share the top group, and web feeds get a group of their own.
    if (!DotsDepend.isMagazines()) {
      // Query news sources for top results.
      final ResultView topEditionsView = makeLoadingView(R.string.editions);
      // The top editions group is added at once with required set to true, so it shows a loading
      // row and stays visible even when empty.
      results.add(topEditionsView);
      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, null,
          EditionApproval.APPROVED_CURRENTS, 30, false),
          createCallbackForList(topEditionsView, true));

      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, null,
          EditionApproval.UNAPPROVED_CURRENTS, 20, false),
          new UiThreadErrorHandledCallback<SyncResponseData>(context) {
            @Override
            public void onSuccessUi(SyncResponseData value) {
              if (isCurrentResult(topEditionsView)) {
                EditionSearchResponse response = value.getEditionSearchResponse();
                if (response.getResultCount() > 0) {
                  AppRowAdapter adapter = new AppRowAdapter(context, response, SearchResultListViewAdapter.this);
                  adapter.registerDataSetObserver(childAdapterObserver);
                  // While the approved search is still pending, or has produced results,
                  // unapproved results are appended as the secondary adapter. If approved results
                  // already came back empty, the unapproved adapter becomes the group's only list.
                  if (topEditionsView.searching || !topEditionsView.empty) {
                    topEditionsView.secondaryChildListAdapter = adapter;
                    notifyDataSetChanged();
                  } else {
                    setupList(topEditionsView, true, adapter, response.getResultCount());
                  }
                }
              }
            }
          });

      // The feed group is never added up front. setupList appends it only when results arrive.
      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, Category.WEB.toString(), null, 50,
          false), createCallbackForList(makeLoadingView(R.string.feed_editions), false));

      executor.execute(asyncHelper);
    }

    // Search the articles.
    final ResultView articleResult = makeLoadingView(R.string.articles);
    // Magazines show the articles group immediately. Otherwise setupList appends it only if posts
    // are found.
    if (DotsDepend.isMagazines()) {
      results.add(articleResult);
    }
    DotsDepend.dotsStore().searchPosts(currentQuery, null, asyncHelper, new ErrorHandledCallback<PostSummaryResults>() {

      @Override
      public void onSuccess(final PostSummaryResults value) {
        // The store callback may arrive off the UI thread, so the adapter state is changed on the
        // UI thread only.
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isCurrentResult(articleResult)) {
              setupArticleList(value, articleResult);
            }
          }
        });
      }

      @Override
      public void onException(final Throwable ex) {
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isCurrentResult(articleResult)) {
              if (ex instanceof OfflineSyncException) {
                Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
              }
              // A failed search is shown as an empty result, which replaces the loading row
              // instead of leaving it spinning.
              setupArticleList(PostSummaryResults.newBuilder().build(), articleResult);
            }
          }
        });
      }

    });
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView resultView, final boolean required) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(context) {
      @Override
      public void onSuccessUi(SyncResponseData value) {
        if (isCurrentResult(resultView)) {
          setupAppsList(value.getEditionSearchResponse(), resultView, required);
        }
      }

      @Override
      public void onExceptionUi(Throwable throwable) {
        if (isCurrentResult(resultView)) {
          // An offline failure adds a toast. Every failure then falls through to an empty
          // response.
          if (throwable instanceof OfflineSyncException) {
            Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
          }
          EditionSearchResponse errorResponse = EditionSearchResponse.newBuilder().build();
          setupAppsList(errorResponse, resultView, required);
        }
      }
    };
  }

  private boolean isCurrentResult(ResultView resultView) {
    // Objects.equal treats two null queries as equal.
    return Objects.equal(resultView.currentQuery, currentQuery);
  }

  // Closeable interface

  @Override
  public void close() {
    if (wasEditionAdded) {
      // The receiver is created here, before the background task runs, and then handed to the sync
      // request.
      final ResultReceiver rr = context.makeDefaultResultReceiver();
      new QueueTask(Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          DotsDepend.syncUtil().requestFullSync(false, rr);
        }
      }.execute();
    }
    // Pending searches are cancelled before the groups are cleared, so their callbacks should find
    // nothing left to update.
    asyncHelper.cancelAll();
    clearResults();
  }

  private ResultView makeLoadingView(int titleResource) {
    ResultView listResult = new ResultView();
    // The group starts in the searching state, with ResultView defaults searching true and empty
    // false.
    listResult.titleResource = titleResource;
    listResult.currentQuery = currentQuery;
    return listResult;
  }

  // Setup methods

  private void setupAppsList(final EditionSearchResponse response, ResultView blocker,
      boolean viewRequired) {
    AppRowAdapter adapter = new AppRowAdapter(context, response, this);
    // Registering the observer lets row changes inside AppRowAdapter redraw the expandable list.
    adapter.registerDataSetObserver(childAdapterObserver);
    setupList(blocker, viewRequired, adapter, response.getResultCount());
  }

  private void setupArticleList(PostSummaryResults results, ResultView blocker) {
    ListAdapter adapter = new SearchPostAdapter(context, results.getSummaryList());
    adapter.registerDataSetObserver(childAdapterObserver);
    // The flag reuses isMagazines because, in that mode, the articles group is already in results
    // and must not be added a second time.
    setupList(blocker, DotsDepend.isMagazines(), adapter, results.getSummaryCount());
  }

  private void setupList(ResultView blocker, boolean viewRequired, ListAdapter adapter,
      int resultCount) {
    // A finished search always clears the searching flag; the empty flag is then recomputed.
    blocker.searching = false;
    blocker.empty = false;
    if (resultCount == 0) {
      // Zero primary results with a waiting secondary adapter promote that secondary adapter. For
      // example, 0 approved and 4 unapproved editions show the 4 unapproved rows.
      if (blocker.secondaryChildListAdapter == null) {
        blocker.empty = true;
      } else {
        blocker.childListAdapter = blocker.secondaryChildListAdapter;
        blocker.secondaryChildListAdapter = null;
      }
    } else {
      blocker.childListAdapter = adapter;
    }
    // Groups not added up front appear only when they have results, so empty optional categories
    // stay hidden.
    if (!viewRequired && resultCount > 0) {
      results.add(blocker);
      // A newly appended group is always the last one, so it is expanded at index size - 1.
      parent.expandGroup(results.size() - 1);
    }
    notifyDataSetChanged();
  }

  // Callbacks

  @Override
  public void onNewEditionSubscription(String editionShortcode) {
    wasEditionAdded = true;
  }

  private void showItem(PostSummaryResult postSummaryResult) {
    // The ids are read on the calling thread, before the background task is queued.
    final String appId = postSummaryResult.getSummary().getAppId();
    final String postId = postSummaryResult.getSummary().getPostId();

    new QueueTask(Queue.DATABASE_READ) {
      @Override
      protected void doInBackground() {
        DotsResolverAdapter resolver = new DotsResolverAdapter(context.getContentResolver());
        PostResult result = resolver.getPostResult(appId, postId);
        // A locally stored post opens its replica alt format if one exists, and the regular post
        // view otherwise. Without a stored post, a preview is opened by id.
        if (result != null) {
          AltFormat altFormat = PostUtil.getReplicaAltFormat(result.getPost());
          if (altFormat != null) {
            PostUtil.showAltFormat(context, altFormat, appId);
          } else {
            DotsDepend.navigator().showPost(context, result.getPost());
          }
        } else {
          DotsDepend.navigator().showPostPreview(context, postId, appId, false);
        }
      }
    }.execute();
  }

  // DataTypes

  private static class ResultView {
    /**
     * String resource shown as the header. It is also the group id.
     */
    public int titleResource;
    public boolean searching = true;
    public boolean empty = false;
    public boolean resultsAreExpanded = false;
    /**
     * Stays null while searching or when empty; setupList sets it whenever results exist.
     */
    public ListAdapter childListAdapter;
    /**
     * Holds unapproved editions, which are listed after the primary adapter's rows.
     */
    public ListAdapter secondaryChildListAdapter;
    public String currentQuery = null;

    public int getResultCount() {
      // Loading and empty groups count as one placeholder row. Otherwise the count is the primary
      // rows plus any secondary rows.
      return searching || empty ? 1
          : childListAdapter.getCount() + ((secondaryChildListAdapter != null) ?
              secondaryChildListAdapter.getCount() : 0);
    }

    public Object getChildItem(int childPosition) {
      // Positions past the primary adapter map into the secondary adapter. With 3 primary and 4
      // secondary rows, position 5 reads secondary item 2.
      return (childPosition < childListAdapter.getCount()) ?
          childListAdapter.getItem(childPosition)
          : (secondaryChildListAdapter != null) ?
              secondaryChildListAdapter.getItem(childPosition - childListAdapter.getCount()) : null;
    }

    public long getChildItemId(int childPosition) {
      return (childPosition < childListAdapter.getCount()) ?
          childListAdapter.getItemId(childPosition)
          : (secondaryChildListAdapter != null) ?
              secondaryChildListAdapter.getItemId(childPosition - childListAdapter.getCount()) : -1;
    }

    public View getChildView(int childPosition, View convertView, ViewGroup parent) {
      return (childPosition < childListAdapter.getCount()) ?
          childListAdapter.getView(childPosition, convertView, parent)
          : (secondaryChildListAdapter != null) ?
              secondaryChildListAdapter.getView(childPosition - childListAdapter.getCount(),
                  convertView, parent) : null;
    }

  }

  private static class SearchPostAdapter extends ArrayAdapter<PostSummaryResult> {

    /**
     * One builder is shared by every row, so all rows show the date, author and edition name.
     */
    private final PostSummaryView.Builder postViewBuilder = PostSummaryView.newBuilder()
        .setShowDateAndAuthor(true)
        .setShowEditionName(true);

    public SearchPostAdapter(Context context, List<DotsShared.PostSummaryResult> list) {
      // A resource id of 0 is safe only because getView builds the rows itself.
      super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PostSummaryResult result = getItem(position);
      // A recycled row is rebound through the builder rather than inflated again.
      PostSummaryView summaryView = (convertView != null) ? postViewBuilder.build(convertView)
          : postViewBuilder.build(getContext(), parent);
      summaryView.bindPostSummaryToView(result.getSummary());
      return summaryView.getView();
    }

  }

}
