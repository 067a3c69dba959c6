/*
 * Subscribes a new account to the Journeys magazine from the add-editions screen and waits until a
 * post with the given title is stored. It opens that post in its edition and waits for the
 * PdfPartView to finish loading. One test draws that view into a bitmap under native graphics and
 * looks for any dark opaque pixel. The other opens a post whose web part names a missing field,
 * and checks that the edition stays on top and the PDF part still completes.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.activity.AddEditionsOverviewActivity;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Magazine pages, native bodies with a PDF part, opened in their edition. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBodyDotsWidgetTest {

  @Test
  public void magazinePostShowsItsPdfPageDrawn() {
    Device device = new Device().withAccount("pdf@example.com");
    Activity edition = open(device, "Spring issue: along the coast");

    PdfPartView page = Screen.find(edition, PdfPartView.class);
    // Uses the view's laid-out size. createBitmap throws on a width or height of 0, so the view
    // must have been laid out by now.
    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
        Bitmap.Config.ARGB_8888);
    page.draw(new Canvas(bitmap));
    assertEquals(EditionActivity.class, edition.getClass());
    assertTrue(hasInk(bitmap));
  }

  /** Its web part names a field the post lacks: the part is left out, the rest shown. */
  @Test
  public void postWithAMissingWebFieldShowsTheRest() {
    Device device = new Device().withAccount("webfield@example.com");
    Activity edition = open(device, "Ferry timetable");
    // Lets any late work from the web part that failed run before the checks, so a crash or a
    // closed activity would show.
    device.runUntilQuiet(2000);

    // The edition still being on top shows the missing field neither closed nor replaced it.
    assertEquals(EditionActivity.class, device.top().getClass());
    assertTrue(Screen.find(edition, PdfPartView.class).isLoadComplete());
  }

  /** Subscribes to the magazine and opens its post with the given title at its PDF page. */
  private static Activity open(Device device, String title) {
    Activity home = Screen.launchSynced(device);
    Activity add = device.start(new Intent(home, AddEditionsOverviewActivity.class));
    View row = Screen.withText(add, "Journeys");
    // Climbs from the title's text view to the nearest ancestor holding a subscribe button, which
    // is this magazine's row.
    while (row.findViewById(R.id.subscribe) == null) {
      row = (View) row.getParent();
    }
    row.findViewById(R.id.subscribe).performClick();
    String[] post = new String[3];
    // find fills post in place, so when the wait ends it holds the app, section and post ids in
    // that order.
    Screen.waitUntil(device, "the magazine post", () -> find(add, title, post));

    Activity edition = device.start(Navigator.makeShowPostInEditionActivityIntent(add, post[0],
        post[1], post[2], null, false, false, true));
    // The first call guards against the view not existing yet, before isLoadComplete is asked.
    Screen.waitUntil(device, "the PDF page", () -> Screen.find(edition, PdfPartView.class) != null
        && Screen.find(edition, PdfPartView.class).isLoadComplete());
    return edition;
  }

  /** Whether the page shows anything darker than its white paper (its heading's text). */
  private static boolean hasInk(Bitmap bitmap) {
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        // Dark means a red channel below 128 out of 255. Transparent pixels are skipped because
        // their color reads as black, for example 0x00000000.
        if (Color.red(bitmap.getPixel(x, y)) < 128 && Color.alpha(bitmap.getPixel(x, y)) > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /** Fills in the app, section and post ids of the magazine post once it is synced. */
  private static boolean find(Activity activity, String title, String[] post) {
    Cursor cursor = activity.getContentResolver().query(DotsContentUris.posts(), new String[] {
        Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name, Columns.POST_ID_COLUMN.name},
        Columns.POST_TITLE_COLUMN.name + " = ?", new String[] {title},
        null);
    try {
      // No row yet means the sync has not stored the post; returning false lets waitUntil poll
      // again.
      if (!cursor.moveToFirst()) {
        return false;
      }
      // Values come back in the projection's order, which is the order of app, section and post
      // ids that the Navigator intent takes.
      for (int i = 0; i < post.length; i++) {
        post[i] = cursor.getString(i);
      }
      return true;
    } finally {
      // Closes the cursor on both paths, including the early return.
      cursor.close();
    }
  }
}
