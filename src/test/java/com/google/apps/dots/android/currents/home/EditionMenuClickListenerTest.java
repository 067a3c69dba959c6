/*
 * Drives the sidebar's long-press menu on an edition (mark all read, mark all unread, choose
 * sections) and checks both the content server's account state and the edition's page. A long
 * press opens the menu as an alert dialog whose items are MenuItems, picked by title. After each
 * pick, a sync from the options menu and reopening the edition make the page reflect the new
 * state, and the waits poll until the server and the view agree.
 */
package com.google.apps.dots.android.currents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.currents.widget.PostTileView;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.stubs.server.Account;
import com.google.protos.dots.DotsShared.PostReadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The sidebar's long-press menu on an edition, as far as the server and the edition's page. */
@RunWith(RobolectricTestRunner.class)
public class EditionMenuClickListenerTest {

  @Test
  public void markAllReadAndUnreadReachTheServerAndDimTheTiles() {
    Device device = new Device().withAccount("markall@example.com");
    Activity home = Screen.openSidebar(device);
    Account account = TestCurrentsApplication.server().account("markall@example.com");
    // Read before the actions; postIds asserts the edition has exactly four synced posts, so a
    // change in the server's content fails here first.
    List<String> posts = postIds(home, "Daily Courier");

    longPressAndPick(device, home, "Daily Courier", "Mark all read");
    syncAndOpen(device, home, "Daily Courier");
    // The read states on the server must be READ for exactly those four posts, and every tile in
    // view must be dimmed.
    Screen.waitUntil(device, "all read on the server and dimmed",
        () -> account.readStates().equals(states(posts, PostReadState.State.READ))
            && allTiles(home, true));

    Screen.tapMenuItem(home, android.R.id.home);
    // The action bar's home item opens the sidebar; its category header shows it is ready before
    // the next long press.
    Screen.waitFor(device, "SCIENCE & TECH");
    longPressAndPick(device, home, "Daily Courier", "Mark all as unread");
    syncAndOpen(device, home, "Daily Courier");
    // The same four posts must now all be UNREAD on the server, with no tile in view dimmed.
    Screen.waitUntil(device, "all unread on the server and bright",
        () -> account.readStates().equals(states(posts, PostReadState.State.UNREAD))
            && allTiles(home, false));
  }

  @Test
  public void chooseSectionsReachesTheServerAndHidesTheSection() {
    Device device = new Device().withAccount("sections@example.com");
    Activity home = Screen.openSidebar(device);
    Account account = TestCurrentsApplication.server().account("sections@example.com");
    String appId = appId(home, "Daily Courier");

    longPressAndPick(device, home, "Daily Courier", "Choose sections");
    // The latest alert dialog is the sections dialog opened by the pick above.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ListView sections = (ListView) dialog.findViewById(
        com.google.apps.dots.android.dotslib.R.id.section_list);
    // Waits until the list has made views for all three sections before reading a row.
    Screen.waitUntil(device, "the sections", () -> sections.getChildCount() == 3);
    // Position 1 is the City section, shown as chosen before the click.
    CheckedTextView city = (CheckedTextView) sections.getChildAt(1);
    assertEquals("CITY", city.getText().toString());
    assertTrue("shown as chosen", city.isChecked());
    // The section's id comes from the adapter so that it can be matched against the ids in the
    // server's blacklist.
    String cityId = ((PreferredSectionAdapter) sections.getAdapter()).getSectionId(1);
    // An item click toggles the check, so City becomes unchosen in the dialog only; nothing is
    // sent until the positive button.
    sections.performItemClick(city, 1, sections.getItemIdAtPosition(1));
    assertFalse("shown as not chosen", city.isChecked());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screen.tapRow(home, "Daily Courier");

