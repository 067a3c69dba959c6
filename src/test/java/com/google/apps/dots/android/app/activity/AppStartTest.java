package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would: the launcher intent, a Google account on the device, the
 * first sync against the content server stand-in, then home. With -Dscreenshot=FILE it writes a
 * picture of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

  @Test
  public void launcherSignsInSyncsAndShowsHome() throws Exception {
    Device device = new Device().withAccount("reader@example.com");
    Activity top = device.launch();

    String screenshot = System.getProperty("screenshot");
    if (screenshot != null) {
      device.screenshot(screenshot);
    }
    assertEquals(CurrentsHomeActivity.class, top.getClass());
    List<String> subscribed = new ArrayList<String>();
    Cursor cursor = top.getContentResolver().query(DotsContentUris.subscriptions(),
        new String[] {Columns.APP_FAMILY_ID_COLUMN.toString()}, null, null,
        Columns.POSITION_COLUMN.toString());
    while (cursor.moveToNext()) {
      subscribed.add(cursor.getString(0));
    }
    cursor.close();
    assertEquals(TestCurrentsApplication.server().account("reader@example.com").subscriptions(),
        subscribed);
  }
}
