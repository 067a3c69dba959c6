package com.google.apps.dots.android.app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.Timing;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This provides a ListAdapter implementation that is based on the results of a {@link ContentQuery}. It
 * maintains an in-memory map of the results for fast lookups on whether the results contain a given key.
 * <p>
 * See {@link #setQuery} and the other "query method" setters for how to change the underlying query at runtime.
 * <p>
 * This class asynchronously runs a cursor over the results and pre-process them before notifying
 * DataSetObservers of a change.
 * <p>
 * This class can refresh the result set when a database change happens. Use {@link #startAutoQuery()} or
 * {@link #addContentUriToWatch} to start this behavior.
 * <p>
 * This class always runs all DataSetObservers on the main thread.
 */
public class BaseContentQueryAdapter implements ListAdapter, SpinnerAdapter, Closeable {

  protected final Context appContext;
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  private final AndroidUtil androidUtil;
  private final ContentResolver resolver;

  private Logd logd;

  /** Whether to enable total time until query and results */
  private boolean logTiming;

  /** Whether to enable detailed timings of querying individual areas of interest */
  private boolean logDetailedTiming;

  /** The registered Observers on the Adapter. */
  private final Set<DataSetObserver> observers;

  /**
   * The content query that will be executed. The result of this query will populate this adapter's view. A null value
   * implies that this adapter should always be empty.
   */
  private ContentQuery contentQuery;

  /** The primary key column of the query, used to compute the row IDs. */
  private String primaryKey;

  /** The type of the primary key to get a value. */
  private int primaryKeyType;

  /** An observer that will listen to content changes and enforce the result set to be updated with the database. */
  private AutoQueryContentObserver autoQueryContentObserver;

  /** Whether the adapter is currently refreshing with database changes. */
  private boolean isAutoquerying;

  /**
   * An observer to watch any additional content URIs that should cause this adapter to requery. These usually come from
   * joins in the main {@link #contentQuery}.
   */
  private final Map<String, AutoQueryContentObserver> extraContentObservers = Maps.newHashMap();

  /**
   * Whether the current data is dirty, implying that a requery should happen when querying continues. This only matters
   * when {@link #isAutoquerying} is true and {@link #autoQueryPaused} is true. This is usually set when we receive a
   * database change but have autoquerying paused.
   */
  private boolean isDataDirty;

  /**
   * Whether the adapter should automatically requery when a database change comes in or if this should defer updating
   * the results.
   */
  private boolean autoQueryPaused;

  /** The queue to run the query on. */
  private DotsAsyncTask.Queue queue = DotsAsyncTask.Queue.DATABASE_READ;

  /** Locks of threads waiting in a synchronous query; only touched on the main thread. */
  private final List<Object> synchronousQueryWaiters = Lists.newArrayList();

  /** Whether the current result set has been successfully queried once. */
  private boolean hasQueriedOnce;

  /**
   * The current result set as a map with key {@link #primaryKey} and value being the current {@link ExtendedContentValues} row.
   */
  private ImmutableMap<Long, ExtendedContentValues> resultsMap = ImmutableMap.of();

  /**
   * The list of rows that are currently displayed. This should have the same contents as {@link #resultsMap} but are
   * ordered in the same order as the query results.
   */
  private ExtendedContentValues[] results = new ExtendedContentValues[0];

  /**
   * The adapter must be built on the main thread, or checkState throws. Only the application
   * context is kept, so the adapter never holds the caller's context.
   */
  public BaseContentQueryAdapter(Context context) {
    appContext = context.getApplicationContext();
    resolver = appContext.getContentResolver();
    androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    Preconditions.checkState(androidUtil.isMainThread());

    observers = Sets.newHashSet();
  }

  public Logd logd() {
    if (logd == null) {
      logd = Logd.get(getClass());
    }
    return logd;
  }

  /** Sets the queue that will run the query. DO NOT do this unless you know what you're doing. */
  public void setQueryQueue(DotsAsyncTask.Queue queue) {
    Preconditions.checkNotNull(queue);
    this.queue = queue;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    if (observer != null) {
      synchronized (observers) {
        observers.add(observer);
      }
    }
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (observer != null) {
      synchronized (observers) {
        observers.remove(observer);
      }
    }
  }

  /**
   * Notifies all the registered {@link DataSetObserver}s that the data has changed.
   */
  public void notifyDataSetChanged() {
    // Observers are copied under the lock and called outside it. A callback may then register or
    // unregister observers without changing the set being iterated.
    List<DataSetObserver> copy;
    synchronized (observers) {
      copy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : copy) {
      observer.onChanged();
    }
  }

  /**
   * Tells all the registered {@link DataSetObserver}s that the data has become invalid.
   */
  public void notifyDataSetInvalidated() {
    List<DataSetObserver> copy;
    synchronized (observers) {
      copy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : copy) {
      observer.onInvalidated();
    }
  }
  
  /**
   * Unregister all observers.
   */
  private void unregisterAllDataSetObservers() {
    synchronized (observers) {
      observers.clear();
    }
  }

  /**
   * Sets the {@link ContentQuery} that will be executed. This will automatically re-run the query (if running one) if
   * the query has changed.
   * 
   * @param clearExistingResults whether to clear the existing result set before populating with a new one
   */
  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, String newPrimaryKey, int newPrimaryKeyType,
      boolean clearExistingResults) {
    // A call with the same query, key and key type does nothing, even when clearExistingResults is
    // true.
    if (!Objects.equal(newContentQuery, contentQuery) || !Objects.equal(newPrimaryKey, primaryKey)
        || newPrimaryKeyType != primaryKeyType) {
      // stopAutoQuery clears isAutoquerying, so the flag is read first. Stopping unregisters the
      // observers on the old query's URI. Restarting registers them on the new one and runs the
      // new query once.
      boolean wasAutoQuerying = isAutoquerying;
      stopAutoQuery();
      contentQuery = newContentQuery;
      primaryKey = newPrimaryKey;
      primaryKeyType = newPrimaryKeyType;

      if (clearExistingResults) {
        // A null result set resets hasQueriedOnce and fires onInvalidated rather than onChanged.
        updateResults(null);
      }

      if (wasAutoQuerying) {
        startAutoQuery();
      }
    }
    return this;
  }
  
  /**
   * @see #setQuery(ContentQuery, String, int, boolean)
   */
  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, String newPrimaryKey, int newPrimaryKeyType) {
    return setQuery(newContentQuery, newPrimaryKey, newPrimaryKeyType, true);
  }

  /**
   * @see #setQuery(ContentQuery, String, int, boolean)
   */
  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, Columns primaryColumn,
      boolean clearExistingResults) {
    String primaryColumnName = null;
    // -1 is not a supported key type, and getIdFromContentValue throws on it. Any non-null query
    // therefore needs a column here.
    int primaryColumnType = -1;
    if (primaryColumn != null) {
      primaryColumnName = primaryColumn.name;
      primaryColumnType = primaryColumn.type;
    }

    return setQuery(newContentQuery, primaryColumnName, primaryColumnType, clearExistingResults);
  }

  /**
   * @see #setQuery(ContentQuery, String, int, boolean)
   */
  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, Columns primaryColumn) {
    return setQuery(newContentQuery, primaryColumn, true);
  }

  /**
   * Sets the query to a null query, an empty table. Mostly in place of {@link #setQuery} with a null argument.
   */
  public BaseContentQueryAdapter setNullQuery() {
    return setQuery(null, null, true);
  }

  /**
   * Automatically query the database in response to underlying content changes and remember it so it will re-query when
   * it resumes.
   */
  public BaseContentQueryAdapter startAutoQuery() {
    isAutoquerying = true;

    // The guard makes a second call a no-op while already observing, without even a requery. With
    // a null query the flag is still set, so a later setQuery starts observing the new query.
    if (autoQueryContentObserver == null && contentQuery != null) {
      // Watches the query URI, or the notification URI when getUri is null. Guava's firstNonNull
      // throws if both are null.
      Uri uri = Objects.firstNonNull(contentQuery.getUri(), contentQuery.getNotificationUri());
      autoQueryContentObserver = new AutoQueryContentObserver(uri, true);
      resolver.registerContentObserver(uri, true, autoQueryContentObserver);

      // Extra URIs are registered only while the main observer exists. addContentUriToWatch and
      // removeContentUriToWatch follow the same rule.
      for (AutoQueryContentObserver contentObserver : extraContentObservers.values()) {
        resolver.registerContentObserver(contentObserver.contentUri, contentObserver.requeryForDescendents,
            contentObserver);
      }
      queryOnce();
    }
    return this;
  }

  /**
   * Stop automatically querying the database.
   */
  public BaseContentQueryAdapter stopAutoQuery() {
    isAutoquerying = false;
    if (autoQueryContentObserver != null) {
      // Cancels every task on asyncHelper, so a query already in flight delivers nothing.
      stopQueryTask();
      resolver.unregisterContentObserver(autoQueryContentObserver);

      for (AutoQueryContentObserver contentObserver : extraContentObservers.values()) {
        resolver.unregisterContentObserver(contentObserver);
      }

      // A null observer is how the other methods tell that URIs are not currently registered.
      autoQueryContentObserver = null;
    }
    return this;
  }

  public boolean isAutoQuerying() {
    return isAutoquerying;
  }

  public void pauseAutoQuerying() {
    autoQueryPaused = true;
  }

  public void resumeAutoQuerying() {
    autoQueryPaused = false;
    // All changes received while paused are replayed as a single query. If none arrived, resuming
    // does not query.
    if (isDataDirty && isAutoquerying) {
      queryOnce();
    }
  }

  /**
   * Adds a content URI that causes this adapter to requery whenever it is updated, including its descendants if
   * {@code requeryForDescendents} is set. The URI is only observed while auto-querying; if {@link #startAutoQuery} has
   * not been called yet, it is observed once it is.
   * 
   * @param contentUri the content URI to watch
   * @param requeryForDescendents see {@link ContentObserver#onChange(boolean selfChange, Uri uri)}
   */
  public BaseContentQueryAdapter addContentUriToWatch(Uri contentUri, boolean requeryForDescendents) {
    // The key includes the descendants flag. The same URI with true and with false gives two
    // separate observers, and a repeat of an existing pair is ignored.
    String key = makeQueryObserverKey(contentUri, requeryForDescendents);
    if (!extraContentObservers.containsKey(key)) {
      AutoQueryContentObserver contentObserver = new AutoQueryContentObserver(contentUri, requeryForDescendents);
      extraContentObservers.put(key, contentObserver);
      if (autoQueryContentObserver != null) {
        resolver.registerContentObserver(contentUri, requeryForDescendents, contentObserver);
      }
    }
    return this;
  }

  /**
   * Removes a content URI to be watched by this Adapter. See {@link #addContentUriToWatch}.
   */
  public BaseContentQueryAdapter removeContentUriToWatch(Uri contentUri, boolean requeryForDescendents) {
    String key = makeQueryObserverKey(contentUri, requeryForDescendents);
    ContentObserver contentObserver = extraContentObservers.remove(key);
    // Only unregistered if it was registered, which happens only while auto-querying.
    if (autoQueryContentObserver != null && contentObserver != null) {
      resolver.unregisterContentObserver(contentObserver);
    }
    return this;
  }

  /**
   * Removes all content URIs from being watched by this Adapter.
   */
  public BaseContentQueryAdapter clearContentUrisToWatch() {
    if (autoQueryContentObserver != null) {
      for (AutoQueryContentObserver contentObserver : extraContentObservers.values()) {
        resolver.unregisterContentObserver(contentObserver);
      }
    }
    extraContentObservers.clear();
    return this;
  }

  /**
   * Refresh results from one-time query.
   */
  public BaseContentQueryAdapter queryOnce() {
    // Must run on the main thread. startQueryTask cancels any running task first, so only the
    // latest query delivers results.
    Preconditions.checkState(androidUtil.isMainThread());
    startQueryTask();
    isDataDirty = false;
    return this;
  }

  /**
   * Enables timing logger on this BaseContentQueryAdapter.
   * 
   * @param detailed whether to also log detailed timing information
   */
  public BaseContentQueryAdapter enableTiming(boolean detailed) {
    logTiming = true;
    logDetailedTiming = detailed;
    return this;
  }

  /**
   * Do a query, running off the main thread and blocking until it completes.
   */
  public void queryOnceSynchronously(int timeoutMs) {
    // The query is posted to asyncHelper and finishes in onPostExecute, both through the
    // main-thread path. Waiting on the main thread would block that path and never be notified.
    Preconditions.checkState(!androidUtil.isMainThread());

    final Object lock = new Object();
    // The lock is held while posting, and onPostExecute needs it to notify. That notify can only
    // land once wait() has released it, so an early completion is not missed.
    synchronized (lock) {
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          synchronousQueryWaiters.add(lock);
          queryOnce();
        }
      });

      try {
        // Returns on completion, timeout or interrupt, and the caller cannot tell which. A timeout
        // of 0 waits with no limit. With a null query no task runs, so only the timeout ends the
        // wait.
        lock.wait(timeoutMs);
      } catch (InterruptedException e) {
        // Nothing to do
      }
    }
  }

  /**
   * Whether a query has been successfully completed once.
   */
  public boolean hasQueriedOnce() {
    return hasQueriedOnce;
  }

  /**
   * Close the adapter. This stops any running queries.
   */
  @Override
  public void close() {
    stopAutoQuery();
    unregisterAllDataSetObservers();
    updateResults(null);
  }

  public boolean isPositionValid(int position) {
    return 0 <= position && position < results.length;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public int getCount() {
    return results.length;
  }

  @Override
  public boolean isEmpty() {
    return results.length == 0;
  }

  @Override
  public Object getItem(int position) {
    return getContentValues(position);
  }

  public ExtendedContentValues getContentValues(int position) {
    // Out-of-range positions return null. An in-range slot must never be null.
    return !isPositionValid(position) ? null : Preconditions.checkNotNull(results[position]);
  }

  public ExtendedContentValues getContentValues(long id) {
    return resultsMap.get(id);
  }

  public boolean containsId(long id) {
    return resultsMap.get(id) != null;
  }

  public boolean containsPrimaryValue(Object primaryValue) {
    // Throws UnsupportedOperationException for values other than String, Long or Integer.
    return containsId(valueToId(primaryValue));
  }

  protected void checkPosition(int position) {
    if (!isPositionValid(position)) {
      throw new IndexOutOfBoundsException();
    }
  }

  /** Gets the ID of the given row. */
  @Override
  public long getItemId(int position) {
    // Long.MIN_VALUE is the id for an invalid position.
    long result = Long.MIN_VALUE;
    if (isPositionValid(position)) {
      ExtendedContentValues item = results[position];
      result = getIdFromContentValue(item, primaryKey, primaryKeyType);
    }
    return result;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    // Ids are derived from the primary key, so a row keeps its id across requeries.
    return true;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  /** Hook to enable timing logger scopes */
  protected void onBeforeQuery() {}

  /**
   * Optionally do post processing on each loaded row. This is called before {@link #keepResult} decides whether to keep
   * the row.
   */
  protected void onLoadContentValues(ExtendedContentValues contentValues) {}

  /**
   * Describes which fields to use in determining whether two content values are equal. In general, only return
   * display-related fields in this method (such as titles, descriptions).
   * <p>
   * The default implementation compares the whole content values with {@code equals}.
   * 
   * @return an array of {@link Columns#name} values that should be included in the equality checking. If null, then use
   *         all column values.
   */
  protected String[] equalityFields() {
    return null;
  };

  /**
   * Determines whether two {@link ExtendedContentValues} are equal based on {@link #equalityFields()}.
   */
  protected boolean areContentValuesEqual(ExtendedContentValues a, ExtendedContentValues b) {
    String[] equalityFields = equalityFields();
    if (equalityFields != null) {
      for (String equalityField : equalityFields) {
        if (!a.equalsField(b, equalityField)) {
          return false;
        }
      }
      return true;
    }
    return a.equals(b);
  }

  /**
   * Whether to keep the result row in the result set. This is called for every row in the query's {@link Cursor}.
   */
  protected boolean keepResult(ExtendedContentValues contentValues) {
    return true;
  }

  /**
   * Optionally post-process the filtered results. This may be hand-crafted results.
   * 
   * @return the resulting filtered results. This may be the same object as {@code results} or a different one.
   */
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> results) {
    return results;
  }

  /**
   * Builds a ContentResults object that specifies the difference between the old content and the news. Returns null
   * if nothing changed.
   */
  protected ContentResults buildContentResults(String primaryKey, int primaryKeyType, List<ExtendedContentValues> results,
      ImmutableMap<Long, ExtendedContentValues> oldResultsMap, ExtendedContentValues[] oldResults) {
    ImmutableMap.Builder<Long, ExtendedContentValues> resultsBuilder = ImmutableMap.builder();

    List<Long> addedIds = Lists.newLinkedList();
    // Starts as all old keys. Each key found again is removed, so only deleted rows are left after
    // the loop.
    Set<Long> removedIds = Sets.newHashSet(oldResultsMap.keySet());
    List<Long> updatedIds = Lists.newLinkedList();
    List<Long> movedIds = Lists.newLinkedList();
    for (int i = 0; i < results.size(); i++) {
      ExtendedContentValues contentValues = results.get(i);
      long key = getIdFromContentValue(contentValues, primaryKey, primaryKeyType);
      // ImmutableMap.Builder.build throws on duplicate keys. Two rows with the same id, or two
      // text keys with the same hash, make the build fail.
      resultsBuilder.put(key, contentValues);

      if (removedIds.remove(key)) {
        ExtendedContentValues oldContentValues = oldResultsMap.get(key);
        if (!areContentValuesEqual(oldContentValues, contentValues)) {
          updatedIds.add(key);
        }
        // Identity check against the old row at the same index. Old [A,B] and new [C,A,B] give 1
        // insert and 2 moves: A at index 1 meets B, and index 2 is past the old array.
        if (!(i < oldResults.length && (oldResults[i] == oldContentValues))) {
          movedIds.add(key);
        }
      } else {
        addedIds.add(key);
      }
    }

    // Returns null when nothing was added, removed, updated or moved. Observers are then not
    // notified, except on the first query.
    boolean dataDidChange = addedIds.size() > 0 || removedIds.size() > 0 || updatedIds.size() > 0
        || movedIds.size() > 0;
    ContentResults contentResults = null;
    if (dataDidChange) {
      contentResults = new ContentResults(results, resultsBuilder.build(), addedIds.size(), removedIds.size(),
          updatedIds.size(), movedIds.size());
    }
    return contentResults;
  }

  @Override
  protected void finalize() throws Throwable {
    // Throws if the adapter is collected while still flagged as auto-querying. Call close or
    // stopAutoQuery first.
    Preconditions.checkState(!isAutoQuerying());
    super.finalize();
  }

  /**
   * Defines a task that does the query and post processing in the background and delivers the results on completion.
   */
  private class ContentAsyncTask extends ResultAsyncTask<ContentResults> {

    // Local copies of the member fields in case they change.
    private final ContentQuery localContentQuery = contentQuery;
    /**
     * These snapshots are taken when the task is built on the main thread. A setQuery during the
     * background run cannot change them, and the diff is against the results shown at start.
     */
    private final String localPrimaryKey = primaryKey;
    private final int localPrimaryKeyType = primaryKeyType;
    private final ImmutableMap<Long, ExtendedContentValues> oldResultsMap = resultsMap;
    private final ExtendedContentValues[] oldResults = results;

    private void startTiming(String name, boolean isDetailed) {
      if ((isDetailed && logDetailedTiming) || (!isDetailed && logTiming)) {
        Timing.start(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + name);
      }
    }

    private void stopTiming(String name, boolean isDetailed) {
      if ((isDetailed && logDetailedTiming) || (!isDetailed && logTiming)) {
        Timing.stop(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + name);
      }
    }

    public ContentAsyncTask() {
      // The queue is read when the task is created, so setQueryQueue affects only later tasks.
      super(queue);
    }

    @Override
    protected ContentResults doInBackground() {
      startTiming("total", false);
      startTiming("query", true);
      onBeforeQuery();
      Cursor cursor = localContentQuery.query(resolver);
      stopTiming("query", true);
      boolean readCancelled = false;
      List<ExtendedContentValues> results = null;
      try {
        startTiming("read", true);
        // Cancellation is checked once before reading. A cancel during the loop is caught by the
        // checks after it.
        if (!isCancelled()) {
          results = Lists.newArrayListWithCapacity(cursor.getCount());
          while (cursor.moveToNext()) {
            ExtendedContentValues contentValues = new ExtendedContentValues(cursor.getColumnCount());
            contentValues.readCursorRow(cursor);

            onLoadContentValues(contentValues);
            if (keepResult(contentValues)) {
              results.add(contentValues);
            }
          }
          // Set only after every row was read. Filtering and diffing run only when this is true
          // and the task is not cancelled.
          readCancelled = true;
        }
      } finally {
        cursor.close();
        stopTiming("read", true);
      }

      if (readCancelled && !isCancelled()) {
        startTiming("filter", true);
        // The returned list may be a different object from the one passed in.
        results = filterResults(results);
        stopTiming("filter", true);
      }
      
      ContentResults contentResult = null;
      if (readCancelled && !isCancelled()) {
        startTiming("build", true);
        contentResult = buildContentResults(localPrimaryKey, localPrimaryKeyType, results, oldResultsMap, oldResults);
        stopTiming("build", true);
        
        if (contentResult == null) {
          logd().i("No data changes");
        } else {
          logd().i("Got data changes: %d inserts, %d deletes, %d moves, %d updates",
              contentResult.insertCount, contentResult.deleteCount, contentResult.moveCount, contentResult.updateCount);
        }
      }
      stopTiming("total", false);
      // Null means no change, or that the read or the task was cancelled.
      return contentResult;
    }

    @Override
    protected void onPostExecute(ContentResults contentResults) {
      if (contentResults == null && !hasQueriedOnce) {
        // Deliver an empty result set so the first query still notifies the observers.
        List<ExtendedContentValues> results = Lists.newArrayList();
        contentResults = new ContentResults(results, ImmutableMap.<Long, ExtendedContentValues>builder().build(), 0, 0, 0, 0);
      }
      if (contentResults != null) {
        updateResults(contentResults);
      }
      // Wakes every waiting queryOnceSynchronously even when no results were delivered. Clearing
      // the list keeps later queries from notifying them again.
      for (Object waiterLock : synchronousQueryWaiters) {
        synchronized (waiterLock) {
          waiterLock.notify();
        }
      }
      synchronousQueryWaiters.clear();
    }
  }

  /**
   * The container to pass the query postprocessing results and notifies views to change. Changes are only fired when
   * expected to result in an actual change.
   */
  protected static class ContentResults {
    public final ExtendedContentValues[] results;
    public final ImmutableMap<Long, ExtendedContentValues> resultsMap;
    public final int insertCount;
    public final int deleteCount;
    public final int updateCount;
    public final int moveCount;

    public ContentResults(List<ExtendedContentValues> results,
        ImmutableMap<Long, ExtendedContentValues> resultsMap, int insertCount, int deleteCount,
        int updateCount, int moveCount) {
      // Copied into an array, so later changes to the list from filterResults do not reach the
      // adapter.
      this.results = new ExtendedContentValues[results.size()];
      results.toArray(this.results);
      this.resultsMap = resultsMap;
      this.insertCount = insertCount;
      this.deleteCount = deleteCount;
      this.updateCount = updateCount;
      this.moveCount = moveCount;
    }
  }

  private class AutoQueryContentObserver extends ContentObserver {
    public final Uri contentUri;

    /** See {@link #addContentUriToWatch} */
    public final boolean requeryForDescendents;

    public AutoQueryContentObserver(Uri contentUri, boolean requeryForDescendents) {
      // Callbacks run on asyncHelper's handler. queryOnce requires the main thread, so that
      // handler must run there.
      super(asyncHelper.handler);
      this.contentUri = contentUri;
      this.requeryForDescendents = requeryForDescendents;
    }

    @Override
    public void onChange(boolean selfChange) {
      // While paused, a change only marks the data dirty, and resumeAutoQuerying replays it.
      if (!autoQueryPaused) {
        queryOnce();
      } else {
        isDataDirty = true;
      }
    }
  }

  /**
   * Gets the ID from the given primary value. This is meant for looking up data with another ContentQueryBaseAdapter.
   */
  public static long valueToId(Object primaryValue) {
    long result;
    if (primaryValue instanceof String) {
      // The same hash as key type 3 in getIdFromContentValue, so ids from another adapter match.
      // Distinct strings can share a hash.
      result = StringUtil.getLongHash((String) primaryValue);
    } else if (primaryValue instanceof Long) {
      result = (Long) primaryValue;
    } else if (primaryValue instanceof Integer) {
      result = (Integer) primaryValue;
    } else {
      throw new UnsupportedOperationException();
    }
    return result;
  }

  /**
   * A helper method to extract the id from a ContentValues. Supported key types are 1 (long value), 3 (text value,
   * hashed) and 0 (always id 0).
   */
  private static long getIdFromContentValue(ExtendedContentValues contentValues, String primaryKey, int primaryKeyType) {
    // Type 0 gives every row id 0. More than one row then makes the results map build throw on the
    // duplicate key.
    long result = 0;
    if (primaryKeyType == 1) {
      result = contentValues.getAsLong(primaryKey);
    } else if (primaryKeyType == 3) {
      result = StringUtil.getLongHash(contentValues.getAsString(primaryKey));
    } else if (primaryKeyType != 0) {
      throw new UnsupportedOperationException("Unsupported key type: " + primaryKeyType);
    }
    return result;
  }

  private static String makeQueryObserverKey(Uri contentUri, boolean requeryForDescendents) {
    return contentUri.toString() + "?descendents=" + requeryForDescendents;
  }

  /**
   * Starts or restarts the query async task. This is run on the main thread. Nothing is started if there is no
   * content query.
   */
  protected void startQueryTask() {
    // Stops first so at most one query task from this adapter is running.
    stopQueryTask();
    if (contentQuery != null) {
      (new ContentAsyncTask()).execute(asyncHelper, new Void[0]);
    }
  }

  protected void stopQueryTask() {
    asyncHelper.cancelAll();
  }

  /**
   * Updates the results with the given new results.
   */
  protected void updateResults(ContentResults contentResults) {
    // Clearing resets hasQueriedOnce, so the next query notifies observers even when it returns no
    // rows.
    if (contentResults == null) {
      resultsMap = ImmutableMap.of();
      results = new ExtendedContentValues[0];
      hasQueriedOnce = false;
      notifyDataSetInvalidated();
    } else {
      resultsMap = contentResults.resultsMap;
      results = contentResults.results;
      hasQueriedOnce = true;
      notifyDataSetChanged();
    }
  }

  private static long[] makeArray(Collection<Long> collection) {
    long[] array = new long[collection.size()];
    int i = 0;
    for (long l : collection) {
      array[i++] = l;
    }
    return array;
  }
}
