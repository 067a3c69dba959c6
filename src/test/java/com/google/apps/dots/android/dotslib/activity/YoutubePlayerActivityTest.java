/*
 * Finds the video post's id in the posts provider, asks the navigator to show it as video from the
 * home activity, and runs the device until it is quiet. It then checks that YoutubePlayerActivity
 * is on top, that its window text includes "solderbasics", and that at least one hit with the
 * action "video" and the post's screen name reached the analytics tracker, which is looked up by
 * the app's analytics id string.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoutubePlayerActivityTest {

  @Test
  public void videoPostPlaysInThePlayerAndIsTracked() {
    Device device = new Device().withAccount("viewer@example.com");
    Activity home = device.launch();
    String title = "Video: soldering basics";
    Cursor cursor = home.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_ID_COLUMN.toString()}, Columns.POST_TITLE_COLUMN + " = ?",
        new String[] {title}, null);
    cursor.moveToFirst();
    String postId = cursor.getString(0);
    cursor.close();

    // The home activity from launch is passed to the navigator as the DotsActivity it starts from.
    DotsDepend.navigator().showPostAsVideo((DotsActivity) home, postId);
    // runUntilQuiet returns the activity that is on top once the device is quiet.
    Activity top = device.runUntilQuiet(30_000);

    assertEquals(YoutubePlayerActivity.class, top.getClass());
    assertTrue(shadowOf(top.getWindow().getDecorView()).innerText().contains("solderbasics"));
    // The view reaches the analytics tracker under the app's own id, on the post's screen.
    boolean tracked = false;
    for (Map<String, String> hit : GoogleAnalytics.getInstance(top)
        .getTracker(top.getString(R.string.analytics_application_id)).getHits()) {
      // |= keeps the flag true once any hit matches, while the rest of the hits are still scanned;
      // the screen name is the title prefixed with "[A] ".
      tracked |= "video".equals(hit.get("eventAction"))
          && ("[A] " + title).equals(hit.get("appScreen"));
    }
    assertTrue(tracked);
  }
}
