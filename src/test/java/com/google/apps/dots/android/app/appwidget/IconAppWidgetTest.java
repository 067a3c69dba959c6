/*
 * Runs the edition icon widget through its whole setup. A widget id is bound to the provider and
 * the configure activity is started for it, after a synced launch so its list holds the subscribed
 * editions. The test taps a row with raw touch events, then checks the configure result, the
 * widget's title and thumbnail, and that tapping the widget opens the chosen edition.
 */
package com.google.apps.dots.android.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The edition icon widget placed as a launcher places it: bound, configured with one of the
 * subscribed editions, then tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class IconAppWidgetTest {

  @Test
  public void touchOnAnEditionRowSetsUpTheWidgetThatShowsItsIconAndOpensIt() {
    Device device = new Device().withAccount("reader@example.com");
    Screen.launchSynced(device);
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int widgetId = 9;
    // The id is bound before configure starts, so getViewFor can later return the views the app
    // sets for this id.
    widgets.bindAppWidgetId(widgetId, new ComponentName(app, IconAppWidgetProvider.class));
    Activity configure = device.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(app, IconAppWidgetConfigure.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

    // A finger down and up on the second row's title, as the screen's window receives them.
    TextView title = Screen.withText(configure, "Tech Review");
    // getLocationInWindow gives the title's top-left corner in window coordinates. Adding half the
    // width and height aims at its centre: a 200 by 40 view at (10, 300) is touched at (110, 320).
    int[] at = new int[2];
    title.getLocationInWindow(at);
    float x = at[0] + title.getWidth() / 2f;
    float y = at[1] + title.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    // The events go through the activity rather than a performClick on the row, so the list's own
    // touch handling picks the row as a finger would.
    configure.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    configure.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    // Down and up are 50 ms apart and read as a tap. Running the device lets the row's work finish
    // before the result code is read.
    device.runUntilQuiet(5000);
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

    View widget = widgets.getViewFor(widgetId);
    assertEquals("Tech Review", ((TextView) widget.findViewById(R.id.title)).getText().toString());
    // The thumbnail must hold an actual bitmap, not just any drawable.
    assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.thumbnail))
        .getDrawable()).getBitmap());
    widget.findViewById(R.id.frame).performClick();
    Activity top = device.runUntilQuiet(30_000);
    assertEquals(EditionActivity.class, top.getClass());
    // The opened edition is identified by its appId extra, looked up in the design cache to get
    // the application's name.
    assertEquals("Tech Review", DotsDepend.appDesignCache()
        .get(top.getIntent().getStringExtra("appId")).getApplication().getName());
  }
}
