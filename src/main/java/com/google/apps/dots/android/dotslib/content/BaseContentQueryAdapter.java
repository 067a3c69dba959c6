package com.google.apps.dots.android.dotslib.content;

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

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Timing;
import com.google.common.base.MoreObjects;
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
 * Base ContentProvider query adapter that loads cursor results into ContentValues on a
 * background thread and then applies only incremental changes to the adapter data.
 * <p>
 * Implementations provide a primary data key on which the incremental updates are based.
 */
public class BaseContentQueryAdapter implements ListAdapter, SpinnerAdapter, Closeable {

  protected final AsyncHelper asyncHelper = new AsyncHelper();
  protected final Context appContext;

  private final ContentResolver resolver;
  // Locks of threads waiting in queryOnceSynchronously; only touched on the main thread.
  private final List<Object> synchronousQueryWaiters = Lists.newArrayList();
  private boolean hasQueriedOnce;
  private boolean autoQueryPaused;
  private boolean isDataDirty;
  private final Set<DataSetObserver> observers;

  private ContentQuery contentQuery;
  private Logd logd;

  /**
   * Created on first use and tagged with the runtime subclass.
   */
  public Logd logd() {
    if (logd == null) {
      logd = Logd.get(getClass());
    }
    return logd;
  }

  /**
   * Queries run on the database-read queue unless setQueryQueue picks another; null is rejected.
   */
  private DotsAsyncTask.Queue queue = DotsAsyncTask.Queue.DATABASE_READ;
  public void setQueryQueue(DotsAsyncTask.Queue queue) {
    Preconditions.checkNotNull(queue);
    this.queue = queue;
  }

  // The primary key is how content items are tracked across queries so that each query
  // only reports incremental changes. The primary key can be null for queries that intend
  // to return a single item.
  // Key types: 1 is a long key, 3 is a string key (hashed to a long), 0 maps every item to ID 0.
  // A type of -1 is used when no primary column is given.
  private String primaryKey;
  private int primaryKeyType;

  // Query results tracked by the primary key and in sorted order.
  private ImmutableMap<Long, ExtendedContentValues> resultsMap = ImmutableMap.of();
  private ExtendedContentValues[] results = new ExtendedContentValues[0];
  private final Map<String, AutoQueryContentObserver> extraContentObservers = Maps.newHashMap();

  // Data can be queried automatically and incrementally when a source content URI changes.
  // Multiple additional ContentUri observers can be registered so that the data will be
  // requeried when those URIs change.
  private boolean isAutoquerying;
  private AutoQueryContentObserver autoQueryContentObserver;
  private boolean logTiming;
  private boolean logDetailedTiming;

  public BaseContentQueryAdapter(Context context) {
    appContext = context.getApplicationContext();
    resolver = appContext.getContentResolver();
    // Construction must happen on the main thread.
    Preconditions.checkState(DotsDepend.util().isMainThread());
    observers = Sets.newHashSet();
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    if (observer == null) {
      return;
    }
    synchronized (observers) {
      observers.add(observer);
    }
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (observer == null) {
      return;
    }
    synchronized (observers) {
      observers.remove(observer);
    }
  }

  public void notifyDataSetChanged() {
    // Observers are copied under the lock and called outside it, so a callback may register or
    // unregister without disturbing the iteration.
    List<DataSetObserver> observersCopy;
    synchronized (observers) {
      observersCopy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : observersCopy) {
      observer.onChanged();
    }
  }

  public void notifyDataSetInvalidated() {
    List<DataSetObserver> observersCopy;
    synchronized (observers) {
      observersCopy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : observersCopy) {
      observer.onInvalidated();
    }
  }

