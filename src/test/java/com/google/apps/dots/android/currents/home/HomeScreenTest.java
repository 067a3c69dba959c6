/*
 * Drives the home screen through the Device and Screen helpers, each test starting from its own
 * device and account, so no test depends on another's state. The first two tests open the sidebar,
 * pick an edition and check its posts, then tap a post tile and check which post the edition
 * screen shows; openDailyCourier is the setup they share. The third test reads the action bar
 * title's text color and the bar's color resource, turns both into relative luminance through
 * luminance and channel, and checks the contrast ratio between them.
 */
package com.google.apps.dots.android.currents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * Home as the user reaches it: the sidebar lists the editions synced from the content server
 * stand-in, an edition picked there shows its posts as tiles, a tile opens the post, and the
 * action bar's title can be read on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

  /** Opens the sidebar with the action bar's home button and picks the Daily Courier edition. */
  private static Activity openDailyCourier(Device device) {
    Activity home = Screen.openSidebar(device);
    Screen.tapRow(home, "Daily Courier");
    // Returns only once the edition's first post title is on screen, so the caller can tap its
    // tile straight away.
    Screen.waitFor(device, "Harbor reopens after storm repairs");
    return home;
  }

  @Test
  public void sidebarListsTheSyncedEditionsAndOpensOneOnItsPosts() {
    Device device = new Device().withAccount("sidebar@example.com");
    Activity home = Screen.openSidebar(device);
    List<String> sidebar = Screen.texts(home);
    // The list itself is the failure message, so a miss prints everything the sidebar showed;
    // category headers appear in capitals next to plain edition names.
    assertTrue(sidebar.toString(),
        sidebar.containsAll(Arrays.asList("NEWS", "Daily Courier", "SCIENCE & TECH")));

    Screen.tapRow(home, "Daily Courier");
    Screen.waitFor(device, "Harbor reopens after storm repairs");
    List<String> page = Screen.texts(home);
    assertTrue(page.toString(), page.containsAll(Arrays.asList("WORLD",
        "Harbor reopens after storm repairs",
        "Ferries are running again after three weeks of work on the sea wall.")));
  }

  @Test
  public void tappingAPostTileOpensThePostInItsEdition() {
    Device device = new Device().withAccount("tile@example.com");
    Activity home = openDailyCourier(device);
    Screen.tap(home, "Harbor reopens after storm repairs");
    // Lets the tap's activity start finish before device.top() is read.
    device.runUntilQuiet(10_000);

    assertEquals(EditionActivity.class, device.top().getClass());
    DotsActivity edition = Screen.showingPost(device);
    assertEquals("Daily Courier", edition.getCurrentAppName());
    assertEquals("Harbor reopens after storm repairs", edition.getCurrentArticleName());
  }

  @Test
  public void actionBarTitleStandsOutFromTheBar() {
    Activity home = new Device().withAccount("title@example.com").launch();
    int text = Screen.withText(home, "News Reader").getCurrentTextColor();
    int bar = home.getResources().getColor(R.color.currents_home_background);
    // The contrast the accessibility guidelines ask of large text.
    double lighter = Math.max(luminance(text), luminance(bar));
    double darker = Math.min(luminance(text), luminance(bar));
    // Worked example: white text (luminance 1.0) on a black bar (0.0) gives 1.05 / 0.05 = 21; text
    // at 0.5 on a bar at 0.1 gives 0.55 / 0.15, about 3.67, which passes; anything under 3 fails.
    assertTrue("title on bar", (lighter + 0.05) / (darker + 0.05) >= 3);
  }

  /**
   * The weights add up to 1, so white gives 1.0 and black 0.0, and green counts most.
   */
  private static double luminance(int color) {
    return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color))
        + 0.0722 * channel(Color.blue(color));
  }

  private static double channel(int value) {
    double c = value / 255.0;
    // Turns an 8-bit sRGB channel into linear light: 255 gives c = 1 and (1.055 / 1.055)^2.4 = 1,
    // while 10 gives c of about 0.0392, which is at or under 0.03928 and so takes the straight
    // branch, about 0.00303.
    return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }
}
