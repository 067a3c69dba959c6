package com.google.apps.dots.android.app.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.protos.dots.DotsShared;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Public methods for sync-related notifications.
 */
public class Notifications {
  /**
   * Sync-driven notifications use SINGLE_NOTIFICATION_ID and push-driven ones use
   * C2DM_NOTIFICATION_ID. Each new post with the same id replaces the one shown, and
   * clearNotification cancels both.
   */
  private static int SINGLE_NOTIFICATION_ID = 0;
  private static int C2DM_NOTIFICATION_ID = 2;
  /**
   * Each PendingIntent gets a new request code, so FLAG_UPDATE_CURRENT never rewrites the intent
   * of one still pending.
   */
  private static AtomicInteger requestCode = new AtomicInteger(0);

  /**
   * Static set of issues we're tracking
   */
  private static final Set<String> issuesNotifying = new HashSet<String>();

  /**
   * Returns whether the user wants notifications
   */
  public static boolean notificationsEnabled() {
    return LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED ==
        DotsDepend.getInstance(LocalPreferences.class).getNotificationMode();
  }

  /**
   * Returns true if there is a bool config resource that controls whether a new issue notification
   * should be triggered from a push message.
   */
  private static boolean c2dmNewIssueNotificationEnabled(Context context) {
    return context.getResources().getBoolean(R.bool.enable_c2dm_new_app_notification);
  }

  /**
   * Gets the most recent application in an appFamily.
   *
   * @param appFamilyId the app Family we're getting the most recent app for
   * @return the most recent app, if it exists, else null
   */
  public static DotsShared.ApplicationSummary getNotifiableAppInFamily(String appFamilyId) {
    // Returns null when the family is not cached or has fewer than two children. Uncached apps and
    // apps with publication date 0 are skipped. On a tie the first listed wins, e.g. dates 100,
    // 300, 300 pick the first 300.
    DotsShared.AppFamilySummary appFamilySummary =
        AppFamilySummaryCache.getSingleton().get(appFamilyId);
    if (appFamilySummary == null) {
      return null;
    }

    List<String> appIds = appFamilySummary.getChildIdList();
    if (appIds.size() <= 1) {
      return null;
    }

    DotsShared.ApplicationSummary maxAppSummary = null;
    for (String appId : appIds) {
      DotsShared.ApplicationSummary appSummary = ApplicationSummaryCache.getSingleton().get(appId);
      if (appSummary == null || appSummary.getPublicationDate() == 0) {
        continue;
      }

      if (maxAppSummary == null
          || appSummary.getPublicationDate() > maxAppSummary.getPublicationDate()) {
        maxAppSummary = appSummary;
      }
    }
    return maxAppSummary;
  }

  /**
   * Determines for sure if an application is eligible for a sync notification.
   */
  public static boolean isNotifiableAppInFamily(String appId) {
    // True only for the newest dated issue of a cached family with at least two apps. False when
    // the app itself is not cached.
    DotsShared.ApplicationSummary appSummary = ApplicationSummaryCache.getSingleton().get(appId);
    if (appSummary != null) {
      DotsShared.ApplicationSummary maxAppSummary =
          getNotifiableAppInFamily(appSummary.getAppFamilyId());
      return maxAppSummary != null && appId.equals(maxAppSummary.getAppId());
    }
    return false;
  }

