/*
 * Builds sync request URIs, adds flags and a priority to them, and starts DotsSyncService with an
 * intent for each. Every request goes through requestSync(Uri, int, ResultReceiver), which does
 * nothing when preferences hold no account. Library, edition, full, cleanup and cancel requests go
 * at high priority, and analytics, preferred sections and saved posts at low priority.
 * cancelSyncNow blocks on its receiver's monitor until the service sends a result or the timeout
 * passes. startBasicInitialSync starts a library sync whose success notifies Magazines content
 * listeners.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Utility class for common request sync operations.
 */
public final class SyncUtil {
  /**
   * The application context keeps the stored reference independent of the lifetime of the context
   * passed in.
   */
  private final Context appContext;
  private final LocalPreferences prefs;

  public SyncUtil(Context context, LocalPreferences prefs) {
    appContext = context.getApplicationContext();
    this.prefs = prefs;
  }

  public void requestSync(Uri syncUri, int priority) {
    requestSync(syncUri, priority, null);
  }

  public void requestSync(Uri syncUri, int priority, ResultReceiver receiver) {
    Account account = prefs.getAccount();
    // Without an account the request is dropped and the receiver is never called, so cancelSyncNow
    // then waits its full timeout.
    if (account != null) {
      // The priority is carried inside the URI handed to the service.
      Uri uri = DotsSyncUris.setPriority(syncUri, priority);
      Intent intent = DotsSyncService.createIntent(appContext, uri, receiver);
      appContext.startService(intent);
    }
  }

  /**
   * Requests a full sync, optionally with a result receiver.
   */
  public void requestFullSync(boolean userInitiated, boolean skipLibrarySync,
      List<String> optPrimaryAppIds, ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.fullSyncUri();
    if (userInitiated) {
      // Each mark returns a new Uri and the marks stack; user-initiated plus skip-library gives a
      // full-sync URI carrying both.
      syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
    }
    if (skipLibrarySync) {
      syncUri = DotsSyncUris.markSkipLibrary(syncUri);
    }
    if (DotsDepend.isMagazines()) {
      // Do a one-by-one sync on Magazines.
      syncUri = DotsSyncUris.markOneByOne(syncUri);
    }
    if (optPrimaryAppIds != null) {
      syncUri = DotsSyncUris.setPrimaryAppIds(syncUri, optPrimaryAppIds);
    }
    // Full, edition, library, cleanup and cancel requests use HIGH_PRIORITY; analytics, preferred
    // sections and saved posts use LOW_PRIORITY.
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  public void requestFullSync(boolean userInitiated, ResultReceiver resultReceiver) {
    requestFullSync(userInitiated, false, null, resultReceiver);
  }

  public void requestEditionContentSync(String appId, boolean includeRequiredImages, ResultReceiver
      resultReceiver) {
    // A null or fake app id throws IllegalStateException with the id as its message.
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId), appId);
    Uri syncUri = DotsSyncUris.editionContentSyncUri(appId);
    if (includeRequiredImages) {
      syncUri = DotsSyncUris.markIncludeRequiredImages(syncUri);
    }
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  public void requestEditionImageSync(String appId, ResultReceiver resultReceiver) {
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId), appId);
    Uri syncUri = DotsSyncUris.editionImagesSyncUri(appId);
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  public void requestLibrarySync(ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.librarySyncUri();
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  public void requestAnalyticsSync() {
    Uri syncUri = DotsSyncUris.analyticsSyncUri();
    requestSync(syncUri, DotsSyncUris.LOW_PRIORITY, null);
  }


  public void requestPreferredSectionsSync() {
    Uri syncUri = DotsSyncUris.preferredSectionSyncUri();
    requestSync(syncUri, DotsSyncUris.LOW_PRIORITY, null);
  }

  public void requestSavedPostsSync() {
    Uri syncUri = DotsSyncUris.savedPostSyncUri();
    requestSync(syncUri, DotsSyncUris.LOW_PRIORITY, null);
  }

  public void requestCleanupSync() {
    Uri syncUri = DotsSyncUris.cleanupSyncUri();
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, null);
  }

  public void cancelSync(boolean userInitiated, ResultReceiver resultReceiver) {
    Uri syncUri = DotsSyncUris.cancelSyncUri();
    if (userInitiated) {
      syncUri = DotsSyncUris.markAsUserInitiated(syncUri);
    }
    requestSync(syncUri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  public void cancelSyncNow(boolean userInitiated) {
    // Waits at most 2000 ms.
    cancelSyncNow(userInitiated, 2000);
  }

  /**
   * Requests cancelling sync and waits for a max of timeoutMs for it to complete.
   */
  public void cancelSyncNow(boolean userInitiated, int timeoutMs) {
    // With no Handler, onReceiveResult runs on the thread that delivers the result, not the
    // waiting one, so it can wake the waiter.
    ResultReceiver receiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Locks the receiver itself, the same monitor the caller waits on.
        synchronized (this) {
          notify();
        }
      }
    };
    // Taking the monitor before sending the request means a fast result blocks in onReceiveResult
    // until wait releases the lock, so its notify cannot be lost.
    synchronized (receiver) {
      cancelSync(userInitiated, receiver);
      try {
        // Returns on the first result, on timeout, or on an interrupt that is swallowed; the
        // result code is ignored.
        receiver.wait(timeoutMs);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Only RESULT_SUCCESS acts, and only on Magazines, where it signals that user content changed.
   */
  public void startBasicInitialSync() {
    ResultReceiver receiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
          case DotsSyncService.RESULT_SUCCESS:
            if (DotsDepend.isMagazines()) {
              MagazinesUserContentService.notifyContentChanged(appContext);
            }
            break;
        }
      }
    };
    // This initial sync is a library sync only.
    requestLibrarySync(receiver);
  }
}
