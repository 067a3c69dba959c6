package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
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
 * Data structure to keep track of all the user magazines/app-edition-entries.
 */
public class MagazinesHomeAppList implements SyncManager.ApplicationUpdateListener {

  /**
   * Delay handed to notifyRunnable by notifyListenersRateLimited. Every change to the list reaches
   * listeners through that path, never by calling notifyListeners directly.
   */
  private static final int REFRESH_DELAY = 200;

  private final Context context;
  /**
   * Two places write this list, and both run on the handler. onPostExecute replaces it with a new
   * list, and applicationUpdated sets elements in place. getEntries returns this same list, not a
   * copy.
   */
  private List<Entry> entries = Lists.newArrayList();
  private final Handler handler;
  private final LocalPreferences prefs;
  private final ContentQuery query;
  private final ContentObserver observer;
  private final DelayedRunnable notifyRunnable;
  private final Runnable prefListener;
  /**
   * Because this is a hash set, adding the same listener twice registers it only once, and
   * listeners are called in no fixed order.
   */
  private final Set<AppListListener> listeners = Sets.newHashSet();
  private Disposable prefListenerHandle;
  private boolean registered = false; // whether register() is in effect.

  private boolean hasHiddenEntries; // whether or not any entries are hidden from the list view.
  /**
   * Set on the first publish, even when the query returns no rows.
   */
  private boolean initialized = false; // whether we've updated at least once yet.

