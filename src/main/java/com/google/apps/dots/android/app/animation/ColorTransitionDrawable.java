/*
 * Fills its bounds with a solid color that, after startTransition, moves from startColor to
 * endColor over the given duration. Each draw derives the elapsed fraction from uptime,
 * interpolates the color and calls invalidateSelf to request the next frame. When the fraction
 * reaches 1 it fixes endColor, clears the timing and runs the completion runnable if it is still
 * reachable. A startTimeMs of 0 means no transition is running, so draw just paints the current
 * color.
 */
package com.google.apps.dots.android.app.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.google.apps.dots.android.app.util.ColorHelper;

import java.lang.ref.WeakReference;

/**
 * A drawable that animates the transition between two provided colors.
 */
public class ColorTransitionDrawable extends Drawable {

  private final Paint paint = new Paint();
  private final int startColor, endColor;
  private int color;
  private long startTimeMs;
  private long durationMs;
  /**
   * The drawable does not keep the runnable alive; if it has been collected, nothing runs on
   * completion. A later startTransition without a runnable leaves an earlier reference in place.
   */
  private WeakReference<Runnable> completedRunnableRef = null;

  public ColorTransitionDrawable(int startColor, int endColor) {
    this.startColor = startColor;
    this.endColor = endColor;
    color = startColor;
  }

  /**
   * Starts a transition that fades between startColor and endColor which completes after duration millis.
   */
  public void startTransition(long durationMs) {
    startTransition(durationMs, null);
  }

  /**
   * Same as others but with runnable support, to allow a weak reference to be created
   * for the purposes of callback on complete.
   */
  public void startTransition(long durationMs, Runnable completedRunnable) {
    startTimeMs = SystemClock.uptimeMillis();
    this.durationMs = durationMs;
    if (completedRunnable != null) {
      this.completedRunnableRef = new WeakReference<>(completedRunnable);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    if (startTimeMs > 0) {
      final long nowMs = SystemClock.uptimeMillis();
      // Example: with a 300 ms duration, a draw 150 ms after the start gives 0.5, a color halfway
      // between the two.
      float fractionElapsed = (nowMs - startTimeMs) / (float) durationMs;
      if (fractionElapsed >= 1) {
        color = endColor;
        startTimeMs = 0;
        durationMs = 0;

        if (completedRunnableRef != null) {
          Runnable completedRunnable = completedRunnableRef.get();
          if (completedRunnable != null) {
            completedRunnable.run();
          }
        }

      } else {
        fractionElapsed = Math.max(0, fractionElapsed);
        color = ColorHelper.interpolateColors(startColor, endColor, fractionElapsed);
        // Requests another frame; the completion branch does not call this, so redrawing stops
        // once endColor is reached.
        invalidateSelf();
      }
    }
    paint.setColor(color);
    final Rect bounds = getBounds();
    canvas.drawRect(bounds, paint);
  }

  @Override
  public int getOpacity() {
    // Always reported opaque, and setAlpha and setColorFilter are not supported: both throw
    // IllegalStateException.
    return PixelFormat.OPAQUE;
  }

  @Override
  public void setAlpha(int alpha) {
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
