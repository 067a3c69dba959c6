/*
 * Shows one of three overlaid controls (play, preparing or pause) for the audio of a single post,
 * and drives the shared player through AudioUtil. The tile learns the player's current item and
 * status only from updates received while it is attached to a window. It compares that item's post
 * and app ids with its own to pick the control. A play click either resumes this post's paused
 * audio or looks the post up in the post result cache and starts its first audio item; a pause
 * click pauses the player.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * Provides a play / pause audio action button for tiles.
 */
public class AudioPlayTileActionView extends TileActionViewBase {

  private final View playView;
  private final View preparingView;
  private final View pauseView;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private String postId;
  private String appId;
  /**
   * Last item reported by the player service; it stays null until the first update, so the tile
   * shows play.
   */
  private AudioItem currentPlayingItem;
  private int audioStatus;
  private final AudioReceiver audioReceiver;

  public AudioPlayTileActionView(Context context) {
    this(context, null);
  }

  public AudioPlayTileActionView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioPlayTileActionView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.tile_action_play_audio, this, true);
    processDrawables(this);

    playView = findViewById(R.id.play);
    preparingView = findViewById(R.id.preparing);
    pauseView = findViewById(R.id.pause);
    playView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        play();
      }
    });
    pauseView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pause();
      }
    });

    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle intent) {
        // Every update replaces both the item and the status, so tiles for other posts fall back
        // to play.
        currentPlayingItem = intent.getParcelable("audio_item");
        audioStatus = intent.getInt(AudioPlayerService.EXTRA_STATUS);
        updateState();
      }
    };
  }

  public void setPostId(String appId, String postId) {
    // Refreshes only when the binding changed; Objects.equal treats two nulls as equal.
    if (!Objects.equal(postId, this.postId) || !Objects.equal(appId, this.appId)) {
      this.postId = postId;
      this.appId = appId;
      updateState();
    }
  }

  /**
   * Mine only when both ids match the reported item; with no update received yet, it is never
   * mine.
   */
  private boolean isCurrentAudioItemMine() {
    return currentPlayingItem != null
        && Objects.equal(postId, currentPlayingItem.postId)
        && Objects.equal(appId, currentPlayingItem.appId);
  }

  private void updateState() {
    boolean play = false;
    boolean preparing = false;
    boolean pause = false;

    // Exactly one flag ends up true, so exactly one control is shown.
    if (!isCurrentAudioItemMine()) {
      play = true;
    } else {
      switch (audioStatus) {
        case AudioPlayerService.STATUS_UNPREPARED:
        case AudioPlayerService.STATUS_PREPARED:
          preparing = true;
          break;
        case AudioPlayerService.STATUS_PLAYING:
          pause = true;
          break;
        // Any other status, including STATUS_PAUSED, offers play, which then resumes.
        default:
          play = true;
      }
    }

    // INVISIBLE keeps each control's space, so swapping them does not shift the layout.
    playView.setVisibility(play ? VISIBLE : INVISIBLE);
    preparingView.setVisibility(preparing ? VISIBLE : INVISIBLE);
    pauseView.setVisibility(pause ? VISIBLE : INVISIBLE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registration is paired with the unregister on detach; updates sent while detached are missed
    // until the next one arrives.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    audioReceiver.unregister(getContext());
  }

  private void play() {
    // A paused own item resumes; otherwise look up the post and start its first audio item.
    if (isCurrentAudioItemMine() && audioStatus == AudioPlayerService.STATUS_PAUSED) {
      // Resume passes no item and relies on the player still holding this post's item.
      AudioUtil.playAudio(getContext());
    } else if (postId != null) {
      // Copies appId so the callback uses the value from click time, even if the tile is rebound
      // before the result arrives.
      final String finalAppId = appId;
      DotsDepend.postResultCache()
          .get(postId, appId, null, new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
            @Override
            public void onResultPosted(DotsShared.PostResult result) {
              // A missing result or a post without audio starts nothing; the controls change only
              // when the player sends an update.
              if (result != null) {
                AudioItem audioItem = AudioUtil.getFirstAudioItem(result, finalAppId);
                if (audioItem != null) {
                  AudioUtil.startAudio(getContext(), audioItem);
                }
              }
            }
          });
    }
  }

  private void pause() {
    // Sent without an ownership check; the pause control is visible only while this tile's item is
    // playing.
    AudioUtil.pauseAudio(getContext());
  }

}
