/*
 * Builds the analytics objects the app uses. It returns the shared GA v2 service manager with
 * periodic dispatch turned off, and the GA v2 instance for the application. It also returns the v1
 * tracker, labelled with the app's name and version name, whose session is started on a background
 * queue.
 */
package com.google.apps.dots.android.app.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ResourceResolver;

public class AnalyticsModule {
  public GAServiceManager provideServiceManagerV2(final Application androidApp) {
    GAServiceManager sm = GAServiceManager.getInstance();
    // In the GA v2 library a negative dispatch period disables automatic periodic dispatch.
    sm.setDispatchPeriod(-1);
    return sm;
  }

  public GoogleAnalytics provideTrackerV2(final Application androidApp) {
    return GoogleAnalytics.getInstance(androidApp);
  }

  public GoogleAnalyticsTracker provideTracker(final Application androidApp,
      final AndroidUtil util) {
    final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
    String productName = androidApp.getResources().getString(ResourceResolver.getAppName(androidApp));
    // Kept as the reported version when the package lookup below fails.
    String productResourceVersion = "unknown";
    PackageManager pm = androidApp.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(androidApp.getPackageName(), 0);
      productResourceVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("CurrentsAnalytics", "Couldn't get info for package " + androidApp.getPackageName());
    }
    tracker.setProductVersion(productName, productResourceVersion);
    // startNewSession runs later on the DATABASE_WRITE queue, so the tracker is returned before
    // its session has started.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      public void doInBackground() {
        tracker.startNewSession(util.getSystemAnalyticsId(), androidApp);
      }
    }.execute();
    return tracker;
  }
}
