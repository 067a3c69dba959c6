/*
 * Signs in the first of two accounts, unsubscribes it from Tech Review and waits until the server
 * shows that, then switches to the second account in Settings. sidebarWithTechReview runs after
 * each sign-in, so both accounts must reach a home screen whose SCIENCE & TECH category lists Tech
 * Review. Last, the test checks that prefs hold the second account's name.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.dotslib.DotsDepend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking another account in Settings signs in as it and shows its editions at home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSwitchTest {

  /** Waits for home, once the account picked is signed in, and shows Tech Review in its sidebar. */
  private static Activity sidebarWithTechReview(Device device) {
    // Waits on the top activity's type rather than on a text, since other screens come before home
    // once an account is picked.
    Screen.waitUntil(device, "home", () -> device.top() instanceof CurrentsHomeActivity);
    Screen.tapMenuItem(device.top(), android.R.id.home);
    // waitFor returns the activity showing the category, and the category's row is tapped on that
    // activity.
    Screen.tapRow(Screen.waitFor(device, "SCIENCE & TECH"), "SCIENCE & TECH");
    return Screen.waitFor(device, "Tech Review");
  }

  @Test
  public void switchingAccountFromSettingsReachesHomeWithTheOtherAccountsEditions()
      throws Exception {
    Device device = new Device().withAccount("first@example.com").withAccount("second@example.com");
    // With two accounts on the device, launch shows an account list, and tapping a row signs that
    // account in.
    Screen.tapRow(device.launch(), "first@example.com");
    // The first account leaves Tech Review, so only the second one follows it.
    Activity home = sidebarWithTechReview(device);
    Screen.tapRow(home, "Tech Review");
    Screen.waitFor(device, "Five quiet keyboards tested");
    Screen.tapMenuItem(home, R.id.menu_unsubscribe);
    // Confirms the unsubscribe dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits on the server rather than the screen, until the first account has exactly one
    // subscription left, so the unsubscribe has arrived there before the switch.
    Screen.waitUntil(device, "the first account's library", () -> TestCurrentsApplication.server()
        .account("first@example.com").subscriptions().size() == 1);
    // Home leaves the category that has no edition left.
    Screen.waitFor(device, "News");

    Screen.tapMenuItem(home, R.id.menu_settings);
    // Settings shows the signed-in account, and its Account row opens the list where the second
    // account is picked.
    Screen.tapRow(Screen.waitFor(device, "first@example.com"), "Account");
    Screen.tapRow(Screen.waitFor(device, "second@example.com"), "second@example.com");
    sidebarWithTechReview(device);
    device.screenshot("target/account-switch.png");

    assertEquals("second@example.com", DotsDepend.prefs().getAccount().name);
  }
}
