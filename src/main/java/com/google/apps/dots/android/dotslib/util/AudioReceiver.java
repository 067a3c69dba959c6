/*
 * Base for listeners that get audio player state bundles through onReceiveUpdate from two sources:
 * UPDATE_STATE broadcasts while registered, and a one-off status reply requested at registration
 * through a ResultReceiver. The registered flag makes a repeated register or unregister do
 * nothing.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.service.AudioPlayerService;

/**
 * Listens for state broadcasts and status results from the audio player.
 */
public abstract class AudioReceiver {
  /**
   * Handler() binds to the constructing thread's Looper, so an instance must be created on a
   * thread that has one.
   */
  private final Handler handler = new Handler();
  private boolean registered;

  protected abstract void onReceiveUpdate(Bundle audioState);

  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Drops any broadcast delivered after unregister.
      if (registered) {
        onReceiveUpdate(intent.getExtras());
      }
    }
  };

  private final ResultReceiver resultReceiver = new ResultReceiver(handler) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Only RESULT_STATE replies are forwarded, and they are not gated by registered.
      if (resultCode == AudioPlayerService.RESULT_STATE) {
        onReceiveUpdate(resultData);
      }
    }
  };

  public void register(Context context) {
    if (!registered) {
      context.registerReceiver(broadcastReceiver, new IntentFilter(
          "com.google.apps.dots.android.dotslib.service.AudioPlayerService.UPDATE_STATE"));
      // Asks for the current state at once instead of waiting for the next broadcast.
      AudioUtil.getAudioStatus(context, resultReceiver);
      registered = true;
    }
  }

  public void unregister(Context context) {
    if (registered) {
      context.unregisterReceiver(broadcastReceiver);
      registered = false;
    }
  }
}
