package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;

public class YouTubeBaseActivity extends Activity
{
  /**
   * 0 after onStop, 1 after onStart or onPause, 2 after onResume.
   */
  private int c;
  private a a;
  private Bundle d;
  private YouTubePlayerView b;

    final YouTubePlayerView.b a() {
        return a;
    }

    @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.a = new a();
    this.d = savedInstanceState != null ? savedInstanceState.getBundle("YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE") : null;
  }

  @Override
  protected void onDestroy()
  {
    if (this.b != null)
      this.b.a(isFinishing());
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    this.c = 1;
    if (this.b != null)
      this.b.c();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    this.c = 2;
    if (this.b != null)
      this.b.b();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // With no view registered, the unused saved bundle is passed on so it survives another
    // recreation.
    outState.putBundle("YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE", this.b != null ? this.b.e() : this.d);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.c = 1;
    if (this.b != null)
      this.b.a();
  }

  @Override
  protected void onStop()
  {
    this.c = 0;
    if (this.b != null)
      this.b.d();
    super.onStop();
  }

  private final class a
    implements YouTubePlayerView.b
  {
    private a()
    {
    }

    @Override
    public final void a(YouTubePlayerView view)
    {
      // A different, earlier view gets b(true) before it is replaced.
      if ((YouTubeBaseActivity.this.b != null) && (YouTubeBaseActivity.this.b != view))
        YouTubeBaseActivity.this.b.b(true);
      YouTubeBaseActivity.this.b = view;
      // A view registered late catches up: a() matches onStart, and b() matches onResume.
      if (YouTubeBaseActivity.this.c > 0)
        view.a();
      if (YouTubeBaseActivity.this.c >= 2)
        view.b();
    }

    @Override
    public final void a(YouTubePlayerView view, String s, YouTubePlayer.OnInitializedListener listener)
    {
      view.a(YouTubeBaseActivity.this, view, s, listener, YouTubeBaseActivity.this.d);
      // Cleared so the saved state reaches only the first initialization.
      YouTubeBaseActivity.this.d = null;
    }
  }
}