  /**
   * Create a notification for an application that's ready for download, unless new issue
   * notifications are configured to come from push messages instead.
   */
  public static synchronized void notifyAppReadyForDownload(Context context, String appId) {
    // Don't notify if the config says new issue notifications are triggered by push messages.
    if (!c2dmNewIssueNotificationEnabled(context)) {
      // Checked before notifyAppReady adds appId: any other issue already tracked switches to the
      // multi-issue carousel intent and title.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        notifyAppReady(context,
            appId,
            Navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloadable_notification_title);
      } else {
        notifyAppReady(context,
            appId,
            Navigator.makeMagazinesHomeCarouselIntent(context, appId, false),
            R.string.new_magazine_downloadable_notification);
      }

    }
  }

  /**
   * @see {@link #notifyAppReadyForDownload}.
   */
  public static synchronized void notifyAppReadyForReading(Context context, String appId) {
    // Don't notify if the config says new issue notifications are triggered by push messages.
    if (!c2dmNewIssueNotificationEnabled(context)) {
      // Same rule as notifyAppReadyForDownload: any other tracked issue switches to the
      // multi-issue carousel intent.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        notifyAppReady(context,
            appId,
            Navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloaded_notification_title);
      } else {
        notifyAppReady(context, appId,
            Navigator.getTocIntent(context, appId, true),
            R.string.new_magazine_downloaded_notification);
      }
    }
  }

  private static void notifyAppReady(Context context, String appId, Intent intent,
      int messageFormatResourceId) {
    Notification notification;
    PendingIntent toc = PendingIntent.getActivity(context, requestCode.incrementAndGet(), intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    // appId is added before choosing the layout, so size > 1 means at least one other issue is
    // tracked.
    issuesNotifying.add(appId);
    if (issuesNotifying.size() > 1) {
      notification = constructMultiNotification(context, toc, messageFormatResourceId);
    } else {
      notification = constructSingleNotification(context,
          toc,
          appId,
          messageFormatResourceId);
    }
    // A single notification is null when the app or family summary is not cached. Nothing is
    // posted then, but appId stays tracked.
    if (notification != null) {
      NotificationManager nm = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(SINGLE_NOTIFICATION_ID, notification);
    }
  }

  private static Notification constructSingleNotification(Context context,
      PendingIntent tocPendingIntent, String appId, int messageFormatResourceId) {
    Notification notification = null;
    DotsShared.ApplicationSummary appSummary = ApplicationSummaryCache.getSingleton().get(appId);
    if (appSummary != null) {
      DotsShared.AppFamilySummary appFamilySummary = AppFamilySummaryCache.getSingleton().get(
          appSummary.getAppFamilyId());
      if (appFamilySummary == null) {
        return null;
      }
      String contentText = context.getResources().getString(
          messageFormatResourceId, appSummary.getTitle());
      notification = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.magazines_notification)
          .setContentIntent(tocPendingIntent)
          .setContentTitle(appFamilySummary.getName())
          .setContentText(contentText)
          .setAutoCancel(true)
          .getNotification();
    }
    return notification;
  }

  private static Notification constructMultiNotification(Context context,
      PendingIntent homeCarouselPendingIntent, int messageFormatResourceId) {
    // The format argument is the tracked issue count, e.g. three tracked issues format the title
    // with 3.
    String contentTitle = context.getResources().getString(
        messageFormatResourceId, issuesNotifying.size());
    Notification notification = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.magazines_notification)
        .setContentIntent(homeCarouselPendingIntent)
        .setContentTitle(contentTitle)
        .setContentText(
            context.getResources().getString(R.string.new_multi_magazine_notification_content))
        .setAutoCancel(true)
        .getNotification();
    return notification;
  }

  /**
   * Create a notification for a new issue that's ready for download triggered by a push message.
   */
  public static synchronized void displayNewIssueNotification(Context context,
      String currentAppId, String appTitle, String attachmentId, String appfamilyId) {
    // Push path: runs only when the config enables push notifications, and ignores an app already
    // tracked.
    if (c2dmNewIssueNotificationEnabled(context) && !issuesNotifying.contains(currentAppId)) {
      issuesNotifying.add(currentAppId);
      Notification notification;
      PendingIntent toc = PendingIntent.getActivity(
          context, requestCode.incrementAndGet(),
          Navigator.makeMagazinesHomeCarouselIntent(context, currentAppId, true),
          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      // Size 1 means this is the only tracked issue, so the single-issue text is used.
      if (issuesNotifying.size() == 1) {

        DotsShared.AppFamilySummary appFamilySummary =
            AppFamilySummaryCache.getSingleton().get(appfamilyId);
        if (appFamilySummary == null) {
          // Returns without posting if the family is not cached; currentAppId stays tracked.
          return;
        }

        String contentText = context.getResources().getString(
            R.string.new_magazine_downloadable_notification, appTitle);
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(toc)
            .setContentTitle(appFamilySummary.getName())
            .setContentText(contentText)
            .setAutoCancel(true)
            .getNotification();
      } else {
        String contentText = context.getResources().getString(
            R.string.new_multi_magazine_downloadable_notification_title, issuesNotifying.size());
        String contentTitle =
            context.getResources().getString(R.string.new_multi_magazine_notification_content);
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(toc)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setAutoCancel(true)
            .getNotification();
      }
      NotificationManager nm = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(C2DM_NOTIFICATION_ID, notification);
    }
  }

  /**
   * Clear all Magazine newsstand and new issue notifications
   */
  public static synchronized void clearNotification(Context context) {
    NotificationManager nm = (NotificationManager) context.
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels both notifications and empties the set, so the next notification starts as a single
    // one again.
    nm.cancel(SINGLE_NOTIFICATION_ID);
    nm.cancel(C2DM_NOTIFICATION_ID);
    issuesNotifying.clear();
  }
}
