package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    Account account = new Account("reader@example.com", "com.google");
    AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    shadowOf(accountManager).addAccount(account);
    accountManager.setAuthToken(account, "print", "reader@example.com");

    Device device = new Device();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), CurrentsStartActivity.class.getName());
    Activity top = device.start(launch);

    String screenshot = System.getProperty("screenshot");
    if (screenshot != null) {
      device.screenshot(screenshot);
    }
    assertEquals(CurrentsHomeActivity.class, top.getClass());
  }
}
