/*
 * Binds the system sync framework to one lazily built SyncAdapter. That adapter runs the app's
 * full sync for the selected account and blocks until the sync reports back or five minutes pass.
 * It skips the work when background sync is not allowed or when the framework's account is not the
 * selected one.
 */
package com.google.apps.dots.android.dotslib.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;

import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SyncService extends Service {
  private static final Logd LOGD = Logd.get(SyncService.class);
  private SyncAdapter syncAdapter;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return getSyncAdapter().getSyncAdapterBinder();
  }

  /**
   * Built on first bind and reused afterwards, so repeated binds return the same adapter binder.
   */
  private SyncAdapter getSyncAdapter() {
    if (syncAdapter == null) {
      syncAdapter = new SyncAdapter(this);
    }
    return syncAdapter;
  }

  /**
   * Performs the magazines sync on behalf of the Android system.
   */
  class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(Context context) {
      super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
        ContentProviderClient provider, SyncResult syncResult) {
      DotsConnectivityManager connectivityManager = DotsDepend.connectivityManager();
      if (!connectivityManager.isBackgroundSyncAllowed()) {
        LOGD.i("Ignoring background sync, network conditions don't allow.");
        return;
      }
      LocalPreferences prefs = DotsDepend.prefs();
      if (prefs.getNeedsSync()) {
        // Ensures an account.
        DotsDepend.authHelper().maybeSelectSingleAccountSynchronous();
      }
      // Comes after the possible selection step so a freshly chosen account can match; a sync for
      // any other account returns at once.
      if (prefs.getAccount() == null || !account.equals(prefs.getAccount())) {
        return;
      }
      LOGD.ii("Starting background sync (%tT)", Calendar.getInstance());
      // Starts with no permits, so the wait below blocks until the receiver releases one; every
      // result code, success or not, releases it.
      final Semaphore waitSema = new Semaphore(0);
      // With a null handler, ResultReceiver delivers the result on the thread that sends it.
      DotsDepend.syncUtil().requestFullSync(false, new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
          switch (code) {
            case DotsSyncService.RESULT_SUCCESS:
              LOGD.i("background sync succeeded");
              break;
            case DotsSyncService.RESULT_CANCELLED:
              LOGD.i("background sync cancelled");
              break;
            default:
              LOGD.w("background sync error (%d)", code);
              break;
          }
          waitSema.release();
        }
      });
      try {
        // The framework treats the return of onPerformSync as the end of the sync, so it waits
        // here. After 300 seconds the failed tryAcquire result is ignored and the method returns
        // anyway.
        waitSema.tryAcquire(300, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LOGD.w("sync service interrupted");
      }
      LOGD.ii("sync service finished (%tT)", Calendar.getInstance());
    }
  }
}
