/*
 * Loads every edition row, with its family name from a left join, on a background database queue
 * and turns the rows into immutable Entry values. The new list is swapped in on the handler, and
 * listeners are told after a short delay. Reloads are started by content-observer changes on
 * editions and app families, and by the archived-magazines preference; register() and unregister()
 * turn these sources on and off. Per-app sync callbacks do not reload: they replace one entry's
 * sync state in place. Static helpers keep a thumbnail-holder list index-parallel to an entry
 * list, reusing holders by icon id.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.DelayedRunnable;
import com.google.apps.dots.android.app.util.Disposable;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.app.widget.CachedBitmapHolder;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data model for all the apps available through the Magazines Home.
 */
public class MagazinesHomeAppList implements SyncManager.ApplicationUpdateListener {

  /**
   * Delay handed to notifyRunnable each time listeners must be told of a change.
   */
  private static final int REFRESH_DELAY = 200;

  /**
   * Value object for rows
   */
  public static class Entry {
    public final String id;
    public final String name;
    public final String iconId;
    public final SyncManager.AppSyncState syncState;
    public final DatabaseConstants.ArchiveMode archiveMode;
    public final long publicationDate;
    public final long lastUserVisitedTime;
    public final long firstAvailableClientTime;
    public final String familyId;
    public final String familyName;

    public Entry(String id, String name, String iconId, SyncManager.AppSyncState syncState,
        DatabaseConstants.ArchiveMode archiveMode, long publicationDate, long lastUserVisitedTime,
        long firstAvailableClientTime, String familyId, String familyName) {
      this.id = id;
      this.name = name;
      this.iconId = iconId;
      this.syncState = syncState;
      this.archiveMode = archiveMode;
      this.publicationDate = publicationDate;
      this.lastUserVisitedTime = lastUserVisitedTime;
      this.firstAvailableClientTime = firstAvailableClientTime;
      this.familyId = familyId;
      this.familyName = familyName;
    }

    /**
     * Must stay consistent with equals, because update() compares whole lists of entries to detect
     * an unchanged reload.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(id, name, iconId, syncState, archiveMode, publicationDate,
          lastUserVisitedTime, firstAvailableClientTime, familyId, familyName);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof Entry)) {
        return false;
      }
      Entry e = (Entry) obj;
      // Every field takes part, including sync state, so a reload that differs only in sync
      // progress still counts as a change; a new field must be added here and in hashCode.
      return Objects.equal(id, e.id)
          && Objects.equal(name, e.name)
          && Objects.equal(iconId, e.iconId)
          && Objects.equal(syncState, e.syncState)
          && Objects.equal(archiveMode, e.archiveMode)
          && publicationDate == e.publicationDate
          && lastUserVisitedTime == e.lastUserVisitedTime
          && firstAvailableClientTime == e.firstAvailableClientTime
          && Objects.equal(familyId, e.familyId)
          && Objects.equal(familyName, e.familyName);
    }

    /**
     * Returns the progress permille of the latest sync.
     */
    public int getLatestProgressPermille() {
      return syncState.progressPermille;
    }

    /**
     * An entry counts as new while its last-visited time is 0.
     */
    public boolean isNew() {
      return lastUserVisitedTime == 0;
    }
  }

  /**
   * Replaced wholesale by update() and edited in place by applicationUpdated(); getEntries() hands
   * out this live list, not a copy.
   */
  private List<Entry> entries = Lists.newArrayList();
  /**
   * True when the last published load skipped archived rows because the preference hid them.
   */
  private boolean hasHiddenEntries;
  private final Set<AppListListener> listeners = Sets.newHashSet();
  /**
   * Becomes true once the first load is published; until then even a result equal to the current
   * list is published.
   */
  private boolean initialized = false;
  private final Context context;
  private final Handler handler;
  private final LocalPreferences prefs;
  private final ContentQuery query;
  private final ContentObserver observer;
  /**
   * Funnels every change notification through the handler with REFRESH_DELAY instead of calling
   * listeners directly.
   */
  private final DelayedRunnable notifyRunnable;
  /**
   * Re-posts update() to the handler, so preference changes start a reload from the handler thread
   * like the other triggers.
   */
  private final Runnable prefListener;
  private Disposable prefListenerHandle;
  private boolean registered = false; // whether register() is in effect.

