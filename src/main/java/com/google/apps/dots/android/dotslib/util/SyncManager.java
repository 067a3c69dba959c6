/*
 * Caches each app's sync state in memory, backed by the editions content provider, and keeps one
 * in-memory global sync state, notifying listeners when either changes. App states are loaded from
 * the database lazily, by a background preload started in the constructor or on first access.
 * Changes arrive as sparse update objects whose non-null fields are applied under the manager's
 * lock; persisted app fields are then written back through the content resolver. Readers get
 * copies rather than the live objects. Listener sets have their own locks and are copied before
 * callbacks, so a listener may unregister while it is being notified.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ApplicationSummaryCache;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages sync status, both the global sync state and the state of each app.
 */
public class SyncManager {
  private static final Logd LOGD = Logd.get(SyncManager.class);
  /**
   * Columns read by loadAppStates; loadAppStatesFromCursor looks up each by name. isSyncing and
   * allowMeteredDownload are not among them, so they start as false after a load.
   */
  private static final String[] QUERY_COLUMNS = { Columns.APP_ID_COLUMN.name,
      Columns.IS_APP_SYNCED_ONCE.name, Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name,
      Columns.HAS_NEW_POSTS_COLUMN.name, Columns.PROGRESS_PERMILLE_COLUMN.name,
      Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name };
  /**
   * Template for a reset; it is only ever copied, because GlobalSyncState fields are public and
   * mutable and changing this instance would change every later reset.
   */
  private static final GlobalSyncState DEFAULT_GLOBAL_STATE = new GlobalSyncState(SyncPhase.NOT_SYNCING,
      PendingSync.NONE, null, 0);

  /**
   * Called on the updating thread, outside the manager's lock, with a copy of the new global
   * state.
   */
  public static interface GlobalUpdateListener {
    void globalStateUpdated(GlobalSyncState newState);
  }

  /**
   * Receives the updated app state together with a global snapshot taken under the same lock, so
   * the two are consistent.
   */
  public static interface ApplicationUpdateListener {
    void applicationUpdated(AppSyncState appState, GlobalSyncState globalCopy);
  }

  public enum SyncPhase {
    NOT_SYNCING, SYNCING_BACKGROUND, SYNCING_USER_CONTENT, SYNCING_USER_IMAGES,
  }

  /**
   * Setting pendingSync to any value except FULL_USER clears the recorded last user sync phase and
   * progress.
   */
  public enum PendingSync {
    NONE, 
    FULL_BACKGROUND, 
    FULL_USER, 
    ANALYTICS, 
  }

  /**
   * The manager's own instance is mutated only under its lock; callers get copies. A null message
   * means no message, because updateGlobalSyncState turns an empty message into null.
   */
  public static class GlobalSyncState {
    public SyncPhase phase;
    public PendingSync pendingSync;
    public String message;
    public int progressPermille;

    private GlobalSyncState(
        SyncPhase phase_, PendingSync pendingSync_, String message_, int progressPermille_) {
      phase = phase_;
      pendingSync = pendingSync_;
      message = message_;
      progressPermille = progressPermille_;
    }

    public GlobalSyncState copy() {
      return new GlobalSyncState(phase, pendingSync, message, progressPermille);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("phase", phase)
          .add("message", message)
          .add("progressPermille", progressPermille)
          .add("pendingSync", pendingSync)
          .toString();
    }
  }

  /**
   * Sparse update: a null field means leave that value unchanged. For that reason clearMessage
   * stores an empty string rather than null, and updateGlobalSyncState converts the empty string
   * to null.
   */
  public static class GlobalSyncStateUpdate {
    private SyncPhase phase;
    private PendingSync pendingSync;
    private String message;
    private Integer progressPermille;

    public GlobalSyncStateUpdate setPhase(SyncPhase phase) {
      this.phase = phase;
      return this;
    }

    public GlobalSyncStateUpdate setPendingSync(PendingSync ps) {
      pendingSync = ps;
      return this;
    }

    public GlobalSyncStateUpdate setMessage(String message_) {
      message = message_;
      return this;
    }

    public GlobalSyncStateUpdate clearMessage() {
      message = "";
      return this;
    }

    public GlobalSyncStateUpdate setProgressPermille(int progressPermille) {
      // Clamped into the 0 to 1000 permille range before it is applied.
      this.progressPermille = DotsMathUtil.clamp(progressPermille, 0, 1000);
      return this;
    }

  }

