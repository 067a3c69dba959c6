/*
 * Runs a background sync service. Intents built by createIntent are handled one at a time on a
 * single low-priority executor thread, and the sync URI routes each one to a schedule method that
 * wraps a SyncNode in a SyncNodeProcessor and enqueues it on a SyncProcessorQueue. A fixed-rate
 * timer reads the global state held by SyncManager every five seconds and re-requests pending full
 * or analytics syncs through SyncUtil, with a growing backoff. Each finished processor schedules
 * an idle check five minutes later, which stops the service only when nothing is waiting. Static
 * helpers set up the platform's periodic sync for the account.
 */
package com.google.apps.dots.android.app.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.auth.AuthHelper;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.sync.BaseSyncNode;
import com.google.apps.dots.android.app.sync.BlastAttachmentSync;
import com.google.apps.dots.android.app.sync.CleanUpSync;
import com.google.apps.dots.android.app.sync.DotsSyncUris;
import com.google.apps.dots.android.app.sync.EditionContentSync;
import com.google.apps.dots.android.app.sync.FullSync;
import com.google.apps.dots.android.app.sync.InitialSingleEditionSync;
import com.google.apps.dots.android.app.sync.LibrarySync;
import com.google.apps.dots.android.app.sync.PreferredSectionsSync;
import com.google.apps.dots.android.app.sync.SavedPostsSync;
import com.google.apps.dots.android.app.sync.SyncNode;
import com.google.apps.dots.android.app.sync.SyncNodeProcessor;
import com.google.apps.dots.android.app.sync.SyncNodeProcessor.Priority;
import com.google.apps.dots.android.app.sync.SyncProcessorQueue;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.sync.TranslationSync;
import com.google.apps.dots.android.app.sync.UploadAnalyticsEventsSync;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.app.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.app.util.SyncManager.PendingSync;
import com.google.apps.dots.android.app.util.SyncManager.SyncPhase;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

/**
 * Clients in the same process reach the instance through MyBinder. Started requests arrive through
 * onStartCommand.
 */
public class DotsSyncService extends Service {
  private static final Logd LOGD = Logd.get(DotsSyncService.class);

  /**
   * Result codes for sync requests. Within this class, only RESULT_OFFLINE and RESULT_CANCELLED
   * are passed, through SyncNodeProcessor.cancel.
   */
  public static final int RESULT_SUCCESS = 1;
  public static final int RESULT_OFFLINE = 2;
  public static final int RESULT_ERROR = 3;
  public static final int RESULT_CANCELLED = 4;
  public static final int RESULT_FORBIDDEN = 5;
  public static final int RESULT_NO_SPACE = 6;
  public static final int RESULT_AUTH_ERROR = 7;
  public static final int RESULT_UPGRADE_REQUIRED = 8;
  public static final int RESULT_NETWORK_ERROR = 9;
  public static final int RESULT_LOW_SPACE = 10;

  /**
   * Grace period that destroyQueue gives queue.shutdownNow so running processors can stop.
   */
  private static final long SHUTDOWN_TIMEOUT_MS = 10000; // 10s

  /**
   * When a sync finishes, wait this many milliseconds for further sync requests. If no further
   * sync requests come in during this period of time, the sync service is shut down until the
   * next periodic sync or user initiated sync.
   */
  private static final long TTL = 300000; // 5min
  /**
   * Periodic sync frequency that updatePeriodicSync uses, before jitter, for magazines users who
   * have no editions.
   */
  private static final long SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS = 86400; // 24hr

  /**
   * Delay and period of the timer task, so pending-sync checks and backoff counting advance in
   * five-second ticks.
   */
  private static final long SYNC_INTERVAL = 5000;

  /**
   * Maximum number of seconds to shift a periodic sync, so they don't synchronize across all devices.
   */
  private static final double SYNC_JITTER = 120.0; // seconds

  /**
   * Backoff applied to repeated pending syncs to reduce unnecessary syncs.
   */
  private static final int MAX_SYNC_BACKOFF_MULTIPLIER = 64;

