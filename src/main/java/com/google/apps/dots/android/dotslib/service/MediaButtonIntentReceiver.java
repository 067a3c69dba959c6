/*
 * Turns a media button broadcast into a startService call on AudioPlayerService. It drops other
 * actions, key ups and repeats, maps the key code to one of the service's action strings, and
 * ignores any other key.
 */
package com.google.apps.dots.android.dotslib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media button presses while AudioPlayerService holds the media buttons, and starts the
 * service with the action each button stands for.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      return;
    }
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    // Each press acts once, on the first key down.
    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
        || event.getRepeatCount() > 0) {
      return;
    }
    String action;
    // HEADSETHOOK, sent by a wired headset's single button, toggles playback like the play/pause
    // key.
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        action = AudioPlayerService.ACTION_TOGGLE_PLAY_PAUSE;
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        action = AudioPlayerService.ACTION_PLAY;
        break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        action = AudioPlayerService.ACTION_PAUSE;
        break;
      case KeyEvent.KEYCODE_MEDIA_STOP:
        action = AudioPlayerService.ACTION_CANCEL;
        break;
      case KeyEvent.KEYCODE_MEDIA_NEXT:
        action = AudioPlayerService.ACTION_NEXT;
        break;
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        action = AudioPlayerService.ACTION_PREVIOUS;
        break;
      // Unmapped keys, such as volume keys, start nothing.
      default:
        return;
    }
    // startService creates the service if it is not running and hands it the intent either way, so
    // one press works from any state.
    Intent serviceIntent = new Intent(context, AudioPlayerService.class);
    serviceIntent.setAction(action);
    context.startService(serviceIntent);
  }
}
