/*
 * Builds the whole tree of a full sync in the constructor: a content phase (library, edition
 * content, analytics upload, saved posts, cleanup, checkpoint and optional images), an image
 * phase, and a node that clears the pending-sync flag. A user-started sync resumes its progress
 * from the last recorded phase and per-mille, and leaves out phase 1 when it last stopped while
 * syncing images. Edition ids come from a custom SQL query whose order depends on the product,
 * with primary ids moved to the front; the list is kept in appIds so content and image nodes share
 * it. newAppIds gathers editions on their first sync so onFinish can post ready-to-read
 * notifications.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.ContentUtil;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.service.MagazinesUserContentService;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * Overall node that does a full sync from the server.
 */
public class FullSync extends BaseSyncNode {
  private final Context context;
  private final HttpClient client;
  private final AttachmentStore attachStore;
  private final BlobStore blobStore;
  private final LocalPreferences prefs;
  /**
   * Filled only by SyncEditionContentOneByOne; the blast path adds nothing, so it produces no
   * ready notifications.
   */
  private final Set<String> newAppIds;
  private final SyncManager syncManager;
  private final List<String> primaryAppIds;
  private final boolean isMagazines;
  private final boolean isUserInitiated;
  private final boolean isContentDownloadAllowed;
  /**
   * Null until a content node or SyncEditionImages loads it; SyncAllEditionContent and
   * SyncEditionContentOneByOne always reload it, while SyncEditionImages loads it only if it is
   * still null.
   */
  private List<String> appIds;

  public FullSync(Context context, HttpClient client, DotsUris uris,
      AttachmentStore attachStore, BlobStore blobStore, LocalPreferences prefs,
      boolean oneEditionAtATime, boolean skipLibrary, List<String> primaryAppIds) {
    this.context = context;
    this.client = client;
    this.attachStore = attachStore;
    this.blobStore = blobStore;
    this.primaryAppIds = primaryAppIds == null ? new ArrayList<String>() : primaryAppIds;
    syncManager = DotsDepend.getInstance(SyncManager.class);
    this.prefs = prefs;
    newAppIds = Sets.newHashSet();
    isMagazines = AndroidUtil.isMagazinesFromContext(context);
    isContentDownloadAllowed = DotsDepend.getInstance(DotsConnectivityManager.class)
        .isContentDownloadAllowed();
    // Read once at construction from the global pending-sync state.
    isUserInitiated =
        syncManager.getGlobalState().pendingSync == SyncManager.PendingSync.FULL_USER;

    boolean includeSync1 = true;
    int syncProgressPerMille = 0;
    if (isUserInitiated) {
      SyncManager.SyncPhase lastUserSyncProgressPhase = syncManager.getLastUserSyncProgressPhase();
      // For example, a last phase of SYNCING_USER_IMAGES at 600 drops phase 1 and starts phase 2
      // at 600, while SYNCING_USER_CONTENT at 400 starts phase 1 at 400. Any other phase leaves 0
      // and keeps phase 1.
      switch (lastUserSyncProgressPhase) {
        case SYNCING_USER_CONTENT:
          syncProgressPerMille = syncManager.getLastUserSyncProgressPermille();
          break;
        case SYNCING_USER_IMAGES:
          syncProgressPerMille = syncManager.getLastUserSyncProgressPermille();
          includeSync1 = false;
          break;
      }
    }

    if (includeSync1) {
      addChild(new SyncPhase1(syncProgressPerMille, oneEditionAtATime, skipLibrary));
      // Don't report any sync progress for phase2 if we're currently in phase1.
      syncProgressPerMille = 0;
    }
    addChild(new SyncPhase2(syncProgressPerMille));
    // Added last, after both phases.
    addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
  }

  public static String getOrderedEditionSyncQuery(Context context) {
    // Magazines sort by the most recent of the sync, visit and availability times; otherwise
    // editions are ordered by summary type and subscription position.
    String orderByClause;
    // Editions lacking a subscription still appear because of the outer join, with a null
    // subscription position.
    String historicalOrderByClause = "editions." + Columns.APP_SUMMARY_TYPE_COLUMN
        + " ASC, subscriptions." + Columns.POSITION_COLUMN + " ASC";
    if (AndroidUtil.isMagazinesFromContext(context)) {
      orderByClause = "magazines_sort DESC";
    } else {
      orderByClause = historicalOrderByClause;
    }
    // magazines_sort is selected in both cases but sorts rows only for magazines.
    String query = "SELECT editions." + Columns.APP_ID_COLUMN + ", "

        + "editions." + Columns.ARCHIVE_MODE_COLUMN + ", "

        // Latest timestamp from the editions table as 'magazines_sort'
        + "MAX(" + "editions" + "." + Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN + ", editions."
        + Columns.LAST_USER_VISITED_TIME_COLUMN + ", editions."
        + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN
        + ") AS magazines_sort" +

        " FROM " + "editions" + " LEFT OUTER JOIN " + "subscriptions" + " ON "
        + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN + " = " + "editions" + "."
        + Columns.APP_FAMILY_ID_COLUMN + " ORDER BY " + orderByClause;

    return query;
  }

