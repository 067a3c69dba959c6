/*
 * Wraps the platform MediaPlayer so that getInstance releases the previous player before it
 * creates a new one, and keeps its own record of the playback state next to the platform's. Each
 * lifecycle method updates the tracked state and then delegates to MediaPlayer. The platform
 * callbacks all arrive at this object, which updates the state or the buffer percent and then
 * forwards to the listener stored by the matching setter. An optional release listener runs just
 * before the platform release.
 */
package com.google.apps.dots.android.app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A subclass of MediaPlayer which releases itself when a new one is instantiated.
 * Subclasses must set any listeners via {@link ManagedMediaPlayer#setOnBufferingUpdateListener} and
 * it's siblings, instead of via MediaPlayer, or else the event will not be dispatched.
 */
public class ManagedMediaPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
                                                               MediaPlayer.OnCompletionListener,
                                                               MediaPlayer.OnErrorListener,
                                                               MediaPlayer.OnPreparedListener {
  /**
   * The player most recently returned by getInstance, or null once that player has been released;
   * getInstance releases it before replacing it.
   */
  private static ManagedMediaPlayer currentInstance;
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
   * Holds one of the constants above and changes only through this class's overrides and
   * callbacks, so it reflects the calls made on this wrapper rather than anything queried from the
   * platform.
   */
  private int state = IDLE; // Player init's itself in Idle state
  private int bufferPercent = 0;
  private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
  private MediaPlayer.OnCompletionListener onCompletionListener;
  private MediaPlayer.OnErrorListener onErrorListener;
  private MediaPlayer.OnPreparedListener onPreparedListener;
  private OnReleaseListener onReleaseListener;

  /**
   * Creates a ManagedMediaPlayer, releasing any previous instantiation.
   */
  public static ManagedMediaPlayer getInstance() {
    if (currentInstance != null) {
      currentInstance.release();
      currentInstance = null;
    }
    currentInstance = new ManagedMediaPlayer();
    return currentInstance;
  }

  /**
   * Registers this object as the platform listener for all four callbacks through super, because
   * the overridden setters below only store the caller's listener and never reach the platform.
   */
  private ManagedMediaPlayer() {
    super.setOnPreparedListener(this);
    super.setOnErrorListener(this);
    super.setOnCompletionListener(this);
    super.setOnBufferingUpdateListener(this);
  }

  /**
   * Sets a listener to get called immediately before {@link MediaPlayer#release()} is called.
   */
  public void setOnReleaseListener(OnReleaseListener onReleaseListener) {
    this.onReleaseListener = onReleaseListener;
  }

  /**
   * Gets the state of the player (this is our own wrapper state, not {@link MediaPlayer}'s).
   */
  public int getState() {
    return state;
  }

  /**
   * Returns true if this player has been released.
   */
  public boolean isReleased() {
    return state == RELEASED;
  }

  /**
   * Gets the amount of buffering that has been done.
   *
   * @return a number between 0 and 100
   */
  public int getBufferPercent() {
    return bufferPercent;
  }

  @Override
  public void setDataSource(Context context, Uri uri) throws IOException,
                                                             IllegalArgumentException,
                                                             SecurityException,
                                                             IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(context, uri);
  }

  @Override
  public void setDataSource(FileDescriptor fd) throws IOException,
                                                      IllegalArgumentException,
                                                      IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(fd);
  }

  @Override
  public void setDataSource(FileDescriptor fd, long offset, long length)
                                                                 throws IllegalArgumentException,
                                                                 IllegalStateException,
                                                                 IOException {
    state = INITIALIZED;
    super.setDataSource(fd, offset, length);
  }

  @Override
  public void setDataSource(String path)
                                        throws IOException,
                                        IllegalArgumentException,
                                        SecurityException,
                                        IllegalStateException {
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
    // The state stays PREPARING until the platform calls onPrepared, which moves it to PREPARED.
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
    // The state is set to RELEASED first and the release listener runs before super.release, so
    // the listener sees isReleased as true while the platform player has not yet been freed.
    state = RELEASED;
    if (onReleaseListener != null) {
      onReleaseListener.onRelease();
    }
    super.release();
    // Clears the static reference only when this is the current player, so releasing a player that
    // getInstance has already replaced does not drop the newer one.
    if (this == currentInstance) {
      currentInstance = null;
    }
  }

  @Override
  public void reset() {
    super.reset();
    // A released player stays RELEASED through reset; any other state returns to IDLE after the
    // platform reset.
    if (state != RELEASED) {
      state = IDLE;
    }
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    // Only stored here: the platform keeps calling onPrepared on this object, which records the
    // state and then forwards the call to this listener.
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
  public void onPrepared(MediaPlayer mediaPlayer) {
    state = PREPARED;
    if (onPreparedListener != null) {
      onPreparedListener.onPrepared(mediaPlayer);
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Saved so that getBufferPercent can answer without waiting for the next callback.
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
    // With no listener this returns false, which marks the error as unhandled; the platform then
    // reports completion, and onCompletion moves the state on to PLAYBACK_COMPLETED.
    state = ERROR;
    if (onErrorListener != null) {
      return onErrorListener.onError(mp, what, extra);
    }
    return false;
  }

  /**
   * Implemented by callers that must act on the player just before the platform release; set
   * through setOnReleaseListener.
   */
  public interface OnReleaseListener {
    public void onRelease();
  }
}
