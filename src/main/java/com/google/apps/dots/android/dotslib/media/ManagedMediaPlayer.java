/*
 * Tracks the lifecycle state of a single platform media player so callers can ask what state it is
 * in, since MediaPlayer itself does not expose its state. Public calls such as setDataSource,
 * prepareAsync, start, pause, stop, release and reset record the matching state. The platform
 * callbacks, which this object receives itself, record prepared, completion, error and buffer
 * progress and then forward to any client listener. getInstance keeps one shared player and
 * releases the previous one before creating the next.
 */
package com.google.apps.dots.android.dotslib.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * An extension to {@link MediaPlayer} that has additional information regarding the status of internal features.
 */
public class ManagedMediaPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

  /**
   * Values reported by getState; a new player starts at IDLE, so RELEASED (0) is only seen after
   * release() has run.
   */
  public static final int RELEASED = 0;
  public static final int IDLE = 1;
  public static final int INITIALIZED = 2;
  public static final int PREPARING = 3;
  public static final int PREPARED = 4;
  public static final int STARTED = 5;
  public static final int PAUSED = 6;
  public static final int STOPPED = 7;
  public static final int PLAYBACK_COMPLETED = 8;
  public static final int ERROR = 9;

  /**
   * Player most recently handed out by getInstance; cleared when that player is released, so at
   * most one unreleased player obtained through getInstance exists at a time.
   */
  private static ManagedMediaPlayer currentInstance;

  public static interface OnReleaseListener {
    void onRelease();
  }

  private OnPreparedListener onPreparedListener;
  private OnBufferingUpdateListener onBufferingUpdateListener;
  private OnCompletionListener onCompletionListener;
  private OnErrorListener onErrorListener;
  private OnReleaseListener onReleaseListener;

  private int state = IDLE;
  /**
   * Last percentage delivered by onBufferingUpdate; stays 0 until the platform first reports
   * buffering.
   */
  private int bufferPercent = 0;

  /**
   * Construct a new instance of {@link ManagedMediaPlayer}. If there is an existing instance, that
   * instance is released first.
   */
  public static ManagedMediaPlayer getInstance() {
    // Releasing the old player first frees its resources before a second player is created.
    if (currentInstance != null) {
      currentInstance.release();
      currentInstance = null;
    }
    currentInstance = new ManagedMediaPlayer();
    return currentInstance;
  }

  private ManagedMediaPlayer() {
    // Registers through the superclass setters because the public setters below are overridden to
    // store client listeners instead, so every platform callback updates state here first and then
    // forwards.
    super.setOnPreparedListener(this);
    super.setOnErrorListener(this);
    super.setOnCompletionListener(this);
    super.setOnBufferingUpdateListener(this);
  }

  /**
   * Set a listener to listen for release events.
   */
  public void setOnReleaseListener(OnReleaseListener onReleaseListener) {
    this.onReleaseListener = onReleaseListener;
  }

  /**
   * Get the current state.
   */
  public int getState() {
    return state;
  }

  /**
   * Get whether or not a player has been released.
   */
  public boolean isReleased() {
    return state == RELEASED;
  }

  /**
   * Get the buffering amount percentage.
   */
  public int getBufferPercent() {
    return bufferPercent;
  }

  @Override
  public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
      SecurityException, IllegalStateException {
    // Each data-source overload moves to INITIALIZED before delegating to the platform.
    state = INITIALIZED;
    super.setDataSource(context, uri);
  }

  @Override
  public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
      IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(fd);
  }

  @Override
  public void setDataSource(FileDescriptor fd, long offset, long length)
      throws IllegalArgumentException, IllegalStateException, IOException {
    state = INITIALIZED;
    super.setDataSource(fd, offset, length);
  }

  @Override
  public void setDataSource(String path) throws IOException, IllegalArgumentException,
      SecurityException, IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(path);
  }

  @Override
  public void prepare() throws IOException, IllegalStateException {
    state = PREPARED;
    super.prepare();
  }

  @Override
  public void prepareAsync() throws IllegalStateException {
    // State stays PREPARING until the platform calls onPrepared, which moves it to PREPARED.
    state = PREPARING;
    super.prepareAsync();
  }

  @Override
  public void start() throws IllegalStateException {
    state = STARTED;
    super.start();
  }

  @Override
  public void pause() throws IllegalStateException {
    state = PAUSED;
    super.pause();
  }

  @Override
  public void stop() throws IllegalStateException {
    state = STOPPED;
    super.stop();
  }

  @Override
  public void release() {
    // State and the release listener are handled before super.release(), so the listener sees
    // RELEASED while the underlying player still exists.
    state = RELEASED;
    if (onReleaseListener != null) {
      onReleaseListener.onRelease();
    }
    super.release();
    // The shared slot is cleared only when it points at this player, so releasing an older player
    // leaves a newer one registered.
    if (this == currentInstance) {
      currentInstance = null;
    }
  }

  @Override
  public void reset() {
    super.reset();
    // RELEASED is kept across reset, so a reset after release never reports the player as IDLE
    // again.
    if (state != RELEASED) {
      state = IDLE;
    }
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    // Keeps the client listener aside rather than replacing this object as the platform listener,
    // which would stop state tracking.
    onPreparedListener = listener;
  }

  @Override
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    onBufferingUpdateListener = listener;
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener listener) {
    onCompletionListener = listener;
  }

  @Override
  public void setOnErrorListener(OnErrorListener listener) {
    onErrorListener = listener;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    state = PREPARED;
    if (onPreparedListener != null) {
      onPreparedListener.onPrepared(mp);
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    bufferPercent = percent;
    if (onBufferingUpdateListener != null) {
      onBufferingUpdateListener.onBufferingUpdate(mp, percent);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    state = PLAYBACK_COMPLETED;
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mp);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    state = ERROR;
    // Returning false with no client listener tells MediaPlayer the error was not handled; the
    // platform then calls onCompletion, which moves state from ERROR to PLAYBACK_COMPLETED.
    return onErrorListener != null ? onErrorListener.onError(mp, what, extra) : false;
  }
}