  /**
   * Starting threshold for the stuck-queue warning. It doubles after each warning and returns to
   * this value once the queue makes progress.
   */
  private static final long QUEUE_STUCK_THRESHOLD_MS = 20000;

  private DotsUris uris;
  private HttpClient client;
  private AuthHelper authHelper;
  private AttachmentStore attachStore;
  private BlobStore blobStore;
  private SyncUtil syncUtil;
  private DotsConnectivityManager connectivityManager;
  private SyncProcessorQueue queue;
  private LocalPreferences prefs;
  private SyncManager syncManager;
  /**
   * Read once in dotsDepend. When it is true and the app is visible, the timer task resets the
   * backoff on every tick.
   */
  private boolean isMagazines;

  private final IBinder binder = new MyBinder();
  private ScheduledThreadPoolExecutor executor;
  private Timer syncTimer;
  /**
   * The number of ticks between retries of a pending sync grows with this value. syncOrBackoff
   * returns it doubled after each request, and the timer drops the pending sync once it exceeds
   * twice MAX_SYNC_BACKOFF_MULTIPLIER.
   */
  private int syncBackoffMultiplier = 1;
  /**
   * Ticks still to skip before the next retry. It is set to the multiplier when a sync is
   * requested and decremented on each skipped tick.
   */
  private int syncBackoffCounter = 0;

  /**
   * Stuck time seen on the previous tick. A smaller reading now means the queue has moved, which
   * resets the threshold.
   */
  private long lastQueueStuckMs;
  private long queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;

  /**
   * Resolves collaborators from the DotsDepend registry. It must run before the timer starts,
   * because the timer task reads syncManager, connectivityManager, authHelper and syncUtil.
   */
  private void dotsDepend() {
    uris = DotsDepend.getInstance(DotsUris.class);
    client = DotsDepend.getInstance(HttpClient.class);
    authHelper = DotsDepend.getInstance(AuthHelper.class);
    attachStore = DotsDepend.getInstance(AttachmentStore.class);
    blobStore = DotsDepend.getInstance(BlobStore.class);
    connectivityManager = DotsDepend.getInstance(DotsConnectivityManager.class);
    prefs = DotsDepend.getInstance(LocalPreferences.class);
    syncManager = DotsDepend.getInstance(SyncManager.class);
    syncUtil = DotsDepend.getInstance(SyncUtil.class);

    AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    isMagazines = androidUtil.isMagazines();
  }

  /**
   * Builds an explicit intent that carries the sync URI and a result receiver. Only context and
   * uri are null-checked, so result may be null. The action string must match the one handleIntent
   * compares against.
   */
  public static Intent createIntent(Context context, Uri uri, ResultReceiver result) {
    Preconditions.checkNotNull(context, "missing context");
    Preconditions.checkNotNull(uri, "missing uri");
    Intent intent = new Intent("com.google.apps.dots.android.app.action.SYNC", DotsContentUris.CONTENT_URI,
        context, DotsSyncService.class);
    intent.putExtra("com.google.apps.dots.android.app.extra.SYNC_URI", uri);
    intent.putExtra("com.google.apps.dots.android.app.extra.RESULT_RECEIVER", result);
    return intent;
  }

  /**
   * Updates or disables the periodic sync. Disabling will do nothing if they have never enabled
   * it. Also updates "syncs automatically" for the provider at the same time.
   */
  public static void updatePeriodicSync(Context context, LocalPreferences prefs) {
    if (!prefs.getSyncEnabled()) {
      disablePeriodicSync(prefs);
    } else {
      // Base frequency in seconds. Jitter of up to plus or minus SYNC_JITTER is added next, and
      // the compound assignment truncates the double sum back to long. Example: 86400 with
      // Math.random() returning 0.75 gives 86400 + (1.5 − 1) × 120 = 86460.
      long syncFrequencySeconds = prefs.getDefaultSyncFrequencySeconds();
      // Reduce background sync for magazines-app users with no magazines.
      if (DotsDepend.getInstance(AndroidUtil.class).isMagazines() &&
          SubscriptionUtil.getEditionCount(context) == 0) {
        syncFrequencySeconds = SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS;
      }

      // Add some jitter so everyone isn't synchronized.
      syncFrequencySeconds += ((2.0f * Math.random()) - 1.0) * SYNC_JITTER;
      LOGD.d("Updating periodic sync (%d)", syncFrequencySeconds);

      // A base frequency of 120 seconds or less can end up zero or negative after jitter. Such a
      // value is logged and not registered.
      if (syncFrequencySeconds > 0) {
        Account account = prefs.getAccount();
        ContentResolver.setSyncAutomatically(account, DotsContentUris.CONTENT_AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, DotsContentUris.CONTENT_AUTHORITY, Bundle.EMPTY,
            syncFrequencySeconds);
      } else {
        LOGD.e("Attempted to set a negative sync frequency! (%d)", syncFrequencySeconds);
      }
    }
  }

