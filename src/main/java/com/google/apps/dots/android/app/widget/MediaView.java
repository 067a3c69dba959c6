/*
 * Plays a video from a store attachment or a URI inside a view group whose single child is a
 * TextureView on API level 14 and later or a SurfaceView before that, laid out centered at the
 * video's aspect ratio. The media player comes from the hosting DotsActivity, with timed retries,
 * and is bound to the child's surface only once both exist, so bindSurface is called from
 * whichever side arrives last. A data source set before the player exists is applied when the
 * player arrives, and onPrepared rewinds and starts playback if start() asked for it. Taps drive
 * the MediaController or play/pause, a double tap fires the full-screen intent, and detaching
 * releases the player.
 */
package com.google.apps.dots.android.app.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.content.IFile;
import com.google.apps.dots.android.app.media.ManagedMediaPlayer;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;

@SuppressLint("NewApi")
public class MediaView extends ViewGroup implements
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaController.MediaPlayerControl {

  /**
   * With a count of 2 the player is requested up to three times: once at once, then two delayed
   * retries.
   */
  private static final int MEDIA_PLAYER_INIT_RETRY_COUNT = 2;
  /**
   * Delay passed to asyncHelper.postDelayed between player requests.
   */
  private static final int MEDIA_PLAYER_INIT_RETRY_INTERVAL = 250;

  private static final Logd LOGD = Logd.get(MediaView.class);

  private IFile file;
  private Uri uri;
  private GestureDetector gestureDetector;

  private MediaPlayer.OnCompletionListener onCompletionListener;
  private ManagedMediaPlayer mediaPlayer;
  private TextureView textureView;
  private final AsyncHelper asyncHelper;
  private SurfaceView surfaceView;
  /**
   * Starts at 1 and is clamped to at least 1 in onVideoSizeChanged, so the divisions in onLayout
   * never divide by zero.
   */
  private int videoWidth = 1;
  private int videoHeight = 1;
  private MediaController mediaController;
  /**
   * Set by start() when the player is not ready yet, read in onPrepared to begin playback, and
   * cleared once start() actually plays.
   */
  private boolean shouldPlayWhenNextPrepared;
  private final Options options;
  /**
   * Tracks the child surface's lifecycle; bindSurface needs both this flag and a player.
   */
  private boolean surfaceAvailable;

  /**
   * enableControls selects the single-tap behaviour, shouldLoop is applied to each new player, and
   * fullScreenIntent is launched on double tap when non-null.
   */
  public static class Options {
    public boolean enableControls = true;
    public boolean shouldLoop;
    public Intent fullScreenIntent;
  }

  /**
   * The context must be an Activity (cast in initMediaController) and, for playback, a
   * DotsActivity; no player is created here, so initMediaPlayer() or start() must be called.
   */
  public MediaView(Context context, AsyncHelper asyncHelper, Options options) {
    super(context);
    this.options = options;
    this.asyncHelper = asyncHelper;
    initMediaController();
    if (shouldUseTextureView()) {
      initTextureView();
      addView(textureView);
    } else {
      initSurfaceView();
      addView(surfaceView);
    }
    initGestureDetector();
  }

  public MediaView(Context context, AsyncHelper asyncHelper) {
    this(context, asyncHelper, new Options());
  }

  private static boolean shouldUseTextureView() {
    return Build.VERSION.SDK_INT >= 14;
  }

  public void setAttachmentId(String attachmentId) {
    DotsStore dotsStore = DotsDepend.getInstance(DotsStore.class);
    // Success is reposted through asyncHelper before touching the file and player; failures are
    // only logged, leaving no data source.
    dotsStore.getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper,
        new DotsCallback<TransformAttachment>() {
          @Override
          public void onSuccess(final TransformAttachment result) {
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                file = result.getFile();
                // If no player is held yet this does nothing, and initMediaPlayer applies the
                // source when the player arrives.
                initMediaPlayerDataSource();
              }
            });
          }

          @Override
          public void onException(Throwable t) {
            LOGD.w(t);
          }
        });
  }

  public void setVideoUri(Uri uri) {
    this.uri = uri;
    // When a file is also set, the file takes precedence over this URI.
    initMediaPlayerDataSource();
  }

  private boolean isDataSourceSpecified() {
    return file != null || uri != null;
  }

  public void triggerFullScreen() {
    if (options.fullScreenIntent != null) {
      ((Activity) getContext()).startActivity(options.fullScreenIntent);
    }
  }

  private void initMediaController() {
    mediaController = new MediaController(getContext());
    Window window = ((Activity) getContext()).getWindow();

    // Anchor the controller to the window's decor view when there is one, otherwise to this view.
    if (window != null && window.getDecorView() != null) {
      mediaController.setAnchorView(window.getDecorView());
    } else {
      mediaController.setAnchorView(this);
    }

    mediaController.setMediaPlayer(this);
  }

  public void initMediaPlayer() {
    initMediaPlayer(MEDIA_PLAYER_INIT_RETRY_COUNT);
  }

  private void initMediaPlayer(final int retryCount) {
    if (mediaPlayer == null) {
      LOGD.d("Initializing media player %s", shouldPlayWhenNextPrepared);
      // The release listener clears the field whenever the managed player is released;
      // onDetachedFromWindow and start() depend on that.
      mediaPlayer = ((DotsActivity) getContext()).getManagedMediaPlayer(
          new ManagedMediaPlayer.OnReleaseListener() {
            @Override
            public void onRelease() {
              mediaPlayer = null;
            }
          });
      if (mediaPlayer == null) {
        LOGD.d("Could not retrieve MediaPlayer. Retrying %d more times", retryCount);
        // Example: with the default count, requests happen at about 0, 250 and 500 ms; after the
        // third failure no more attempts are made and nothing else is signalled.
        if (retryCount > 0) {
          asyncHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
              initMediaPlayer(retryCount - 1);
            }
          }, MEDIA_PLAYER_INIT_RETRY_INTERVAL);
        }
      } else {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setLooping(options.shouldLoop);
        // The surface is bound before the data source is set and preparation starts.
        bindSurface();
        if (isDataSourceSpecified()) {
          initMediaPlayerDataSource();
        }
      }
    }
  }

  /**
   * Preparation is asynchronous and finishes in onPrepared; any exception is logged and swallowed,
   * leaving the player unprepared.
   */
  private void initMediaPlayerDataSource() {
    ManagedMediaPlayer mediaPlayer = this.mediaPlayer;
    try {
      if (mediaPlayer != null) {
        if (file != null) {
          AssetFileDescriptor afd = file.makeAssetFileDescriptor();
          this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          afd.close();
        } else {
          if (uri == null) {
            LOGD.w("initDataSource called prematurely");
            return;
          }
          this.mediaPlayer.setDataSource(getContext(), uri);
        }
        this.mediaPlayer.prepareAsync();
      }
    } catch(Throwable t) {
      LOGD.w(t);
    }
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    this.onCompletionListener = listener;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player other than the current one, such as one released by start(), are
    // ignored.
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onPrepared()");
    } else {
      LOGD.d("MediaPlayer prepared. Path: %s, URI: %s", file, uri);
      // seekTo only acts in a playable state, so this rewinds only when preparation left the
      // player in one.
      seekTo(0);
      if (shouldPlayWhenNextPrepared) {
        start();
      }
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onVideoSizeChanged()");
    } else {
      videoWidth = Math.max(1, width);
      videoHeight = Math.max(1, height);
      requestLayout();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onCompletion()");
    } else {
      LOGD.d("MediaPlayer completed. Path: %s, URI: %s", file, uri);
      if (onCompletionListener != null) {
        onCompletionListener.onCompletion(mp);
      }
    }
  }

  @Override
  public void onDetachedFromWindow() {
    LOGD.d("Releasing media player for path %s", file);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      // Requires release() to run the OnReleaseListener synchronously so the field is already
      // null; otherwise an IllegalStateException is thrown.
      Preconditions.checkState(mediaPlayer == null);
    }
  }

  private int getState() {
    // No player reports 0, so the checks below treat a missing player like state 0.
    return mediaPlayer != null ? mediaPlayer.getState() : 0;
  }

  protected boolean isMediaPlayable() {
    int mediaPlayerState = getState();
    // States 4, 5, 6 and 8 count as playable; getDuration and stop also accept state 7.
    return mediaPlayerState == 4
        || mediaPlayerState == 5
        || mediaPlayerState == 6
        || mediaPlayerState == 8;
  }

  private boolean isMediaNonError() {
    int mediaPlayerState = getState();
    // Any state except 0 (which includes having no player) and 9.
    return mediaPlayerState != 0
        && mediaPlayerState != 9;
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getBufferPercentage() {
    return mediaPlayer != null ? mediaPlayer.getBufferPercent() : 0;
  }

  @Override
  public int getCurrentPosition() {
    return isMediaNonError() ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override
  public int getDuration() {
    // Returns -1 when the duration cannot be read in the current state.
    return isMediaPlayable()
        || getState() == 7 ? mediaPlayer.getDuration() : -1;
  }

  @Override
  public boolean isPlaying() {
    return isMediaNonError() && mediaPlayer.isPlaying();
  }

  @Override
  public void start() {
    // Example: a tap before preparation releases any current player, sets the flag and requests a
    // new one; onPrepared then rewinds and starts.
    if (!isMediaPlayable()) {
      if (mediaPlayer != null) {
        mediaPlayer.release();
        Preconditions.checkState(mediaPlayer == null);
      }
      shouldPlayWhenNextPrepared = true;
      initMediaPlayer();
    } else {
      shouldPlayWhenNextPrepared = false;
      mediaPlayer.start();
    }
  }

  @Override
  public void pause() {
    int mediaPlayerState = getState();
    // Only states 5 and 6 pause; in any other state this is a no-op.
    if (mediaPlayerState == 5
        || mediaPlayerState == 6) {
      mediaPlayer.pause();
    }
  }

  public void stop() {
    if (isMediaPlayable() || getState() == 7) {
      mediaPlayer.stop();
    }
  }

  @Override
  public void seekTo(int millis) {
    if (isMediaPlayable()) {
      mediaPlayer.seekTo(millis);
    }
  }

  private void initTextureView() {
    textureView = new TextureView(getContext());
    textureView.setSurfaceTextureListener(
        new TextureView.SurfaceTextureListener() {
          @Override
          public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceAvailable = true;
            bindSurface();
          }

          @Override
          public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

          @Override
          public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceAvailable = false;
            unbindSurface();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
          }

          @Override
          public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
  }

  private void initSurfaceView() {
    surfaceView = new SurfaceView(getContext());
    surfaceView.getHolder().addCallback(
        new SurfaceHolder.Callback() {
          @Override
          public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            bindSurface();
          }

          @Override
          public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

          @Override
          public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
            unbindSurface();
          }
        });
  }

  public void bindSurface() {
    if (mediaPlayer != null && surfaceAvailable) {
      if (shouldUseTextureView()) {
        // A new Surface wraps the texture on each bind.
        mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
      } else {
        mediaPlayer.setDisplay(surfaceView.getHolder());
      }
    }
  }

  public void unbindSurface() {
    if (mediaPlayer != null) {
      if (shouldUseTextureView()) {
        mediaPlayer.setSurface(null);
      } else {
        mediaPlayer.setDisplay(null);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Children are measured with this view's specs; their real bounds are set in onLayout.
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int childWidth = getWidth();
    int childHeight = getHeight();
    // Compares aspect ratios by cross-multiplying; e.g. a 1000x500 view and 640x480 video give
    // 480000 > 320000, so the width shrinks to 640*500/480 = 666 at full height.
    if (videoHeight * getWidth() > getHeight() * videoWidth) {
      childWidth = videoWidth * childHeight / videoHeight;
    } else {
      childHeight = videoHeight * childWidth / videoWidth;
    }
    // Centers the child; in the example above l = (1000-666)/2 = 167 and t = 0.
    int l = (getWidth() - childWidth) / 2;
    int t = (getHeight() - childHeight) / 2;
    int r = l + childWidth;
    int b = t + childHeight;

    if (textureView != null) {
      textureView.layout(l, t, r, b);
    }
    if (surfaceView != null) {
      surfaceView.layout(l, t, r, b);
    }
  }

  private void initGestureDetector() {
    gestureDetector = new GestureDetector(getContext(),
        new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDoubleTap(MotionEvent e) {
            triggerFullScreen();
            // Returning false lets the detector's default handling continue; onTouchEvent ignores
            // the result.
            return false;
          }

          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            // With controls, a tap toggles the controller once playable and otherwise starts
            // loading; without controls it toggles play and pause.
            if (options.enableControls) {
              if (isMediaPlayable()) {
                if (!mediaController.isShowing()) {
                  mediaController.show();
                } else {
                  mediaController.hide();
                }
              } else {
                start();
              }
            } else {
              if (!isPlaying()) {
                start();
              } else {
                pause();
              }
            }
            return false;
          }
        });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    // Always consuming the event keeps the gesture stream flowing to this view, which the detector
    // needs to recognize taps.
    return true;
  }
}