  /**
   * The handler must be non-null: it drives the observer, the delayed notifier, the async
   * completion and the sync callbacks.
   */
  public MagazinesHomeAppList(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    Preconditions.checkNotNull(handler);
    prefs = DotsDepend.getInstance(LocalPreferences.class);

    query = createQuery();
    // One observer serves both URIs, so unregister() removes both registrations with a single
    // call.
    observer = new ContentObserver(handler) {
      @Override
      public void onChange(boolean selfChange) {
        update();
      }
    };
    notifyRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        notifyListeners();
      }
    });
    prefListener = new Runnable() {
      @Override
      public void run() {
        MagazinesHomeAppList.this.handler.post(new Runnable() {
          @Override
          public void run() {
            update();
          }
        });
      }
    };
    prefListenerHandle = null;
  }

  public boolean hasHiddenEntries() {
    return hasHiddenEntries;
  }

  public interface AppListListener {
    public void onChange();
  }

  public void addListener(AppListListener listener) {
    listeners.add(listener);
  }

  public void removeListener(AppListListener listener) {
    listeners.remove(listener);
  }

  private void notifyListenersRateLimited() {
    // Goes through notifyRunnable rather than calling notifyListeners() directly, so listeners run
    // on the handler after REFRESH_DELAY.
    notifyRunnable.postDelayed(REFRESH_DELAY, 0);
  }

  private void notifyListeners() {
    for (AppListListener listener : listeners) {
      listener.onChange();
    }
  }

  public List<Entry> getEntries() {
    return entries;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Does not load anything itself; callers still need update() for the first load. registered is
   * set before sync registration so that a load finishing later re-registers too.
   */
  public void register() {
    context.getContentResolver().registerContentObserver(DotsContentUris.EDITIONS, true, observer);
    context.getContentResolver().registerContentObserver(DotsContentUris.APP_FAMILIES, true,
        observer);
    registered = true;
    registerForSyncUpdates();
    registerPrefListener();
  }

  public void unregister() {
    context.getContentResolver().unregisterContentObserver(observer);
    registered = false;
    unregisterForSyncUpdates();
    unregisterPrefListener();
  }

  /**
   * The query runs on the DATABASE_READ queue and onPostExecute runs with the handler, so entries
   * is only replaced there. A null newEntries means there is nothing to publish.
   */
  public void update() {
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      List<Entry> newEntries;
      boolean hiddenEntries = false;

      @Override
      protected void doInBackground() {
        // Read once per load, so every row in this pass is filtered with the same setting.
        boolean showArchivedMagazines = prefs.getShowArchivedMagazines();
        Cursor cursor = query.query(context.getContentResolver());
        int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
        int appNameIndex = cursor.getColumnIndex(Columns.APP_NAME_COLUMN.name);
        int iconIdIndex = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
        int archiveModeIndex = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
        int publicationDateIndex = cursor.getColumnIndex(Columns.PUBLICATION_DATE_COLUMN.name);
        int lastUserVisitedTimeIndex =
            cursor.getColumnIndex(Columns.LAST_USER_VISITED_TIME_COLUMN.name);
        int firstAvailableClientTimeIndex =
            cursor.getColumnIndex(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
        int appFamilyIdIndex = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
        int appFamilyNameIndex = cursor.getColumnIndex(Columns.APP_FAMILY_NAME_COLUMN.name);

        // Trigger population of ApplicationSummaryCache.
        ApplicationSummaryCache.getSingleton();

        newEntries = Lists.newArrayList();
        while (cursor.moveToNext()) {
          String appId = cursor.getString(appIdIndex);
          // Archived rows are dropped while the preference is off. For example, three rows with
          // one archived give two entries and set hiddenEntries.
          if (!showArchivedMagazines
              && DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeIndex))
                  == DatabaseConstants.ArchiveMode.ARCHIVED) {
            hiddenEntries = true;
            continue;
          }

          Entry entry = new Entry(appId, cursor.getString(appNameIndex),
              cursor.getString(iconIdIndex), SyncManager.getInstance(context)
                  .getAppSyncState(appId),
              DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeIndex)),
              cursor.getLong(publicationDateIndex), cursor.getLong(lastUserVisitedTimeIndex),
              cursor.getLong(firstAvailableClientTimeIndex), cursor.getString(appFamilyIdIndex),
              cursor.getString(appFamilyNameIndex));
          newEntries.add(entry);
        }
        cursor.close();

        // An identical list after the first load is discarded, so listeners are not woken for
        // no-op changes.
        if (newEntries.equals(entries) && MagazinesHomeAppList.this.initialized) {
          newEntries = null;
        }
      }

      @Override
      protected void onPostExecute() {
        if (newEntries != null) {
          // Unregistration must use the old list before it is replaced; otherwise apps dropped
          // from the list would stay registered with SyncManager.
          unregisterForSyncUpdates();
          entries = newEntries;
          initialized = true;
          hasHiddenEntries = hiddenEntries;
          if (registered) {
            registerForSyncUpdates();
          }
          notifyListenersRateLimited();
        }
      }

    }.execute(null, handler);
  }


  /**
   * The LEFT OUTER JOIN keeps editions that have no family row, and their family name is null.
   * update() looks columns up by name, so the column order here is free.
   */
  private ContentQuery createQuery() {
    String sql = "SELECT " +
        // editions
        "editions." + Columns.APP_ID_COLUMN +
        ", editions." + Columns.APP_NAME_COLUMN +
        ", editions." + Columns.APP_ICON_ID_COLUMN +
        ", editions." + Columns.APP_FAMILY_ID_COLUMN +
        ", editions." + Columns.ARCHIVE_MODE_COLUMN +
        ", editions." + Columns.LAST_USER_VISITED_TIME_COLUMN +
        ", editions." + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN +
        ", editions." + Columns.PUBLICATION_DATE_COLUMN +

        // appFamilies
        ", appFamilies." + Columns.APP_FAMILY_NAME_COLUMN +
        " FROM editions" +
        " LEFT OUTER JOIN appFamilies" +
        " ON editions." + Columns.APP_FAMILY_ID_COLUMN +
        " = appFamilies." + Columns.APP_FAMILY_ID_COLUMN;

    return new ContentQuery(sql, null, null);
  }

  /**
   * Registers once per entry id. It reads the current entries, so it must run after entries is
   * replaced.
   */
  private void registerForSyncUpdates() {
    SyncManager syncManager = SyncManager.getInstance(context);
    for (int i = 0; i < entries.size(); i++) {
      syncManager.registerApplicationUpdateListener(entries.get(i).id, this);
    }
  }

  private void unregisterForSyncUpdates() {
    SyncManager syncManager = SyncManager.getInstance(context);
    for (int i = 0; i < entries.size(); i++) {
      syncManager.unregisterApplicationUpdateListener(entries.get(i).id, this);
    }
  }

  /**
   * Disposes any earlier handle, so calling register() twice does not stack two preference
   * listeners.
   */
  private void registerPrefListener() {
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
    }
    prefListenerHandle = prefs.registerListener(prefListener, "showArchivedMagazines");
  }

  private void unregisterPrefListener() {
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
      prefListenerHandle = null;
    }
  }

  /**
   * {@link SyncManager} may call this from another thread, so the update is posted to the
   * handler.
   */
  @Override
  public void applicationUpdated(final SyncManager.AppSyncState appSyncState,
      SyncManager.GlobalSyncState globalState) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Only the first entry with a matching id is considered. It is rebuilt, not mutated,
        // because Entry is immutable. Listeners are notified only if the state really differs.
        for (int i = 0; i < entries.size(); i++) {
          Entry entry = entries.get(i);
          if (!Objects.equal(entry.id, appSyncState.appId)) {
            continue;
          }
          if (!Objects.equal(entry.syncState, appSyncState)) {
            entries.set(i, new Entry(entry.id, entry.name, entry.iconId, appSyncState,
                entry.archiveMode, entry.publicationDate, entry.lastUserVisitedTime,
                entry.firstAvailableClientTime, entry.familyId, entry.familyName));
            notifyListenersRateLimited();
          }
          break;
        }
      }
    });
  }

  /**
   * Most recent first, by the later of last-visited and first-available time. For example, A
   * (visited 100, available 50) scores 100 and B (visited 0, available 120) scores 120, so B comes
   * first.
   */
  public List<Entry> getEntriesSortedByLastUserVisitedTime() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        return Longs.compare(
            Math.max(rhs.lastUserVisitedTime, rhs.firstAvailableClientTime),
            Math.max(lhs.lastUserVisitedTime, lhs.firstAvailableClientTime));
      }
    });
  }

  public List<Entry> getEntriesSortedByPublicationDate() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        // Arguments are swapped so the newest publication comes first.
        return Longs.compare(rhs.publicationDate, lhs.publicationDate);
      }
    });
  }

  /**
   * Family names are ordered with the default-locale Collator, with a null name compared as the
   * empty string. Entries whose names are equal, including both null, fall back to newest
   * publication first.
   */
  public List<Entry> getEntriesSortedByAppFamilyName() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      Collator collator = Collator.getInstance();

      @Override
      public int compare(Entry lhs, Entry rhs) {
        if (Objects.equal(lhs.familyName, rhs.familyName)) {
          return Longs.compare(rhs.publicationDate, lhs.publicationDate);
        }
        return collator.compare(
            lhs.familyName == null ? "" : lhs.familyName,
            rhs.familyName == null ? "" : rhs.familyName);
      }
    });
  }

  /**
   * Sorts a copy, so the order of entries itself and any list handed out by getEntries() stay
   * untouched.
   */
  private List<Entry> getEntriesSortedBy(Comparator<Entry> comparator) {
    List<Entry> sortedEntries = Lists.newArrayList(entries);
    Collections.sort(sortedEntries, comparator);
    return sortedEntries;
  }

  /**
   * The result is index-parallel to entries. Each old holder is taken out of the map when reused,
   * so it serves at most one entry; a second entry with the same icon gets a fresh holder. New
   * holders are not acquired here.
   */
  public static List<CachedBitmapHolder> getAppThumbs(List<CachedBitmapHolder> oldAppThumbs,
      List<Entry> entries, Transform transform, AttachmentViewCacheManager.CacheName cacheName) {
    // Prepare data structures for quick consultation.
    Map<String, CachedBitmapHolder> oldAppThumbsMap = Maps.newHashMap();
    for (int i = 0; i < oldAppThumbs.size(); i++) {
      CachedBitmapHolder oldThumb = oldAppThumbs.get(i);
      oldAppThumbsMap.put(oldThumb.getAttachmentId(), oldThumb);
    }

    // Copy old thumbs into the new list and remove those used.
    List<CachedBitmapHolder> newAppThumbs = Lists.newArrayListWithExpectedSize(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      CachedBitmapHolder holder = oldAppThumbsMap.remove(entry.iconId);
      if (holder != null) {
        newAppThumbs.add(holder);
      } else {
        newAppThumbs.add(new CachedBitmapHolder(entry.iconId, cacheName, transform));
      }
    }

    // Release any old thumbs that weren't used.
    for (CachedBitmapHolder holder : oldAppThumbsMap.values()) {
      // Holders no entry claimed are released here, so the caller must not release them again.
      holder.release();
    }

    return newAppThumbs;
  }

  public static void acquireAll(List<CachedBitmapHolder> appThumbs) {
    for (int i = 0; i < appThumbs.size(); i++) {
      appThumbs.get(i).acquire();
    }
  }

  public static void releaseAll(List<CachedBitmapHolder> appThumbs) {
    for (int i = 0; i < appThumbs.size(); i++) {
      appThumbs.get(i).release();
    }
  }
}