    // containsKey is checked first because get returns null for an edition with no blacklist, and
    // Set.copyOf would then throw.
    Screen.waitUntil(device, "the blacklist on the server and the page without City",
        () -> account.preferredSectionBlacklists().containsKey(appId)
            // The app always lists the table of contents, which this edition has not, as unchosen.
            && Set.copyOf(account.preferredSectionBlacklists().get(appId))
                .equals(Set.of("toc", cityId))
            && Screen.texts(home).contains("WORLD") && !Screen.texts(home).contains("CITY"));
  }

  /** Long-presses the list row showing {@code row} and picks {@code item} of its context menu. */
  private static void longPressAndPick(Device device, Activity activity, String row, String item) {
    View view = Screen.withText(activity, row);
    // Climbs until the view's parent is the list, so the long press goes to the whole row rather
    // than to its text.
    while (!(view.getParent() instanceof AdapterView)) {
      view = (View) view.getParent();
    }
    view.performLongClick();
    device.runUntilQuiet(2_000);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter items = menu.getListView().getAdapter();
    // The first item whose title matches exactly is clicked, then queued work runs so its action
    // can reach the server.
    for (int i = 0; i < items.getCount(); i++) {
      if (((MenuItem) items.getItem(i)).getTitle().toString().equals(item)) {
        shadowOf(menu).clickOnItem(i);
        device.runUntilQuiet(5_000);
        return;
      }
    }
    // Reached only when no item has the title, which names both the item and the row in the
    // failure.
    throw new AssertionError("No " + item + " in the menu of " + row);
  }

  /** Asks for a sync with the menu, as the user does, then shows the edition from the sidebar. */
  private static void syncAndOpen(Device device, Activity home, String edition) {
    Screen.tapMenuItem(home, R.id.menu_sync);
    Screen.tapRow(home, edition);
    device.runUntilQuiet(5_000);
  }

  /**
   * LinkedHashMap keeps the posts' order, but Map.equals ignores order, so only the keys and
   * values must match the server's map.
   */
  private static Map<String, PostReadState.State> states(List<String> posts,
      PostReadState.State state) {
    Map<String, PostReadState.State> states = new LinkedHashMap<String, PostReadState.State>();
    for (String post : posts) {
      states.put(post, state);
    }
    return states;
  }

  /** Whether the screen shows post tiles and all of them are (or are not) dimmed. */
  private static boolean allTiles(Activity activity, boolean dimmed) {
    List<Boolean> tiles = new ArrayList<Boolean>();
    collectTiles(activity.getWindow().getDecorView(), tiles);
    return !tiles.isEmpty() && !tiles.contains(!dimmed);
  }

  private static void collectTiles(View view, List<Boolean> dimmed) {
    // Views that are hidden or have no visible area on screen are skipped along with all their
    // children, so only tiles the user can see count.
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (view instanceof PostTileView) {
      dimmed.add(((PostTileView) view).isDimmed());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTiles(((ViewGroup) view).getChildAt(i), dimmed);
      }
    }
  }

  /**
   * Takes the first edition whose name matches exactly; with no match getString throws and the
   * test fails.
   */
  private static String appId(Activity activity, String edition) {
    Cursor editions = activity.getContentResolver().query(DotsContentUris.editions(),
        new String[] {Columns.APP_ID_COLUMN.name}, Columns.APP_NAME_COLUMN.name + " = ?",
        new String[] {edition}, null);
    editions.moveToFirst();
    String appId = editions.getString(0);
    editions.close();
    return appId;
  }

  /** The ids of the synced posts of the edition with the given name. */
  private static List<String> postIds(Activity activity, String edition) {
    // The app id links the edition's row to its posts, which are filtered on that id.
    String appId = appId(activity, edition);
    List<String> ids = new ArrayList<String>();
    Cursor posts = activity.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_ID_COLUMN.name}, Columns.APP_ID_COLUMN.name + " = ?",
        new String[] {appId}, null);
    while (posts.moveToNext()) {
      ids.add(posts.getString(0));
    }
    posts.close();
    // The edition name is used as the failure message, so a different post count shows which
    // edition it was.
    assertEquals(edition, 4, ids.size());
    return ids;
  }
}
