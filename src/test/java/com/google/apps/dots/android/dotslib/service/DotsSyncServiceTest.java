package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The full sync that the start flow asks DotsSyncService for, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class DotsSyncServiceTest {

  @Test
  public void fullSyncFillsLibraryEditionsPostsAndAttachments() {
    Device device = new Device().withAccount("fullsync@example.com");
    ContentResolver resolver = device.launch().getContentResolver();

    List<String> families =
        TestCurrentsApplication.server().account("fullsync@example.com").subscriptions();
    assertEquals(2, families.size());
    List<String> titles = new ArrayList<String>();
    for (String family : families) {
      Cursor edition = resolver.query(DotsContentUris.editions(),
          new String[] {Columns.APP_ID_COLUMN.name, Columns.APP_ICON_ID_COLUMN.name},
          Columns.APP_FAMILY_ID_COLUMN.name + " = ?", new String[] {family}, null);
      assertTrue(family, edition.moveToFirst());
      String appId = edition.getString(0);
      String iconId = edition.getString(1);
      edition.close();
      Screen.waitUntil(device, "the edition icon",
          () -> DotsDepend.attachmentStore().hasAttachment(appId, iconId));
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
}
