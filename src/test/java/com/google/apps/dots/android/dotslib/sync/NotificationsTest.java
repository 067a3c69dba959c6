/*
 * Posts the ready-for-download notification for the first synced edition, then the ready-to-read
 * one. It checks that the notification the shadow holds under id 0 carries the ready-to-read text
 * built from the edition's cached title.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification that tells the user a synced issue is ready. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  @Test
  public void issueReadyToDownloadAndThenToReadKeepsItsOwnNotification() {
    Activity home = new Device().withAccount("notified@example.com").launch();
    // Takes the app id of the first edition that the launch stored; if none is stored, moveToFirst
    // returns false and the assertion fails.
    Cursor edition = home.getContentResolver().query(DotsContentUris.editions(),
        new String[] {Columns.APP_ID_COLUMN.name}, null, null, null);
    assertTrue(edition.moveToFirst());
    String appId = edition.getString(0);
    edition.close();

    // The ready-to-read call comes last, so the text checked must be the one it set rather than
    // the download message.
    Notifications.notifyAppReadyForDownload(home, DotsDepend.navigator(), appId);
    Notifications.notifyAppReadyForReading(home, DotsDepend.navigator(), appId);
    Notification notification = shadowOf((NotificationManager)
        home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    assertEquals(DotsDepend.appSummaryCache().get(appId).getTitle() + " is ready to read",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }
}
