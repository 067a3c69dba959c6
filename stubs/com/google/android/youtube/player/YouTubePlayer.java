// Stand-in for the video player SDK's player interface and its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {
  int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
  int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

  void loadVideo(String videoId);

  void addFullscreenControlFlag(int controlFlag);

  void setOnFullscreenListener(OnFullscreenListener listener);

  /** Hands out players; YouTubePlayerView is one. */
  interface Provider {
    void initialize(String developerKey, OnInitializedListener listener);
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
  }

  interface OnFullscreenListener {
    void onFullscreen(boolean isFullscreen);
  }
}
