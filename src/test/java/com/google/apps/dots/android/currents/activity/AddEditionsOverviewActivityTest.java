/*
 * Drives the add-editions screen on a simulated device: it finds the row showing an edition's
 * title, taps its subscribe button, and checks the result both in the content server's account and
 * in the app's content provider. The helpers walk the view tree for the row and query the posts
 * table through the editions table.
 */
package com.google.apps.dots.android.currents.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.stubs.server.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Subscribing from the add-editions screen reaches the server and the app's library. */
@RunWith(RobolectricTestRunner.class)
public class AddEditionsOverviewActivityTest {

  @Test
  public void subscribeButtonAddsTheEditionOnTheServerAndInTheApp() {
    // Each test uses its own account email, so subscriptions on the shared server from other tests
    // do not reach this account.
    Device device = new Device().withAccount("subscribe@example.com");
    Activity home = device.launch();
    // The add screen is started from home, as it is on a device, so home stays below it on the
    // activity stack.
    Activity add = device.start(new Intent(home, AddEditionsOverviewActivity.class));

    View row = findRow(add.getWindow().getDecorView(), "Journeys");
    row.findViewById(R.id.subscribe).performClick();
    // Runs the queued work for up to 10,000 ms so the subscribe request can reach the server
    // before the waits below poll.
    device.runUntilQuiet(10_000);

    Account account = TestCurrentsApplication.server().account("subscribe@example.com");
    // The account starts with two subscriptions; the wait holds until the new one makes three, and
    // the next line takes it as the last entry.
    Screen.waitUntil(device, "the subscription on the server",
        () -> account.subscriptions().size() == 3);
    String journeys = account.subscriptions().get(2);
    // Passes only after the app has synced the new edition's posts into its database, which needs
    // the subscription in place on the server first.
    Screen.waitUntil(device, "the edition's post in the app",
        () -> postTitles(add, journeys).contains("Spring issue: along the coast"));
  }

  @Test
  public void subscribedButtonOpensTheEditionJustSubscribedTo() {
    Device device = new Device().withAccount("open@example.com");
    Activity home = device.launch();
    Activity add = device.start(new Intent(home, AddEditionsOverviewActivity.class));

    View row = findRow(add.getWindow().getDecorView(), "Journeys");
    row.findViewById(R.id.subscribe).performClick();
    // The subscribed button is tapped straight after subscribe without running queued work, so it
    // has to open the edition from the state set by the tap alone.
    row.findViewById(R.id.subscribed).performClick();

    Screen.waitFor(device, "Journeys, Spring Issue");
  }

  /**
   * Finds the edition rows with the given family id, then the posts whose app id is one of theirs;
   * the result is empty when nothing has synced yet, which keeps the wait above polling.
   */
  private static List<String> postTitles(Activity activity, String appFamilyId) {
    List<String> titles = new ArrayList<String>();
    Cursor cursor = activity.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_TITLE_COLUMN.name}, Columns.APP_ID_COLUMN + " IN (SELECT "
            + Columns.APP_ID_COLUMN + " FROM " + DatabaseConstants.Editions.TABLE + " WHERE "
            + Columns.APP_FAMILY_ID_COLUMN + " = ?)",
        new String[] {appFamilyId}, null);
    while (cursor.moveToNext()) {
      titles.add(cursor.getString(0));
    }
    cursor.close();
    // The cursor is closed before returning, so each poll of the wait leaves no query open.
    return titles;
  }

  /** The list row that shows the given title. */
  private static View findRow(View view, String title) {
    // A row is identified by a TextView with the title id whose text equals the title exactly; any
    // other text, even one differing only in case, does not match.
    if (view instanceof TextView && view.getId() == R.id.title
        && title.equals(((TextView) view).getText().toString())) {
      View row = view;
      // Climbs from the title toward the root until it reaches a view that holds a subscribe
      // button, which is the list row that owns this title.
      while (row.findViewById(R.id.subscribe) == null) {
        row = (View) row.getParent();
      }
      return row;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findRow(group.getChildAt(i), title);
        if (found != null) {
          return found;
        }
      }
    }
    // Null when no view in the subtree matches, so the parent loop moves on to the next child.
    return null;
  }
}
