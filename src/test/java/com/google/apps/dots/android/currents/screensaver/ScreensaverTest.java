/*
 * Starts the Screensaver dream service the way the system does, through startDream, after
 * launchSynced has filled the posts provider, and then polls the dream activity's window for tile
 * title views. The first test reads every post title from the provider and waits until any tile
 * shows one of them. The second walks the whole view tree with collectTileTitles, adding titles
 * across polls until four named stories have all been shown. Frames are held back by the paused
 * choreographer, so tiles move only as runUntilQuiet and the waits advance the clock.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The screensaver started as the system starts a dream: bound, attached, given the activity
 * whose window it draws in; its tiles come from the app's exported provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {

  @Test
  public void dreamShowsTilesOfPosts() throws Exception {
    Device device = new Device().withAccount("reader@example.com");
    Screen.launchSynced(device);
    final Application app = RuntimeEnvironment.getApplication();
    startDream(device);

    Set<String> titles = new HashSet<String>();
    // Column 0 of the projection is the title, and every title in the table is collected, so a
    // tile of any synced post satisfies the wait.
    Cursor cursor = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_TITLE_COLUMN.toString()}, null, null, null);
    while (cursor.moveToNext()) {
      titles.add(cursor.getString(0));
    }
    cursor.close();
    // Tiles come in after their intro delays.
    View window = device.top().getWindow().getDecorView();
    // The window belongs to device.top(), the activity the dream manager in startDream started.
    Screen.waitUntil(device, "a tile of a post", () -> {
      TextView tile = window.findViewById(R.id.screensaver_photo_title);
      if (tile == null) {
        // A tile has either a photo title or an article title; the article title is looked up only
        // when no photo title is found.
        tile = window.findViewById(R.id.screensaver_article_title);
      }
      // Text that matches no provider title keeps the wait going, so a tile that is present but
      // holds other text does not count.
      return tile != null && titles.contains(tile.getText().toString());
    });
  }

  @Test
  public void everyStoryGetsATile() throws Exception {
    Device device = new Device().withAccount("stories@example.com");
    Screen.launchSynced(device);
    startDream(device);

    // Four synced posts have pictures fit for a tile; three rows leave one for a second column.
    Set<String> stories = Set.of("Harbor reopens after storm repairs", "Inside the battery lab",
        "Spring issue: along the coast", "Council passes next year's budget");
    // Kept outside the lambda, so titles add up across polls, and a tile that has panned away
    // still counts once it was seen.
    Set<String> shown = new HashSet<String>();
    View window = device.top().getWindow().getDecorView();
    Screen.waitUntil(device, "a tile of every story", () -> {
      collectTileTitles(window, shown);
      return shown.containsAll(stories);
    });
  }

  /**
   * Depth first: the view's own id is checked before its children, and a view is cast to TextView
   * only when it carries one of the two title ids.
   */
  private static void collectTileTitles(View view, Set<String> titles) {
    if (view.getId() == R.id.screensaver_photo_title
        || view.getId() == R.id.screensaver_article_title) {
      titles.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTileTitles(((ViewGroup) view).getChildAt(i), titles);
      }
    }
  }

  /** Starts the dream as the system does and runs the device until it is quiet. */
  private static void startDream(Device device) throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // The system's dream manager starts the activity the dream asks for.
    ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class,
        new IDreamManager.Default() {
          @Override
          public void startDreamActivity(Intent intent) {
            // Handing the dream's intent to the application's startActivity makes the dream
            // activity the device's top activity.
            app.startActivity(intent);
          }
        });
    // The tiles pan on every frame, so frames come only as the clock moves.
    ShadowChoreographer.setPaused(true);
    // The same action and component the system binds a dream with.
    Intent intent = new Intent(DreamService.SERVICE_INTERFACE).setClass(app, Screensaver.class);
    // create() runs the service's onCreate before onBind, and the returned binder is wrapped as
    // IDreamService so the test calls it through the same interface the system uses.
    IDreamService dream = IDreamService.Stub.asInterface(
        Robolectric.buildService(Screensaver.class, intent).create().get().onBind(intent));
    // A fresh Binder serves as the token and both flags are passed as false; the callback drops
    // whatever result the dream sends back.
    dream.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
      @Override
      public void sendResult(Bundle data) {}
    });
    // The longest run in the file, since with the choreographer paused, frames, and with them the
    // tiles' intro delays, come only as the clock moves.
    device.runUntilQuiet(30_000);
  }
}
