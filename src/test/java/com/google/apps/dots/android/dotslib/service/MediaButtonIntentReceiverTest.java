/*
 * Sends ACTION_MEDIA_BUTTON broadcasts straight at MediaButtonIntentReceiver with a key event
 * extra, then reads which AudioPlayerService intent the receiver started. The first test maps each
 * media key to its service action. The second checks that a key release and a repeated press start
 * nothing. press clears services started earlier, so only the broadcast's effect is seen.
 */
package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Media buttons as the system delivers them to the receiver AudioPlayerService registers: each
 * press starts AudioPlayerService with the action the button stands for.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void eachButtonStartsItsAction() {
    // The headset hook and play/pause keys both toggle, and stop maps to ACTION_CANCEL.
    Object[][] buttons = {
        {KeyEvent.KEYCODE_HEADSETHOOK, AudioPlayerService.ACTION_TOGGLE_PLAY_PAUSE},
        {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, AudioPlayerService.ACTION_TOGGLE_PLAY_PAUSE},
        {KeyEvent.KEYCODE_MEDIA_PLAY, AudioPlayerService.ACTION_PLAY},
        {KeyEvent.KEYCODE_MEDIA_PAUSE, AudioPlayerService.ACTION_PAUSE},
        {KeyEvent.KEYCODE_MEDIA_STOP, AudioPlayerService.ACTION_CANCEL},
        {KeyEvent.KEYCODE_MEDIA_NEXT, AudioPlayerService.ACTION_NEXT},
        {KeyEvent.KEYCODE_MEDIA_PREVIOUS, AudioPlayerService.ACTION_PREVIOUS},
    };
    for (Object[] button : buttons) {
      press(new KeyEvent(KeyEvent.ACTION_DOWN, (Integer) button[0]));
      // press cleared the started-service list, so the next one is the service this key started.
      Intent started = shadowOf(app).getNextStartedService();
      assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());
      assertEquals(button[1], started.getAction());
    }
  }

  @Test
  public void releaseAndRepeatStartNothing() {
    // An ACTION_UP alone, then an ACTION_DOWN with repeat count 1, each start nothing; only a
    // first press counts.
    press(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    press(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
    assertNull(shadowOf(app).getNextStartedService());
  }

  private void press(KeyEvent event) {
    // What the app started on its own start up is not the button's.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(app).clearStartedServices();
    // setClassName sends the broadcast to this receiver alone.
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .setClassName(app, MediaButtonIntentReceiver.class.getName())
        .putExtra(Intent.EXTRA_KEY_EVENT, event));
    // Delivers the broadcast, so the receiver has run before the caller looks for a started
    // service.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
