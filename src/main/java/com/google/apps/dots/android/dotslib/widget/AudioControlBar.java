/*
 * Shows a bar of audio controls (play/pause, previous, next, cancel) with a progress bar and the
 * title and icon of the post being played, and slides it in and out of view. Player updates arrive
 * as Bundles through an AudioReceiver that is registered only while the view is attached.
 * evaluateAudioState reads the item, duration, progress, neighbour and status extras from each
 * update and drives updateInfo, the buttons and show/hide. Button taps only send commands through
 * AudioUtil, so the bar's own state changes when the next update comes back. When autoHide is set,
 * a timer posted on asyncHelper hides the bar after a delay, and touches cancel or restart it.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class AudioControlBar extends LinearLayout {

  /**
   * Length in milliseconds of the slide-and-fade animation in show(boolean).
   */
  private static final long ANIMATION_DURATION = 200;
  /**
   * Used whenever autoHideDuration is zero or negative, as it is until setAutoHideDuration is
   * called.
   */
  private static final long AUTO_HIDE_DEFAULT_DURATION = 3000;

  /**
   * Alpha on ImageButton's 0–255 scale for buttons that cannot be used; 255 means fully opaque.
   */
  private static final int DISABLED_ALPHA = 75;

  private final AsyncHelper asyncHelper;
  private boolean autoHide = true;
  private final AudioReceiver audioReceiver;
  private AudioItem audioItem;
  // Visibility set by show/hide directly, not by visibility flag of ancestors.
  private boolean isShowing;

  private ProgressBar preparing;
  private ProgressBar progressBar;

  private CacheableAttachmentView favicon;
  private EllipsizingTextView titleText;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private ImageButton playButton;

  private LinearLayout audioPlayerView;

  /**
   * Starts empty, so showIfAudioDataAvailable shows nothing until a status other than empty or
   * error arrives.
   */
  private int status = AudioPlayerService.STATUS_EMPTY;
  /**
   * Milliseconds before auto-hide; -1 means use AUTO_HIDE_DEFAULT_DURATION.
   */
  private long autoHideDuration = -1;

  /**
   * Run on every touch that passes through the bar, so a host can react to user interaction.
   */
  private Runnable interactionRunnable;

  private boolean isPlaying;

  /**
   * Posted on asyncHelper by scheduleAutoHideIfNeeded, and removed by touch handling and by
   * hiding.
   */
  private final Runnable hideRunnable;

  /**
   * Field initializers run after the LinearLayout constructor, so getResources() is usable here;
   * the one size is used for both the width and the height of the favicon.
   */
  private final int faviconSize = getResources().getDimensionPixelSize(
      R.dimen.audio_player_favicon_size);

  public AudioControlBar(Context context) {
    this(context, null, 0);
  }

  public AudioControlBar(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs);
  }

  public AudioControlBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Inflating with attachToRoot true returns the root itself, so audioPlayerView is this bar and
    // the cast to LinearLayout holds.
    audioPlayerView = (LinearLayout) layoutInflater.inflate(R.layout.audio_player, this, true);
    titleText = (EllipsizingTextView) audioPlayerView.findViewById(R.id.title);
    favicon = (CacheableAttachmentView) audioPlayerView.findViewById(R.id.favicon);
    // Tapping the title or icon opens the post being played at its start (fraction 0); nothing
    // happens before the first audio item arrives.
    OnClickListener openArticleListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (audioItem != null) {
          Intent intent = DotsDepend.navigator().makeShowPostInEditionActivityIntent(getContext(),
              audioItem.appId, audioItem.sectionId, audioItem.postId, PageLocation.fromFraction(0f),
              false, false, false);
          getContext().startActivity(intent);
        }
      }
    };
    titleText.setOnClickListener(openArticleListener);
    favicon.setOnClickListener(openArticleListener);
    progressBar = (ProgressBar) audioPlayerView.findViewById(R.id.progressBar);
    preparing = (ProgressBar) audioPlayerView.findViewById(R.id.preparing);
    asyncHelper = new AsyncHelper();
    // Every broadcast update is routed into evaluateAudioState.
    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle extras) {
        evaluateAudioState(extras);
      }
    };
    hideRunnable = new Runnable() {
      public void run() {
        hide();
      }
    };
    setupButtons(audioPlayerView);
    // Takes the starting visibility from the layout attributes, so the first show or hide call is
    // not wrongly skipped by the isShowing check.
    isShowing = getVisibility() == View.VISIBLE;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Updates are received only while attached, and detaching unregisters.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The cache lookups in updateInfo and the hide timer are all bound to asyncHelper, so they are
    // cancelled together when the bar leaves the window.
    asyncHelper.cancelAll();
    audioReceiver.unregister(getContext());
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Seeing touches here, before any child button handles them, lets every tap on the controls
    // restart the hide timer; returning false still delivers the event to the children.
    asyncHelper.removeCallbacks(hideRunnable);
    scheduleAutoHideIfNeeded();
    if (interactionRunnable != null) {
      interactionRunnable.run();
    }
    return false;
  }

  public void setInteractionRunnable(Runnable interactionRunnable) {
    this.interactionRunnable = interactionRunnable;
  }

  /**
   * Reloads the title and icon only when the item differs by equals from the stored one, so
   * repeated updates for the same item do not fetch again. A null item is stored but leaves the
   * old title and icon in place.
   */
  private void updateInfo(AudioItem audioItem) {
    if (!Objects.equal(this.audioItem, audioItem)) {
      this.audioItem = audioItem;
      if (this.audioItem != null && audioItem.postId != null && audioItem.appId != null) {
        // Saved-post items take both title and icon from one PostResult. Other items need the post
        // summary and the app summary from separate caches, each filling its own view.
        if (SavedPostCache.isSavedPostEdition(audioItem.appId)) {
          DotsDepend.postResultCache().get(
              audioItem.postId, audioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.PostResult result) {
                  if (result != null) {
                    titleText.setText(result.getPost().getSummary().getTitle());
                    String iconId =
                        result.getPreviewContext().getApplication().getIconAttachmentId();
                    if (Strings.isNullOrEmpty(iconId)) {
                      // Without an icon attachment the RSS icon is shown instead.
                      IconId.RSS_ICON.apply(favicon, faviconSize);
                    } else {
                      favicon.setAttachmentIdPx(iconId, faviconSize, faviconSize, true);
                    }
                  }
                }
              });
        } else {
          DotsDepend.postSummaryCache().get(
              audioItem.postId, audioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.PostSummary>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.PostSummary postSummary) {
                  if (postSummary != null && postSummary.hasTitle()) {
                    titleText.setText(postSummary.getTitle());
                  } else {
                    // Clears a title left over from a previous item.
                    titleText.setText("");
                  }
                }
              });
          DotsDepend.appSummaryCache().get(
              audioItem.appId, asyncHelper, new AsyncHelperCallback<DotsShared.ApplicationSummary>(
              asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.ApplicationSummary appSummary) {
                  if (appSummary != null) {
                    favicon.setAttachmentIdPx(appSummary.getIconAttachmentId(), faviconSize,
                        faviconSize, true);
                  } else {
                    favicon.setImageBitmap(null);
                  }
                }
              });
        }
      }
    }

  }

  private void setupButtons(View audioPlayerView) {
    playButton = (ImageButton) audioPlayerView.findViewById(R.id.play_button);
    // Starts dimmed until a status update enables it.
    playButton.setAlpha(DISABLED_ALPHA);
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isPlaying) {
          AudioUtil.pauseAudio(getContext());
        } else {
          AudioUtil.playAudio(getContext());
        }
      }
    });
    previousButton = (ImageButton) audioPlayerView.findViewById(R.id.previous_button);
    previousButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.previousAudio(getContext());
      }
    });
    nextButton = (ImageButton) audioPlayerView.findViewById(R.id.next_button);
    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.nextAudio(getContext());
      }
    });
    ImageButton cancelButton = (ImageButton) audioPlayerView.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.cancelAudio(getContext());
      }
    });
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Disabled swaps in the preparing spinner where the play button was; enabled swaps them back.
    playButton.setEnabled(enabled);
    playButton.setAlpha(enabled ? 255 : DISABLED_ALPHA);
    playButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    preparing.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    super.setEnabled(enabled);
  }

  public void setAutoHide(boolean autoHide) {
    // Turning autoHide on restarts the timer right away; turning it off leaves any hide already
    // posted in place.
    this.autoHide = autoHide;
    scheduleAutoHideIfNeeded();
  }

  public boolean getAutoHide() {
    return autoHide;
  }

  public void setAutoHideDuration(long autoHideDuration) {
    // Takes effect the next time the timer is scheduled.
    this.autoHideDuration = autoHideDuration;
  }

  /**
   * Runs for statuses other than the four handled ones: it restores the play button, disables the
   * buttons and zeroes the progress.
   */
  private void resetControls() {
    playButton.setVisibility(View.VISIBLE);
    preparing.setVisibility(View.INVISIBLE);
    playButton.setEnabled(false);
    playButton.setAlpha(DISABLED_ALPHA);
    previousButton.setEnabled(false);
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    nextButton.setEnabled(false);
    progressBar.setProgress(0);
  }

  private void updateProgress(int progress) {
    progressBar.setProgress(progress);
  }

  private void updateDuration(int duration) {
    // The duration becomes the progress bar's max, so progress and duration must be in the same
    // unit.
    progressBar.setMax(duration);
  }

  private void updatePlayPauseButton(boolean playing) {
    playButton.setImageResource(playing ? R.drawable.ic_pause_light : R.drawable.ic_play_light);
  }

  public void showIfAudioDataAvailable() {
    if (status != AudioPlayerService.STATUS_ERROR && status != AudioPlayerService.STATUS_EMPTY) {
      show();
    }
  }

  private void scheduleAutoHideIfNeeded() {
    if (autoHide) {
      // Removing first keeps at most one pending hide. Example: with autoHideDuration -1 the bar
      // hides 3000 ms after this call; with 5000 it waits 5000 ms.
      asyncHelper.removeCallbacks(hideRunnable);
      asyncHelper.postDelayed(hideRunnable,
          autoHideDuration > 0 ? autoHideDuration : AUTO_HIDE_DEFAULT_DURATION);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches on the bar's own background: pressing down keeps it visible and lifting restarts the
    // countdown. Returning true claims the gesture, so the up event arrives here.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        asyncHelper.removeCallbacks(hideRunnable);
        break;
      case MotionEvent.ACTION_UP:
        scheduleAutoHideIfNeeded();
        break;
    }
    return true;
  }

  public void show() {
    show(true);
  }

  public void hide() {
    show(false);
  }

  @SuppressLint("NewApi")
  private void show(final boolean show) {
    // isShowing holds the requested state, so repeated calls do nothing, while a show issued
    // during a hide animation still proceeds.
    if (show == isShowing) {
      return;
    }
    isShowing = show;

    // Before ICS there is no animation, and no auto-hide is scheduled from here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    } else {
      if (show) {
        setVisibility(View.VISIBLE);
        scheduleAutoHideIfNeeded();
      } else {
        asyncHelper.removeCallbacks(hideRunnable);
      }

      // Example: with a 48 px height, showing slides from 48 to 0 while alpha goes from 0 to 1;
      // hiding slides from 0 to 48 while alpha goes from 1 to 0.
      float actionBarHeight = getResources().getDimension(R.dimen.action_bar_default_height);
      float startTranslation = show ? actionBarHeight : 0;
      float endTranslation = actionBarHeight - startTranslation;
      float endAlpha = show ? 1 : 0;

      // The view jumps to the opposite end state first, so each animation covers its full range.
      setAlpha(1 - endAlpha);
      setTranslationY(startTranslation);
      ViewPropertyAnimator anim = animate();
      // Cancelling a running animation calls its onAnimationCancel, which sees isShowing already
      // updated, so an interrupted hide does not make a newly shown bar invisible.
      anim.cancel();
      anim.setDuration(ANIMATION_DURATION).translationY(endTranslation).alpha(endAlpha)
          .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
              // No-op.
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
              // No-op.
            }

            @Override
            public void onAnimationEnd(Animator animator) {
              // isShowing is checked because a later show may have started. Only a hide that is
              // still current makes the view invisible, and an invisible view no longer receives
              // touches.
              if (!show && !isShowing) {
                setVisibility(View.INVISIBLE);
              }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
              // A cancelled hide still ends invisible, unless a show has replaced it.
              onAnimationEnd(animator);
            }
          });
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // On Jelly Bean and later the animation runs on a hardware layer.
        anim = anim.withLayer();
      }
      anim.start();
    }
  }

  public boolean isShowing() {
    return isShowing;
  }

  private void evaluateAudioState(Bundle extras) {
    // Each field is applied only if present, so a partial update leaves the other parts unchanged.
    // The neighbour flags, by contrast, are read on every update, and an absent flag disables its
    // button.
    if (extras.containsKey("audio_item")) {
      AudioItem audioItem = extras.getParcelable("audio_item");
      updateInfo(audioItem);
    }
    if (extras.containsKey("duration")) {
      updateDuration(extras.getInt("duration", 100));
    }
    if (extras.containsKey("progress")) {
      updateProgress(extras.getInt("progress", 0));
    }
    boolean hasPrevious = extras.getBoolean("has_previous", false);
    previousButton.setEnabled(hasPrevious);
    previousButton.setAlpha(hasPrevious ? 255 : DISABLED_ALPHA);
    boolean hasNext = extras.getBoolean("has_next", false);
    nextButton.setEnabled(hasNext);
    nextButton.setAlpha(hasNext ? 255 : DISABLED_ALPHA);
    if (extras.containsKey(AudioPlayerService.EXTRA_STATUS)) {
      status = extras.getInt(AudioPlayerService.EXTRA_STATUS, AudioPlayerService.STATUS_EMPTY);
      // Only playing and paused change isPlaying, which decides whether the play button pauses or
      // plays. Any other status resets the controls and hides the bar.
      switch (status) {
        // While preparing, the spinner replaces the play button, progress is reset, the pause icon
        // is set and the hide timer is restarted.
        case AudioPlayerService.STATUS_UNPREPARED:
          setEnabled(false);
          progressBar.setProgress(0);
          updatePlayPauseButton(true);
          scheduleAutoHideIfNeeded();
          break;
        // Once ready, the controls are enabled; the bar is shown only when autoHide is on.
        case AudioPlayerService.STATUS_PREPARED:
          setEnabled(true);
          updatePlayPauseButton(true);
          if (autoHide) {
            show();
          }
          break;
        case AudioPlayerService.STATUS_PLAYING:
          setEnabled(true);
          isPlaying = true;
          updatePlayPauseButton(true);
          break;
        case AudioPlayerService.STATUS_PAUSED:
          setEnabled(true);
          isPlaying = false;
          updatePlayPauseButton(false);
          break;
        default:
          resetControls();
          hide();
          break;
      }
    }
  }

}