  /**
   * Turns off automatic sync, removes the periodic sync and cancels any running sync for the
   * account. The extras passed to removePeriodicSync must equal the Bundle.EMPTY used in
   * addPeriodicSync, or the entry is not matched.
   */
  private static void disablePeriodicSync(LocalPreferences prefs) {
    LOGD.d("Disabling periodic sync");
    Account account = prefs.getAccount();
    ContentResolver.setSyncAutomatically(account, DotsContentUris.CONTENT_AUTHORITY, false);
    ContentResolver.removePeriodicSync(account, DotsContentUris.CONTENT_AUTHORITY, Bundle.EMPTY);
    ContentResolver.cancelSync(account, DotsContentUris.CONTENT_AUTHORITY);
  }

  /**
   * Reports the account's sync-automatically flag, not whether a periodic entry exists.
   */
  public static boolean isPeriodicSyncEnabled(LocalPreferences prefs) {
    Account account = prefs.getAccount();
    return ContentResolver.getSyncAutomatically(account, DotsContentUris.CONTENT_AUTHORITY);
  }

  @Override
  public void onCreate() {
    LOGD.d("onCreate()");
    super.onCreate();
    dotsDepend();
    initQueue();
    destroyed = false;

    // Setup a background timer bound to this service process for 'narrow' things that
    // couldn't happen from an Activity.
    syncTimer = new Timer("DotsSyncTimer");
    // Scheduled last, so the first tick, after SYNC_INTERVAL, finds the collaborators and the
    // queue already in place.
    syncTimer.scheduleAtFixedRate(getTimerTask(), SYNC_INTERVAL, SYNC_INTERVAL);
  }

  private boolean destroyed;

  @Override
  public void onDestroy() {
    // Set before teardown so that a timer tick running at the same time takes the destroyed branch
    // and requests no sync.
    destroyed = true;
    LOGD.d("onDestroy()");
    destroyQueue();
    super.onDestroy();
  }

  /**
   * The queue subclass forwards each processor completion to onProcessorFinished, which schedules
   * the idle check. The single-thread executor runs incoming intents and those checks one at a
   * time.
   */
  private void initQueue() {
    queue = new SyncProcessorQueue(this) {
      @Override
      public void onProcessorFinished(SyncNodeProcessor processor) {
        DotsSyncService.this.onProcessorFinished();
      }
    };
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setPriority(Thread.MIN_PRIORITY)
        .setNameFormat("DotsSyncService-%d").build();
    executor = new ScheduledThreadPoolExecutor(1, threadFactory);
  }

  /**
   * Order matters. The timer stops first so no tick requests a sync. Running processors then get
   * up to SHUTDOWN_TIMEOUT_MS. Finally, queued intents and delayed shutdown checks are dropped.
   */
  private void destroyQueue() {
    syncTimer.cancel();
    queue.shutdownNow(SHUTDOWN_TIMEOUT_MS);
    executor.shutdownNow();
  }