  public MagazinesHomeAppList(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    Preconditions.checkNotNull(this.handler);
    this.prefs = DotsDepend.prefs();

    query = createQuery();
    // Any change under editions or appFamilies, including descendant URIs, triggers a full
    // requery. onChange is delivered on the handler.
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
        // Trigger an update when the preferences change, posted to the handler rather than run
        // inside the preference change notification itself.
        MagazinesHomeAppList.this.handler.post(new Runnable() {
          @Override
          public void run() {
            update();
          }
        });
      }
    };
    // Stays null until register() runs. unregisterPrefListener treats null as "nothing to
    // dispose".
    prefListenerHandle = null;
  }

  public boolean hasHiddenEntries() {
    return hasHiddenEntries;
  }

  public interface AppListListener {
    void onChange();
  }

  public void addListener(AppListListener listener) {
    listeners.add(listener);
  }

  public void removeListener(AppListListener listener) {
    listeners.remove(listener);
  }

  private void notifyListenersRateLimited() {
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
   * Sync listeners are registered for whatever entries hold at this moment. Later list swaps keep
   * them current. Call unregister() to drop all of them.
   */
  public void register() {
    context.getContentResolver().registerContentObserver(DotsContentUris.editions(), true,
        observer);
    context.getContentResolver()
        .registerContentObserver(DotsContentUris.appFamilies(), true, observer);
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
   * Reads the database on the DATABASE_READ queue. The result is applied in onPostExecute on the
   * handler, which is the only place entries is replaced.
   */
  public void update() {
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      List<Entry> newEntries;
      boolean hiddenEntries = false;

      @Override
      protected void doInBackground() {

        // Read once per query, so a preference change only takes effect through the update that
        // prefListener posts.
        boolean showArchivedMagazines = prefs.getShowArchivedMagazines();

        // TODO: write this query in a more explicit/fielded manner.
        Cursor cursor = query.query(context.getContentResolver());

        // Indices are looked up by name, so a change to the SELECT column order in createQuery
        // does not affect these reads.
        int appIdColumn = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
        int appNameColumn = cursor.getColumnIndex(Columns.APP_NAME_COLUMN.name);
        int appIconIdColumn = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
        int archiveModeColumn = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
        int publicationDateColumn = cursor.getColumnIndex(Columns.PUBLICATION_DATE_COLUMN.name);
        int lastUserVisitedColumn =
            cursor.getColumnIndex(Columns.LAST_USER_VISITED_TIME_COLUMN.name);
        int firstAvailableClientTimeColumn =
            cursor.getColumnIndex(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
        int familyIdColumn = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
        int familyNameColumn = cursor.getColumnIndex(Columns.APP_FAMILY_NAME_COLUMN.name);
        DotsDepend.appSummaryCache();

        newEntries = Lists.newArrayList();
        while (cursor.moveToNext()) {
          String appId = cursor.getString(appIdColumn);
          // Check if the magazine/entry should be shown or not. If not, skip it.
          if (showArchivedMagazines
              || DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeColumn)) !=
              DatabaseConstants.ArchiveMode.ARCHIVED) {
            newEntries.add(new Entry(appId,
                cursor.getString(appNameColumn),
                cursor.getString(appIconIdColumn),
                DotsDepend.syncManager().getAppSyncState(appId),
                DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeColumn)),
                cursor.getLong(publicationDateColumn),
                cursor.getLong(lastUserVisitedColumn),
                cursor.getLong(firstAvailableClientTimeColumn),
                cursor.getString(familyIdColumn),
                cursor.getString(familyNameColumn)));
          } else {
            // Only reached when showArchivedMagazines is false. When archived magazines are shown,
            // hasHiddenEntries ends up false.
            hiddenEntries = true;
          }
        }
        cursor.close();

        // Only update if the list has changed.
        if (newEntries.equals(entries) && initialized) {
          // A null value tells onPostExecute to leave entries, the hidden flag, sync registrations
          // and listeners alone. Entry.equals includes syncState, so a sync state that differs
          // from the stored one counts as a change. The initialized check makes the first result
          // always publish.
          newEntries = null;
        }
      }

      @Override
      protected void onPostExecute() {
        if (newEntries != null) {
          // The order matters. Unregister against the old ids before the swap, and register for
          // the new ids after it. Otherwise ids that were removed keep their listener, or new ids
          // never get one.
          unregisterForSyncUpdates();
          entries = newEntries;
          initialized = true;
          // This changes only when a new list is published. An unchanged result keeps the flag
          // from the last publish.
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
   * The LEFT OUTER JOIN keeps editions that have no matching appFamilies row. For those, the
   * family name column comes back null.
   */
  private ContentQuery createQuery() {
    String editionsPrefix = "editions";
    String appFamiliesPrefix = "appFamilies";

    String queryString =
        "SELECT " + editionsPrefix + "." + Columns.APP_ID_COLUMN + ", " +
            editionsPrefix + "." + Columns.APP_NAME_COLUMN + ", " +
            editionsPrefix + "." + Columns.APP_ICON_ID_COLUMN + ", " +
            editionsPrefix + "." + Columns.APP_FAMILY_ID_COLUMN + ", " +
            editionsPrefix + "." + Columns.ARCHIVE_MODE_COLUMN + ", " +
            editionsPrefix + "." + Columns.LAST_USER_VISITED_TIME_COLUMN + ", " +
            editionsPrefix + "." + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN + ", " +
            editionsPrefix + "." + Columns.PUBLICATION_DATE_COLUMN + ", " +
            appFamiliesPrefix + "." + Columns.APP_FAMILY_NAME_COLUMN +
            " FROM " + "editions" +
            " LEFT OUTER JOIN " + "appFamilies" +
            " ON " + editionsPrefix + "." + Columns.APP_FAMILY_ID_COLUMN +
            " = " + appFamiliesPrefix + "." + Columns.APP_FAMILY_ID_COLUMN;

    return new ContentQuery(queryString, null, null);
  }

  /**
   * Registers one listener per entry id. It must be paired with unregisterForSyncUpdates against
   * the same list contents.
   */
  private void registerForSyncUpdates() {
    // For now, always assume that the application list has changed, and we need to register
    // for all of the syncing updates.
    SyncManager syncManager = DotsDepend.syncManager();
    for (int i = 0; i < entries.size(); i++) {
      syncManager.registerApplicationUpdateListener(entries.get(i).id, this);
    }
  }

  private void unregisterForSyncUpdates() {
    SyncManager syncManager = DotsDepend.syncManager();
    for (int i = 0; i < entries.size(); i++) {
      syncManager.unregisterApplicationUpdateListener(entries.get(i).id, this);
    }
  }

  /**
   * Disposes any earlier handle first, so calling register() repeatedly leaves only one preference
   * listener. Only the showArchivedMagazines key triggers it.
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
   * Posting to the handler means entries is read and changed on the same thread as onPostExecute.
   * Entry is immutable, so a changed sync state is applied by replacing the element at its
   * position. The list object itself stays the same.
   */
  @Override
  public void applicationUpdated(final SyncManager.AppSyncState appSyncState,
      SyncManager.GlobalSyncState newGlobalSyncState) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < entries.size(); i++) {
          Entry entry = entries.get(i);
          if (Objects.equal(entry.id, appSyncState.appId)) {
            // only create a new entry object if things have changed
            if (!Objects.equal(entry.syncState, appSyncState)) {
              // Only the first entry with a matching id is replaced, because the loop breaks after
              // it.
              entries.set(i, new Entry(
                  entry.id, entry.name, entry.iconId, appSyncState, entry.archiveMode,
                  entry.publicationDate, entry.lastUserVisitedTime,
                  entry.firstAvailableClientTime, entry.familyId, entry.familyName));
              notifyListenersRateLimited();
            }
            break;
          }
        }
      }
    });
  }

  /**
   * Public form of {@link #getEntriesSortedBy}.
   */
  public List<Entry> getEntriesSortedByLastUserVisitedTime() {
    // Sort ordering is by the most recently opened magazine first.
    Comparator<Entry> recentVisitComparator = new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        // treat unopened magazines as if they were opened when they first came out
        long rhsUserVisitedTime = Math.max(rhs.lastUserVisitedTime, rhs.firstAvailableClientTime);
        long lhsUserVisitedTime = Math.max(lhs.lastUserVisitedTime, lhs.firstAvailableClientTime);
        return Longs.compare(rhsUserVisitedTime, lhsUserVisitedTime);
      }
    };
    return getEntriesSortedBy(recentVisitComparator);
  }

  /**
   * Public form of {@link #getEntriesSortedBy}.
   */
  public List<Entry> getEntriesSortedByPublicationDate() {
    // Sort ordering is by the 'pub date' of the magazine, newest first.
    Comparator<Entry> publicationDateComparator = new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        return Longs.compare(rhs.publicationDate, lhs.publicationDate);
      }
    };
    return getEntriesSortedBy(publicationDateComparator);
  }

  /**
   * Public form of {@link #getEntriesSortedBy}.
   */
  public List<Entry> getEntriesSortedByAppFamilyName() {
    // Sort ordering is by the app family name (entries with the same family name are adjacent),
    // then by pub date amongst those with the same family name.
    Comparator<Entry> familyNameComparator = new Comparator<Entry>() {
      // Uses the default locale. A new collator is created for each call to
      // getEntriesSortedByAppFamilyName.
      Collator collator = Collator.getInstance();

      @Override
      public int compare(Entry lhs, Entry rhs) {
        // A null family name compares as "". So a null name and an empty name tie in the collator
        // and get no publication date tiebreak.
        if (Objects.equal(lhs.familyName, rhs.familyName)) {
          // Two entries with the same family name are adjacent, sort by decreasing publication
          // date.
          return Longs.compare(rhs.publicationDate, lhs.publicationDate);
        } else {
          // Two entries with different family names are ordered by their family names.
          return collator.compare(
              (lhs.familyName == null) ? "" : lhs.familyName,
              (rhs.familyName == null) ? "" : rhs.familyName);
        }
      }
    };
    return getEntriesSortedBy(familyNameComparator);
  }

  /**
   * Creates and returns an in memory sorted list based from this entries list with the specified
   * comparator.
   */
  private List<Entry> getEntriesSortedBy(Comparator<Entry> comparator) {
    // Sorting a copy leaves entries in query order. The returned list holds the same Entry
    // objects.
    List<Entry> sortedEntries = Lists.newArrayList(entries);
    Collections.sort(sortedEntries, comparator);
    return sortedEntries;
  }

  /**
   * Returns one holder per entry, in entries order. A holder from oldAppThumbs is reused when its
   * attachment id matches an entry's iconId. Holders that are not reused are released, so the
   * caller must stop using oldAppThumbs afterwards.
   */
  public static List<CachedBitmapHolder> getAppThumbs(
      List<CachedBitmapHolder> oldAppThumbs, List<Entry> entries, Transform transform,
      AttachmentViewCacheManager.CacheName cacheName) {
    // Create a map of attachment IDs to the existing thumb objects being used
    Map<String, CachedBitmapHolder> oldAppThumbsMap = Maps.newHashMap();
    for (int i = 0; i < oldAppThumbs.size(); i++) {
      CachedBitmapHolder oldThumb = oldAppThumbs.get(i);
      oldAppThumbsMap.put(oldThumb.getAttachmentId(), oldThumb);
    }
    List<CachedBitmapHolder> newAppThumbs = Lists.newArrayListWithExpectedSize(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      // Removing, instead of looking up, means each old holder is reused at most once. A second
      // entry with the same iconId gets a new holder. Whatever is left in the map afterwards is
      // exactly what gets released.
      CachedBitmapHolder holder = oldAppThumbsMap.remove(entry.iconId);
      if (holder != null) {
        newAppThumbs.add(holder);
      } else {
        newAppThumbs.add(new CachedBitmapHolder(entry.iconId, cacheName, transform));
      }
    }
    // Dispose of any objects that we no longer require.
    for (CachedBitmapHolder holder : oldAppThumbsMap.values()) {
      holder.release();
    }
    return newAppThumbs;
  }

  /*
   * Acquires a copy of all the attachment views to prevent them from being recycled. The caller
   * should call releaseAll once the attachments are no longer required.
   * @param appThumbs
   */
  public static void acquireAll(List<CachedBitmapHolder> appThumbs) {
    for (int i = 0; i < appThumbs.size(); i++) {
      appThumbs.get(i).acquire();
    }
  }

  /*
   * Releases an acquired copy of all the attachment views to allow them to be recycled again.
   * The caller should call acquireAll once the attachments are required again.
   * @param appThumbs
   */
  public static void releaseAll(List<CachedBitmapHolder> appThumbs) {
    for (int i = 0; i < appThumbs.size(); i++) {
      appThumbs.get(i).release();
    }
  }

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
        DatabaseConstants.ArchiveMode archiveMode, long publicationDate,
        long lastUserVisitedTime, long firstAvailableClientTime, String familyId,
        String familyName) {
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

    @Override
    public int hashCode() {
      // Uses the same fields as equals. That keeps hashCode consistent with equals, which update
      // relies on when comparing lists.
      return Objects.hashCode(id, name, iconId, syncState, archiveMode, publicationDate,
          lastUserVisitedTime, firstAvailableClientTime, familyId, familyName);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof Entry)) {
        return false;
      }
      Entry e = (Entry) obj;
      return Objects.equal(id, e.id) &&
          Objects.equal(name, e.name) &&
          Objects.equal(iconId, e.iconId) &&
          Objects.equal(syncState, e.syncState) &&
          Objects.equal(archiveMode, e.archiveMode) &&
          publicationDate == e.publicationDate &&
          lastUserVisitedTime == e.lastUserVisitedTime &&
          firstAvailableClientTime == e.firstAvailableClientTime &&
          Objects.equal(familyId, e.familyId) &&
          Objects.equal(familyName, e.familyName);
    }

    public int getLatestProgressPermille() {
      return syncState.progressPermille;
    }

    public boolean isNew() {
      // A visit time of 0 means the issue has never been opened.
      return lastUserVisitedTime == 0;
    }
  }
}
