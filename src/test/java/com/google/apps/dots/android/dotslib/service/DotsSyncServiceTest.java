/*
 * Runs two tests against the server's data for a device account. The first launches the app and
 * lets the full sync run. For each subscribed family it reads the edition row, waits for the
 * edition icon's attachment, and collects the edition's post titles from the provider. The second
 * sets downloads to unmetered only, asks for one edition's content sync, and expects the service
 * to answer its ResultReceiver with RESULT_CANCELLED.
 */
package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences.ContentDownloadMode;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The full sync that the start flow asks DotsSyncService for, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class DotsSyncServiceTest {

  @Test
  public void fullSyncFillsLibraryEditionsPostsAndAttachments() {
    Device device = new Device().withAccount("fullsync@example.com");
    ContentResolver resolver = device.launch().getContentResolver();

    List<String> families =
        TestCurrentsApplication.server().account("fullsync@example.com").subscriptions();
    // The account is subscribed to two families in the server's data, whose editions hold seven
    // posts between them, the harbor story among them.
    assertEquals(2, families.size());
    List<String> titles = new ArrayList<String>();
    for (String family : families) {
      // There is one edition row per family; its app id and icon attachment id are read, and the
      // cursor is closed before the wait.
      Cursor edition = resolver.query(DotsContentUris.editions(),
          new String[] {Columns.APP_ID_COLUMN.name, Columns.APP_ICON_ID_COLUMN.name},
          Columns.APP_FAMILY_ID_COLUMN.name + " = ?", new String[] {family}, null);
      assertTrue(family, edition.moveToFirst());
      String appId = edition.getString(0);
      String iconId = edition.getString(1);
      edition.close();
      // The icon attachment may arrive after the rows are written, so the test polls the
      // attachment store.
      Screen.waitUntil(device, "the edition icon",
          () -> DotsDepend.attachmentStore().hasAttachment(appId, iconId));
      // Posts belong to an edition by app id, so the titles are gathered edition by edition.
      Cursor posts = resolver.query(DotsContentUris.posts(),
          new String[] {Columns.POST_TITLE_COLUMN.name}, Columns.APP_ID_COLUMN.name + " = ?",
          new String[] {appId}, null);
      while (posts.moveToNext()) {
        titles.add(posts.getString(0));
      }
      posts.close();
    }
    assertEquals(7, titles.size());
    assertTrue(titles.contains("Harbor reopens after storm repairs"));
  }

  @Test
  public void editionSyncRefusedOnAMeteredNetworkAnswersItsReceiver() {
    Device device = new Device().withAccount("metered@example.com");
    device.launch();
    // Takes the app id of the first edition row, in whatever order the provider returns the rows.
    Cursor edition = device.top().getContentResolver().query(DotsContentUris.editions(),
        new String[] {Columns.APP_ID_COLUMN.name}, null, null, null);
    assertTrue(edition.moveToFirst());
    String appId = edition.getString(0);
    edition.close();
    // Downloads only on Wi-Fi, while the device is on its mobile network.
    DotsDepend.prefs().setContentDownloadMode(ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY);
    // The result starts at 0, and the wait below ends at the first non-zero code.
    final AtomicInteger result = new AtomicInteger();
    // A ResultReceiver with a null handler runs onReceiveResult on the thread that sends the
    // result.
    DotsDepend.syncUtil().requestEditionContentSync(appId, false, new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        result.set(resultCode);
      }
    });
    Screen.waitUntil(device, "sync result", () -> result.get() != 0);
    assertEquals(DotsSyncService.RESULT_CANCELLED, result.get());
  }
}
