/*
 * Plays the video whose URL arrives in the VIDEO_URL extra, in a MediaView centred in a plain
 * RelativeLayout with no action bar. onCreate builds the view tree and starts playback, then
 * doLayout sizes the player for the current orientation; doLayout runs again whenever
 * onConfigurationChanged is delivered.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.shared.Orientation;

public class StreamingVideoPlayerActivity extends DotsActivity {
  public static final String VIDEO_URL = "videoUrl";
  private MediaView playerView;
  private RelativeLayout baseLayout;
  private DisplayMetrics metrics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen metrics are read once here, and doLayout reuses them for the portrait width.
    metrics = DotsDepend.util().getMetrics();

    baseLayout = new RelativeLayout(this);
    setContentView(baseLayout);

    playerView = new MediaView(this, asyncHelper);

    // The launching intent must carry extras that contain this key.
    String videoUrl = getIntent().getExtras().getString(VIDEO_URL);
    playerView.setVideoUri(Uri.parse(videoUrl));
    playerView.start();
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    playerView.setLayoutParams(layoutParams);
    baseLayout.addView(playerView);
    doLayout();
  }

  /**
   * Adjust layout according to orientation.
   */
  private void doLayout() {
    RelativeLayout.LayoutParams playerLayoutParams =
        (RelativeLayout.LayoutParams) playerView.getLayoutParams();
    Orientation orientation = getOrientation();
    // Landscape fills the screen on black; every other orientation gets a 16:9 box on a
    // translucent backdrop.
    if (orientation == Orientation.LANDSCAPE) {
      playerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
      playerLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
      baseLayout.setBackgroundColor(Color.BLACK);
    } else {
      playerLayoutParams.width = (int) (metrics.widthPixels * 0.9);
      // Height follows a 16:9 ratio with integer truncation; a 1080 px wide screen gives a width
      // of 972 and a height of 972*9/16 = 546.
      playerLayoutParams.height = (playerLayoutParams.width * 9) / 16;
      baseLayout.setBackgroundColor(getResources().getColor(R.color.translucent_offblack));
    }
  }

  @Override
  protected void setUpActionBar() {
    // No action bar
  }

  @Override
  public int getActivityTheme() {
    return -1;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    doLayout();
  }
}
