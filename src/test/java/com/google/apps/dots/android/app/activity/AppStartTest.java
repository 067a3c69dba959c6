/*
 * A single Robolectric test with native graphics. A Device with one account launches the app,
 * optionally saves a screenshot to the path in the screenshot system property, then checks that
 * home is on top and that the subscriptions on screen equal those the test server holds for the
 * account.
 */
package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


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

    // The screenshot is taken before the asserts, so a failing run still leaves one.
    String screenshot = System.getProperty("screenshot");
    if (screenshot != null) {
      device.screenshot(screenshot);
    }
    assertEquals(CurrentsHomeActivity.class, top.getClass());
    assertEquals(TestCurrentsApplication.server().account("reader@example.com").subscriptions(),
        Screen.subscriptions());
  }
}
