/*
 * Paints its bounds in one opaque color that moves from a start color to an end color over a set
 * time. startTransition records the start on the uptime clock, and each draw works out the color
 * from the elapsed time and invalidates itself until the end is reached. At the end it snaps to
 * the end color and runs the optional completion runnable.
 */
package com.google.apps.dots.android.currents.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.google.apps.dots.android.dotslib.util.ColorHelper;

/**
 * Drawable that transitions from one color to another.
 */
public class ColorTransitionDrawable extends Drawable {

  private final Paint paint = new Paint();
  private final int startColor;
  private final int endColor;
  /**
   * Zero means no transition is running; draw() sets it back to zero when one ends.
   */
  private long startTimeMs;
  private long durationMs;
  private int color;
  private Runnable completedRunnable = null;

  public ColorTransitionDrawable(int startColor, int endColor) {
    this.startColor = startColor;
    this.endColor = endColor;
    color = startColor;
  }

  public void startTransition(long durationMs) {
    startTransition(durationMs, null);
  }

  public void startTransition(long durationMs, Runnable completedRunnable) {
    this.startTimeMs = SystemClock.uptimeMillis();
    this.durationMs = durationMs;
    // A later call without a runnable leaves any earlier runnable in place. The runnable is held
    // strongly, so it stays available until the transition ends.
    if (completedRunnable != null) {
      this.completedRunnable = completedRunnable;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    if (startTimeMs > 0) {
      // E.g. 100 ms into a 400 ms transition gives progress 0.25, a quarter of the way to the end
      // color.
      float progress = (float) (SystemClock.uptimeMillis() - startTimeMs) / durationMs;
      if (progress >= 1) {
        color = endColor;
        startTimeMs = 0;
        durationMs = 0;
        if (completedRunnable != null) {
          // The runnable is not cleared after it runs, so a later startTransition without one runs
          // it again at its end.
          completedRunnable.run();
        }
      } else {
        progress = Math.max(0, progress);
        color = ColorHelper.interpolateColors(startColor, endColor, progress);
        // Requests another frame so the transition keeps advancing; once it has ended, no further
        // redraw is requested.
        invalidateSelf();
      }
    }
    paint.setColor(color);
    canvas.drawRect(getBounds(), paint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }

  @Override
  public void setAlpha(int alpha) {
    // Alpha and color filters are not supported; callers must not set them.
    throw new IllegalStateException();
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    throw new IllegalStateException();
  }

  public int getColor() {
    return color;
  }

}
