/*
 * Dream service that runs the tile screensaver. On attach it wires a CurrentsClient for this app's
 * own package, a CurrentsCache and a CurrentsCacheAdapter into a TileDreamView, and asks the view
 * to restart. Configuration changes pend another restart, and stopping the dream stops the view
 * and clears the cache.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.service.dreams.DreamService;

@TargetApi(17)
public class Screensaver extends DreamService {

  private CurrentsCache cache;
  private TileDreamView tileDreamView;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setFullscreen(true);
    setScreenBright(true);
    setInteractive(true);

    // Passed to the view as its exit action, so the view can end the dream.
    Runnable finishRunnable = new Runnable() {
      @Override
      public void run() {
        finish();
      }
    };

    CurrentsClient client = new CurrentsClient(this, getPackageName());
    cache = new CurrentsCache(this, client);
    CurrentsCacheAdapter adapter = new CurrentsCacheAdapter(this, cache);

    tileDreamView = new TileDreamView(this, adapter, finishRunnable);
    setContentView(tileDreamView);
    tileDreamView.pendRestart();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The null checks cover calls that arrive before onAttachedToWindow has built the view and the
    // cache.
    if (tileDreamView != null) {
      tileDreamView.pendRestart();
    }
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();
    if (tileDreamView != null) {
      tileDreamView.stop();
    }
    if (cache != null) {
      cache.clear();
    }
  }
}
