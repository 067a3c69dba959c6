package com.google.apps.dots.android.dotslib.service;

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

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.sync.BaseSyncNode;
import com.google.apps.dots.android.dotslib.sync.BlastAttachmentSync;
import com.google.apps.dots.android.dotslib.sync.CleanUpSync;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.sync.EditionContentSync;
import com.google.apps.dots.android.dotslib.sync.FullSync;
import com.google.apps.dots.android.dotslib.sync.InitialSingleEditionSync;
import com.google.apps.dots.android.dotslib.sync.LibrarySync;
import com.google.apps.dots.android.dotslib.sync.PreferredSectionsSync;
import com.google.apps.dots.android.dotslib.sync.SavedPostsSync;
import com.google.apps.dots.android.dotslib.sync.SyncNodeProcessor;
import com.google.apps.dots.android.dotslib.sync.SyncNodeProcessor.Priority;
import com.google.apps.dots.android.dotslib.sync.SyncProcessorQueue;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.sync.TranslationSync;
import com.google.apps.dots.android.dotslib.sync.UploadAnalyticsEventsSync;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.SyncManager.PendingSync;
import com.google.apps.dots.android.dotslib.util.SyncManager.SyncPhase;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * This class is the implementation of an Android {@code Service} that is responsible for syncing
 * local data with the Dots server.
 *
 * <p>It handles incoming requests via {@code Intent}s and queues them for processing.
 *
 */
public class DotsSyncService extends Service {
  private static final Logd LOGD = Logd.get(DotsSyncService.class);

  /**
   * Pending syncs are cleared only once the multiplier exceeds twice this value.
   */
  private static final int MAX_SYNC_BACKOFF_MULTIPLIER = 64;

  private static final long QUEUE_STUCK_THRESHOLD_MS = 20 * 1000; // 20 sec.

  /**
   * The timeout for shutting down the sync queue.
   */
  private static final long SHUTDOWN_TIMEOUT_MS = 10 * 1000;

  /**
   * The interval between timer ticks where we check for pending syncs and try to execute them.
   */
  private static final long SYNC_INTERVAL = 5 * 1000; // 5 sec.

  /**
   * The amount of time the sync service waits after a processor finishes before checking whether
   * it can stop itself.
   */
  private static final long TTL = 5 * 60 * 1000; // 5 minutes

  /**
   * Maximum amount, in seconds, to jitter background sync times by in either direction.
   */
  private static final double SYNC_JITTER = 120; // 2 minutes.

  /**
   * Sync interval for magazines accounts with no content, in seconds.
   */
  private static final long SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS =
      60 * 60 * 24; // 1 day.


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


  /* member variables */

  /**
   * The connectivity manager used to check whether we're online and what downloads are allowed.
   */
  private DotsConnectivityManager connectivityManager;

  /**
   * The SyncManager used to read and update the global sync state.
   */
  private SyncManager syncManager;

  /**
   * A SyncUtil used to queue pending syncs.
   */
  private SyncUtil syncUtil;

  /**
   * True if the service has been destroyed.
   */
  private boolean destroyed;

  /**
   * The single-threaded executor that handles incoming sync requests and shutdown requests.
   */
  private ScheduledThreadPoolExecutor executor;

  /**
   * The queue of sync processors.
   */
  private SyncProcessorQueue queue;

  /**
   * The global timer for managing the SYNC_INTERVAL. Since this timer ticks on a separate thread
   * from the main sync queue, we need to be careful about thread-safety.
   */
  private Timer syncTimer;

  /**
   * Guards the timer task against running again while a previous run has not finished.
   */
  private boolean inSyncTimerCallback;

  /**
   * Stuck time seen on the previous tick. A smaller value now means the queue moved, so the
   * threshold resets.
   */
  private long lastQueueStuckMs;

  /**
   * Power of two, starting at 1, that the backoff counter is reloaded from after each requested
   * sync.
   */
  private int syncBackoffMultiplier;

  /**
   * Number of remaining ticks to skip before the pending sync is requested again.
   */
  private int syncBackoffCounter;

  /**
   * Current stuck-queue reporting threshold, starting at QUEUE_STUCK_THRESHOLD_MS and doubling per
   * report.
   */
  private long queueStuckThresholdMs;

