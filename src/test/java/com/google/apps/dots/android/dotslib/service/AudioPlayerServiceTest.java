/*
 * Goes from the sidebar into an edition on a simulated device, scrolls its list until the podcast
 * post's tile shows, and taps the tile's play control. A ShadowMediaPlayer create listener
 * captures the player the service makes, so the test can watch its state reach STARTED and later
 * PAUSED. After the app goes to the background, the notification posted under
 * R.id.audioNotification is inflated from its content view. It is checked for the post's title and
 * the ongoing flag, and its play button is clicked to pause.
 */
package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.widget.TileViewBase;
import com.google.apps.dots.android.dotslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast post's tile plays its audio through the service, whose ongoing notification shows
 * the post while the app is hidden and pauses the player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerServiceTest {
  private static final String TITLE = "Morning briefing: the harbor and the budget";

  @Test
  public void tilePlaysThePostsAudioAndItsNotificationPausesIt() {
    DataSource audio =
        DataSource.toDataSource("http://media.example.com/daily-courier/morning-briefing.wav");
    // ShadowMediaPlayer needs media info for a data source before a player can use it, so the
    // post's audio URL is registered first.
    ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo());
    // A one-element array, so the lambda can keep the shadow of whichever player the service
    // creates.
    final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
    Device device = new Device().withAccount("listener@example.com");
    Activity home = Screen.openSidebar(device);
    Screen.tapRow(home, "Daily Courier");
    // The podcast section is the edition's last: the user scrolls down to it.
    View row = Screen.withText(Screen.waitFor(device, "CITY"), "CITY");
    // Climbs from the CITY label to the row the ListView holds, to reach the list itself.
    while (!(row.getParent() instanceof ListView)) {
      row = (View) row.getParent();
    }
    ListView list = (ListView) row.getParent();
    // Each poll jumps to the last row, so rows added by later loads are reached too, until the
    // post's title is on screen.
    Screen.waitUntil(device, "the podcast", () -> {
      list.setSelection(list.getCount() - 1);
      return Screen.texts(home).contains(TITLE);
    });

    View tile = Screen.withText(home, TITLE);
    // Climbs from the title text to the enclosing tile, where the play control lives.
    while (!(tile instanceof TileViewBase)) {
      tile = (View) tile.getParent();
    }
    // The tile's audio action.
    tile.findViewById(com.google.android.apps.currentsdev.R.id.play).performClick();
    Screen.waitUntil(device, "the post's audio playing",
        () -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
    assertEquals(audio, player[0].getDataSource());

    // The user leaves the app; the ongoing notification shows what plays.
    device.pressHome();
    Screen.waitUntil(device, "the notification with the post's title",
        () -> notification(home) != null && TITLE.equals(((TextView) notification(home)
            .findViewById(R.id.article_title)).getText().toString()));
    // The notification posted under R.id.audioNotification must have the FLAG_ONGOING_EVENT bit
    // set.
    assertTrue((shadowOf(notificationManager(home)).getNotification(R.id.audioNotification).flags
        & Notification.FLAG_ONGOING_EVENT) != 0);

    // The notification's play button, clicked while audio plays, pauses the player.
    notification(home).findViewById(R.id.play_button).performClick();
    Screen.waitUntil(device, "the player paused",
        () -> player[0].getState() == ShadowMediaPlayer.State.PAUSED);
  }

  private static NotificationManager notificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The audio notification's view as the status bar shows it, or null. */
  private static View notification(Context context) {
    Notification notification =
        shadowOf(notificationManager(context)).getNotification(R.id.audioNotification);
    // Applies the notification's RemoteViews into a new FrameLayout so its views can be found by
    // id; each call inflates a fresh view.
    return notification == null
        ? null : notification.contentView.apply(context, new FrameLayout(context));
  }
}
