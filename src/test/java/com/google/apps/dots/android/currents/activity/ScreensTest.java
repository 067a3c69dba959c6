/*
 * Opens each of the screens reachable from home (customize, add, breaking stories, settings, help
 * and its pages) by tapping the row or menu item that starts it on a simulated device. It then
 * checks the activity class, the action bar title and the content that came from the content
 * server. Screen's helpers do the taps and waits, and each test signs in its own account, so
 * server state never carries over between tests.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The screens home opens, each from the sidebar row or menu item that starts it, showing what was
 * synced from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

  /**
   * String.valueOf turns a missing title into the text "null", so a screen without a title fails
   * the equality check instead of throwing.
   */
  private static String title(Activity activity) {
    return String.valueOf(((DotsActivity) activity).getSupportActionBar().getTitle());
  }

  @Test
  public void customizeRowManagesTheCategorysSubscriptions() {
    Device device = new Device().withAccount("customize@example.com");
    Activity home = Screen.openSidebar(device);
    Screen.tapRow(home, "Customize");
    device.runUntilQuiet(5000);
    // Waits for the subscription's name, which appears only after the screen has loaded the
    // category from the database.
    Activity top = Screen.waitFor(device, "Daily Courier");

    assertEquals(ContentManagementActivity.class, top.getClass());
    assertEquals("Customize News", title(top));
    // The category's one subscription, then the row for its breaking stories (the server has
    // live content for News).
    List<String> rows = Screen.texts(top);
    assertTrue(rows.toString(),
        rows.containsAll(Arrays.asList("Daily Courier", "Breaking stories")));
    assertFalse(rows.toString(), rows.contains("Tech Review"));
  }

  @Test
  public void addRowListsEditionsToAddAndOpensACategorysLibrary() {
    Device device = new Device().withAccount("add@example.com");
    Activity home = Screen.openSidebar(device);
    // The Add row heads the sidebar, above the current category.
    Screen.find(home, ListView.class).setSelection(0);
    device.runUntilQuiet(1000);
    Screen.tapRow(home, "Add subscriptions");
    device.runUntilQuiet(5000);
    Activity add = Screen.waitFor(device, "Journeys");

    assertEquals(AddEditionsOverviewActivity.class, add.getClass());
    assertFalse(Screen.texts(add).contains("Daily Courier"));

    // FEATURED is a category header on the add screen; tapping it opens that category's library
    // rather than a single edition.
    Screen.tapRow(add, "FEATURED");
    device.runUntilQuiet(5000);
    Activity library = Screen.waitFor(device, "Journeys");
    assertEquals(LibraryManagementActivity.class, library.getClass());
    assertEquals("Add to Featured", title(library));
  }

  @Test
  public void breakingStoryTileOpensTheCategorysBreakingStories() {
    Device device = new Device().withAccount("breaking@example.com");
    Activity home = Screen.openSidebar(device);
    Screen.tapRow(home, "Customize");
    device.runUntilQuiet(5000);
    Activity customize = Screen.waitFor(device, "Breaking stories");
    // The first check box on the customize screen is the breaking stories one; checking it is what
    // makes home show the breaking stories tile below.
    Screen.find(customize, CheckBox.class).performClick();
    device.runUntilQuiet(5000);

    // Home is launched again and synced so that it reads the breaking stories setting just saved.
    home = Screen.launchSynced(device);
    // The action bar's home item opens the sidebar, where the breaking stories row appears.
    Screen.tapMenuItem(home, android.R.id.home);
    Screen.waitFor(device, "Breaking stories");
    Screen.tapRow(home, "Breaking stories");
    Screen.waitFor(device, "Harbor reopens after storm repairs");
    Screen.tap(home, "Harbor reopens after storm repairs");
    // runUntilQuiet returns the activity on top once the queued work has run, here the one the
    // tile started.
    Activity top = device.runUntilQuiet(10_000);

    assertEquals(BreakingStoryEditionActivity.class, top.getClass());
    assertEquals("Breaking stories: News", title(top));
    // The story shown is the tapped post: its edition is one the user follows, and opening it
    // shows that post there.
    Screen.waitFor(device, "Open edition");
    Screen.tapMenuItem(top, R.id.menu_open_edition);
    device.runUntilQuiet(10_000);
    assertEquals(EditionActivity.class, device.top().getClass());
    // Waits until the edition screen shows a post, so that the current article name below is
    // filled in.
    DotsActivity edition = Screen.showingPost(device);
    assertEquals("Harbor reopens after storm repairs", edition.getCurrentArticleName());
  }

  @Test
  public void menuOpensSettingsForTheSignedInAccount() {
    Device device = new Device().withAccount("settings@example.com");
    Activity home = Screen.launchSynced(device);
    Screen.tapMenuItem(home, R.id.menu_settings);
    device.runUntilQuiet(5000);
    // The settings screen shows the signed-in account's email, so waiting for that text also
    // checks that the account is right.
    Activity settings = Screen.waitFor(device, "settings@example.com");

    assertEquals(CurrentsSettingsActivity.class, settings.getClass());
  }

  @Test
  public void menuOpensHelpWhoseReportsNameTheEditionShown() throws Exception {
    Device device = new Device().withAccount("help@example.com");
    Activity home = Screen.openSidebar(device);
    // An edition is opened first so the help screen has an edition to name in the report link it
    // builds.
    Screen.tapRow(home, "Daily Courier");
    Screen.waitFor(device, "Harbor reopens after storm repairs");
    Screen.tapMenuItem(home, R.id.menu_help);
    device.runUntilQuiet(5000);
    Activity help = Screen.waitFor(device, "Report a content problem");
    assertEquals(CurrentsHelpActivity.class, help.getClass());

    Screen.tapRow(help, "Report a content problem");
    Activity browser = device.runUntilQuiet(5000);
    assertEquals(BrowserActivity.class, browser.getClass());
    // The report page's url carries the shown edition's name in its t query parameter.
    Uri page = browser.getIntent().getData();
    assertEquals("Daily Courier", page.getQueryParameter("t"));
    // The server stand-in has the page.
    HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
    assertEquals(200, connection.getResponseCode());
    connection.disconnect();
  }

  @Test
  public void helpOpensTheOpenSourceLicensesPage() {
    Device device = new Device().withAccount("licenses@example.com");
    Activity home = Screen.launchSynced(device);
    Screen.tapMenuItem(home, R.id.menu_help);
    device.runUntilQuiet(5000);
    Activity help = Screen.waitFor(device, "Open source licenses");

    Screen.tapRow(help, "Open source licenses");
    Activity browser = device.runUntilQuiet(5000);
    assertEquals(BrowserActivity.class, browser.getClass());
    WebView web = browser.findViewById(R.id.browserWebView);
    // getLastLoadedUrl returns the url most recently given to loadUrl on this web view.
    String url = shadowOf(web).getLastLoadedUrl();
    // The browser's web view lets the page through (it answers file:// requests empty), and the
    // page needs no network: it is given whole in its url.
    assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url));
    assertTrue(url, url.startsWith("data:text/html;charset=utf-8,"));
    // Everything after the first comma of the data url is the percent-encoded page, so it is
    // decoded before the text checks.
    String page = Uri.decode(url.substring(url.indexOf(',') + 1));
    assertTrue(page, page.contains("<li>ActionBarSherlock 4.4.0: Apache License 2.0"));
    assertTrue(page, page.contains("<li>Protocol Buffers for Java 3.21.12: BSD 3-Clause License"));
  }
}