  public static Intent createIntent(Context context, Uri syncUri, ResultReceiver callback) {
    Preconditions.checkNotNull(context, "missing context");
    Preconditions.checkNotNull(syncUri, "missing uri");

    // The sync uri itself is passed as an extra (below).
    Intent intent =
        new Intent(
            "com.google.apps.dots.android.dotslib.action.SYNC",
            DotsContentUris.contentUri(),
            context, DotsSyncService.class);

    intent.putExtra("com.google.apps.dots.android.dotslib.extra.SYNC_URI", syncUri);

    // Optionally set the callback.
    intent.putExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER", callback);
    return intent;
  }

  /**
   * Enables/disables periodic sync.
   */
  public static void updatePeriodicSync(Context context, LocalPreferences prefs) {
    if (!prefs.getSyncEnabled()) {
      disablePeriodicSync(prefs);
    } else {
      long frequency = prefs.getDefaultSyncFrequencySeconds();
      // Magazines accounts with no editions sync once a day instead of at the preferred frequency.
      if (DotsDepend.isMagazines() && SubscriptionUtil.getEditionCount(context) == 0) {
        frequency = SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS;
      }
      // Adds a uniform offset in [-SYNC_JITTER, +SYNC_JITTER) seconds, truncated toward zero. For
      // example, 3600 becomes a value between 3480 and 3720. A base frequency of 120 or less can
      // end up zero or negative, and then the periodic sync setup is skipped.
      frequency = (long) (frequency + (2 * Math.random() - 1) * SYNC_JITTER);
      LOGD.d("Updating periodic sync (%d)", frequency);
      if (frequency > 0) {
        Account account = prefs.getAccount();
        ContentResolver.setSyncAutomatically(account, DotsContentUris.contentAuthority(), true);
        // The poll frequency is in seconds.
        ContentResolver.addPeriodicSync(account, DotsContentUris.contentAuthority(),
            Bundle.EMPTY, frequency);
      } else {
        LOGD.e("Attempted to set a negative sync frequency! (%d)", frequency);
      }
    }
  }

  private static void disablePeriodicSync(LocalPreferences prefs) {
    LOGD.d("Disabling periodic sync");
    Account account = prefs.getAccount();
    ContentResolver.setSyncAutomatically(account, DotsContentUris.contentAuthority(), false);
    ContentResolver.removePeriodicSync(account, DotsContentUris.contentAuthority(), Bundle.EMPTY);
    // Also stops a sync the system already has in progress for this account and authority.
    ContentResolver.cancelSync(account, DotsContentUris.contentAuthority());
  }

  /** Queries the account configuration for the current state of periodic sync*/
  public static boolean isPeriodicSyncEnabled(LocalPreferences prefs) {
    Account account = prefs.getAccount();
    return ContentResolver.getSyncAutomatically(account, DotsContentUris.contentAuthority());
  }

  @Override
  public void onCreate() {
    LOGD.d("onCreate()");
    super.onCreate();

    connectivityManager = DotsDepend.connectivityManager();
    syncManager = DotsDepend.syncManager();
    syncUtil = DotsDepend.syncUtil();
    syncBackoffMultiplier = 1;
    syncBackoffCounter = 0;

    // Initialize the queue (only happens once).
    initQueue();
    queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;

    destroyed = false;

    // Set up the timer.
    syncTimer = new Timer("DotsSyncTimer");
    // The timer starts last, after the queue and backoff fields exist, because every tick reads
    // them. The first tick fires SYNC_INTERVAL after creation.
    syncTimer.scheduleAtFixedRate(getTimerTask(), SYNC_INTERVAL, SYNC_INTERVAL);
  }

  @Override
  public void onDestroy() {
    // Set before teardown so a timer tick already in progress stops requesting new syncs.
    destroyed = true;
    LOGD.d("onDestroy()");

    destroyQueue();
    super.onDestroy();
  }

  /**
   * Sets up the queue and the queue executor.
   */
  private void initQueue() {
    queue = new SyncProcessorQueue(this) {
      @Override
      public void onProcessorFinished(SyncNodeProcessor processor) {
        DotsSyncService.this.onProcessorFinished();
      }
    };

    ThreadFactory factory = new ThreadFactoryBuilder()
        .setPriority(Thread.MIN_PRIORITY)
        .setNameFormat("DotsSyncService-%d")
        .build();
    executor = new ScheduledThreadPoolExecutor(1, factory);
  }

