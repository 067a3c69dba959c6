/*
 * Hosts a video surface and drives a ManagedMediaPlayer borrowed from the hosting DotsActivity,
 * acting as the control target for its own MediaController. A TextureView is used on API 14 and
 * later, and a SurfaceView before that. A source arrives through setVideoUri or setAttachmentId,
 * the latter resolved on the disk queue to a local file or a URI. Whichever of source and player
 * arrives second calls prepareAsync, and onPrepared then rewinds and starts playback if start()
 * asked for it. The surface is bound from whichever side becomes ready last, and the player is
 * released on detach. Taps start, pause or toggle the controls, and double taps fire the
 * full-screen intent.
 */
package com.google.apps.dots.android.dotslib.widget;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.media.ManagedMediaPlayer;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

/**
 * A ViewGroup to simplify media viewing experience. Supports basic controls if
 * {@link Options#enableControls} is true. Supports full screen mode via an Intent.
 */
@SuppressLint("NewApi")
public class MediaView extends ViewGroup implements
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl,
    ManagedMediaPlayer.OnReleaseListener {

  private static final Logd LOGD = Logd.get(MediaView.class);

  /**
   * Delay in milliseconds between attempts to get a player from the activity; with RETRY_COUNT at
   * 2 there are up to three attempts, spread over about 500 ms.
   */
  private static final int MEDIA_PLAYER_INIT_RETRY_INTERVAL = 250;
  private static final int MEDIA_PLAYER_INIT_RETRY_COUNT = 2;

  private final AsyncHelper asyncHelper;
  private final Options options;
  private Uri uri;
  private SurfaceView surfaceView;
  private TextureView textureView;
  /**
   * Set and cleared by the surface callbacks; bindSurface checks it so the player is only handed a
   * surface that currently exists.
   */
  private boolean surfaceAvailable;
  /**
   * When both file and uri are set, initMediaPlayerDataSource uses the file.
   */
  private IFile file;
  private MediaPlayer.OnCompletionListener onCompletionListener;
  private MediaController mediaController;
  private ManagedMediaPlayer mediaPlayer;
  /**
   * Remembers a start() request made while the player was not playable; onPrepared starts playback
   * when it is set, and a direct start clears it.
   */
  private boolean shouldPlayWhenNextPrepared;
  /**
   * Used by onLayout for aspect fitting; starting at 1, and clamping reported sizes to at least 1,
   * keeps its divisions away from zero.
   */
  private int videoWidth = 1;
  private int videoHeight = 1;
  private GestureDetector gestureDetector;
  
  public static class Options {
    public Intent fullScreenIntent;
    public boolean enableControls = true;
    public boolean shouldLoop;
  }
  
  public MediaView(Context context, AsyncHelper asyncHelper) {
    // Default options: controls enabled, no looping and no full-screen intent.
    this(context, asyncHelper, new Options());
  }

  public MediaView(Context context, AsyncHelper asyncHelper, Options options) {
    super(context);
    this.options = options;
    this.asyncHelper = asyncHelper;
    // initMediaController casts the context to Activity, so constructing this view with any other
    // context throws ClassCastException.
    initMediaController();
    if (shouldUseTextureView()) {
      addView(initTextureView());
    } else {
      addView(initSurfaceView());
    }
    initGestureDetector();
  }
  
  /**
   * Chooses both which child view is created and which field bindSurface and unbindSurface read,
   * so only one of textureView and surfaceView is ever non-null.
   */
  private static boolean shouldUseTextureView() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }
  
  // Can't perform synchronous disk lookup on the main thread
  public void setAttachmentId(final String attachmentId) {
    // The attachment lookup runs on the DISK queue; file or uri is assigned there, and the data
    // source is applied from that same background task.
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        Uri attachmentUri = Uri.parse(DotsDepend.dotsUris().getAttachmentUri(attachmentId, null));
        // https attachments are not streamed on older platforms
        boolean cantStream =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2
            && "https".equalsIgnoreCase(attachmentUri.getScheme());
        // The last argument marks attachments that cannot be streamed; when the store returns
        // null, the parsed attachment URI becomes the streaming source instead.
        TransformAttachment result = DotsDepend.attachmentStore()
            .getAttachment(null, attachmentId, null, cantStream);
        if (result != null) {
          file = result.getFile();
        } else {
          uri = attachmentUri;
        }
        // With no player yet this does nothing, and initMediaPlayer applies the stored source once
        // a player is obtained.
        initMediaPlayerDataSource();
      }
    }.execute(asyncHelper);
  }

  public void setVideoUri(Uri uri) {
    this.uri = uri;
    initMediaPlayerDataSource();
  }
  
  private boolean isDataSourceSpecified() {
    return file != null || uri != null;
  }
  
  /**
   * Does nothing without an intent; the context must be an Activity to launch it.
   */
  public void triggerFullScreen() {
    if (options.fullScreenIntent != null) {
      ((Activity) getContext()).startActivity(options.fullScreenIntent);
    }
  }

  private void initMediaController() {
    mediaController = new MediaController(getContext());
    Window window = ((Activity) getContext()).getWindow();
    // Anchoring to the window's decor view places the controller against the whole window; this
    // view is the fallback anchor.
    if (window != null && window.getDecorView() != null) {
      mediaController.setAnchorView(window.getDecorView());
    } else {
      mediaController.setAnchorView(this);
    }
    // The controller reads position, duration and state back through this view's
    // MediaPlayerControl methods.
    mediaController.setMediaPlayer(this);
  }
  
  public void initMediaPlayer() {
    // Public entry point with the full retry budget.
    initMediaPlayer(MEDIA_PLAYER_INIT_RETRY_COUNT);
  }

  /**
   * Initializes the MediaPlayer and binds it to the surface view, retrying
   * a limited number of times if no player is available yet.
   */
  private void initMediaPlayer(final int retryCount) {
    // Returns at once when a player is already held, so listeners are not registered again.
    if (mediaPlayer == null) {
      LOGD.d("Initializing media player %s", shouldPlayWhenNextPrepared);
      // The activity may return null. For example, with retryCount 2 the call is retried with 1
      // and then 0; after that the field stays null until initMediaPlayer is called again.
      mediaPlayer = ((DotsActivity) getContext()).getManagedMediaPlayer(this);
      if (mediaPlayer == null) {
        LOGD.d("Could not retrieve MediaPlayer. Retrying %d more times", retryCount);
        if (retryCount > 0) {
          asyncHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
              initMediaPlayer(retryCount - 1);
            }
          }, MEDIA_PLAYER_INIT_RETRY_INTERVAL);
        }
      } else {
        // Each callback checks that its player is still the one held here, so these listeners only
        // act for the current player.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setLooping(options.shouldLoop);
        // Binds only if the surface already exists; otherwise the surface callback binds it later.
        bindSurface();
        
        // Initialize dataSource if it was set before mediaPlayer was.
        if (isDataSourceSpecified()) {
          // Covers a source that was set before the player existed, when initMediaPlayerDataSource
          // had nothing to act on.
          initMediaPlayerDataSource();
        }
      }
    }
  }

  @Override
  public void onRelease() {
    // Called by the managed player on release; the checkState calls after release() rely on this
    // clearing the field synchronously.
    mediaPlayer = null;
  }

  private void initMediaPlayerDataSource() {
    final ManagedMediaPlayer mediaPlayer = this.mediaPlayer;
    try {
      if (mediaPlayer != null) {
        // The asset descriptor is closed once setDataSource has received its file descriptor,
        // offset and length.
        if (file != null) {
          AssetFileDescriptor afd = file.makeAssetFileDescriptor();
          this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          afd.close();  
        } else if (uri != null) {
          this.mediaPlayer.setDataSource(getContext(), uri);
        } else {
          // Neither source is set yet, so preparation is skipped.
          LOGD.w("initDataSource called prematurely");
          return;
        }
        // Preparation completes asynchronously in onPrepared.
        this.mediaPlayer.prepareAsync();
      }
    } catch (Throwable tr) {
      // Any failure is logged and swallowed, which leaves the player unprepared; a later start()
      // then finds it unplayable and replaces it.
      LOGD.w(tr);
    }
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    this.onCompletionListener = listener;
  }

  /**
   * *********** BEGIN MEDIA PLAYER CALLBACKS ***********
   */

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Ignores callbacks from a player this view no longer holds, such as one released and replaced
    // by start().
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onPrepared()");
      return;
    }
    LOGD.d("MediaPlayer prepared. Path: %s, URI: %s", file, uri);
    // Each preparation rewinds to the beginning; PREPARED counts as playable, so this seek takes
    // effect.
    seekTo(0);
    if (shouldPlayWhenNextPrepared) {
      start();
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onVideoSizeChanged()");
      return;
    }
    // Guard against 0-size videos reported while listening.
    videoWidth = Math.max(1, width);
    videoHeight = Math.max(1, height);
    // Triggers onLayout so the child's letterboxed bounds are recomputed for the new aspect ratio.
    requestLayout();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onCompletion()");
      return;
    }
    LOGD.d("MediaPlayer completed. Path: %s, URI: %s", file, uri);
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mp);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    LOGD.d("Releasing media player for path %s", file);
    if (mediaPlayer != null) {
      // release() must call onRelease before it returns; otherwise checkState throws
      // IllegalStateException.
      mediaPlayer.release();
      Preconditions.checkState(mediaPlayer == null);
    }
  }

  /**
   * *********** BEGIN MEDIA PLAYER CONTROLLER METHODS ***********
   */

  private int getState() {
    // No player reads as RELEASED, which isMediaNonError treats like ERROR.
    return (mediaPlayer != null) ? mediaPlayer.getState() : ManagedMediaPlayer.RELEASED;
  }

  /**
   * Only these states allow start, seek and stop here; a missing player reads as RELEASED and is
   * not playable.
   */
  protected boolean isMediaPlayable() {
    int mediaPlayerState = getState();
    return mediaPlayerState == ManagedMediaPlayer.PREPARED
        || mediaPlayerState == ManagedMediaPlayer.STARTED
        || mediaPlayerState == ManagedMediaPlayer.PAUSED
        || mediaPlayerState == ManagedMediaPlayer.PLAYBACK_COMPLETED;
  }

  /**
   * Every state other than RELEASED and ERROR passes, including STOPPED and states before
   * preparation.
   */
  private boolean isMediaNonError() {
    int mediaPlayerState = getState();
    return mediaPlayerState != ManagedMediaPlayer.RELEASED
        && mediaPlayerState != ManagedMediaPlayer.ERROR;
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
    // Reports 0 when no player is held.
    return (mediaPlayer != null) ? mediaPlayer.getBufferPercent() : 0;
  }

  @Override
  public int getAudioSessionId() {
    return (mediaPlayer != null) ? mediaPlayer.getAudioSessionId() : 0;
  }

  @Override
  public int getCurrentPosition() {
    // A null player reads as RELEASED, so the player is only dereferenced when it exists.
    return isMediaNonError() ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override
  public int getDuration() {
    // Reports -1 when there is no usable duration; STOPPED also allows a query.
    return (isMediaPlayable()
        || getState() == ManagedMediaPlayer.STOPPED) ? mediaPlayer.getDuration() : -1;
  }

  @Override
  public boolean isPlaying() {
    return isMediaNonError() && mediaPlayer.isPlaying();
  }

  @Override
  public void start() {
    // In any state outside isMediaPlayable, the current player is released and a new one
    // requested, and playback waits for its onPrepared.
    if (!isMediaPlayable()) {
      if (mediaPlayer != null) {
        mediaPlayer.release();
        Preconditions.checkState(mediaPlayer == null);
      }
      // Set before initMediaPlayer so that the new player's onPrepared starts playback.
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
    // Pause only runs from STARTED or PAUSED; other states ignore it.
    if (mediaPlayerState == ManagedMediaPlayer.STARTED
        || mediaPlayerState == ManagedMediaPlayer.PAUSED) {
      mediaPlayer.pause();
    }
  }

  public void stop() {
    // Stop runs from the playable states and STOPPED, the same states getDuration accepts.
    if (isMediaPlayable()
        || getState() == ManagedMediaPlayer.STOPPED) {
      mediaPlayer.stop();
    }
  }

  @Override
  public void seekTo(int msec) {
    // Seeks made outside a playable state are dropped.
    if (isMediaPlayable()) {
      mediaPlayer.seekTo(msec);
    }
  }

  /**
   * *********** BEGIN VIDEO VIEW ***********
   */

  private View initTextureView() {
      textureView = new TextureView(getContext());
      textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
          // Do nothing
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
          // The surface may arrive before or after the player; bindSurface only acts once both are
          // present.
          surfaceAvailable = true;
          bindSurface();
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          surfaceAvailable = false;
          unbindSurface();
          // Returning true lets the TextureView release the SurfaceTexture itself, after the
          // player has been detached from it.
          return true;
        }
      });
      return textureView;
  }
  
  private View initSurfaceView() {
      surfaceView = new SurfaceView(getContext());
      surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
          surfaceAvailable = true;
          bindSurface();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
          surfaceAvailable = false;
          unbindSurface();
        }
      });
      return surfaceView;
  }

  public void bindSurface() {
    if (mediaPlayer != null && surfaceAvailable) {
      if (shouldUseTextureView()) {
        // A new Surface wrapping the texture is created on every bind.
        mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
      } else {
        mediaPlayer.setDisplay(surfaceView.getHolder());
      }
    }
  }

  public void unbindSurface() {
    if (mediaPlayer != null) {
      if (shouldUseTextureView()) {
        // Detaches the player so it does not keep rendering into a surface that is being
        // destroyed.
        mediaPlayer.setSurface(null);
      } else {
        mediaPlayer.setDisplay(null);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Children are measured with the parent's specs, but their final bounds come from onLayout.
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int viewWidth = getWidth(), viewHeight = getHeight();
    // Compares aspect ratios by cross-multiplying. For a 1000x500 view and 640x480 video, 480*1000
    // > 500*640, so viewWidth = 640*500/480 = 666, and childLeft = (1000-666)/2 = 167.
    if (videoHeight * getWidth() > getHeight() * videoWidth) {
      viewWidth = videoWidth * viewHeight / videoHeight;
    } else {
      // Otherwise the full width is used and the height shrinks; integer division truncates both
      // results.
      viewHeight = videoHeight * viewWidth / videoWidth;
    }

    // Center the child surface within the parent.
    int childLeft = (getWidth() - viewWidth) / 2;
    int childTop = (getHeight() - viewHeight) / 2;
    // Only one of the two views exists, so just that child is positioned.
    if (textureView != null) {
      textureView.layout(childLeft, childTop, childLeft + viewWidth, childTop + viewHeight);
    }
    if (surfaceView != null) {
      surfaceView.layout(childLeft, childTop, childLeft + viewWidth, childTop + viewHeight);
    }
  }

  private void initGestureDetector() {
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // With controls enabled, a tap toggles the controller over playable media and otherwise
        // starts playback; without controls, a tap toggles between play and pause.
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
      
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Double taps open full screen only when options supply an intent.
        triggerFullScreen();
        return false;
      }
    });
  }
  
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector needs the whole event stream, down and up included, to recognise taps and
    // double taps.
    gestureDetector.onTouchEvent(event);
    
    // Claim event, even though gestureDetector is only processing certain gestures.
    return true;
  }
}
