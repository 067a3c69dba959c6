/*
 * Ties media playback to a native-body event dispatcher. With a non-empty part id, it listens for
 * do-start, stop, resume and pause events and reports start, stop, pause and progress. Progress is
 * polled every 50 ms while playing, emitting one event per whole percent crossed. An activator
 * helper pauses playback when the view leaves the screen, and layout and visibility changes are
 * forwarded to it.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

public class MediaPartView extends MediaView implements NativeWidget {

  private static final int UPDATE_PROGRESS_POLL_INTERVAL_MS = 50;

  private final String partId;
  /**
   * -1 means nothing reported since the last reset, so the first poll at 0% still emits 0.
   */
  private int lastTriggeredProgressPct = -1;
  private final boolean enableEvents;
  private final NativeBodyContext nbContext;
  private final ActivatorHelper activatorHelper;
  private final NativeWidgetHelper nativeWidgetHelper;

  private final DelayedRunnable updateProgressRunnable = new DelayedRunnable(new Handler(),
      new Runnable() {
        @Override
        public void run() {
          updateProgress();
        }
      });

  public MediaPartView(Context context, NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart mediaPart,
      MediaView.Options options) {
    super(context, nbContext.getAsyncHelper(), options);
    this.partId = mediaPart.getPartId();
    // A null or empty part id disables every dispatch, callback and progress poll.
    this.enableEvents = !Strings.isNullOrEmpty(partId);
    this.nbContext = nbContext;

    if (enableEvents) {
      configureEvents(mediaPart.getPartId(), nbContext.getEventDispatcher(), eventScope);
    }
    nativeWidgetHelper = new NativeWidgetHelper(this);
    activatorHelper = new ActivatorHelper(this, nativeWidgetHelper, true, true) {
      @Override
      protected void onExitScreen() {
        // Leaving the screen pauses playback, which also sends the pause event.
        MediaPartView.this.pause();
      }
    };
  }

  private void postUpdateProgress() {
    updateProgressRunnable.postDelayed(UPDATE_PROGRESS_POLL_INTERVAL_MS, 2);
  }

  @Override
  public void start() {
    super.start();
    if (enableEvents) {
      // Only if playback actually began, so a failed start sends no event and starts no polling.
      if (isPlaying()) {
        nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_START.forPart(partId));
        postUpdateProgress();
      }
    }
  }

  @Override
  public void stop() {
    super.stop();
    if (enableEvents) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_STOP.forPart(partId));
      // Cancels polling and clears the percent, so the next start reports from 0 again.
      resetProgress();
    }
  }

  @Override
  public void pause() {
    super.pause();
    if (enableEvents) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_PAUSE.forPart(partId));
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    super.onCompletion(mp);
    if (enableEvents) {
      // Reports 100 directly even if the last poll stopped lower, without filling the percents in
      // between.
      triggerProgress(100);
      resetProgress();
    }
  }

  @Override
  public void onRelease() {
    super.onRelease();
    if (enableEvents) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_STOP.forPart(partId));
      resetProgress();
    }
  }

  @Override
  public void seekTo(int msec) {
    super.seekTo(msec);
    if (enableEvents) {
      // Reports progress at once, including every percent skipped by the seek.
      if (isMediaPlayable()) {
        updateProgress();
      }
    }
  }

  private void updateProgress() {
    if (isMediaPlayable()) {
      int thisMsec = getCurrentPosition();
      int duration = getDuration();
      if (duration > 0 && thisMsec >= 0) {
        // Example: 4500 ms of 30000 gives 15. With last at 10, delta is 1 and events 11 to 15
        // fire. A backward seek to 10 from 15 fires 14 down to 10. An equal percent fires nothing.
        int pct = (thisMsec * 100) / duration;
        int delta = Integer.signum(pct - lastTriggeredProgressPct);
        // Trigger one progress event per percent so none are skipped
        for (int p = lastTriggeredProgressPct; p != pct; p += delta) {
          triggerProgress(p + delta);
        }
      }
      // Reposts only while playing, so polling stops by itself after a pause.
      if (isPlaying()) {
        postUpdateProgress();
      }
    } else {
      resetProgress();
    }
  }

  private void triggerProgress(int pct) {
    nbContext.getEventDispatcher().dispatch(
        EventCode.MEDIA_ON_PROGRESS.forPart(partId, pct));
    // The loop above depends on this being updated after each event.
    lastTriggeredProgressPct = pct;
  }

  private void resetProgress() {
    lastTriggeredProgressPct = -1;
    updateProgressRunnable.cancel();
  }

  private void configureEvents(String partId, EventDispatcher ed,
      EventDispatcher.EventScope eventScope) {
    ed.addCallback(EventCode.MEDIA_DO_START.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri eventUri) {
        MediaPartView.this.start();
      }
    });
    ed.addCallback(EventCode.MEDIA_DO_STOP.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri eventUri) {
        MediaPartView.this.stop();
      }
    });
    ed.addCallback(EventCode.MEDIA_DO_RESUME.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri eventUri) {
        // Resume is handled exactly like start.
        MediaPartView.this.start();
      }
    });
    ed.addCallback(EventCode.MEDIA_DO_PAUSE.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri eventUri) {
        MediaPartView.this.pause();
      }
    });
  }

  @Override
  public boolean isLoadComplete() {
    // Always reports loaded, so this view never delays load completion.
    return true;
  }

  @Override
  public void setContentArea(float l, float t, float r, float b) {
    nativeWidgetHelper.setContentArea(l, t, r, b);
  }

  @Override
  public void onTransformChanged() {
    activatorHelper.onTransformChanged();
  }

  @Override
  @SuppressLint("WrongCall")
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    activatorHelper.onLayout();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    activatorHelper.onVisibilityChanged();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    activatorHelper.onWindowVisibilityChanged();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Informs the native body context once this view has left the window.
    nbContext.onDestroyed(this);
  }
}
