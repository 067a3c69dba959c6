package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sync everything that needs to be synced.
 */
public class FullSync extends BaseSyncNode {

  private Context context;
  private SyncManager syncManager;
  private boolean isContentDownloadAllowed;
  private boolean isMagazines;
  private boolean isUserInitiated;
  private List<String> primaryAppIds;
  /**
   * IDs of the apps that will be synced by the full sync, in priority order.  Primary app IDs get
   * top priority.
   */
  private List<String> appIds;
  /**
   * The IDs of the apps that have not been synced yet.
   */
  private Set<String> newAppIds;

  /**
   * Table names used in the raw SQL below; they must match the provider's schema.
   */
  private static final String EDITIONS = "editions";
  private static final String SUBSCRIPTIONS = "subscriptions";
  private static final String SORT_ATTRIBUTE = EDITIONS + "." + Columns.APP_SUMMARY_TYPE_COLUMN + " ASC, "
      + SUBSCRIPTIONS + "." + Columns.POSITION_COLUMN + " ASC";
  private static final String MAGAZINES = "magazines_sort";
  /**
   * Multi-argument MAX is the scalar maximum across the three time columns, so magazines sort by
   * their latest activity, newest first.
   */
  private static final String MAGAZINES_SORT_ATTRIBUTE = MAGAZINES + " DESC";

  public static String getOrderedEditionSyncQuery(Context context) {
    String orderBy = DotsDepend.isMagazines() ? MAGAZINES_SORT_ATTRIBUTE : SORT_ATTRIBUTE;
    String sql = "SELECT" +
        " " + EDITIONS + "." + Columns.APP_ID_COLUMN +
        ", " + EDITIONS + "." + Columns.ARCHIVE_MODE_COLUMN +
        ", MAX(" + EDITIONS + "." + Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN +
        ", " + EDITIONS + "." + Columns.LAST_USER_VISITED_TIME_COLUMN +
        ", " + EDITIONS + "." + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN + ")" +
        " AS " + MAGAZINES +
        " FROM " + EDITIONS +
        " LEFT OUTER JOIN " + SUBSCRIPTIONS + " ON " +
        SUBSCRIPTIONS + "." + Columns.APP_FAMILY_ID_COLUMN + " = " + EDITIONS + "." + Columns.APP_FAMILY_ID_COLUMN +
        " ORDER BY " + orderBy;
    return sql;
  }

  public FullSync(
      Context context, boolean oneEditionAtATime, boolean skipLibrarySync, List<String> primaryAppIds) {
    this.context = context;
    // A null list becomes empty so getEditionSyncAppIds can iterate it.
    this.primaryAppIds = primaryAppIds != null ? primaryAppIds : new ArrayList<String>();
    this.syncManager = DotsDepend.syncManager();
    newAppIds = Sets.newHashSet();
    isMagazines = DotsDepend.isMagazines();
    isContentDownloadAllowed = DotsDepend.connectivityManager().isContentDownloadAllowed();
    // Only a pending FULL_USER sync counts as user-initiated, and only then is earlier progress
    // resumed.
    isUserInitiated = syncManager.getGlobalState().pendingSync == SyncManager.PendingSync.FULL_USER;
    boolean doPhase1 = true;
    int syncPhase1PercentComplete = 0;
    // If we're resuming from an interrupted sync, check the recorded state.
    if (isUserInitiated) {
      SyncManager.SyncPhase lastPhase = syncManager.getLastUserSyncProgressPhase();
      switch (lastPhase) {
        case SYNCING_USER_IMAGES:
          // We've already done phase1. Skip it and just do phase2.
          doPhase1 = false;
          // This progress is per mille; the phase weights below add up to 1000.
          syncPhase1PercentComplete = syncManager.getLastUserSyncProgressPermille();
          break;
        case SYNCING_USER_CONTENT:
          // We were interrupted in the middle of phase1, so jump back in.
          syncPhase1PercentComplete = syncManager.getLastUserSyncProgressPermille();
          break;
        default:
          break;
      }
    }
    if (doPhase1) {
      addChild(new SyncPhase1(syncPhase1PercentComplete, oneEditionAtATime, skipLibrarySync));
      // Progress resumed inside phase 1 must not carry over, so phase 2 starts from its minimum.
      syncPhase1PercentComplete = 0;
    }
    addChild(new SyncPhase2(syncPhase1PercentComplete));
    // Runs last, so the pending sync is cleared only after both phases are done.
    addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
  }

