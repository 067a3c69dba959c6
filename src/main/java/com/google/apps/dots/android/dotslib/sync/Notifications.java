/*
 * Shows status-bar notifications when magazine issues become available, and folds several issues
 * into one summary notification. A boolean resource chooses one of two paths. When it is false,
 * notifyAppReadyForDownload and notifyAppReadyForReading go through notifyAppReady and post under
 * SINGLE_NOTIFICATION_ID. When it is true, displayNewIssueNotification posts under
 * C2DM_NOTIFICATION_ID. Both paths record the announced app ids in the shared issuesNotifying set
 * and switch to the multi-issue text once it holds more than one id. clearNotification cancels
 * both notifications and empties the set, so the next issue is announced on its own again.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.protos.dots.DotsShared;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Notifications {
  private static final int SINGLE_NOTIFICATION_ID = 0;
  private static final int C2DM_NOTIFICATION_ID = 2;
  /**
   * Gives each PendingIntent a fresh request code, so a new notification's intent is not matched
   * to one created for an earlier notification.
   */
  private static AtomicInteger requestCode = new AtomicInteger(0);
  /**
   * Ids of the issues covered by the notification on screen. Its size drives the single/multi
   * choice and the count in the multi text. It is a plain HashSet, guarded only by the class lock
   * that the synchronized methods take.
   */
  private static final Set<String> issuesNotifying = new HashSet<String>();

  public static boolean notificationsEnabled() {
    return LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED == DotsDepend.prefs().getNotificationMode();
  }

  /**
   * Picks the notification path: true enables displayNewIssueNotification, false enables the
   * download and reading paths.
   */
  private static boolean c2dmNewIssueNotificationEnabled(Context context) {
    return context.getResources().getBoolean(R.bool.enable_c2dm_new_app_notification);
  }

  /**
   * Return the most recent ApplicationSummary in an AppFamilySummary, iff the AppFamilySummary has
   * multiple issues and they have a publication date that is in the past.
   */
  public static DotsShared.ApplicationSummary getNotifiableAppInFamily(String appFamilyId) {
    DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(appFamilyId);
    if (appFamilySummary != null) {
      List<String> appIds = appFamilySummary.getChildIdList();
      // Families with zero or one child never yield a notifiable issue, and neither does a missing
      // family summary.
      if (appIds.size() > 1) {
        long nowTime = System.currentTimeMillis();
        DotsShared.ApplicationSummary result = null;
        for (String appId : appIds) {
          DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
          if (appSummary != null) {
            long publicationTime = appSummary.getPublicationDate();
            // A date of 0 counts as unset and future dates are skipped. Example: children A (date
            // 0), B (past, 100), C (past, 200) and D (future) give C. Uncached children are
            // ignored, so the result is null if no cached child qualifies.
            if (publicationTime == 0 || publicationTime >= nowTime) {
              continue;
            }
            if (result == null || publicationTime > result.getPublicationDate()) {
              result = appSummary;
            }
          }
        }
        return result;
      }
    }
    return null;
  }

  /**
   * Return true iff appId is the most recently published issue of its app family.
   */
  public static boolean isNotifiableAppInFamily(String appId) {
    DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    if (appSummary != null) {
      DotsShared.ApplicationSummary notifiableAppSummary = getNotifiableAppInFamily(appSummary.getAppFamilyId());
      // This is false when the app summary is not cached, or when getNotifiableAppInFamily returns
      // null because the family is missing, too small or has no past-dated issue.
      return notifiableAppSummary != null && appId.equals(notifiableAppSummary.getAppId());
    }
    return false;
  }

  public synchronized static void notifyAppReadyForDownload(Context context, Navigator navigator,
      String appId) {
    if (!c2dmNewIssueNotificationEnabled(context)) {
      // This is checked before notifyAppReady adds appId, so a set holding another id means an
      // issue was already being announced.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloadable_notification_title);
      } else {
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, appId, false),
            R.string.new_magazine_downloadable_notification);
      }
    }
  }

  public synchronized static void notifyAppReadyForReading(Context context, Navigator navigator,
      String appId) {
    if (!c2dmNewIssueNotificationEnabled(context)) {
      // Example: with the set {X} and appId Y, the test is 1 > 0, so the multi text is used. With
      // the set {Y} and appId Y, the test is 1 > 1, which is false, so Y is announced alone again.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        // If we already have some magazines waiting to be read, display a revised
        // notification showing them all.
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloaded_notification_title);
      } else {
        // Display the @string/new_magazine_downloaded_notification notification
        Intent intent = DotsDepend.navigator().getTocIntent(context, appId, true);
        notifyAppReady(context, appId, intent, R.string.new_magazine_downloaded_notification);
      }
    }
  }

  private static void notifyAppReady(Context context, String appId, Intent intent,
      int messageFormatResourceId) {
    // FLAG_ONE_SHOT lets the intent be sent once. FLAG_UPDATE_CURRENT replaces the extras of any
    // matching pending intent.
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode.incrementAndGet(),
        intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    // The id is added before the size check. The first issue therefore gives size 1 and a single
    // notification, and a repeated id does not raise the count.
    issuesNotifying.add(appId);
    Notification notification;
    if (issuesNotifying.size() > 1) {
      notification = constructMultiNotification(context, contentIntent, messageFormatResourceId);
    } else {
      notification = constructSingleNotification(context, contentIntent, appId,
          messageFormatResourceId);
    }
    // Can be null if the app or app family summary isn't cached.
    if (notification != null) {
      // Fire the notification
      NotificationManager mNotificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      // Download and reading notifications share one id, so each call replaces the notification on
      // screen rather than stacking a new one.
      mNotificationManager.notify(SINGLE_NOTIFICATION_ID, notification);
    }
  }

  // Notify a single issue is available
  private static Notification constructSingleNotification(Context context,
      final PendingIntent contentIntent, String appId, int messageFormatResourceId) {
    // Returns null unless both the app summary and its family summary are cached. The title is the
    // family name, and the text is the format resource filled with the issue title.
    DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    Notification notification = null;
    if (appSummary != null) {
      DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(
          appSummary.getAppFamilyId());
      if (appFamilySummary != null) {
        String text = context.getResources().getString(messageFormatResourceId, appSummary.getTitle());

        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(contentIntent)
            .setContentTitle(appFamilySummary.getName())
            .setContentText(text)
            .setAutoCancel(true)
            .getNotification();
      }
    }
    return notification;
  }

  // Notify multiple issues are available.
  private static Notification constructMultiNotification(Context context,
      final PendingIntent contentIntent, int messageFormatResourceId) {
    // The number filled in is the size of issuesNotifying, for example 3 after three distinct
    // issues.
    String text = context.getResources().getString(messageFormatResourceId,
        issuesNotifying.size());
    String title = context.getResources().getString(R.string.new_multi_magazine_notification_content);
    return new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.magazines_notification)
        .setContentIntent(contentIntent)
        .setContentTitle(text)
        .setContentText(title)
        .setAutoCancel(true)
        .getNotification();
  }

  public synchronized static void displayNewIssueNotification(Context context, Navigator navigator,
      String appId, String title, String attachmentId, String appFamilyId) {
    // An id already in the set is ignored entirely, so repeated pushes for the same issue neither
    // notify again nor raise the count.
    if (c2dmNewIssueNotificationEnabled(context) && !issuesNotifying.contains(appId)) {
      issuesNotifying.add(appId);
      PendingIntent contentIntent = PendingIntent.getActivity(context,
          requestCode.incrementAndGet(),
          navigator.makeMagazinesHomeCarouselIntent(context, appId, true),
          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification;
      if (issuesNotifying.size() == 1) {
        // A single issue needs the family name for its title. If that summary is not cached,
        // nothing is posted.
        DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(appFamilyId);
        if (appFamilySummary == null) {
          return;
        }
        String text = context.getResources().getString(R.string.new_magazine_downloadable_notification, title);
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(contentIntent)
            .setContentTitle(appFamilySummary.getName())
            .setContentText(text)
            .setAutoCancel(true)
            .getNotification();
      } else {
        String text = context.getResources().getString(
            R.string.new_multi_magazine_downloadable_notification_title, issuesNotifying.size());
        String titleText = context.getResources().getString(R.string.new_multi_magazine_notification_content);
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(contentIntent)
            .setContentTitle(titleText)
            .setContentText(text)
            .setAutoCancel(true)
            .getNotification();
      }
      // Fire the notification
      NotificationManager mNotificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      // This path uses its own id, separate from SINGLE_NOTIFICATION_ID, so it only replaces
      // earlier notifications from this same path.
      mNotificationManager.notify(C2DM_NOTIFICATION_ID /* id */, notification);
    }
  }

  public synchronized static void clearNotification(Context context) {
    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(SINGLE_NOTIFICATION_ID);
    notificationManager.cancel(C2DM_NOTIFICATION_ID /* id */);
    // Emptying the set makes the next notification a single-issue one again.
    issuesNotifying.clear();
  }
}
