// Stand-in for the video player SDK's player view: a plain view that initializes at once, reports
// success and shows the id of the video it was asked to load. It plays nothing. The package-private
// members are the ones YouTubeBaseActivity calls to tie the view to the activity's lifecycle.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {

  /** Implemented by YouTubeBaseActivity; see its nested class. */
  interface b {
    void a(YouTubePlayerView view);

    void a(YouTubePlayerView view, String developerKey,
        YouTubePlayer.OnInitializedListener listener);
  }

  private static final String KEY_VIDEO_ID = "YouTubePlayerView.KEY_VIDEO_ID";

  private final b activity;
  private final TextView videoLabel;
  private Player player;

  public YouTubePlayerView(Context context) {
    super(context);
    if (!(context instanceof YouTubeBaseActivity)) {
      throw new IllegalStateException(
          "A YouTubePlayerView can only be created with a YouTubeBaseActivity as its context.");
    }
    activity = ((YouTubeBaseActivity) context).a();
    videoLabel = new TextView(context);
    videoLabel.setTextColor(Color.WHITE);
    videoLabel.setGravity(Gravity.CENTER);
    addView(videoLabel);
  }

  @Override
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    activity.a(this, developerKey, listener);
  }

  /**
   * Called back by the activity with the state saved by e(), or null; a saved state restores the
   * video it names.
   */
  final void a(YouTubeBaseActivity baseActivity, YouTubePlayerView view, String developerKey,
      YouTubePlayer.OnInitializedListener listener, Bundle savedState) {
    if (TextUtils.isEmpty(developerKey)) {
      listener.onInitializationFailure(view, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
      return;
    }
    player = new Player();
    activity.a(view);
    String restoredVideoId = savedState != null ? savedState.getString(KEY_VIDEO_ID) : null;
    if (restoredVideoId != null) {
      player.loadVideo(restoredVideoId);
    }
    listener.onInitializationSuccess(view, player, savedState != null);
  }

  /** Activity started. Nothing plays, so there is nothing to prepare. */
  final void a() {
  }

  /** Activity resumed. Nothing plays, so there is nothing to resume. */
  final void b() {
  }

  /** Activity paused. Nothing plays, so there is nothing to pause. */
  final void c() {
  }

  /** Activity stopped. Nothing plays, so there is nothing to stop. */
  final void d() {
  }

  /** Activity destroyed: the player is released. */
  final void a(boolean isFinishing) {
    release();
  }

  /** Another view took this one's place in the activity: the player is released. */
  final void b(boolean isReplaced) {
    release();
  }

  /** The state to save with the activity, or null without a player. */
  final Bundle e() {
    if (player == null) {
      return null;
    }
    Bundle state = new Bundle();
    state.putString(KEY_VIDEO_ID, player.videoId);
    return state;
  }

  private void release() {
    player = null;
    videoLabel.setText(null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    videoLabel.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    videoLabel.layout(0, 0, right - left, bottom - top);
  }

  private final class Player implements YouTubePlayer {
    private String videoId;
    private int fullscreenControlFlags;
    private OnFullscreenListener fullscreenListener;

    @Override
    public void loadVideo(String videoId) {
      this.videoId = videoId;
      videoLabel.setText(videoId);
    }

    /** Kept only: the plain view never goes fullscreen. */
    @Override
    public void addFullscreenControlFlag(int controlFlag) {
      fullscreenControlFlags |= controlFlag;
    }

    /** Kept only: the plain view never goes fullscreen, so the listener is not called. */
    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
      fullscreenListener = listener;
    }
  }
}