  private List<String> getEditionSyncAppIds() {
    ContentResolver contentResolver = context.getContentResolver();
    String query = getOrderedEditionSyncQuery(context);
    Uri customUri = DatabaseConstants.Sql.createCustomSqlUri(query);
    Cursor cursor = contentResolver.query(customUri, null, null, null, null);
    List<String> orderedIds = Lists.newArrayListWithCapacity(cursor.getCount());
    int idColumn = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    while (cursor.moveToNext()) {
      String appId = cursor.getString(idColumn);
      orderedIds.add(appId);
    }
    List<String> finalList = Lists.newArrayListWithCapacity(cursor.getCount());
    cursor.close();
    // Primary IDs move to the front in the given order; ones not in the table are dropped, and a
    // repeated ID is added once. Example: table order [a, b, c] with primary [c, x] gives [c, a,
    // b].
    for (String appId : primaryAppIds) {
      if (orderedIds.contains(appId)) {
        finalList.add(appId);
        orderedIds.remove(appId);
      }
    }
    finalList.addAll(orderedIds);
    return finalList;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Cleared at the start so getHasNewContent later reflects only this run.
    syncManager.setHasNewContent(false);
    return super.syncSelf();
  }

  /**
   * Checks the app's archive mode to decide if its content should be downloaded.
   */
  private boolean shouldDownloadContent(String appId){
    DatabaseConstants.ArchiveMode archiveMode = DatabaseConstants.ArchiveMode.valueOf(ContentUtil
        .queryInt(context, appId, DatabaseConstants.Editions.contentUri(), Columns.ARCHIVE_MODE_COLUMN.name));
    return archiveMode.shouldDownload();
  }

  @Override
  protected void onFinish() {
    // Runs before super.onFinish and also on cancel, so new content is reported either way.
    maybeNotifyUserContentService();
    super.onFinish();
    // newAppIds is filled only by the one-by-one content path, so a single-request content sync
    // never sends these notifications.
    if (isMagazines && DotsDepend.prefs().getInitialArchiveMode() == DatabaseConstants.ArchiveMode.DOWNLOAD &&
        Notifications.notificationsEnabled()  && !DotsApplication.isVisible()) {
      for (String appId : newAppIds) {
        if (Notifications.isNotifiableAppInFamily(appId)) {
          Notifications.notifyAppReadyForReading(context, DotsDepend.navigator(), appId);
        }
      }
    }
  }

  @Override
  protected void onCancel() {
    maybeNotifyUserContentService();
  }

  private void maybeNotifyUserContentService() {
    if (isMagazines && syncManager.getHasNewContent()) {
      // Even if cancelled, we know we've got new content. Notify the service that its cursor
      // needs updating.
      MagazinesUserContentService.notifyContentChanged(context);
    }
  }

  /**
   * Sub-node that syncs edition attachments.
   */
  private class SyncEditionImages extends BaseSyncNode {

    private final boolean isPhase2;

    public SyncEditionImages(boolean isPhase2) {
      this.isPhase2 = isPhase2;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Already set when a content node ran in this sync; a resumed phase-2-only run computes it
      // here.
      if (appIds == null) {
        appIds = getEditionSyncAppIds();
      }
      // In phase 2, only download for magazines or when background sync is allowed.
      if (!isPhase2 || isMagazines || DotsDepend.connectivityManager().isBackgroundSyncAllowed()) {
        addChild(new BlastAttachmentSync(context, appIds, isPhase2));
      }
      return super.syncSelf();
    }
  }


