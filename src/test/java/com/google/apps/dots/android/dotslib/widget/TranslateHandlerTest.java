/*
 * Walks the translation round trip through the UI. The test finds Tech Review from the sidebar and
 * confirms the translate item's dialog to get English. It waits until the cached design carries
 * translation code "en" and the item offers German. It then does the same from a post in the
 * reader and waits for an empty code. Both helpers poll the top activity's options menu, because
 * the item's title and enabled state change while the app works in the background.
 */
package com.google.apps.dots.android.dotslib.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.protos.dots.DotsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tech Review, a German edition, is offered in the device's English at home, translated after the
 * sync, and shown in German again when its original language is picked in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateHandlerTest {

  @Test
  public void translateMenuTranslatesTheEditionAndBack() {
    Device device = new Device().withAccount("translate@example.com");
    Activity home = Screen.openSidebar(device);
    Screen.tapRow(home, "SCIENCE & TECH");
    Screen.waitFor(device, "Tech Review");
    Screen.tapRow(home, "Tech Review");
    Screen.waitFor(device, "Five quiet keyboards tested");
    // Read while home shows the edition; both waits look up the design cache by this id.
    String appId = ((DotsActivity) home).getCurrentAppId();

    translate(device, "English", "Translate this edition from German to English?");
    waitForTranslation(device, appId, "en", "German");

    // Opening a post puts the reader on top, and the helpers act on the top activity, so the
    // second translation is driven from the reader's menu.
    Screen.tap(home, "Five quiet keyboards tested");
    device.runUntilQuiet(10_000);
    Screen.showingPost(device);
    translate(device, "German",
        "This edition is shown in English. Show it in its original language, German?");
    // The original language is stored as an empty translation code, so "" is what the wait looks
    // for.
    waitForTranslation(device, appId, "", "English");
  }

  /** Picks the top activity's translate item, offered as {@code title}, and confirms. */
  private static void translate(Device device, String title, String message) {
    DotsActivity activity = (DotsActivity) device.top();
    // All conditions are checked together, since the item can be visible before it is enabled or
    // retitled.
    Screen.waitUntil(device, "the translate item as " + title, () -> {
      MenuItem item = activity.getOptionsMenu().findItem(R.id.menu_translate);
      return item.isVisible() && item.isEnabled() && title.equals(item.getTitle().toString());
    });
    // As a tap on the item does: its click listener first.
    activity.getOptionsMenu().performIdentifierAction(R.id.menu_translate, 0);
    // The dialog the item just opened is the latest one, and its message names the direction being
    // asked for.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** Waits for the stored edition in {@code code} and its item offering {@code next}. */
  private static void waitForTranslation(Device device, String appId, String code, String next) {
    DotsActivity activity = (DotsActivity) device.top();
    Screen.waitUntil(device, "the edition in \"" + code + "\"", () -> {
      DotsShared.ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
      MenuItem item = activity.getOptionsMenu().findItem(R.id.menu_translate);
      // design is null until the edition's design is cached, so it is tested before use.
      return design != null && code.equals(design.getApplication().getTranslationCode())
          && item.isEnabled() && next.equals(item.getTitle().toString());
    });
  }
}