  /**
   * Snapshot of one app's sync state. Entries in the manager's map are changed only through
   * updateAppSyncState; getAppSyncState hands out copies.
   */
  public static class AppSyncState {
    public final String appId;
    public long lastClientUpdateTime;
    public boolean isSyncing;
    public int progressPermille;
    public boolean isAppSyncedOnce;
    public boolean hasNewPosts;
    public long syncRequestClientTime;
    public boolean allowMeteredDownload;

    private AppSyncState(String appId) {
      this.appId = appId;
    }

    /**
     * Must copy every field; a field left out here would be lost, since readers and
     * updateAppSyncState both work on copies.
     */
    public AppSyncState copy() {
      AppSyncState ret = new AppSyncState(appId);
      ret.lastClientUpdateTime = lastClientUpdateTime;
      ret.isSyncing = isSyncing;
      ret.progressPermille = progressPermille;
      ret.isAppSyncedOnce = isAppSyncedOnce;
      ret.hasNewPosts = hasNewPosts;
      ret.syncRequestClientTime = syncRequestClientTime;
      ret.allowMeteredDownload = allowMeteredDownload;
      return ret;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("appId", appId)
          .add("lastClientUpdateTime", lastClientUpdateTime)
          .add("isSyncing", isSyncing)
          .add("progressPermille", progressPermille)
          .add("isAppSyncedOnce", isAppSyncedOnce)
          .add("hasNewPosts", hasNewPosts)
          .add("syncRequestClientTime", syncRequestClientTime)
          .add("allowMeteredDownload", allowMeteredDownload)
          .toString();
    }

    /**
     * Compares every field including appId; hashCode below must use the same set.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null || !(o instanceof AppSyncState)) {
        return false;
      } else {
        AppSyncState other = (AppSyncState) o;
        return Objects.equal(appId, other.appId)
            && lastClientUpdateTime == other.lastClientUpdateTime
            && isSyncing == other.isSyncing
            && progressPermille == other.progressPermille
            && isAppSyncedOnce == other.isAppSyncedOnce
            && hasNewPosts == other.hasNewPosts
            && syncRequestClientTime == other.syncRequestClientTime
            && allowMeteredDownload == other.allowMeteredDownload;
      }
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(appId,
          lastClientUpdateTime, isSyncing, progressPermille, isAppSyncedOnce, hasNewPosts,
          syncRequestClientTime, allowMeteredDownload);
    }
  }

  /**
   * Sparse per-app update: boxed fields stay null when the caller leaves them unchanged.
   * storeProgressInDb decides whether a progress change is also written to the database.
   */
  public static class AppSyncStateUpdate {
    private Long lastClientUpdateTime;
    private Boolean isSyncing;
    private Integer progressPermille;
    private Boolean isAppSyncedOnce;
    private Boolean hasNewPosts;
    private Long syncRequestClientTime;
    private Boolean allowMeteredDownload;
    private final String appId;
    private boolean storeProgressInDb;

    public AppSyncStateUpdate(String appId) {
      this.appId = appId;
    }

    public AppSyncStateUpdate setLastClientUpdateTime(long time) {
      lastClientUpdateTime = time;
      return this;
    }

    public AppSyncStateUpdate setIsSyncing(boolean isSyncing_) {
      isSyncing = isSyncing_;
      return this;
    }

    /**
     * storeInDb only takes effect if the clamped progress differs from the current value; an
     * unchanged value writes nothing.
     */
    public AppSyncStateUpdate setProgressPermille(int progressPermille_, boolean storeInDb) {
      progressPermille = DotsMathUtil.clamp(progressPermille_, 0, 1000);
      storeProgressInDb = storeInDb;
      return this;
    }

    public AppSyncStateUpdate setIsAppSyncedOnce(boolean isSyncedOnce) {
      isAppSyncedOnce = isSyncedOnce;
      return this;
    }

    public AppSyncStateUpdate setHasNewPosts(boolean hasNewPosts_) {
      hasNewPosts = hasNewPosts_;
      return this;
    }

    public Boolean getHasNewPosts() {
      return hasNewPosts;
    }

    /**
     * Takes a Long so a caller can pass null and leave the value unchanged.
     */
    public AppSyncStateUpdate setSyncRequestClientTime(Long syncRequestClientTime_) {
      syncRequestClientTime = syncRequestClientTime_;
      return this;
    }

