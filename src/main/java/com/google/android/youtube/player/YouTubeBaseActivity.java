/*
 * Tracks the activity lifecycle in lifecycleState and forwards each start, resume, pause, stop and
 * destroy to the one registered YouTubePlayerView. A view registers through the callbacks object
 * returned by a(). On registration it is replayed the lifecycle calls it missed, and on
 * initialization it receives the player state saved across recreation. That state is kept in a
 * Bundle under a fixed key, read in onCreate and written in onSaveInstanceState.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;

public class YouTubeBaseActivity extends Activity
{
  /**
   * Set to 0 after onStop, 1 after onStart or onPause, and 2 after onResume; PlayerViewCallbacks
   * reads it to catch up a view that registers late.
   */
  private int lifecycleState;
  private PlayerViewCallbacks playerViewCallbacks;
  private Bundle savedPlayerViewState;
  private YouTubePlayerView playerView;

    final YouTubePlayerView.b a() {
        return playerViewCallbacks;
    }

    @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.playerViewCallbacks = new PlayerViewCallbacks();
    // Holds the restored state until the first view initializes and consumes it.
    this.savedPlayerViewState = savedInstanceState != null ? savedInstanceState.getBundle("YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE") : null;
  }

  @Override
  protected void onDestroy()
  {
    if (this.playerView != null)
      this.playerView.a(isFinishing());
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    this.lifecycleState = 1;
    if (this.playerView != null)
      this.playerView.c();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    this.lifecycleState = 2;
    if (this.playerView != null)
      this.playerView.b();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // With no view yet, the restored bundle is saved again so the state survives another
    // recreation.
    outState.putBundle("YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE", this.playerView != null ? this.playerView.e() : this.savedPlayerViewState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.lifecycleState = 1;
    if (this.playerView != null)
      this.playerView.a();
  }

  @Override
  protected void onStop()
  {
    this.lifecycleState = 0;
    if (this.playerView != null)
      this.playerView.d();
    super.onStop();
  }

  private final class PlayerViewCallbacks
    implements YouTubePlayerView.b
  {
    private PlayerViewCallbacks()
    {
    }

    @Override
    public final void a(YouTubePlayerView view)
    {
      // A different view registered earlier receives b(true) before it is replaced; registering
      // the same view again skips this.
      if ((YouTubeBaseActivity.this.playerView != null) && (YouTubeBaseActivity.this.playerView != view))
        YouTubeBaseActivity.this.playerView.b(true);
      YouTubeBaseActivity.this.playerView = view;
      // Example: registering while started but paused (state 1) calls only view.a(), while
      // registering when resumed (state 2) calls both a() and b().
      if (YouTubeBaseActivity.this.lifecycleState > 0)
        view.a();
      if (YouTubeBaseActivity.this.lifecycleState >= 2)
        view.b();
    }

    @Override
    public final void a(YouTubePlayerView view, String s, YouTubePlayer.OnInitializedListener listener)
    {
      view.a(YouTubeBaseActivity.this, view, s, listener, YouTubeBaseActivity.this.savedPlayerViewState);
      // Cleared so the restored state goes to one initialization only.
      YouTubeBaseActivity.this.savedPlayerViewState = null;
    }
  }
}