  /**
   * Destroy any pending sync state that is active.
   */
  private void destroyQueue() {
    // The timer is cancelled before the queue and the executor so no new tick touches them during
    // shutdown. shutdownNow on the executor also drops any pending ShutdownRequest and SyncRequest
    // tasks.
    syncTimer.cancel();

    // Shut down the main processor queue.
    queue.shutdownNow(SHUTDOWN_TIMEOUT_MS);
    executor.shutdownNow();
  }

  /**
   * The {@code TimerTask} that {@code syncTimer} executes every {@code SYNC_INTERVAL} ms.
   * It picks up the pending sync from the global sync state and requests it, subject to
   * connectivity, authentication and an exponential backoff.
   *
   * <p>
   * The timer task runs on a different thread from the main sync queue so
   * thread safety is important.
   * </p>
   */
  private TimerTask getTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        // Skips the tick if an earlier run has not yet cleared the flag.
        if (inSyncTimerCallback) {
          return;
        }
        inSyncTimerCallback = true;
        SyncManager.GlobalSyncState syncState = syncManager.getGlobalState();
        LOGD.v("Sync timer callback - pending sync: %s, phase: %s",
            syncState.pendingSync, syncState.phase);

        // While the Magazines app is visible, every tick clears the backoff, so pending syncs are
        // retried without delay.
        if (DotsDepend.isMagazines() && DotsApplication.isVisible()) {
          LOGD.v("--> Resetting backoff because in foreground");
          syncBackoffCounter = 0;
          syncBackoffMultiplier = 1;
        }
        // The limit is twice MAX_SYNC_BACKOFF_MULTIPLIER, so the multiplier must reach 256. That
        // happens only after a request made at multiplier 128 with the same sync still pending.
        // From that point the pending sync is dropped instead of retried. syncState is reassigned
        // so the checks below see the cleared state.
        if (syncState.pendingSync != PendingSync.NONE &&
            syncBackoffMultiplier > (MAX_SYNC_BACKOFF_MULTIPLIER * 2)) {
          LOGD.v("--> Clearing pending sync because backoff hit the limit");
          syncState = syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
              .setPendingSync(PendingSync.NONE));
          syncBackoffCounter = 0;
        }

        long stuckMs = queue.getStuckMs();
        // Each report doubles the threshold, so a queue stuck for good is logged at 20 s, 40 s, 80
        // s and so on. The threshold drops back to 20 s once the stuck time falls below the
        // previous tick's value.
        if (stuckMs >= queueStuckThresholdMs) {
          LOGD.w("Queue has been stuck for %d ms", stuckMs);
          LOGD.w(queue.getStackTrace());
          queueStuckThresholdMs *= 2;
        } else if (stuckMs < lastQueueStuckMs) {
          queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;
        }
        lastQueueStuckMs = stuckMs;

        // Branches that wait on the queue, connectivity or the auth token keep the current
        // multiplier. The destroyed, not-permitted and nothing-to-do branches leave this at 1,
        // which resets the backoff on the next tick. The counter is not reset there.
        int nextSyncBackoffMultiplier = 1;
        // Try to consume a pending sync.
        if (destroyed) {
          LOGD.v("--> Ignoring because sync service is being destroyed");
        } else if (!queue.isFinished()) {
          LOGD.v("--> Ignoring because queue isn't empty");
          nextSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (!connectivityManager.isConnected()) {
          LOGD.v("--> Ignoring because not connected");
          nextSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (!DotsDepend.authHelper().hasAuthToken()) {
          LOGD.v("--> Ignoring because auth token is missing");
          nextSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (syncState.pendingSync == PendingSync.FULL_USER &&
                   syncState.phase != SyncPhase.SYNCING_USER_CONTENT &&
                   syncState.phase != SyncPhase.SYNCING_USER_IMAGES) {
          // A user sync may start while a background phase is running. It only waits while user
          // content or user images are already syncing.
          nextSyncBackoffMultiplier = syncOrBackoff(PendingSync.FULL_USER);
        } else if (syncState.pendingSync == PendingSync.FULL_BACKGROUND &&
                   syncState.phase == SyncPhase.NOT_SYNCING) {
          // Background and analytics syncs start only from NOT_SYNCING. A background sync also
          // needs the connectivity rules to allow it. When they don't, the pending sync stays set
          // and is retried on later ticks.
          if (connectivityManager.isBackgroundSyncAllowed()) {
            nextSyncBackoffMultiplier = syncOrBackoff(PendingSync.FULL_BACKGROUND);
          } else {
            LOGD.v("--> Ignoring because connectivity rules don't permit");
          }
        } else if (syncState.pendingSync == PendingSync.ANALYTICS &&
            syncState.phase == SyncPhase.NOT_SYNCING) {
          nextSyncBackoffMultiplier = syncOrBackoff(PendingSync.ANALYTICS);
        } else {
          LOGD.v("--> Ignoring because nothing to do");
        }
        inSyncTimerCallback = false;
        if (syncBackoffMultiplier != nextSyncBackoffMultiplier) {
          LOGD.v("Changing backoff multipler from %d to %d", syncBackoffMultiplier,
              nextSyncBackoffMultiplier);
          syncBackoffMultiplier = nextSyncBackoffMultiplier;
        }

        return;
      }
    };
  }


  /**
   * The backoff grows the skip interval after each sync started while a sync is still pending.
   * Starting at multiplier 1, the first eligible tick requests the sync, sets the counter to 1 and
   * the multiplier to 2. The next tick is skipped, and the one after requests again with counter 2
   * and multiplier 4. Skipped ticks therefore go 1, 2, 4, 8..., each tick being SYNC_INTERVAL (5
   * s) apart. Only the timer thread calls this.
   */
  private int syncOrBackoff(PendingSync type) {
    int nextSyncBackoffMultiplier;
    if (syncBackoffCounter > 0) {
      syncBackoffCounter--;
      nextSyncBackoffMultiplier = syncBackoffMultiplier;
      LOGD.v("--> Ignoring %s because of backoff: %d", type, syncBackoffCounter);
    } else {
      LOGD.v("--> Resuming %s", type);
      switch (type) {
        case FULL_USER:
          syncUtil.requestFullSync(true, null);
          break;
        case FULL_BACKGROUND:
          syncUtil.requestFullSync(false, null);
          break;
        case ANALYTICS:
          syncUtil.requestAnalyticsSync();
          break;
        default:
          break;
      }
      syncBackoffCounter = syncBackoffMultiplier;
      nextSyncBackoffMultiplier = syncBackoffMultiplier * 2;
    }
    return nextSyncBackoffMultiplier;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The executor has one thread, so intents are handled strictly in arrival order, after any
    // delayed ShutdownRequest that is already due. Because the task is submitted, an exception
    // from handleIntent is caught in the returned Future, which is discarded. START_NOT_STICKY
    // means a killed service is not restarted with a null intent.
    executor.submit(new SyncRequest(startId, intent));
    return START_NOT_STICKY;
  }

  /**
   * Handles incoming {@code Intent}s on the executor thread. Only sync actions are supported;
   * the sync uri extra selects which sync gets scheduled.
   */
  protected void handleIntent(Intent intent, int startId) {
    String action = intent.getAction();

    if (action == null) {
      return;
    }

    // A null action is ignored. Any other action besides SYNC is rejected.
    if (!"com.google.apps.dots.android.dotslib.action.SYNC".equals(action)) {
      throw new IllegalArgumentException("Unable to handle action: " + action);
    }

    Bundle extras = intent.getExtras();
    // The extra is written by createIntent. The intent's data is always the content uri, never the
    // sync uri.
    Uri syncUri = extras.getParcelable("com.google.apps.dots.android.dotslib.extra.SYNC_URI");
    Preconditions.checkNotNull(syncUri, "Sync requests must include uri");

    onHandleSyncIntent(intent, startId, syncUri);
  }

  private void onHandleSyncIntent(Intent intent, int startId, Uri syncUri) {
    LOGD.i("Received sync intent: %s", syncUri);
    int syncType = DotsSyncUris.match(syncUri);

    switch (syncType) {
      case DotsSyncUris.CANCEL:
        scheduleCancel(intent, startId, syncUri);
        break;
      case DotsSyncUris.FULL:
        scheduleFullSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.LIBRARY:
        scheduleLibrarySync(intent, startId, syncUri);
        break;
      case DotsSyncUris.INITIAL_SINGLE_EDITION:
        scheduleInitialSingleEditionSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.CLEANUP:
        scheduleCleanupSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.EDITION_CONTENT:
        scheduleEditionContentSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.EDITION_IMAGES:
        scheduleEditionImagesSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.TRANSLATION:
        scheduleTranslationSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.ANALYTICS:
        scheduleAnalyticsSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.PREFERRED_SECTIONS:
        schedulePreferredSectionsSync(intent, startId, syncUri);
        break;
      case DotsSyncUris.SAVED_POSTS:
        scheduleSavedPostsSync(intent, startId, syncUri);
        break;
      default:
        throw new IllegalArgumentException("unsupported uri: " + syncUri);
    }
  }

  private void scheduleAnalyticsSync(Intent intent, int startId, Uri syncUri) {
    // Only schedule when no other kind of sync is pending.
    GlobalSyncState syncState = syncManager.getGlobalState();
    // Analytics never replaces a pending full sync, but it may overwrite a pending ANALYTICS state
    // with the same value.
    if (syncState.pendingSync != PendingSync.NONE
        && syncState.pendingSync != PendingSync.ANALYTICS) {
      return;
    }

    // Make sure a pending sync is set.
    syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
        .setPendingSync(PendingSync.ANALYTICS));

    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new UploadAnalyticsEventsSync(this),
        intent,
        startId);
    scheduleSync(sync, true);
  }

  private void schedulePreferredSectionsSync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new PreferredSectionsSync(this),
        intent,
        startId);
    scheduleSync(sync, true);
  }

  private void scheduleSavedPostsSync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new SavedPostsSync(this),
        intent,
        startId);
    scheduleSync(sync, true);
  }

  private void scheduleCleanupSync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new CleanUpSync(this, null),
        intent,
        startId);
    scheduleSync(sync, true);
  }

  private void scheduleLibrarySync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new LibrarySync(this), intent, startId);
    scheduleSync(sync, true);
  }

  private void scheduleInitialSingleEditionSync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new InitialSingleEditionSync(this, null), intent, startId);
    scheduleSync(sync, true);
  }

  /**
   * A per-app allowMeteredDownload setting overrides the global content download rule. When
   * neither permits, the request is cancelled with RESULT_CANCELLED and not enqueued.
   */
  private boolean isContentDownloadAllowedForApp(String appId) {
    return connectivityManager.isContentDownloadAllowed()
        || syncManager.getAppSyncState(appId).allowMeteredDownload;
  }

  private void scheduleEditionContentSync(Intent intent, int startId, Uri syncUri) {
    String appId = DotsSyncUris.getAppId(syncUri);
    if (isContentDownloadAllowedForApp(appId)) {
      boolean includeRequiredImages = DotsSyncUris.includeRequiredImages(syncUri);
      SyncNodeProcessor sync = new SyncNodeProcessor(
          getPriority(syncUri),
          new EditionContentSync(this, appId, includeRequiredImages), intent, startId);
      scheduleSync(sync, true);
    } else {
      new SyncNodeProcessor(getPriority(syncUri), new BaseSyncNode(), intent, startId)
          .cancel(RESULT_CANCELLED);
      onProcessorFinished();
    }
  }

  private void scheduleEditionImagesSync(Intent intent, int startId, Uri syncUri) {
    String appId = DotsSyncUris.getAppId(syncUri);
    if (isContentDownloadAllowedForApp(appId)) {
      List<String> appIds = Lists.newArrayList(appId);
      SyncNodeProcessor sync = new SyncNodeProcessor(
          getPriority(syncUri),
          new BlastAttachmentSync(this, appIds, false), intent, startId);
      scheduleSync(sync, true);
    } else {
      new SyncNodeProcessor(getPriority(syncUri), new BaseSyncNode(), intent, startId)
          .cancel(RESULT_CANCELLED);
      onProcessorFinished();
    }
  }

  private void scheduleTranslationSync(Intent intent, int startId, Uri syncUri) {
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new TranslationSync(this, syncUri),
        intent,
        startId);
    scheduleSync(sync, true);
  }

  private void scheduleFullSync(Intent intent, int startId, Uri syncUri) {
    boolean userInitiated = DotsSyncUris.isUserInitiated(syncUri);
    if (userInitiated) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.FULL_USER));
    } else {
      // A background request never downgrades a pending FULL_USER sync to FULL_BACKGROUND.
      userInitiated |=
          (syncManager.getGlobalState().pendingSync == PendingSync.FULL_USER);
      if (!userInitiated) {
        syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
            .setPendingSync(PendingSync.FULL_BACKGROUND));
      }
    }
    boolean oneByOne = DotsSyncUris.isOneByOne(syncUri);
    boolean skipLibrary = DotsSyncUris.isSkipLibrary(syncUri);
    List<String> orderedLibraryAppIds = DotsSyncUris.getPrimaryAppIds(syncUri);
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new FullSync(this, oneByOne, skipLibrary, orderedLibraryAppIds),
        intent, startId);
    scheduleSync(sync, true);
  }

  private void scheduleCancel(Intent intent, int startId, Uri syncUri) {
    // If it's a user-initiated cancel request, we should clear the pending sync list.
    boolean userInitiated = DotsSyncUris.isUserInitiated(syncUri);
    if (userInitiated) {
      LOGD.v("Cancelling pending syncs");
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.NONE));
    }

    // Generate a base node so that it can be scheduled behind the prior request.  That way we
    // only finish when the last node is resolved.
    SyncNodeProcessor sync = new SyncNodeProcessor(
        getPriority(syncUri),
        new BaseSyncNode(),
        intent, startId);
    scheduleSync(sync, false);

    // Cancel the queue AFTER scheduling series of sync nodes to let running sync node to transition
    // its state to PENDING_CANCEL.
    queue.cancel();
  }

  /**
   * Returns the priority value associated with the {@code Uri}.
   */
  private Priority getPriority(Uri uri) {
    // MEDIUM_PRIORITY maps to MEDIUM and HIGH_PRIORITY to HIGH. Every other value, including
    // missing ones, maps to LOW.
    Priority priority = Priority.LOW;
    switch (DotsSyncUris.getPriority(uri)) {
      case DotsSyncUris.MEDIUM_PRIORITY:
        priority = Priority.MEDIUM;
        break;
      case DotsSyncUris.HIGH_PRIORITY:
        priority = Priority.HIGH;
        break;
      default:
        // Anything else is low priority.
    }
    return priority;
  }

  private void scheduleSync(SyncNodeProcessor processor, boolean cancelChildren) {
    if (cancelChildren) {
      queue.cancel();
    }

    // Offline requests are never queued. The processor is resolved with RESULT_OFFLINE right away.
    if (!connectivityManager.isConnected()) {
      processor.cancel(RESULT_OFFLINE);

      // Consume immediately so that we keep looping and handle pending intents.
      onProcessorFinished();
    } else {
      queue.enqueue(processor);
    }
  }

  /**
   * Called once per finished or cancelled processor, including offline cancellations. The service
   * therefore stays alive for at least TTL after the most recent one. Once onDestroy has shut the
   * executor down, nothing more is scheduled.
   */
  private void onProcessorFinished() {
    // Make sure the executor is running the shutdown task.
    if (!executor.isShutdown()) {
      executor.schedule(new ShutdownRequest(), TTL, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Every finished processor schedules its own ShutdownRequest, and the executor queue also holds
   * delayed tasks. So an earlier request sees a later one still waiting and does nothing. Only the
   * last request, TTL after the last finish with no sync requests queued, can stop the service,
   * and only if the processor queue is also finished.
   */
  private void handleShutdownRequest() {
    boolean scheduleAnotherCall = !executor.getQueue().isEmpty();
    if (!scheduleAnotherCall && queue.isFinished()) {
      LOGD.d("handleShutdownRequet(): shutting down");
      stopSelf();
    }
  }

  private class SyncRequest implements Runnable {

    private final int startId;
    private final Intent intent;

    public SyncRequest(int startId, Intent intent) {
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

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private final IBinder binder = new MyBinder();

  /**
   * Gives in-process clients a direct reference to the running service.
   */
  public class MyBinder extends Binder {
    public DotsSyncService getService() {
      return DotsSyncService.this;
    }
  }
}
