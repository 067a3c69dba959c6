/*
 * Base list adapter that refreshes itself when content URIs it watches change. Subclasses call
 * registerContentUri. Each registration adds a ContentObserver whose onChange is routed to
 * onContentChange, which by default calls notifyDataSetChanged. close unregisters every observer,
 * and finalize checks that this happened.
 */
package com.google.apps.dots.android.dotslib.content;

import static com.google.common.base.Preconditions.checkState;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.Set;

public abstract class BaseContentAdapter extends BaseAdapter implements Closeable {
  protected final Logd logd = Logd.get(getClass());
  protected final Context appContext;
  /**
   * Holds every observer registered through registerContentUri, so that all of them can be
   * unregistered together.
   */
  private final Set<ContentObserver> contentObservers = Sets.newHashSet();

  protected BaseContentAdapter(Context context) {
    // We might get activity contexts, so go ahead and do
    // the right thing by extracting app context.
    appContext = context.getApplicationContext();
  }

  @Override
  public void close() {
    unregisterContentUris();
  }

  @Override
  protected void finalize() throws Throwable {
    // Fails if close or unregisterContentUris was never called, because the observers would still
    // be registered with the resolver.
    checkState(contentObservers.isEmpty());
    super.finalize();
  }

  public Context getAppContext() {
    return appContext;
  }

  protected void onContentChange(Uri uri, boolean selfChange) {
    // TODO: Be more thoughtful about processing change notifications
    notifyDataSetChanged();
  }

  protected void registerContentUri(final Uri uri, boolean notifyForDescendents) {
    // new Handler() binds to the calling thread's Looper. This method must therefore run on a
    // thread that has one, and onChange is delivered on that thread.
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        BaseContentAdapter.this.onContentChange(uri, selfChange);
      }
    };
    appContext.getContentResolver().registerContentObserver(uri, notifyForDescendents,
        contentObserver);
    contentObservers.add(contentObserver);
  }

  /**
   * Clearing the set afterwards keeps a second close from unregistering the same observers again,
   * and lets the finalize check pass.
   */
  protected void unregisterContentUris() {
    for (ContentObserver contentObserver : contentObservers) {
      appContext.getContentResolver().unregisterContentObserver(contentObserver);
    }
    contentObservers.clear();
  }
}