  /**
   * Returns the multiplier the timer should adopt. While the counter is positive, the tick is
   * skipped and the multiplier is kept. Otherwise the sync is requested, the counter is set to the
   * current multiplier, and the doubled value is returned. Starting from 1: tick 1 requests
   * (counter 1, multiplier 2), tick 2 skips, tick 3 requests (counter 2, multiplier 4), ticks 4
   * and 5 skip, and tick 6 requests. The gaps grow as 1, 2, 4 ticks.
   */
  private int syncOrBackoff(SyncManager.PendingSync syncType) {
    if (syncBackoffCounter > 0) {
      LOGD.v("--> Ignoring %s because of backoff: %d", syncType, --syncBackoffCounter);
      return syncBackoffMultiplier;
    } else {
      LOGD.v("--> Resuming %s", syncType);
      switch (syncType) {
        case FULL_USER:
          syncUtil.requestFullSync(true, null);
          break;
        case FULL_BACKGROUND:
          syncUtil.requestFullSync(false, null);
          break;
        case ANALYTICS:
          syncUtil.requestAnalyticsSync();
          break;
      }

      syncBackoffCounter = syncBackoffMultiplier;
      return syncBackoffMultiplier * 2;
    }
  }

  /**
   * To make the engine start without an external service.startService(), we need a timer which
   * keeps checking whether or not it's time to start the sync engine.
   */
  private boolean inSyncTimerCallback;
  /**
   * Runs on the Timer's thread. Each tick optionally resets the backoff in the foreground, drops a
   * pending sync whose backoff ran out, logs a stuck queue, then decides whether to request the
   * pending sync. Any branch that neither calls syncOrBackoff nor keeps the old value leaves
   * newSyncBackoffMultipler at 1, which resets the backoff.
   */
  private TimerTask getTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        // The flag covers the body, so an overlapping tick returns at once. It is cleared before
        // the backoff update at the end.
        if (inSyncTimerCallback) {
          return;
        }
        inSyncTimerCallback = true;

        GlobalSyncState globalState = syncManager.getGlobalState();
        LOGD.v("Sync timer callback - pending sync: %s, phase: %s",
            globalState.pendingSync, globalState.phase);


        // Desired behavior for magazines: When the user leaves the app, we don't want to wait
        // multiple sync intervals to restart syncing.
        if (isMagazines && DotsApplication.isVisible()) {
          LOGD.v("--> Resetting backoff because in foreground");
          syncBackoffCounter = 0;
          syncBackoffMultiplier = 1;
        }

