/*
 * Checks that choosing never suggest again on the Pick of the Week page blacklists the edition on
 * the content server and moves home on to the news page. The family id to expect is read from the
 * app's synced database before the tap, and the server account is then polled until it holds
 * exactly that id.
 */
package com.google.apps.dots.android.currents.home;

import android.app.Activity;
import android.database.Cursor;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.stubs.server.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** The Pick of the Week page's actions, as far as the server. */
@RunWith(RobolectricTestRunner.class)
public class CurrentsHomePageViewTest {

  @Test
  public void neverSuggestAgainBlacklistsThePickOnTheServer() {
    Device device = new Device().withAccount("pick@example.com");
    Activity home = Screen.openSidebar(device);
    Account account = TestCurrentsApplication.server().account("pick@example.com");
    // Read before the tap, while the pick is still in the database, so it can be compared with the
    // server's blacklist.
    String family = pickOfWeek(home);

    // The pick of the week row opens its page, and the edition's row on that page shows the action
    // buttons.
    Screen.tapRow(home, "PICK OF THE WEEK");
    Screen.waitFor(device, "Journeys, Spring Issue");
    Screen.tapRow(home, "Journeys, Spring Issue");
    Screen.waitFor(device, "NEVER SUGGEST AGAIN");
    Screen.tap(home, "NEVER SUGGEST AGAIN");

    // Home moves on to the news category.
    Screen.waitUntil(device, "the blacklist on the server and the news page",
        () -> account.blacklist().equals(Set.of(family)) && Screen.texts(home).contains("News")
            && !Screen.texts(home).contains("NEVER SUGGEST AGAIN"));
  }

  /** The family id of the pick of the week the app synced. */
  private static String pickOfWeek(Activity activity) {
    // Queries families whose pick of the week column is 1 and takes the first row; with no such
    // row getString throws, which fails the test.
    Cursor families = activity.getContentResolver().query(DotsContentUris.appFamilies(),
        new String[] {Columns.APP_FAMILY_ID_COLUMN.name}, Columns.PICK_OF_WEEK_COLUMN.name + " = 1",
        null, null);
    try {
      families.moveToFirst();
      return families.getString(0);
    } finally {
      // The cursor is closed in finally, so it is closed even when the read throws.
      families.close();
    }
  }
}
