package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller subclass that allows for the caller to be notified when the scroll is complete.
 * Note the following interactions between the core Scroller callbacks and our ListenableScroller:
 * <ul>
 * <li>startScroll() = startListenableScroll()</li>
 * <li>abortAnimation() calls onAnimationComplete(false)</li>
 * <li>another call to start/listenableScroll() calls onAnimationComplete(false)</li>
 * <li>once the scroll duration has elapsed, the scroll is force-finished and
 * onAnimationComplete(true) will be called</li>
 * </ul>
 */
public class ListenableScroller extends Scroller {

  /**
   * Listener for animation end events.
   */
  public abstract static class OnAnimationCompleteListener {

    /**
     * Called when the animation is done so no more scrolling will occur.
     *
     * @param aFinishedAutomatically true if the scroll ran for its full duration, false if it was
     *     cancelled.
     */
    public abstract void onAnimationComplete(boolean aFinishedAutomatically);
  }

  private OnAnimationCompleteListener listener;
  private Handler handler;

  public ListenableScroller(Context context) {
    this(context, null);
  }

  public ListenableScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
    // The handler binds to the looper of the constructing thread, so completion callbacks run
    // there.
    this.handler = new Handler();
  }

  /** The default duration for scrolls. */
  private static final int DEFAULT_DURATION = 250;

  /** The duration for this scroller. */
  private int duration = DEFAULT_DURATION;

  public int getDefaultDuration() {
    return DEFAULT_DURATION;
  }

  /**
   * Zero or negative values are ignored, keeping the previous duration (250 ms by default).
   */
  public void setDuration(int duration) {
    if (duration > 0) {
      this.duration = duration;
    }
  }

  private Runnable currentRunnable;

  public void startListenableScroll(int startX, int startY, int dx, int dy, int duration,
      OnAnimationCompleteListener aListener) {
    // This runs before the new listener is stored, so the previous scroll's listener gets
    // onAnimationComplete(false) and the new listener is never notified of its own start.
    cancelPendingCallbacks();

    // After the cancel above the listener is always null, so passing null leaves this scroll with
    // no listener.
    if (aListener != null) {
      this.listener = aListener;
    }

    super.startScroll(startX, startY, dx, dy, duration);

    currentRunnable = new Runnable() {

      @Override
      public void run() {
        forceFinished(true);
        onAnimationComplete(true);
      }
    };
    // Completion is driven by this timer and not by computeScrollOffset(). When the delay elapses
    // the scroll is force-finished and the listener receives true.
    handler.postDelayed(currentRunnable, duration);
  }

  /**
   * Starts a scroll with this scroller's duration, cleaning up the previous runnable (if any).
   */
  public void startListenableScroll(int startX, int startY, int dx, int dy,
      OnAnimationCompleteListener aListener) {
    startListenableScroll(startX, startY, dx, dy, duration, aListener);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    // Plain scrolls also go through the listenable path, so they cancel any pending timer and
    // notify the previous listener with false.
    startListenableScroll(startX, startY, dx, dy, duration, null);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    startListenableScroll(startX, startY, dx, dy, duration, null);
  }

  @Override
  public void abortAnimation() {
    // The scroll is stopped first, then the pending timer is removed and the listener is told
    // false.
    super.abortAnimation();
    cancelPendingCallbacks();
  }

  /**
   * Called when the animation is known to be done (either because its duration elapsed, or by
   * cancellation of the animation).
   *
   * @param didFinish true if the scroll ran for its full duration; false if it was cancelled
   *     (via abortAnimation(), or another call to start(Listenable)Scroll()).
   */
  private void onAnimationComplete(boolean didFinish) {
    if (listener != null) {
      OnAnimationCompleteListener localListener = listener;

      // reset the listener b/c the scroll is done. triggering the callback can spawn a new scroll
      // with a new listener.
      listener = null;

      localListener.onAnimationComplete(didFinish);
    }
  }

  /**
   * Removes the running timer so calls don't stack.
   */
  private void cancelPendingCallbacks() {
    if (currentRunnable != null) {
      handler.removeCallbacks(currentRunnable);
      currentRunnable = null;
    }
    // consider the animation dead.
    onAnimationComplete(false);
  }
}
