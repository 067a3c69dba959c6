/*
 * Plays the audio items of a playlist through a single MediaPlayer. open() resets the player and
 * requests each audio attachment from the store asynchronously, storing each local path in the
 * slot matching its order among audio items. When the last request completes the ready callback
 * runs, and playSong() then indexes into those paths. The other controls act on the same player
 * and keep isPlaying in step with it.
 */
package com.google.apps.dots.android.app.media;

import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.util.List;

public class PlaylistPlayer {
  private static final String TAG = PlaylistPlayer.class.getSimpleName();

  private DotsStore dotsStore;
  private DotsActivity activity;
  private MediaPlayer mediaPlayer = new MediaPlayer();
  private int currentSongIndex;

  private String[] paths;
  private int downloaded;
  private boolean isPlaying;

  private void dotsDepend() {
    dotsStore = DotsDepend.getInstance(DotsStore.class);
  }

  public PlaylistPlayer(DotsActivity activity) {
    this.activity = activity;
    dotsDepend();
  }

  public void open(List<DotsShared.Item.Value> playlist, final boolean playOnReady) {
    ErrorHandledCallback<Void> onReadyCallback = new ErrorHandledCallback<Void>() {
      @Override
      public void onSuccess(Void response) {
        if (playOnReady) {
          playSong(0);
        }
      }
    };
    open(playlist, onReadyCallback);
  }

  public void open(List<DotsShared.Item.Value> playlist, DotsCallback<Void> onReadyCallback) {
    mediaPlayer.reset();
    int len = playlist.size();
    downloaded = 0;
    // Only recordings with audio take a slot, so readiness counts those alone
    int audioCount = 0;
    for (DotsShared.Item.Value recording : playlist) {
      if (recording.hasAudio()) {
        audioCount++;
      }
    }
    paths = new String[audioCount];
    // playlistIndex counts audio items only, so a playlist of audio, text, audio fills slots 0 and
    // 1.
    int playlistIndex = 0;
    for (int i = 0; i < len; i++) {
      DotsShared.Item.Value recording = playlist.get(i);
      if (recording.hasAudio()) {
        importMp3(playlistIndex++, recording.getAudio().getAttachmentId(), onReadyCallback);
      }
    }
  }

  public boolean isReady() {
    // With no audio in the playlist this is true at once, yet no import runs, so the ready
    // callback passed to open() is never invoked.
    return downloaded == paths.length;
  }

  public void playSong(int songIndex) {
    currentSongIndex = songIndex;
    try {
      // Reset clears the previous track so that setDataSource is allowed again; prepare() blocks
      // until the file can play.
      mediaPlayer.reset();
      mediaPlayer.setDataSource(paths[currentSongIndex]);
      mediaPlayer.prepare();
      mediaPlayer.start();
      isPlaying = true;
    } catch (IOException e) {
      fail(e);
    }
  }

  public void pause() {
    mediaPlayer.pause();
    isPlaying = false;
  }

  public void resume() {
    mediaPlayer.start();
    isPlaying = true;
  }

  private void fail(Exception e) {
    activity.alert(R.string.audio_error);
    Log.d(TAG, activity.getString(R.string.audio_error), e);
  }

  private void importMp3(final int songId, String attachmentId,
      final DotsCallback<Void> callback) {
    // Captures the array this import belongs to; if open() runs again before the download
    // completes, paths is a new array and this late result is dropped instead of filling a slot of
    // the new playlist.
    final String[] targetPaths = paths;
    dotsStore.getAttachment(attachmentId, null, new ErrorHandledCallback<TransformAttachment>() {
      @Override
      public void onSuccess(TransformAttachment attach) {
        if (targetPaths != paths) {
          return;
        }
        String path = attach.getPath();
        paths[songId] = path;
        // Imports may finish in any order; whichever finishes last triggers the callback.
        downloaded++;
        if (isReady()) {
          callback.onSuccess(null);
        }
      }
    });
  }

  public void setSongEndHandler(MediaPlayer.OnCompletionListener handler) {
    isPlaying = false;
    mediaPlayer.setOnCompletionListener(handler);
  }

  public void stop() {
    mediaPlayer.reset();
    isPlaying = false;
  }

  public boolean isPlaying() {
    return isPlaying;
  }
}