    public Long getSyncRequestClientTime() {
      return syncRequestClientTime;
    }

    public AppSyncStateUpdate setAllowMeteredDownload(boolean allowMeteredDownload_) {
      allowMeteredDownload = allowMeteredDownload_;
      return this;
    }

    public Boolean getAllowMeteredDownload() {
      return allowMeteredDownload;
    }

  }

  /**
   * The live global state, guarded by this; replaced with a fresh default copy by
   * clearGlobalAndAppStates.
   */
  private GlobalSyncState globalState = DEFAULT_GLOBAL_STATE.copy();
  /**
   * Phase and progress of the latest user content or image sync; they survive the phase returning
   * to NOT_SYNCING until pendingSync changes to something other than FULL_USER.
   */
  private SyncPhase lastUserSyncPhase = SyncPhase.NOT_SYNCING;
  private int lastUserSyncProgressPermille = 0;
  /**
   * Guarded by this; entries are created on demand by getAppSyncStateInternal and filled from the
   * database by loadAppStatesFromCursor.
   */
  private final Map<String, AppSyncState> syncStates = Maps.newHashMap();
  private final Context appContext;
  /**
   * Set after a database load and cleared by clearGlobalAndAppStates, so the next access reloads.
   */
  private final AtomicBoolean syncStatesLoaded = new AtomicBoolean();
  private final Set<GlobalUpdateListener> globalStateListeners = Sets.newHashSet();
  private final Multimap<String, ApplicationUpdateListener> appListeners = HashMultimap.create();
  private boolean hasNewContent;
  private final ApplicationSummaryCache appSummaryCache;

