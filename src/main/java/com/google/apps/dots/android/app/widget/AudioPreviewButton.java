/*
 * An image button that previews a music playlist. setPlaylist opens a PlaylistPlayer on the items,
 * then wires a click listener that toggles between playing the first song and stopping, plus a
 * song-end handler that resets the button. The icon tracks the state: play when stopped and rewind
 * while playing. The two-argument constructor sets no click listener, so clicks do nothing until
 * setPlaylist runs.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.media.PlaylistPlayer;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class AudioPreviewButton extends ImageButton {
  private PlaylistPlayer player;

  public AudioPreviewButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setImageResource(android.R.drawable.ic_media_play);
  }

  /**
   * Creates the button from an activity, attribute set, and list of music proto items, and opens
   * the player on that playlist.
   */
  public AudioPreviewButton(DotsActivity activity, AttributeSet attrs, List<DotsShared.Item.Value> playlist) {
    this(activity, attrs);
    setPlaylist(activity, playlist, new ErrorHandledCallback<Void>(){

      @Override
      public void onSuccess(Void result) {
      }
    });
  }

  /**
   * Each call replaces the player with a new one. The callback only reports the outcome of opening
   * the playlist, and clicks that arrive before the player is ready are ignored.
   */
  public void setPlaylist(DotsActivity activity, List<DotsShared.Item.Value> playlist, DotsCallback<Void> callback) {
    player = new PlaylistPlayer(activity);
    player.open(playlist, callback);
    setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        if (player.isReady()) {
          if (!player.isPlaying()) {
            play();
          } else {
            stop();
          }
        }
      }
    });

    // When a song finishes, stop puts the play icon back, so the next click starts again from song
    // 0.
    player.setSongEndHandler(new MediaPlayer.OnCompletionListener(){
      @Override
      public void onCompletion(MediaPlayer mp) {
        stop();
      }
    });
  }

  private void stop() {
    setImageResource(android.R.drawable.ic_media_play);
    player.stop();
  }

  private void play() {
    // Playback always starts from the first song, and the rewind icon marks the playing state
    // until stop swaps it back.
    setImageResource(android.R.drawable.ic_media_rew);
    player.playSong(0);
  }
}