        // The multiplier exceeds 128 only after doubling from 128 to 256, which takes eight
        // requests. The pending sync is then cleared along with the counter. Unless the queue,
        // connection or token branch keeps the value, the same tick ends with nothing to do and
        // the multiplier falls back to 1.
        if (globalState.pendingSync != PendingSync.NONE &&
            syncBackoffMultiplier > MAX_SYNC_BACKOFF_MULTIPLIER * 2) {
          LOGD.v("--> Clearing pending sync because backoff hit the limit");
          globalState = syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
              .setPendingSync(PendingSync.NONE));
          syncBackoffCounter = 0;
        }

        long queueStuckMs = queue.getStuckMs();
        // Example: a stuck time of 20000 ms logs a warning and raises the threshold to 40000, so
        // the next warning waits for 40000 ms. A later reading below the previous one restores
        // 20000.
        if (queueStuckMs >= queueStuckThresholdMs) {
          LOGD.w("Queue has been stuck for %d ms", queueStuckMs);
          LOGD.w(queue.getStackTrace());
          queueStuckThresholdMs *= 2;
        } else if (queueStuckMs < lastQueueStuckMs) {
          queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;
        }
        lastQueueStuckMs = queueStuckMs;

        int newSyncBackoffMultipler = 1;

        if(destroyed) {
          LOGD.v("--> Ignoring because sync service is being destroyed");
        } else if (!queue.isFinished()) {
          LOGD.v("--> Ignoring because queue isn't empty");
          newSyncBackoffMultipler = syncBackoffMultiplier;
        } else if (!connectivityManager.isConnected()) {
          LOGD.v("--> Ignoring because not connected");
          newSyncBackoffMultipler = syncBackoffMultiplier;
        } else if (!authHelper.hasAuthToken()) {
          LOGD.v("--> Ignoring because auth token is missing");
          newSyncBackoffMultipler = syncBackoffMultiplier;
        } else if (globalState.pendingSync == PendingSync.FULL_USER &&
                   globalState.phase != SyncManager.SyncPhase.SYNCING_USER_CONTENT &&
                   globalState.phase != SyncManager.SyncPhase.SYNCING_USER_IMAGES) {
          // A user sync is re-requested unless the user content or user images phase is already
          // running. Other phases do not block it, unlike the background and analytics cases,
          // which need NOT_SYNCING.
          newSyncBackoffMultipler = syncOrBackoff(PendingSync.FULL_USER);
        } else if (globalState.pendingSync == PendingSync.FULL_BACKGROUND &&
            globalState.phase == SyncPhase.NOT_SYNCING) {
          // When connectivity rules forbid background sync, the multiplier falls to 1 rather than
          // being kept.
          if (connectivityManager.isBackgroundSyncAllowed()) {
            newSyncBackoffMultipler = syncOrBackoff(PendingSync.FULL_BACKGROUND);
          } else {
            LOGD.v("--> Ignoring because connectivity rules don't permit");
          }
        } else if (globalState.pendingSync == PendingSync.ANALYTICS &&
            globalState.phase == SyncPhase.NOT_SYNCING) {
          newSyncBackoffMultipler = syncOrBackoff(PendingSync.ANALYTICS);
        } else {
          LOGD.v("--> Ignoring because nothing to do");
        }

        inSyncTimerCallback = false;

        if (syncBackoffMultiplier != newSyncBackoffMultipler) {
          LOGD.v("Changing backoff multipler from %d to %d",
              syncBackoffMultiplier, newSyncBackoffMultipler);
          syncBackoffMultiplier = newSyncBackoffMultipler;
        }
      }
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Moves intent handling off the main thread onto the single executor thread, so requests run
    // one at a time in arrival order. An exception thrown by handleIntent is held in the Future
    // returned by submit, which is not read here.
    executor.submit(new SyncRequest(startId, intent));

    // If this service is destroyed, then don't bother recreating it.
    return START_NOT_STICKY;
  }

  /**
   * A null action is ignored. Only the SYNC action is accepted, and it must carry the SYNC_URI
   * extra.
   */
  protected void handleIntent(Intent intent, int startId) {
    String action = intent.getAction();
    if (action != null) {
      if ("com.google.apps.dots.android.app.action.SYNC".equals(action)) {
        Bundle extras = intent.getExtras();
        Uri uri = extras.getParcelable("com.google.apps.dots.android.app.extra.SYNC_URI");
        Preconditions.checkNotNull(uri, "Sync requests must include uri");
        onHandleSyncIntent(intent, startId, uri);
      } else {
        throw new IllegalArgumentException("Unable to handle action: " + action);
      }
    }
  }

  /**
   * Routes on the code that DotsSyncUris.match returns for the URI. Each listed code hands off to
   * one schedule method, and any other code throws.
   */
  private void onHandleSyncIntent(Intent intent, int startId, Uri uri) {
    LOGD.i("Received sync intent: %s", uri);
    int syncUriId = DotsSyncUris.match(uri);
    switch (syncUriId) {
      case 1:
        scheduleEditionContentSync(intent, startId, uri);
        break;
      case 2:
        scheduleEditionImagesSync(intent, startId, uri);
        break;
      case 3:
        scheduleFullSync(intent, startId, uri);
        break;
      case 7:
        scheduleCancel(intent, startId, uri);
        break;
      case 9:
        scheduleTranslationSync(intent, startId, uri);
        break;
      case 10:
        scheduleAnalyticsSync(intent, startId, uri);
        break;
      case 11:
        scheduleCleanupSync(intent, startId, uri);
        break;
      case 12:
        schedulePreferredSectionsSync(intent, startId, uri);
        break;
      case 13:
        scheduleSavedPostsSync(intent, startId, uri);
        break;
      case 4:
        scheduleLibrarySync(intent, startId, uri);
        break;
      case 8:
        scheduleInitialSingleEditionSync(intent, startId, uri);
        break;
      default:
        throw new IllegalArgumentException("unsupported uri: " + uri);
    }
  }

  /**
   * Proceeds only when nothing is pending or analytics is already pending. Otherwise the request
   * is dropped without a processor, so no result is produced for it. Marking ANALYTICS as pending
   * lets the timer retry it later.
   */
  private void scheduleAnalyticsSync(Intent intent, int startId, Uri uri) {
    GlobalSyncState state = syncManager.getGlobalState();
    if (state.pendingSync == PendingSync.NONE || state.pendingSync == PendingSync.ANALYTICS) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.ANALYTICS));
      SyncNode syncNode = new UploadAnalyticsEventsSync(this, client, prefs);
      SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
      scheduleSync(processor, true);
    }
  }

  /**
   * Like the other plain schedule methods, it builds the node and schedules it with cancelPrevious
   * set to true, so it replaces whatever the queue was running.
   */
  private void schedulePreferredSectionsSync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new PreferredSectionsSync(this, client, attachStore, blobStore);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  private void scheduleSavedPostsSync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new SavedPostsSync(this, client);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  private void scheduleCleanupSync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new CleanUpSync(this,  attachStore, blobStore, null);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  private void scheduleLibrarySync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new LibrarySync(this, client, attachStore, blobStore, prefs);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  private void scheduleInitialSingleEditionSync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new InitialSingleEditionSync(this, client, attachStore, blobStore, prefs, null);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  /**
   * True if connectivity rules allow content downloads, or if this app's sync state allows
   * downloads over a metered connection.
   */
  private boolean isContentDownloadAllowedForApp(String appId) {
    return connectivityManager.isContentDownloadAllowed() ||
        syncManager.getAppSyncState(appId).allowMeteredDownload;
  }

  private void scheduleEditionContentSync(Intent intent, int startId, Uri uri) {
    String appId = DotsSyncUris.getAppId(uri);
    // When downloads are not allowed, the request is not enqueued. It is cancelled with
    // RESULT_CANCELLED and the idle shutdown is scheduled.
    if (isContentDownloadAllowedForApp(appId)) {
      boolean ensureImages = DotsSyncUris.includeRequiredImages(uri);
      SyncNode syncNode = new EditionContentSync(this, client, attachStore, blobStore,
          prefs, appId, ensureImages);
      SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
      scheduleSync(processor, true);
    } else {
      // The processor wraps an empty BaseSyncNode only so that this request's intent and startId
      // receive RESULT_CANCELLED. It is never enqueued, and the idle check is scheduled as if a
      // run had finished.
      new SyncNodeProcessor(getPriority(uri), new BaseSyncNode(), intent, startId)
          .cancel(RESULT_CANCELLED);
      onProcessorFinished();
    }
  }

  private void scheduleEditionImagesSync(Intent intent, int startId, Uri uri) {
    String appId = DotsSyncUris.getAppId(uri);
    if (isContentDownloadAllowedForApp(appId)) {
      // BlastAttachmentSync takes a list, which here holds only this app.
      List<String> appList = Lists.newArrayList(appId);
      SyncNode syncNode = new BlastAttachmentSync(this, client, attachStore, blobStore, appList, false);
      SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
      scheduleSync(processor, true);
    } else {
      new SyncNodeProcessor(getPriority(uri), new BaseSyncNode(), intent, startId)
          .cancel(RESULT_CANCELLED);
      onProcessorFinished();
    }
  }

  private void scheduleTranslationSync(Intent intent, int startId, Uri uri) {
    SyncNode syncNode = new TranslationSync(this, client, uris, attachStore, blobStore, uri, prefs);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  private void scheduleFullSync(Intent intent, int startId, Uri uri) {
    // Records which kind of full sync is pending in the global state that the timer reads to retry
    // it. A user request always sets FULL_USER, and a background request leaves an existing
    // FULL_USER in place rather than lowering it to FULL_BACKGROUND.
    boolean isUserInitiated = DotsSyncUris.isUserInitiated(uri);
    if (isUserInitiated) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setPendingSync(
          PendingSync.FULL_USER));
    } else if (syncManager.getGlobalState().pendingSync == PendingSync.FULL_USER) {
      // A background sync request joins an existing pending user sync.
      isUserInitiated = true;
    } else {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate().setPendingSync(
          PendingSync.FULL_BACKGROUND));
    }

    // Flags and primary app IDs are read from the URI and passed to FullSync.
    boolean isOneByOne = DotsSyncUris.isOneByOne(uri);
    boolean skipLibrary = DotsSyncUris.isSkipLibrary(uri);
    List<String> primaryAppIds = DotsSyncUris.getPrimaryAppIds(uri);
    SyncNode syncNode = new FullSync(this, client, uris, attachStore, blobStore, prefs,
        isOneByOne, skipLibrary, primaryAppIds);
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), syncNode, intent, startId);
    scheduleSync(processor, true);
  }

  /**
   * The empty-node processor is scheduled without first cancelling the queue, so when offline it
   * gets RESULT_OFFLINE. After that, everything in the queue is cancelled.
   */
  private void scheduleCancel(Intent intent, int startId, Uri uri) {
    // A user initiated cancel also clears any pending sync.
    boolean isUserInitiated = DotsSyncUris.isUserInitiated(uri);
    if (isUserInitiated) {
      LOGD.v("Cancelling pending syncs");
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.NONE));
    }
    SyncNodeProcessor processor = new SyncNodeProcessor(getPriority(uri), new BaseSyncNode(), intent, startId);
    scheduleSync(processor, false);
    queue.cancel();
  }

  /**
   * Maps the URI's priority code to a Priority: 2 gives MEDIUM, 3 gives HIGH, and any other value
   * gives LOW.
   */
  private Priority getPriority(Uri uri) {
    switch(DotsSyncUris.getPriority(uri)) {
    case 2:
      return Priority.MEDIUM;
    case 3:
      return Priority.HIGH;
    default:
      return Priority.LOW;
    }
  }

  /**
   * With cancelPrevious set, the queue is cancelled before enqueueing, so the new request replaces
   * running work. Offline requests are never enqueued: they are cancelled with RESULT_OFFLINE and
   * the idle check is scheduled.
   */
  private void scheduleSync(SyncNodeProcessor processor, boolean cancelPrevious) {
    if (cancelPrevious) {
      queue.cancel();
    }
    if (!connectivityManager.isConnected()) {
      processor.cancel(RESULT_OFFLINE);
      onProcessorFinished();
    } else {
      queue.enqueue(processor);
    }
  }

  private void onProcessorFinished() {
    // After destroyQueue the executor is shut down, and schedule would throw
    // RejectedExecutionException, so the check is skipped.
    if (!executor.isShutdown()) {
      executor.schedule(new ShutdownRequest(), TTL, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * The executor's queue also holds delayed ShutdownRequests. With two finishes a minute apart,
   * the first check at five minutes sees the second still queued and does nothing. The second
   * check, at six minutes, stops the service if the processor queue is finished. stopSelf without
   * an ID stops the service whatever start IDs arrived.
   */
  private void handleShutdownRequest() {
    if (executor.getQueue().isEmpty() && queue.isFinished()) {
      LOGD.d("handleShutdownRequet(): shutting down");
      stopSelf();
    }
  }

  @Override
  public IBinder onBind(Intent uri) {
    return binder;
  }

  /**
   * Carries one onStartCommand call onto the executor thread.
   */
  private class SyncRequest implements Runnable {
    private final int startId;
    private final Intent intent;

    public SyncRequest(int startId, Intent intent) {
      super();
      this.startId = startId;
      this.intent = intent;
    }

    @Override
    public void run() {
      handleIntent(intent, startId);
    }
  }

  private class ShutdownRequest implements Runnable {

    @Override
    public void run() {
      handleShutdownRequest();
    }

  }

  /**
   * Local binder: clients in the same process call getService to reach this instance directly.
   */
  public class MyBinder extends Binder {
    public DotsSyncService getService() {
      return DotsSyncService.this;
    }
  }

}
