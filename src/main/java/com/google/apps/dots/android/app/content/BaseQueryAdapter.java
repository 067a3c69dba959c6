/*
 * Feeds a CursorAdapter from a ContentQuery run on a background database-read queue. setQuery
 * cancels any running task before replacing the query, and startQueryTask launches an
 * AsyncQueryTask whose cursor reaches completeQuery; only the task still held in queryTask gets
 * its cursor installed, so cursors from superseded queries are closed. Reloads come from content
 * changes when autoRequery is on, or from observers added by requeryOnContentChange. Data set
 * observers are tracked in a set so repeated register or unregister calls reach the superclass
 * once.
 */
package com.google.apps.dots.android.app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Base class for {@link CursorAdapter} implementations that pull their data from a content
 * provider.  Supports asynchronous cursor loading.
 */
public class BaseQueryAdapter extends CursorAdapter {

  public enum Priority {
    ASYNC_LOW, ASYNC_NORMAL
  }

  private final Context context;
  private final boolean shouldRequery;
  private AsyncQueryTask queryTask;
  private boolean isActive = true;
  private final Priority priority;
  private final Set<DataSetObserver> observers;

  public BaseQueryAdapter(Context context, ContentQuery contentQuery, Priority priority) {
    this(context, contentQuery, true, priority, null);
  }

  public BaseQueryAdapter(Context context, ContentQuery contentQuery, boolean autoRequery,
      Priority priority, DataSetObserver dso) {
    // The adapter starts with no cursor; it arrives later from the background query.
    super(context, null, autoRequery);
    this.context = context;
    this.shouldRequery = autoRequery;
    this.priority = priority;
    this.observers = Sets.newHashSet();
    if (dso != null) {
      registerDataSetObserver(dso);
    }
    setQuery(contentQuery);
    // With a null query startQueryTask does nothing, which is how subclasses built with null defer
    // loading.
    startQueryTask();
  }

  protected Context getContext() {
    return context;
  }

  private ContentQuery contentQuery;

  private ContentObserver requeryContentObserver;

