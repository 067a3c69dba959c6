/*
 * Opens the Harbor post through openPost, acts on it from the article's menu, and then waits until
 * the server's account record and the post's row in the provider agree. post() is the shared
 * reader: it finds the row by the fixed TITLE and returns the requested columns as strings, or
 * null while no row exists. Both tests expect the flag column to read "1" and its dirty column to
 * read "0", so the local change alone is not enough to pass.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.stubs.server.Account;
import com.google.protos.dots.DotsShared.PostReadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** What the article screen does with a post reaches the server and comes back to the app. */
@RunWith(RobolectricTestRunner.class)
public class EditionActivityTest {
  private static final String TITLE = "Harbor reopens after storm repairs";

  @Test
  public void saveForLaterMenuSavesThePostOnTheServer() {
    Device device = new Device().withAccount("save@example.com");
    Activity article = openPost(device);
    // The post id comes from the intent openPost built, so it matches the row post() reads.
    String postId = article.getIntent().getStringExtra("postId");

    shadowOf(article).clickMenuItem(R.id.menu_save_for_later);
    // Leaving the article commits the save and asks for the saved posts sync.
    shadowOf(article).clickMenuItem(android.R.id.home);
    // Runs the device before polling, so the commit and the saved posts sync have started.
    device.runUntilQuiet(10_000);

    Account account = TestCurrentsApplication.server().account("save@example.com");
    Screen.waitUntil(device, "the saved post on the server and in the app",
        () -> account.savedPostIds().contains(postId) && Arrays.equals(new String[] {"1", "0"},
            post(article, Columns.IS_SAVED_FOR_LATER_COLUMN, Columns.SAVED_POST_DIRTY_COLUMN)));
  }

  @Test
  public void readingAPostMarksItReadOnTheServer() {
    Device device = new Device().withAccount("read@example.com");
    Activity article = openPost(device);
    String postId = article.getIntent().getStringExtra("postId");

    // Syncing from the menu is what carries the read state to the server here.
    shadowOf(article).clickMenuItem(R.id.menu_sync);

    Account account = TestCurrentsApplication.server().account("read@example.com");
    Screen.waitUntil(device, "the read state on the server and in the app",
        () -> account.readStates().get(postId) == PostReadState.State.READ
            && Arrays.equals(new String[] {"1", "0"},
                post(article, Columns.IS_READ_COLUMN, Columns.READ_DIRTY_COLUMN)));
  }

  /** Signs in and opens the post the way its tile at home does. */
  private static Activity openPost(Device device) {
    Activity home = device.launch();
    // Waits for the post's row to exist before its ids are read, since post() returns null until
    // the post is synced.
    Screen.waitUntil(device, "the post", () -> post(home, Columns.POST_ID_COLUMN) != null);
    String[] post = post(home, Columns.APP_ID_COLUMN, Columns.SECTION_ID_COLUMN,
        Columns.POST_ID_COLUMN);
    // Builds the intent with the app, section and post ids in that order, and the remaining
    // arguments as home's tile passes them.
    return device.start(Navigator.makeShowPostInEditionActivityIntent(home, post[0], post[1],
        post[2], null, false, false, true));
  }

  /** The columns of the post, or null before it is synced. */
  private static String[] post(Activity activity, Columns... columns) {
    String[] names = new String[columns.length];
    for (int i = 0; i < columns.length; i++) {
      // The array serves first as the projection and is then overwritten with the values, so the
      // result has the same length and order as the columns asked for.
      names[i] = columns[i].name;
    }
    Cursor cursor = activity.getContentResolver().query(DotsContentUris.posts(), names,
        Columns.POST_TITLE_COLUMN.name + " = ?", new String[] {TITLE}, null);
    try {
      // No matching row gives null; when several rows share the title, only the first is read.
      if (!cursor.moveToFirst()) {
        return null;
      }
      for (int i = 0; i < names.length; i++) {
        names[i] = cursor.getString(i);
      }
      return names;
    } finally {
      // Runs on the early null return too, so no cursor is left open.
      cursor.close();
    }
  }
}