  /**
   * Keeps the application context so the manager does not hold the passed-in context. The preload
   * runs on the database-read queue so a first getAppSyncState usually finds states already
   * loaded.
   */
  public SyncManager(Context context, ApplicationSummaryCache appSummaryCache) {
    appContext = context.getApplicationContext();
    this.appSummaryCache = appSummaryCache;
    // Preload sync states in the background.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      public void doInBackground() {
        // Skips the load if a caller already loaded on demand.
        if (!syncStatesLoaded.get()) {
          loadAppStates();
          syncStatesLoaded.set(true);
        }
      }
    }.execute();
  }

  public void registerGlobalUpdateListener(GlobalUpdateListener listener) {
    synchronized (globalStateListeners) {
      globalStateListeners.add(listener);
      LOGD.d("Registered global update listener, count: %d", globalStateListeners.size());
    }
  }

  public void unregisterGlobalUpdateListener(GlobalUpdateListener listener) {
    synchronized (globalStateListeners) {
      globalStateListeners.remove(listener);
      LOGD.d("Unregistered global update listener, count: %d", globalStateListeners.size());
    }
  }

  /**
   * HashMultimap stores the same listener and appId pair once, and one listener can be registered
   * for many apps.
   */
  public void registerApplicationUpdateListener(String appId, ApplicationUpdateListener listener) {
    synchronized (appListeners) {
      appListeners.put(appId, listener);
      LOGD.d("Registered app update listener, count: %d", appListeners.size());
    }
  }

  /**
   * A null or empty collection registers nothing.
   */
  public void registerApplicationUpdateListener(Collection<String> appIds,
      ApplicationUpdateListener listener) {
    if (appIds != null && !appIds.isEmpty()) {
      synchronized (appListeners) {
        for (String appId : appIds) {
          appListeners.put(appId, listener);
        }
        LOGD.d("Registered app update listeners, count: %d", appListeners.size());
      }
    }
  }

  /**
   * Removes only this pairing; the listener stays registered for any other app ids.
   */
  public void unregisterApplicationUpdateListener(String appId, ApplicationUpdateListener listener) {
    synchronized (appListeners) {
      appListeners.remove(appId, listener);
      LOGD.d("Unregistered app update listener, count: %d", appListeners.size());
    }
  }

  public void unregisterApplicationUpdateListener(Collection<String> appIds,
      ApplicationUpdateListener listener) {
    if (appIds != null && !appIds.isEmpty()) {
      synchronized (appListeners) {
        for (String appId : appIds) {
          appListeners.remove(appId, listener);
        }
        LOGD.d("Unregistered app update listeners, count: %d", appListeners.size());
      }
    }
  }

  /**
   * Returns a copy, creating and storing a default state if the app is unknown. If the preload has
   * not finished, this may query the database on the caller's thread.
   */
  public AppSyncState getAppSyncState(String appId) {
    return getAppSyncStateInternal(appId);
  }

  /**
   * Only the in-memory entry goes; the database row is untouched, so the state returns if states
   * are reloaded.
   */
  public void deleteAppSyncState(String appId) {
    synchronized (this) {
      syncStates.remove(appId);
    }
  }

  /**
   * Deletes all syncStates except for those whose appId is in the passed-in set.
   */
  public void deleteUnusedSyncStates(Set<String> usedAppIds) {
    synchronized (this) {
      // The keys are copied first because removing from the map while iterating its keySet would
      // throw ConcurrentModificationException.
      List<String> keys = Lists.newArrayList();
      keys.addAll(syncStates.keySet());
      for (String key : keys) {
        if (!usedAppIds.contains(key)) {
          syncStates.remove(key);
        }
      }
    }
  }

  /**
   * Applies every non-null field of the update that differs from the current value to a copy,
   * gathers persisted changes into one ContentValues, and stores the copy back. It then writes to
   * the database and notifies the app's listeners outside the lock. Example: current isSyncing
   * false and progress 0, update isSyncing true and progress 300 with storeInDb false; notify
   * becomes true, cv stays null, nothing is written, and listeners are called.
   */
  public void updateAppSyncState(AppSyncStateUpdate update) {
    // This first call lets any initial database load happen before the lock is taken; the call
    // inside the lock fetches the copy that is actually modified.
    AppSyncState state = getAppSyncStateInternal(update.appId);
    boolean notify = false;
    GlobalSyncState globalCopy;
    ContentValues cv = null;
    synchronized (this) {
      state = getAppSyncStateInternal(update.appId);
      if (update.isSyncing != null && state.isSyncing != update.isSyncing) {
        notify = true;
        state.isSyncing = update.isSyncing;
      }
      if (update.progressPermille != null
          && state.progressPermille != update.progressPermille) {
        notify = true;
        // Magazines only. Crossing from at most 1 to above 1 tracks downloadstarted, and crossing
        // from below 1000 to 1000 tracks downloadcompleted. For example 0 to 250 reports started,
        // 900 to 1000 reports completed, and 250 to 600 reports nothing. A single jump from 0 to
        // 1000 reports only started, because of the else-if.
        if (DotsDepend.isMagazines()) {
          if (state.progressPermille <= 1
              && update.progressPermille > 1) {
            trackDownloading(update.appId, "downloadstarted");
          } else if (state.progressPermille < 1000
              && update.progressPermille >= 1000) {
            trackDownloading(update.appId, "downloadcompleted");
          }
        }
        state.progressPermille = update.progressPermille;
        // Progress is persisted only when the caller asked for it; the other persisted fields are
        // written on any change.
        if (update.storeProgressInDb) {
          cv = cv != null ? cv : new ContentValues();
          cv.put(Columns.PROGRESS_PERMILLE_COLUMN.name, update.progressPermille);
        }
      }
      // The boxed Long is unboxed for the comparison, so the values are compared rather than the
      // references.
      if (update.lastClientUpdateTime != null
          && update.lastClientUpdateTime != state.lastClientUpdateTime) {
        notify = true;
        state.lastClientUpdateTime = update.lastClientUpdateTime;
        cv = cv != null ? cv : new ContentValues();
        cv.put(Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name, update.lastClientUpdateTime);
      }
      if (update.isAppSyncedOnce != null
          && update.isAppSyncedOnce != state.isAppSyncedOnce) {
        notify = true;
        cv = cv != null ? cv : new ContentValues();
        state.isAppSyncedOnce = update.isAppSyncedOnce;
        cv.put(Columns.IS_APP_SYNCED_ONCE.name, state.isAppSyncedOnce);
      }
      if (update.hasNewPosts != null
          && update.hasNewPosts != state.hasNewPosts) {
        notify = true;
        cv = cv != null ? cv : new ContentValues();
        state.hasNewPosts = update.hasNewPosts;
        cv.put(Columns.HAS_NEW_POSTS_COLUMN.name, state.hasNewPosts);
      }
      if (update.syncRequestClientTime != null
          && update.syncRequestClientTime != state.syncRequestClientTime) {
        notify = true;
        cv = cv != null ? cv : new ContentValues();
        state.syncRequestClientTime = update.syncRequestClientTime;
            cv.put(Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name, state.syncRequestClientTime);
      }
      if (update.allowMeteredDownload != null
          && state.allowMeteredDownload != update.allowMeteredDownload) {
        // allowMeteredDownload is not stored in the database, and a change to it alone does not
        // trigger listener notification.
        state.allowMeteredDownload = update.allowMeteredDownload;
      }
      // The app id is added only when there is something to write; it goes with the changed
      // columns to the app's row.
      if (cv != null) {
        cv.put(Columns.APP_ID_COLUMN.name, update.appId);
      }
      // Putting the modified copy back commits the changes; copies handed out earlier are
      // unaffected.
      syncStates.put(state.appId, state);
      // Snapshot taken under the same lock so listeners see global and app state as they were
      // together.
      globalCopy = globalState.copy();
    }
    // The provider write happens outside the lock so other readers and updaters are not blocked by
    // database I/O.
    if (cv != null) {
      Uri uri = DatabaseConstants.Editions.getApplicationUri(update.appId);
      appContext.getContentResolver().update(uri, cv, null, null);
    }
    LOGD.d("updateAppSyncState %s", state);
    // Listeners run on the caller's thread, after the database write, and only if a notifying
    // field changed.
    if (notify) {
      Collection<ApplicationUpdateListener> listeners;
      synchronized (appListeners) {
        // Create a copy of the set so listeners can unregister themselves.
        listeners = Lists.newArrayList(appListeners.get(update.appId));
      }
      for (ApplicationUpdateListener lis : listeners) {
        lis.applicationUpdated(state, globalCopy);
      }
    }
  }

  /**
   * Tracks download event using appFamilyId if available. If appFamilyId isn't present,
   * event won't be tracked.
   */
  public void trackDownloading(final String appId, final String label) {
    if (appId != null) {
      final String appFamilyId = ObjectId.findIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
      if (!Strings.isNullOrEmpty(appFamilyId)) {
        DotsActivity.track(appFamilyId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
          @Override
          public DotsShared.AnalyticsEvent get() {
            // Look up the app summary lazily, when the event is built.
            DotsShared.ApplicationSummary appSummary = appSummaryCache.get(appId);
            return AnalyticsEventBuilder.newEvent(
                "general", "download", label, appSummary, null, null, null, null).build();
          }
        });
      }
    }
  }

  /**
   * The next access reloads app states from the database because the loaded flag is cleared.
   * Listeners are not notified.
   */
  public void clearGlobalAndAppStates() {
    synchronized (this) {
      globalState = DEFAULT_GLOBAL_STATE.copy();
      syncStates.clear();
      syncStatesLoaded.set(false);
    }

  }

  /**
   * Applies each non-null, differing field to the live state. It returns a copy and notifies
   * global listeners only if something changed; otherwise it returns null. Example: phase already
   * SYNCING_BACKGROUND and an update with only that phase returns null and notifies nobody.
   */
  public GlobalSyncState updateGlobalSyncState(GlobalSyncStateUpdate update) {
    GlobalSyncState copy = null;
    synchronized (this) {
      boolean changed = false;
      if (update.phase != null && globalState.phase != update.phase) {
        globalState.phase = update.phase;
        changed = true;
      }
      if (update.pendingSync != null && globalState.pendingSync != update.pendingSync) {
        globalState.pendingSync = update.pendingSync;
        changed = true;
        // Switching to FULL_USER keeps the recorded user progress; switching to NONE,
        // FULL_BACKGROUND or ANALYTICS clears it.
        if (globalState.pendingSync != PendingSync.FULL_USER) {
          // Reset last user sync state.
          lastUserSyncProgressPermille = 0;
          lastUserSyncPhase = SyncPhase.NOT_SYNCING;
        }
      }
      if (update.message != null && !Objects.equal(globalState.message, update.message)) {
        globalState.message = update.message;
        // An empty message, as set by clearMessage, is stored as null so readers see no message.
        if (globalState.message.length() == 0) {
          globalState.message = null;
        }
        changed = true;
      }
      if (update.progressPermille != null
          && globalState.progressPermille != update.progressPermille) {
        globalState.progressPermille = update.progressPermille;
        changed = true;
        // Checked against the phase after this update, so one update that sets phase
        // SYNCING_USER_IMAGES and progress 400 records 400 for that phase.
        if (globalState.phase == SyncPhase.SYNCING_USER_CONTENT
            || globalState.phase == SyncPhase.SYNCING_USER_IMAGES) {
          lastUserSyncProgressPermille = globalState.progressPermille;
          lastUserSyncPhase = globalState.phase;
        }
      }
      if (changed) {
        copy = globalState.copy();
      }
    }
    // Listeners are notified outside the lock with the same copy that is returned.
    if (copy != null) {
      LOGD.d("updateGlobalSyncState %s", copy);
      notifyGlobalListeners(copy);
    }
    return copy;
  }

  public GlobalSyncState getGlobalState() {
    synchronized (this) {
      return globalState.copy();
    }
  }
  
  /**
   * Progress of the latest user content or image sync, or 0 after a reset.
   */
  public int getLastUserSyncProgressPermille() {
    synchronized (this) {
      return lastUserSyncProgressPermille;
    }    
  }

  public SyncPhase getLastUserSyncProgressPhase() {
    synchronized (this) {
      return lastUserSyncPhase;
    }
  }

  /**
   * The loaded flag is checked without the lock; the load itself takes the lock only to merge its
   * results.
   */
  private AppSyncState getAppSyncStateInternal(String appId) {
    if (!syncStatesLoaded.get()) {
      // Load state from db if not already loaded.
      loadAppStates();
      syncStatesLoaded.set(true);
    }
    synchronized (this) {
      AppSyncState state = syncStates.get(appId);
      if (state == null) {
        state = new AppSyncState(appId);
        syncStates.put(appId, state);
      }
      // A copy is returned so callers cannot change the map entry except through
      // updateAppSyncState.
      return state.copy();
    }
  }

  /**
   * Every listener receives the same copy, on the caller's thread.
   */
  private void notifyGlobalListeners(GlobalSyncState state) {
    Collection<GlobalUpdateListener> listeners;
    synchronized (globalStateListeners) {
      // Create a copy of the set so listeners can unregister themselves.
      listeners = Lists.newArrayList(globalStateListeners);
    }
    for (GlobalUpdateListener listener : listeners) {
      listener.globalStateUpdated(state);
    }
  }

  /**
   * A null cursor loads nothing, yet the callers still mark the states as loaded.
   */
  private void loadAppStates() {
    Cursor cursor = appContext.getContentResolver().query(DotsContentUris.editions(),
        QUERY_COLUMNS, null, null, null);
    if (cursor != null) {
      try {
        loadAppStatesFromCursor(cursor);
      } finally {
        cursor.close();
      }
    }
  }

  /**
   * Builds states into a separate map and merges them under the lock; a loaded row replaces any
   * in-memory entry with the same id, and other entries are kept. Flag columns count as true only
   * when they hold 1.
   */
  private void loadAppStatesFromCursor(Cursor cursor) {
    int appIdColumnIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    int appSyncedOnceColumnIndex = cursor.getColumnIndex(Columns.IS_APP_SYNCED_ONCE.name);
    int lastSyncColumnIndex = cursor.getColumnIndex(Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name);
    int newPostsColumnIndex = cursor.getColumnIndex(Columns.HAS_NEW_POSTS_COLUMN.name);
    int progressPerMilleIndex = cursor.getColumnIndex(Columns.PROGRESS_PERMILLE_COLUMN.name);
    int clientSyncRequestTimeIndex =
        cursor.getColumnIndex(Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name);

    Map<String, AppSyncState> newStates = Maps.newHashMap();
    while (cursor.moveToNext()) {
      String appId = cursor.getString(appIdColumnIndex);
      AppSyncState state = new AppSyncState(appId);
      state.isAppSyncedOnce = cursor.getInt(appSyncedOnceColumnIndex) == 1;
      state.lastClientUpdateTime = cursor.getLong(lastSyncColumnIndex);
      state.hasNewPosts = cursor.getInt(newPostsColumnIndex) == 1;
      state.progressPermille = cursor.getInt(progressPerMilleIndex);
      state.syncRequestClientTime = cursor.getLong(clientSyncRequestTimeIndex);
      newStates.put(appId, state);
    }
    cursor.close();
    // Merge the loaded states under the lock.
    synchronized (this) {
      for (String appId : newStates.keySet()) {
        syncStates.put(appId, newStates.get(appId));
      }
    }
  }

  public boolean getHasNewContent() {
    return hasNewContent;
  }

  public void setHasNewContent(boolean hasNewContent) {
    this.hasNewContent = hasNewContent;
  }
}