  private List<String> getEditionSyncAppIds() {
    ContentResolver resolver = context.getContentResolver();
    String query = getOrderedEditionSyncQuery(context);
    Uri customSqlUri = DatabaseConstants.Sql.createCustomSqlUri(query);
    Cursor cursor = resolver.query(customSqlUri, null, null, null, null);

    // The cursor's row count only sizes the lists; ids keeps the query's order.
    List<String> ids = Lists.newArrayListWithCapacity(cursor.getCount());
    int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    while (cursor.moveToNext()) {
      String id = cursor.getString(appIdIndex);
      ids.add(id);
    }

    // Move any explicitly prioritized appIds to the front of the list, preserving the previous
    // order for any remaining elements.
    List<String> sortedIds = Lists.newArrayListWithCapacity(cursor.getCount());
    // Closed once the count has been used for the second list's capacity.
    cursor.close();
    // For example, query order [a, b, c, d] with primary ids [c, x, a] gives [c, a, b, d]; x is
    // skipped because the query did not return it.
    for (String appId : primaryAppIds) {
      if (ids.contains(appId)) {
        sortedIds.add(appId);
        ids.remove(appId);
      }
    }
    sortedIds.addAll(ids);

    return sortedIds;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Cleared at the start so the flag reflects only this sync; maybeNotifyUserContentService
    // reads it later.
    syncManager.setHasNewContent(false);
    return super.syncSelf();
  }

  private boolean shouldDownloadContent(String appId) {
    // The edition's stored archive mode decides whether its content is fetched at all.
    DatabaseConstants.ArchiveMode archiveMode = DatabaseConstants.ArchiveMode.valueOf(
        ContentUtil.queryInt(context, appId, DatabaseConstants.Editions.CONTENT_URI,
            Columns.ARCHIVE_MODE_COLUMN.name));
    return archiveMode.shouldDownload();
  }

