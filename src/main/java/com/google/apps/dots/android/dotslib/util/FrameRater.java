package com.google.apps.dots.android.dotslib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Cute little class that gives a smoothed estimate of your current fps.
 *
 * Usage: Attach your favorite View to this and read the log.
 * It will show up as the name of your View from getClass().getSimpleName()
 */
public class FrameRater implements ViewTreeObserver.OnPreDrawListener {
  static final float ALPHA = 0.1f;

  View view;
  float smoothedFrameTime = 0f;
  float smoothedFrameTime2 = 0f;
  long lastTick;

  public FrameRater(View view) {
    this.view = view;
    lastTick = System.currentTimeMillis();

    view.getViewTreeObserver().addOnPreDrawListener(this);
  }

  public void unattach() {
    view.getViewTreeObserver().removeOnPreDrawListener(this);
  }

  private void tick() {
    long tick = System.currentTimeMillis();
    float dur = (tick - lastTick) / 1000f;

    smoothedFrameTime = (1f - ALPHA) * smoothedFrameTime + ALPHA * dur;
    smoothedFrameTime2 = (1f - ALPHA) * smoothedFrameTime2 + ALPHA * dur * dur;

    // Logs at most once per wall-clock second, when the second count changes. For example,
    // lastTick 1999 ms and tick 2016 ms give 1 < 2.
    if (tick / 1000 > lastTick / 1000) {
      // The standard deviation comes from the mean of squares minus the squared mean. It is shown
      // as a percentage of the mean frame time: 0.002 s over 0.02 s (50 fps) gives 10%.
      float std = (float) Math.sqrt(smoothedFrameTime2 - smoothedFrameTime * smoothedFrameTime);
      Log.d(view.getClass().getSimpleName(), String.format("fps: %.2f +/- %.2f%%",
        1.0 / smoothedFrameTime,
        100f * std / smoothedFrameTime));
    }

    lastTick = tick;
  }

  @Override
  public boolean onPreDraw() {
    tick();

    // Keeps requesting frames so each draw is measured; returning true lets the draw proceed.
    view.postInvalidate();

    return true;
  }
}