  private void unregisterAllDataSetObservers() {
    synchronized (observers) {
      observers.clear();
    }
  }

  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, String newPrimaryKey,
      int newPrimaryKeyType, boolean clearResults) {
    // The same query, key and key type is a no-op: results are kept and no requery starts.
    if (Objects.equal(newContentQuery, contentQuery)
        && Objects.equal(newPrimaryKey, primaryKey)
        && newPrimaryKeyType == primaryKeyType) {
      return this;
    }
    // Auto-query is stopped before the swap. This cancels any task running the old query and
    // unregisters the observer on the old URI; restarting then observes the new query's URI and
    // queries once.
    boolean wasAutoQuerying = isAutoquerying;
    stopAutoQuery();
    contentQuery = newContentQuery;
    primaryKey = newPrimaryKey;
    primaryKeyType = newPrimaryKeyType;
    if (clearResults) {
      updateResults(null);
    }
    if (wasAutoQuerying) {
      startAutoQuery();
    }
    return this;
  }

  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, String newPrimaryKey,
      int newPrimaryKeyType) {
    return setQuery(newContentQuery, newPrimaryKey, newPrimaryKeyType, true /* clear */);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery, Columns primaryColumn,
      boolean clear) {
    String newPrimaryKey = null;
    int newPrimaryKeyType = -1;
    if (primaryColumn != null) {
      newPrimaryKey = primaryColumn.name;
      newPrimaryKeyType = primaryColumn.type;
    }
    return setQuery(newContentQuery, newPrimaryKey, newPrimaryKeyType, clear);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery newContentQuery,
      Columns primaryColumn) {
    return setQuery(newContentQuery, primaryColumn, true /* clear */);
  }

  public BaseContentQueryAdapter setNullQuery() {
    return setQuery(null, null, true /* clear */);
  }

  /** Asynchronously perform queries on selected content queries. */
  private class ContentAsyncTask extends ResultAsyncTask<ContentResults> {

    private final ContentQuery localContentQuery;
    private final String localPrimaryKey;
    private final int localPrimaryKeyType;
    private final ImmutableMap<Long, ExtendedContentValues> oldResultsMap;
    private final ExtendedContentValues[] oldResults;

    private void startTiming(String tag, boolean detailed) {
      if ((detailed && logDetailedTiming) || (!detailed && logTiming)) {
        Timing.start(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + tag);
      }
    }
    private void stopTiming(String tag, boolean detailed) {
      if ((detailed && logDetailedTiming) || (!detailed && logTiming)) {
        Timing.stop(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + tag);
      }
    }

    /**
     * Snapshots the query, key and old results on the calling thread. A later setQuery cannot
     * change what this task reads or compares against in the background.
     */
    public ContentAsyncTask() {
      super(queue);
      localContentQuery = contentQuery;
      localPrimaryKey = primaryKey;
      localPrimaryKeyType = primaryKeyType;
      oldResultsMap = resultsMap;
      oldResults = results;
    }

    @Override
    protected ContentResults doInBackground(){
      logd().d("doInBackground");
      startTiming("total", false);
      startTiming("query", true);
      onBeforeQuery();
      Cursor cursor = localContentQuery.query(resolver);
      stopTiming("query", true);
      boolean successfullyFinished = false;
      List<ExtendedContentValues> results = null;
      ContentResults contentResult = null;
      try {
        startTiming("read", true);
        // A task cancelled before reading skips the loop. The cursor is still closed in the
        // finally block, even if reading throws.
        if (!isCancelled()) {
          // The cursor's row count sizes the list; rows rejected by keepResult simply leave
          // capacity unused.
          results = Lists.newArrayListWithCapacity(cursor.getCount());
          while (cursor.moveToNext()) {
            ExtendedContentValues contentValues = new ExtendedContentValues(cursor.getColumnCount());
            contentValues.readCursorRow(cursor);
            onLoadContentValues(contentValues);
            if (keepResult(contentValues)) {
              results.add(contentValues);
            }
          }
          successfullyFinished = true;
        }
      } finally {
        cursor.close();
        stopTiming("read", true);
      }
      // Filtering and diffing run only if reading finished and the task is still live. A cancelled
      // task returns null and changes nothing.
      if (successfullyFinished && !isCancelled()) {
        startTiming("filter", true);
        results = filterResults(results);
        stopTiming("filter", true);
      }
      if (successfullyFinished && !isCancelled()) {
        startTiming("build", true);
        contentResult = buildContentResults(localPrimaryKey, localPrimaryKeyType, results,
            oldResultsMap, oldResults);
        stopTiming("build", true);
        if (contentResult == null) {
          logd().i("No data changes");
        } else {
          logd().i("Got data changes: %d inserts, %d deletes, %d moves, %d updates",
              contentResult.insertCount, contentResult.deleteCount, contentResult.moveCount,
              contentResult.updateCount);
        }
      }
      stopTiming("total", false);
      return contentResult;
    }

    @Override
    protected void onPostExecute(ContentResults contentResults) {
      // With no change and no earlier query, an empty result set is still published. This sets
      // hasQueriedOnce and fires onChanged for the first load even when the query returns zero
      // rows.
      if (contentResults == null && !hasQueriedOnce) {
        // On the first query, publish empty results even when nothing changed.
        contentResults = new ContentResults(Lists.<ExtendedContentValues> newArrayList(),
            ImmutableMap.<Long, ExtendedContentValues> builder().build(), 0, 0, 0, 0);
      }
        if (contentResults != null) {
          updateResults(contentResults);
      }
      // Wakes every thread blocked in queryOnceSynchronously. The waiters are cleared so later
      // queries do not notify them again.
      for (Object waiterLock : synchronousQueryWaiters) {
        synchronized (waiterLock) {
          waiterLock.notify();
        }
      }
      synchronousQueryWaiters.clear();
    }
  }

  public BaseContentQueryAdapter startAutoQuery() {
    logd().d("startAutoQuery");
    isAutoquerying = true;
    // Does nothing further if already observing. With a null query, only the flag is set, and
    // observers are registered on a later setQuery.
    if (autoQueryContentObserver == null && contentQuery != null) {
      // Falls back to the notification URI when the query has no URI.
      Uri observeUri = MoreObjects.firstNonNull(contentQuery.getUri(),
          contentQuery.getNotificationUri());
      autoQueryContentObserver = new AutoQueryContentObserver(observeUri, true);
      resolver.registerContentObserver(observeUri, true, autoQueryContentObserver);
      for (AutoQueryContentObserver observer : extraContentObservers.values()) {
        resolver.registerContentObserver(observer.contentUri, observer.requeryForDescendents,
            observer);
      }
      queryOnce();
    }
    return this;
  }

  public BaseContentQueryAdapter stopAutoQuery() {
    isAutoquerying = false;
    if (autoQueryContentObserver != null) {
      stopQueryTask();
      resolver.unregisterContentObserver(autoQueryContentObserver);
      for (AutoQueryContentObserver observer : extraContentObservers.values()) {
        resolver.unregisterContentObserver(observer);
      }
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
    if (isDataDirty && isAutoquerying) {
      queryOnce();
    }
  }

  /**
   * ContentObserver that does a requery on the adapter when its onChange is called.
   */
  private class AutoQueryContentObserver extends ContentObserver {

    public final Uri contentUri;
    public final boolean requeryForDescendents;

    public AutoQueryContentObserver(Uri contentUri, boolean requeryForDescendents) {
      // onChange is delivered through asyncHelper's handler, which queryOnce needs because it
      // checks for the main thread.
      super(asyncHelper.handler);
      this.contentUri = contentUri;
      this.requeryForDescendents = requeryForDescendents;
    }

    @Override
    public void onChange(boolean selfChange) {
      // While paused, changes are only recorded. resumeAutoQuerying then issues a single requery,
      // however many changes arrived.
      if (!autoQueryPaused) {
        queryOnce();
      } else {
        isDataDirty = true;
      }
    }
  }

  /**
   * The key combines the URI and the descendants flag, so the same URI watched with both flags
   * gives two separate observers.
   */
  private static String makeQueryObserverKey(Uri contentUri, boolean requeryForDescendents) {
    return contentUri.toString() + "?descendents=" + requeryForDescendents;
  }

  /**
   * Adds an additional content URI to watch for changes that will trigger a requery. This will
   * automatically enable the relevant AutoQueryContentObserver if auto-querying is currently on.
   * This method can be called regardless of whether or not auto-query is enabled.
   */
  public BaseContentQueryAdapter addContentUriToWatch(Uri contentUri, boolean requeryForDescendents) {

    String key = makeQueryObserverKey(contentUri, requeryForDescendents);
    if (!extraContentObservers.containsKey(key)) {
      AutoQueryContentObserver observer = new AutoQueryContentObserver(contentUri,
          requeryForDescendents);
      extraContentObservers.put(key, observer);
      // Registers now only while auto-query is active; otherwise startAutoQuery registers every
      // stored observer.
      if (autoQueryContentObserver != null) {
        resolver.registerContentObserver(contentUri, requeryForDescendents, observer);
      }
    }
    return this;
  }


  public BaseContentQueryAdapter removeContentUriToWatch(Uri contentUri, boolean requeryForDescendants) {

    String key = makeQueryObserverKey(contentUri, requeryForDescendants);
    AutoQueryContentObserver observer = extraContentObservers.remove(key);
    if (autoQueryContentObserver != null && observer != null) {
      resolver.unregisterContentObserver(observer);
    }
    return this;
  }

  public BaseContentQueryAdapter clearContentUrisToWatch() {

    if (autoQueryContentObserver != null) {
      for (AutoQueryContentObserver observer : extraContentObservers.values()) {
        resolver.unregisterContentObserver(observer);
      }
    }
    extraContentObservers.clear();

    return this;
  }

  public BaseContentQueryAdapter queryOnce() {
    logd().d("queryOnce");
    Preconditions.checkState(DotsDepend.util().isMainThread());
    startQueryTask();
    // The dirty flag is cleared after the task starts, since that query will pick up the pending
    // changes.
    isDataDirty = false;
    return this;
  }

  /**
   * Logs timing for background time spent performing this query.
   * Providing true enables a detailed breakdown in addition to total time spent.
   */
  public BaseContentQueryAdapter enableTiming(boolean detailed) {
    logTiming = true;
    logDetailedTiming = detailed;
    return this;
  }

  /**
   * Must run off the main thread, because it waits for a query that is started and finished on the
   * main thread. The lock is registered on the main thread when the query starts, so only that
   * query or a later one notifies it. Timeout is in
   * milliseconds, and 0 waits with no limit. An interrupt ends the wait without rethrowing.
   */
  public void queryOnceSynchronously(final int timeout) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    final Object lock = new Object();
    synchronized (lock) {
      asyncHelper.post(new Runnable() {

        @Override
        public void run() {
          synchronousQueryWaiters.add(lock);
          queryOnce();
        }
      });

      try {
        lock.wait(timeout);
      } catch (InterruptedException e) {
        // do nothing
      }
    }
  }

  /** Whether or not a query has completed at least once. */
  public boolean hasQueriedOnce() {
    return hasQueriedOnce;
  }

  @Override
  public void close() {
    stopAutoQuery();
    unregisterAllDataSetObservers();
    // Clearing after unregistering observers means no listener receives this invalidation.
    updateResults(null);
  }

  // ListAdapter / SpinnerAdapter methods:

  public boolean isPositionValid(int position) {
    return position >= 0 && position < results.length;
  }

  @Override
  public int getCount() {
    return results.length;
  }

  @Override
  public Object getItem(int position) {
    return getContentValues(position);
  }

  @Override
  public long getItemId(int position) {
    // Long.MIN_VALUE marks an out-of-range position.
    if (!isPositionValid(position)) {
      return Long.MIN_VALUE;
    }
    ExtendedContentValues contentValues = results[position];
    return getIdFromContentValue(contentValues, primaryKey, primaryKeyType);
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
    // IDs come from the primary key, so they stay the same for a row across requeries.
    return true;
  }

  @Override
  public boolean isEmpty() {
    return results.length == 0;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  // END ListAdapter / SpinnerAdapter methods

  /** Gets the contents values at the specified index. */
  public ExtendedContentValues getContentValues(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues contentValues = results[position];
    // A valid position always holds a row.
    Preconditions.checkNotNull(contentValues);
    return contentValues;
  }

  /** Gets the contents values by ID. */
  public ExtendedContentValues getContentValues(long id) {
    // Returns null when no row has this ID.
    return resultsMap.get(id);
  }

  /** Returns true if the adapter currently contains the provided ID. Does not perform a query. */
  public boolean containsId(long id) {
    return resultsMap.get(id) != null;
  }

  /** Returns true if the adapter currently contains the provided primary key. */
  public boolean containsPrimaryValue(Object primaryValue) {
    return containsId(valueToId(primaryValue));
  }

  protected void checkPosition(int position) {
    if (!isPositionValid(position)) {
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Called before a query is perform. This is performed on the background thread and can be
   * overridden by subclasses if needed.
   */
  protected void onBeforeQuery() {
    // By default does nothing.
  }

  /**
   * Called immediately after a result is read from the cursor. This can be overridden by
   * subclasses to perform operations on fields that require cursor access. This is performed
   * on the background thread.
   */
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    // By default does nothing.
  }

  /**
   * Provides field names used for equality matching. Uses ContentValues equality by default.
   * This is only use when the results change and must match one of the existing content values
   * for the same primary key.
   */
  protected String[] equalityFields() {
    return null;
  }

  protected boolean areContentValuesEqual(ExtendedContentValues contentValues1,
      ExtendedContentValues contentValues2) {
    String[] equalityFields = equalityFields();
    if (equalityFields != null) {
      for (String field : equalityFields) {
        if (!contentValues1.equalsField(contentValues2, field)) {
          return false;
        }
      }
      return true;
    } else {
      // Without equality fields, every column takes part in the comparison.
      return contentValues1.equals(contentValues2);
    }
  }

  /**
   * Filter out values not intended to be used. This can be overridden by subclasses. This is
   * only necessary when the raw values need to be known. Otherwise subclasses can implement
   * {@code #filterResults} to filter more easily.
   * <p>
   * This defaults to keeping all items.
   * <p>
   * This method is invoked on the background thread.
   *
   * @return true to keep the item in the results, false to discard it.
   */
  protected boolean keepResult(ExtendedContentValues contentValues) {
    return true;
  }

  /**
   * Filter out values not intended to be used.  This can be overridden by subclasses.
   * <p>
   * This method is invoked on the background thread.
   */
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> inputResults) {
    return inputResults;
  }

  protected ContentResults buildContentResults(String primaryKey, int primaryKeyType,
      List<ExtendedContentValues> results, ImmutableMap<Long, ExtendedContentValues> oldResultsMap,
      ExtendedContentValues[] oldResults) {
    ImmutableMap.Builder<Long, ExtendedContentValues> newResultsMapBuilder = ImmutableMap.builder();
    List<Long> insertIds = Lists.newLinkedList();
    Set<Long> deleteIds = Sets.newHashSet(oldResultsMap.keySet());
    List<Long> updateIds = Lists.newLinkedList();
    List<Long> moveIds = Lists.newLinkedList();

    for (int i = 0; i < results.size(); i++) {
      ExtendedContentValues contentValues = results.get(i);
      long id = getIdFromContentValue(contentValues, primaryKey, primaryKeyType);
      newResultsMapBuilder.put(id, contentValues);
      // deleteIds starts with every old key, so an ID removed here was present before. Whatever is
      // left after the loop is the set of deleted rows.
      if (deleteIds.remove(id)) {
        ExtendedContentValues oldContentValue = oldResultsMap.get(id);
        if (!areContentValuesEqual(oldContentValue, contentValues)) {
          updateIds.add(id);
        }
        // A row counts as moved when its index is past the end of the old array, or when the old
        // array held a different object at that index. Identity is compared, not equality.
        // Example: old [A, B] and new [B, A] report two moves; old [A] and new [A, C] reports one
        // insert and no move.
        if (i >= oldResults.length || oldResults[i] != oldContentValue) {
          moveIds.add(id);
        }
      } else {
        insertIds.add(id);
      }
    }
    boolean needsNotification =
        insertIds.size() > 0 || deleteIds.size() > 0 || updateIds.size() > 0 || moveIds.size() > 0;

    // Returns null when nothing was inserted, deleted, updated or moved, so the caller can skip
    // notifying. ImmutableMap.Builder.build() throws IllegalArgumentException on a repeated key,
    // which is why two rows with the same ID end up in the catch below.
    try {
      return needsNotification ? new ContentResults(results, newResultsMapBuilder.build(),
          insertIds.size(), deleteIds.size(), updateIds.size(), moveIds.size()) : null;
    } catch (IllegalArgumentException e) {
      // This indicates duplicate primary keys in the ContentValues.  Let's make a nice
      // spit of data to let us know what's wrong.
      Set<Long> uniqueIds = Sets.newHashSet();
      Set<String> bustedIds = Sets.newHashSet();
      for(int i = 0 ; i < results.size(); i++){
        ExtendedContentValues contentValues = results.get(i);
        long id = getIdFromContentValue(contentValues, primaryKey, primaryKeyType);
        if(uniqueIds.contains(id)){
          bustedIds.add(getStringIdFromContentValue(contentValues, primaryKey, primaryKeyType));
        }
        uniqueIds.add(id);
      }

      throw new IllegalArgumentException(
          "Primary Key: " + primaryKey +
          "  Primary Key Type: " + primaryKeyType +
          "  Query: " + contentQuery.toString() +
          "  Original Message: " + e.getMessage()+
          "  Duplicate String Keys: " + bustedIds.toString(), e);
    }
  }

  protected static class ContentResults {
    public final ExtendedContentValues[] results;
    public final ImmutableMap<Long, ExtendedContentValues> resultsMap;
    public final int insertCount;
    public final int deleteCount;
    public final int updateCount;
    public final int moveCount;

    public ContentResults(List<ExtendedContentValues> results,
        ImmutableMap<Long, ExtendedContentValues> resultsMap, int insertCount, int deleteCount, int updateCount, int moveCount) {
      // Copies the list into an array, so the adapter keeps no reference to the list.
      this.results = new ExtendedContentValues[results.size()];
      results.toArray(this.results);
      this.resultsMap = resultsMap;
      this.insertCount = insertCount;
      this.deleteCount = deleteCount;
      this.updateCount = updateCount;
      this.moveCount = moveCount;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // The adapter must be stopped via close() or stopAutoQuery() before it is collected; otherwise
    // this check throws.
    Preconditions.checkState(!isAutoQuerying());
    super.finalize();
  }

  /**
   * Must map values the same way getIdFromContentValue does, so that containsPrimaryValue matches
   * stored IDs. Strings are hashed as for key type 3, and Integer widens to long. Any other type,
   * including null, throws.
   */
  public static long valueToId(Object value) {
    if (value instanceof String) {
      return StringUtil.getLongHash((String) value);
    } else if (value instanceof Long) {
      return (Long) value;
    } else if (value instanceof Integer) {
      return (Integer) value;
    } else {
      throw new UnsupportedOperationException();
    }
  }

  private static long getIdFromContentValue(ExtendedContentValues contentValues, String primaryKey,
      int primaryKeyType) {
    if (primaryKeyType == 1) {
      // The column must hold a value, because a null Long cannot unbox to long.
      return contentValues.getAsLong(primaryKey);
    }
    if (primaryKeyType == 3) {
      String stringValue = contentValues.getAsString(primaryKey);
      return StringUtil.getLongHash(stringValue);
    }
    // Every row maps to ID 0, which suits single-row queries. Two rows would repeat key 0 and make
    // the map build fail.
    if (primaryKeyType == 0) {
      return 0;
    }
    // Type -1 (no primary column) reaches here only when rows exist. setNullQuery clears the
    // results and starts no task.
    throw new UnsupportedOperationException("Unsupported key type: " + primaryKeyType);
  }

  private static String getStringIdFromContentValue(ExtendedContentValues contentValues, String primaryKey, int primaryKeyType) {
    if (primaryKeyType == 1) {
      return contentValues.getAsLong(primaryKey).toString();
    }
    if (primaryKeyType == 3) {
      return contentValues.getAsString(primaryKey);
    }
    if (primaryKeyType == 0) {
      return "null";
    }
    throw new UnsupportedOperationException("Unsupported key type: " + primaryKeyType);
  }

  protected void startQueryTask() {
    logd().d("startQueryTask %s", contentQuery);
    // Cancels every task on asyncHelper first, so only the most recently started query publishes
    // results.
    stopQueryTask();
    if (contentQuery != null) {
      (new ContentAsyncTask()).execute(asyncHelper);
    }
  }

  protected void stopQueryTask() {
    asyncHelper.cancelAll();
  }

  protected void updateResults(ContentResults contentResults) {
    // Null clears the data and resets hasQueriedOnce, so the next first query publishes even an
    // empty result.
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
    for (Long element : collection) {
      array[i++] = element;
    }
    return array;
  }
}