  @Override
  protected void onFinish() {
    // Also called from onCancel, so content synced before a cancel is still announced.
    maybeNotifyUserContentService();
    super.onFinish();

    // If this is the first sync for a newly subscribed app, we may post a notification.
    boolean firstSyncComplete = isMagazines
        && prefs.getInitialArchiveMode() == DatabaseConstants.ArchiveMode.DOWNLOAD
        && Notifications.notificationsEnabled() && !DotsApplication.isVisible();
    // Posting requires all four: magazines, an initial archive mode of DOWNLOAD, notifications
    // enabled, and the app not visible.
    if (firstSyncComplete) {
      for (String appId : newAppIds) {
        if (Notifications.isNotifiableAppInFamily(appId)) {
          Notifications.notifyAppReadyForReading(context, appId);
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
      MagazinesUserContentService.notifyContentChanged(context);
    }
  }

  private class SyncPhase1 extends BaseSyncNode {
    public SyncPhase1(int syncProgressPerMille, boolean oneEditionAtATime, boolean skipLibrary) {
      String statusText = context.getString(R.string.syncing_all_editions);
      enableStatusUpdates(statusText, isUserInitiated ? SyncManager.SyncPhase.SYNCING_USER_CONTENT
          : SyncManager.SyncPhase.SYNCING_BACKGROUND, true, null);
      // The dummy child's weight is the resumed per-mille and the real work gets the rest, so
      // resuming at 400 splits the phase 400 to 600 and the bar starts at the recorded point.
      addChild(syncProgressPerMille, new BaseSyncNode()); // Dummy node to emit initial status
      addChild(1000 - syncProgressPerMille, new SyncPhase1Wrapped(oneEditionAtATime, skipLibrary));
    }
  }

  private class SyncPhase1Wrapped extends BaseSyncNode {
    public SyncPhase1Wrapped(boolean oneEditionAtATime, boolean skipLibrary) {
      if (!skipLibrary) {
        addChild(new LibrarySync(context, client, attachStore, blobStore, prefs));
      }
      if (oneEditionAtATime) {
        // The float weights are relative shares of this phase's progress: edition content and
        // images get 10 each and cleanup gets 4.
        addChild(10.0F, new SyncEditionContentOneByOne());
      } else {
        addChild(10.0F, new SyncAllEditionContent());
      }
      addChild(new BaseSyncNode() {
        @Override
        protected SyncNode syncSelf() throws SyncException {
          // Now that we've synced all relevant content, maybe send a notification to
          // MagazinesUserContentService.
          maybeNotifyUserContentService();
          return super.syncSelf();
        }
      });
      addChild(new UploadAnalyticsEventsSync(context, client, prefs));
      addChild(new SavedPostsSync(context, client));
      addChild(4.0F, new CleanUpSync(context, attachStore, blobStore, null));
      addChild(new CheckpointNode(context));

      // Phase 1 image sync runs with isPhase2 false and only when content downloads are allowed.
      if (isContentDownloadAllowed) {
        addChild(10.0F, new SyncEditionImages(false));
      }
    }
  }

  private class SyncPhase2 extends BaseSyncNode {
    public SyncPhase2(int syncProgressPerMille) {
      // When downloads are not allowed, phase 2 gets no children and no status updates, so it does
      // nothing.
      if (isContentDownloadAllowed) {
        String statusText = context.getString(R.string.syncing_images);
        enableStatusUpdates(statusText, isUserInitiated ? SyncManager.SyncPhase.SYNCING_USER_IMAGES
            : SyncManager.SyncPhase.SYNCING_BACKGROUND, true, null);
        // Start phase 2 progress at no less than 10 per mille.
        if (syncProgressPerMille < 10) {
          syncProgressPerMille = 10;
        }
        // Same split as phase 1: for example, a resumed 0 is raised to 10, giving weights 10 and
        // 990.
        addChild(syncProgressPerMille, new BaseSyncNode());
        addChild(1000 - syncProgressPerMille, new SyncEditionImages(true));
      }
    }
  }

  private class SyncAllEditionContent extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Ensure we have enough room to handle all editions which should be downloaded.
      addChild(new CheckBlobstoreSpaceNode(context, attachStore, blobStore, prefs,
          EditionContentSync.getBlobstoreCapacity(context), true));
      appIds = getEditionSyncAppIds();
      DotsSync.SyncRequestHeader.Builder requestHeader = SyncNodes.makeRequestHeader(context);
      // Builds one batched request with a snapshot request for each edition whose archive mode
      // allows download; unlike the one-by-one path it does not check connectivity or metered
      // permission.
      for (String appId : appIds) {
        if (shouldDownloadContent(appId)) {
          DotsSync.SyncRequestHeader.EditionSnapshotRequest snapshotRequest =
              SyncNodes.makeEditionSnapshotRequest(context, appId);
          DotsSync.SyncRequestHeader.ApiRequest.Builder apiRequest =
              DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
                  .setEditionSnapshotRequest(snapshotRequest);
          requestHeader.addApiRequest(apiRequest);
        }
      }
      // buildPartial skips the protobuf check for required fields.
      addChild(new BlastSyncNode(requestHeader.buildPartial(), context, client,
          attachStore, blobStore));
      return super.syncSelf();
    }
  }

  private class SyncEditionContentOneByOne extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Get the ordered list of app ids.
      appIds = getEditionSyncAppIds();
      for (String appId : appIds) {
        SyncManager.AppSyncState syncState = syncManager.getAppSyncState(appId);
        // An edition is synced when downloads are allowed in general or it permits metered
        // download, and its archive mode says to download.
        if ((isContentDownloadAllowed || syncState.allowMeteredDownload)
            && shouldDownloadContent(appId)) {
          addChild(new EditionContentSync(context, client, attachStore, blobStore, prefs,
              appId, true));
          // Editions never marked as synced once are remembered so onFinish can notify about them.
          boolean isFirstSync = !syncState.isAppSyncedOnce;
          if (isFirstSync) {
            newAppIds.add(appId);
          }
        }
      }
      return super.syncSelf();
    }
  }

  private class SyncEditionImages extends BaseSyncNode {
    private final boolean isPhase2;

    public SyncEditionImages(boolean isPhase2) {
      this.isPhase2 = isPhase2;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Reuses the id list a content node already loaded in this sync; a resumed sync that skipped
      // phase 1 loads it here.
      if (appIds == null) {
        appIds = getEditionSyncAppIds();
      }
      // Phase 1 image sync always proceeds; phase 2 proceeds only for magazines or when background
      // sync is allowed.
      boolean phase2Allowed = !isPhase2 || isMagazines
          || DotsDepend.getInstance(DotsConnectivityManager.class).isBackgroundSyncAllowed();
      if (!phase2Allowed) {
        return super.syncSelf();
      }
      addChild(new BlastAttachmentSync(context, client, attachStore, blobStore, appIds, isPhase2));
      return super.syncSelf();
    }
  }
}