  /**
   * Sub-node that syncs edition content one by one. The edition order is computed just before
   * starting.
   *
   * Only editions whose archive mode allows downloading are synced.
   */
  private class SyncEditionContentOneByOne extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Recomputed here rather than in the constructor, so editions added by the library sync
      // earlier in the phase are included.
      appIds = getEditionSyncAppIds();
      for (String appId : appIds) {
        SyncManager.AppSyncState syncState = syncManager.getAppSyncState(appId);
        // Content download must be allowed now, or metered download allowed for this app, and the
        // archive mode must allow downloading.
        if ((isContentDownloadAllowed || syncState.allowMeteredDownload) && shouldDownloadContent(appId)) {
          addChild(new EditionContentSync(context, appId, true));
          // Read before this edition's sync runs, so an edition counts as new if it had never
          // completed a sync.
          boolean isNewApp = !syncState.isAppSyncedOnce;
          if (isNewApp) {
            newAppIds.add(appId);
          }
        }
      }
      return super.syncSelf();
    }
  }

  /**
   * Sub-node that syncs content of all user's editions in a single request.
   */
  private class SyncAllEditionContent extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // The space check is queued ahead of the blast request.
      addChild(new CheckBlobstoreSpaceNode(context,
          EditionContentSync.getBlobstoreCapacity(context), true));
      appIds = getEditionSyncAppIds();
      DotsSync.SyncRequestHeader.Builder rbuilder = SyncNodes.makeRequestHeader();
      for (String appId : appIds) {
        if (shouldDownloadContent(appId)) {
          DotsSync.SyncRequestHeader.EditionSnapshotRequest esr = SyncNodes.makeEditionSnapshotRequest(context, appId);
          rbuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSnapshotRequest(esr));
        }
        // Post read state is only requested outside of magazines.
        if (!DotsDepend.isMagazines()) {
          rbuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
              .setPostReadStateRequest(SyncNodes.makePostReadStateRequestForApp(appId)));
        }
      }
      // buildPartial does not throw on unset required fields.
      addChild(new BlastSyncNode(rbuilder.buildPartial(), context));
      return super.syncSelf();
    }
  }

  /**
   * The first sync phase: syncs the library and edition content.
   * If {@code oneEditionAtATime} is specified, fetches content for each Edition before proceeding to the next. Otherwise,
   * fetches content in a single heterogeneous sync.
   */
  private class SyncPhase1 extends BaseSyncNode {
    public SyncPhase1(int syncPhase1PercentComplete, boolean oneEdition, boolean skipLibrarySync) {
      enableStatusUpdates(
          context.getString(R.string.syncing_all_editions),
          isUserInitiated ? SyncManager.SyncPhase.SYNCING_USER_CONTENT : SyncManager.SyncPhase.SYNCING_BACKGROUND,
          true,
          null);
      // An empty child weighted with the progress already made, so status resumes there. Example:
      // 400 done gives weights 400 and 600.
      addChild(syncPhase1PercentComplete, new BaseSyncNode());
      addChild(1000 - syncPhase1PercentComplete, new SyncPhase1Wrapped(oneEdition, skipLibrarySync));
    }
  }

  private class SyncPhase1Wrapped extends BaseSyncNode {
    public SyncPhase1Wrapped(boolean oneEditionAtATime, boolean skipLibrarySync) {
      if (!skipLibrarySync) {
        addChild(new LibrarySync(context));
      }
      if (oneEditionAtATime) {
        // The weight 10 is relative to the default weight of the other children.
        addChild(10f, new SyncEditionContentOneByOne());
      } else {
        addChild(10f, new SyncAllEditionContent());
      }
      // Tells the user content service about new content as soon as the content sync ends, before
      // uploads, cleanup and images.
      addChild(new BaseSyncNode() {
        @Override
        protected SyncNode syncSelf() throws SyncException {
          maybeNotifyUserContentService();
          return super.syncSelf();
        }
      });
      addChild(new UploadAnalyticsEventsSync(context));
      if (!DotsDepend.isMagazines()) {
        addChild(new SavedPostsSync(context));
        addChild(new UpsertPostReadStateSync(context));
      }
      addChild(4f, new CleanUpSync(context, null /* all appIds */));
      addChild(new CheckpointNode(context));
      if (isContentDownloadAllowed) {
        addChild(10f, new SyncEditionImages(false));
      }
    }
  }

  /**
   * A node that syncs attachments for all apps.
   */
  private class SyncPhase2 extends BaseSyncNode {
    public SyncPhase2(int syncPhase2PercentComplete) {
      if (isContentDownloadAllowed) {
        enableStatusUpdates(
            context.getString(R.string.syncing_images),
            isUserInitiated ? SyncManager.SyncPhase.SYNCING_USER_IMAGES : SyncManager.SyncPhase.SYNCING_BACKGROUND,
            true,
            null);
        // The placeholder gets at least 10 per mille. Example: 0 becomes weights 10 and 990.
        if (syncPhase2PercentComplete < 10) {
          syncPhase2PercentComplete = 10;
        }
        addChild(syncPhase2PercentComplete, new BaseSyncNode());
        addChild(1000 - syncPhase2PercentComplete, new SyncEditionImages(true));
      }
    }
  }
}