  /**
   * One shared observer, bound to the calling thread's looper through new Handler(), is created on
   * first use and registered for each uri passed in.
   */
  public void requeryOnContentChange(Uri changeUri, boolean notifyForDescendents) {
    if (requeryContentObserver == null) {
      requeryContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
          requery();
        }
      };
    }

    context.getContentResolver().registerContentObserver(changeUri, notifyForDescendents,
        requeryContentObserver);
  }

  /**
   * changeCursor(null) closes the current cursor, and setQuery(null) cancels any pending task so
   * no later result is installed.
   */
  public void close() {
    if (requeryContentObserver != null) {
      context.getContentResolver().unregisterContentObserver(requeryContentObserver);
    }
    changeCursor(null);
    setQuery(null);
  }

  /**
   * An equal query is skipped; otherwise the old cursor is dropped at once, so the list is empty
   * while the new query runs.
   */
  public void changeQuery(ContentQuery newQuery) {
    if (contentQuery != null && contentQuery.equals(newQuery)) {
      return;
    }
    changeCursor(null);
    setQuery(newQuery);
    startQueryTask();
  }

  @Override
  protected void onContentChanged() {
    if (shouldRequery) {
      requery();
    }
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetInvalidated() {
    super.notifyDataSetInvalidated();
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {}

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return null;
  }

  protected final boolean hasCursor() {
    Cursor cursor = getCursor();
    return cursor != null;
  }

  protected void requery() {
    setQuery(contentQuery);
    startQueryTask();
  }

  protected void setQuery(ContentQuery newQuery) {
    stopQueryTask();
    contentQuery = newQuery;
  }

  protected ContentQuery getQuery() {
    return contentQuery;
  }

  protected void onCursorReady(Cursor cursor) {}

  protected void onCursorIterate(Cursor cursor) {}

  /**
   * Iteration starts from wherever the cursor sits, then rewinds to before the first row so later
   * readers start from the top.
   */
  protected void iterate(Cursor cursor) {
    if (cursor != null) {
      while (cursor.moveToNext()) {
        onCursorIterate(cursor);
      }
      cursor.moveToPosition(-1);
    }
  }

  /**
   * Callers go through setQuery first, which stops the previous task.
   */
  protected void startQueryTask() {
    if (contentQuery != null) {
      switch (priority) {
        case ASYNC_LOW:
          queryTask = new AsyncQueryTask(contentQuery, Thread.MIN_PRIORITY);
          break;
        case ASYNC_NORMAL:
          queryTask = new AsyncQueryTask(contentQuery,
              Thread.NORM_PRIORITY);
          break;
      }
      queryTask.executeQuery();
    }
  }

  protected void stopQueryTask() {
    if (queryTask != null) {
      // cancel(false) lets a running query finish; its cursor is then closed in doInBackground or
      // onCancelled rather than installed.
      queryTask.cancel(false);
      queryTask = null;
    }
  }

  /**
   * done matches queryTask only for the latest started task, because setQuery clears it. Example:
   * requery starts task B while A runs; if A's result still arrives here, it differs from B and
   * its cursor is closed.
   */
  protected void completeQuery(Future<Cursor> done, Cursor cursor) {
    boolean closeCursor = true;
    if (done.equals(queryTask)) {
      queryTask = null;
      if (isActive) {
        // The notification uri lets the cursor report content changes, which reach
        // onContentChanged.
        if (contentQuery.getNotificationUri() != null && cursor != null) {
          cursor.setNotificationUri(getContext().getContentResolver(),
              contentQuery.getNotificationUri());
        }
        changeCursor(cursor); // This closes mCursor
        closeCursor = false;
      }
    }
    if (closeCursor) {
      closeCursor(cursor);
    }
  }

  private void closeCursor(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
  }

  private class AsyncQueryTask extends DotsAsyncTask<Void, Void, Cursor> implements
      Future<Cursor> {
    private final ContentQuery query;
    private final ContentResolver resolver = BaseQueryAdapter.this.getContext().getContentResolver();
    private Cursor mCursor;
    private boolean done;

    public AsyncQueryTask(ContentQuery query, int threadPriority) {
      super(threadPriority, Queue.DATABASE_READ);
      this.query = query;
    }

    @Override
    protected Cursor doInBackground(Void... params) {
      // When cancelled during the query, the cursor is closed and never passed to onCursorReady.
      mCursor = query.query(resolver);
      if (isCancelled()) {
        closeCursor(mCursor);
      } else {
        // Make sure that the cursor data is fully available.
        // Some cursors would lazily pull in data.
        mCursor.getCount();
        // Runs on the background thread, so subclasses can do blocking reads here.
        onCursorReady(mCursor);
      }
      return mCursor;

    }

    @Override
    public void onCancelled(Cursor cursor) {
      done = true;
      closeCursor(mCursor);
      closeCursor(cursor);
    }

    @Override
    public void onCancelled() {
      done = true;
      closeCursor(mCursor);
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
      done = true;
      completeQuery(this, cursor);
    }

    @Override
    public boolean isDone() {
      return done;
    }

    public void executeQuery() {
      super.execute();
    }
  }

  /**
   * Ids seen by the last didItemIdsChange call; starts empty, so the first call reports a change
   * whenever rows exist.
   */
  private List<Long> cachedIds = Lists.newArrayList();

  private List<Long> getIdList() {
    List<Long> list = Lists.newArrayList();
    for (int i = 0; i < getCount(); i++) {
      list.add(getItemId(i));
    }
    return list;
  }

  /**
   * Returns true if the ids are different since this method was last called.
   */
  public boolean didItemIdsChange() {
    List<Long> newIds = getIdList();
    boolean idsChanged = !newIds.equals(cachedIds);
    cachedIds = newIds;
    return idsChanged;
  }

  /**
   * Override to avoid IllegalStateException when the observer is already registered.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    if (observer != null && !observers.contains(observer)) {
      super.registerDataSetObserver(observer);
    }
    observers.add(observer);
  }

  /**
   * Override to avoid IllegalStateException when the observer is not registered.
   */
  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (observers.contains(observer)) {
      super.unregisterDataSetObserver(observer);
    }
    observers.remove(observer);
  }

  public void unregisterAllDataSetObservers() {
    // Iterates a copy because unregisterDataSetObserver removes entries from observers.
    Set<DataSetObserver> copy = Sets.newHashSet(observers);
    for (DataSetObserver dso : copy) {
      unregisterDataSetObserver(dso);
    }
  }
}
