/*
 * Reads the Harbor post's ids from the provider after a synced launch, opens the post with the
 * Navigator intent, and calls the article web view's JavaScript bridge as the page's script would.
 * It then checks that MediaDrawerActivity is on top, waits for its image view, and reads the
 * caption. The bridge exists only once showingPost has returned the article, so the steps have to
 * run in this order.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.widget.AsyncImageView;
import com.google.apps.dots.android.dotslib.widget.DotsWebView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The article's script opens the media drawer on the post's images. */
@RunWith(RobolectricTestRunner.class)
public class MediaDrawerActivityTest {

  @Test
  public void articleOpenDrawerShowsThePostsImage() {
    Device device = new Device().withAccount("drawer@example.com");
    Activity home = Screen.launchSynced(device);
    Cursor cursor = home.getContentResolver().query(DotsContentUris.posts(), new String[] {
        Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name, Columns.POST_ID_COLUMN.name},
        Columns.POST_TITLE_COLUMN.name + " = ?",
        new String[] {"Harbor reopens after storm repairs"}, null);
    // The result of moveToFirst is not checked, so the post has to be there after launchSynced.
    cursor.moveToFirst();
    device.start(Navigator.makeShowPostInEditionActivityIntent(home, cursor.getString(0),
        cursor.getString(1), cursor.getString(2), null, false, false, true));
    // Closed only after the intent has taken the three values.
    cursor.close();
    Activity article = Screen.showingPost(device);

    // What the article's script calls when its image is tapped.
    DotsWebView post = (DotsWebView) Screen.find(article, PagedWidgetList.class).getCurrentView();
    DotsWebView.AppBridge bridge =
        (DotsWebView.AppBridge) shadowOf(post).getJavascriptInterface("dots_bridge");
    // Called directly on the test thread instead of from the page's script.
    bridge.openDrawer("image", 0, false);
    device.runUntilQuiet(5000);

    assertEquals(MediaDrawerActivity.class, device.top().getClass());
    // The image view shows once its image has loaded; the caption shows on a tap.
    Activity drawer = device.top();
    Screen.waitUntil(device, "the image", () -> Screen.find(drawer, AsyncImageView.class) != null);
    // The caption is read without a tap, so its text has to be set even before it shows.
    assertEquals("The harbor at dawn.",
        ((TextView) drawer.findViewById(R.id.caption)).getText().toString());
  }
}
