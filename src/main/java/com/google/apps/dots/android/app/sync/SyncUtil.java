/*
 * Builds a sync URI for each kind of sync, marks it with flags and a priority, and hands it to
 * DotsSyncService as a started-service intent. Every request funnels through requestSync, which
 * drops it when no account is stored. When a ResultReceiver is given, results come back through
 * it: cancelSyncNow uses one to block its caller until the cancel reports back, and
 * startBasicInitialSync uses one to react to the library sync result.
 */
package com.google.apps.dots.android.app.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.service.DotsSyncService;
import com.google.apps.dots.android.app.service.MagazinesUserContentService;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Helper methods for requesting sync, Outside of {@link DotsSyncService}. These are safe to call from
 * the main thread (except for {@link #cancelSyncNow(boolean)}, which hangs for up to 2 seconds).
 */
public final class SyncUtil {
  private final Context context;
  private final LocalPreferences prefs;
  
  public SyncUtil(Context context, LocalPreferences prefs) {
    // Only the application context is kept, so an activity passed in is not retained.
    this.context = context.getApplicationContext();
    this.prefs = prefs;
  }

  public void requestSync(Uri syncUri, int priority) {
    requestSync(syncUri, priority, null);
  }

  public void requestSync(Uri syncUri, int priority, ResultReceiver receiver) {
    Account account = prefs.getAccount();
    // Without a stored account the request is dropped silently and the receiver is never called.
    if (account == null) {
      return;
    }
    // The priority is written into the URI itself before the intent is built.
    syncUri = DotsSyncUris.setPriority(syncUri, priority);
    Intent intent = DotsSyncService.createIntent(context, syncUri, receiver);
    context.startService(intent);
  }

  /**
   * Starts from the full sync URI and adds each requested flag in turn; primaryAppIds is skipped
   * when null.
   */
  public void requestFullSync(boolean userInitiated, boolean skipLibrarySync,
      List<String> primaryAppIds,
      ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.FULL_SYNC_URI;
    if (userInitiated) {
      syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
    }
    if (skipLibrarySync) {
      syncUri = DotsSyncUris.markSkipLibrary(syncUri);
    }
    // One-by-one mode is added whenever AndroidUtil.isMagazinesFromContext reports true,
    // regardless of the caller's arguments.
    if (AndroidUtil.isMagazinesFromContext(context)) {
      syncUri = DotsSyncUris.markOneByOne(syncUri);
    }
    if (primaryAppIds != null) {
      // Pass the given app IDs along as primary.
      syncUri = DotsSyncUris.setPrimaryAppIds(syncUri, primaryAppIds);
    }
    requestSync(syncUri, 3, resultReceiver);
  }

  public void requestFullSync(boolean userInitiated, ResultReceiver resultReceiver) {
    requestFullSync(userInitiated, false, null, resultReceiver);
  }
  
  public void requestEditionContentSync(String appId, boolean markAsRequired,
      ResultReceiver resultReceiver) {
    // Throws IllegalStateException for a null or fake app ID before any request is built.
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId));
    Uri syncUri = DotsSyncUris.editionContentSyncUri(appId);
    if (markAsRequired) {
      syncUri = DotsSyncUris.markIncludeRequiredImages(syncUri);
    }
    requestSync(syncUri, 3, resultReceiver);
  }

  public void requestEditionImageSync(String appId, ResultReceiver resultReceiver) {
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId));
    Uri syncUri = DotsSyncUris.editionImagesSyncUri(appId);
    requestSync(syncUri, 3, resultReceiver);
  }

  public void requestLibrarySync(ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.LIBRARY_SYNC_URI;
    requestSync(syncUri, 3, resultReceiver);
  }

  public void requestAnalyticsSync() {
    Uri syncUri = DotsSyncUris.ANALYTICS_SYNC_URI;
    requestSync(syncUri, 1, null);
  }

  public void requestPreferredSectionsSync() {
    Uri syncUri = DotsSyncUris.PREFERRED_SECTIONS_SYNC_URI;
    requestSync(syncUri, 1, null);
  }

  public void requestSavedPostsSync() {
    Uri syncUri = DotsSyncUris.SAVED_POSTS_SYNC_URI;
    requestSync(syncUri, 1, null);
  }

  public void requestCleanupSync() {
    Uri syncUri = DotsSyncUris.CLEANUP_SYNC_URI;
    requestSync(syncUri, 3, null);
  }

  public void cancelSync(boolean userInitiated, ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.CANCEL_SYNC_URI;
    if (userInitiated) {
      syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
    }
    requestSync(syncUri, 3, resultReceiver);
  }
  
  /**
   * Blocks the calling thread for up to 2000 ms.
   */
  public void cancelSyncNow(boolean userInitiated) {
    cancelSyncNow(userInitiated, 2000);
  }
  
  /**
   * Cancel the DotsSyncService, blocking until it's complete or timeoutMs has passed.
   */
  public void cancelSyncNow(boolean userInitiated, int timeoutMs) {
    // Run with a ResultReceiver to unblock when finished.
    ResultReceiver resultReceiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Synchronizing on the receiver itself, the same monitor the waiting thread holds, lets
        // notify() wake it.
        synchronized (this) {
          this.notify();
        }
      }
    };
    // The monitor is taken before the cancel request goes out, so a fast result blocks in
    // onReceiveResult until wait() releases the monitor and cannot be missed.
    synchronized (resultReceiver) {
      cancelSync(userInitiated, resultReceiver);
      try {
        // Returns after timeoutMs even if no result arrives.
        resultReceiver.wait(timeoutMs);
      } catch (InterruptedException e) {
        // Abandon the wait.
      }
    }
  }

  /**
   * Requests a library sync and, for magazines, notifies of changed user content once it succeeds.
   */
  public void startBasicInitialSync() {
    ResultReceiver resultReceiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only result code 1 triggers the content-changed notification, and only when
        // isMagazinesFromContext is true; every code ends in the same return.
        switch (resultCode) {
          case 1:
            if (AndroidUtil.isMagazinesFromContext(context)) {
              MagazinesUserContentService.notifyContentChanged(context);
            }
            /* !!! FALL-THROUGH !!! */
          default:
            return;
        }
      }
    };
    // The request goes through the instance DotsDepend supplies for SyncUtil, not necessarily this
    // object.
    DotsDepend.getInstance(SyncUtil.class).requestLibrarySync(resultReceiver);
  }
}
