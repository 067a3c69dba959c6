/*
 * Plays the YouTube video named by the VIDEO_ID extra in a YouTubePlayerView that fills a black
 * layout. onCreate starts asynchronous player initialization with this activity as the listener.
 * On success the player gets fullscreen flags and this fullscreen listener, and a fresh (not
 * restored) player loads the video and sends an analytics event. On failure, a recoverable error
 * shows the library's dialog, whose result comes back through onActivityResult and retries
 * initialization; other errors show a toast.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements
    YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {

  private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

  public static final String VIDEO_ID = "videoId";

  /**
   * Request code that ties the recovery dialog to the retry in onActivityResult.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;

  // Sensor portrait is only available from API level 9
  private static final int PORTRAIT_ORIENTATION = (Build.VERSION.SDK_INT < 9) ?
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

  private YouTubePlayerView playerView;
  private String videoId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RelativeLayout baseLayout = new RelativeLayout(this);
    baseLayout.setBackgroundColor(Color.BLACK);
    setContentView(baseLayout);

    videoId = getIntent().getExtras().getString(VIDEO_ID);

    playerView = new YouTubePlayerView(this);
    playerView.initialize(DEVELOPER_KEY, this);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    playerView.setLayoutParams(layoutParams);
    baseLayout.addView(playerView);
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
    // With a custom layout the activity handles layout changes itself, and the second flag makes
    // the player go fullscreen whenever the device is rotated to landscape.
    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
    player.setOnFullscreenListener(this);
    // A restored player has kept its state, so the video is not loaded again and no second view
    // event is sent.
    if (!wasRestored) {
      player.loadVideo(videoId);
      // Analytics tracking for the video view
      final String appId = getIntent().getExtras().getString("appId");
      final String sectionId = getIntent().getExtras().getString("sectionId");
      final String postId = getIntent().getExtras().getString("postId");

      // An event is sent only when an app id is present; sectionId and postId may be null. The
      // event itself is built lazily by the provider.
      if (appId != null) {
        sendAnalyticsEvent(appId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
          @Override
          public DotsShared.AnalyticsEvent get() {
            return AnalyticsEventBuilder.getVideoEvent(postId, sectionId, appId).build();
          }
        });
      }
    }
  }

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
    if (errorReason.isUserRecoverableError()) {
      errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
    } else {
      // Non-recoverable errors are shown only as a long toast with the result's text.
      String errorMessage = errorReason.toString();
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Retries on any result code for this request, including when the user backs out of the
    // recovery dialog.
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      // Retry initialization if user performed a recovery action
      playerView.initialize(DEVELOPER_KEY, this);
    }
  }

  @Override
  public void onFullscreen(boolean isFullscreen) {
    // Leaving fullscreen locks the activity to portrait; entering fullscreen changes nothing here.
    if (!isFullscreen) {
      setRequestedOrientation(PORTRAIT_ORIENTATION);
    }
  }

  /**
   * Sends analytics for viewing media, tracked under the app's family.
   */
  private void sendAnalyticsEvent(String appId, AnalyticsEventBuilder.AnalyticsEventProvider eventProvider) {
    // The event is tracked under the app family id derived from the given app id, not under the
    // app id itself.
    DotsActivity.track(
        ObjectId.findIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY), eventProvider);
  }
}
