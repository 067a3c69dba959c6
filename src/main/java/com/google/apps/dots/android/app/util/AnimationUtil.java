/*
 * Fades, slides and runs view animations, using property animators on API 11 and above and the
 * older Animation API below that. fade() is the core: fadeIn and fadeOut set a starting alpha and
 * then call it, and on older APIs it hands off to runAnimation. On the animator path the running
 * ObjectAnimator is stored in a view tag so that a later fade can cancel it. Completion callbacks
 * are posted through a Handler created when the listener is built.
 */
package com.google.apps.dots.android.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.google.android.apps.currents.R;

/**
 * Helpful Animation utility functions.
 */
public class AnimationUtil {

  /**
   * Mode values for fade(); any value other than FADE_IN fades out.
   */
  public static final int FADE_IN = 0;
  public static final int FADE_OUT = 1;
  public static final int ACTION_BAR_FADE_TIME = 100;

  /**
   * The tag holds the active fade animator, or null after it ends or is cancelled.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setAlphaAnimatorTag(View view, ObjectAnimator animator) {
    view.setTag(R.id.tagAlphaAnimator, animator);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static ObjectAnimator getAlphaAnimatorTag(View view) {
    Object tag = view.getTag(R.id.tagAlphaAnimator);
    return (tag instanceof ObjectAnimator) ? (ObjectAnimator) tag : null;
  }

  /** Helper to check if we should use a ValueAnimator or traditional Animations API. */
  private static boolean useAnimator() {
    return VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
  }

  @SuppressLint("NewApi")
  public static void fade(final View view, int duration, int mode, final Runnable finishedRunnable) {
    boolean useAnimator = useAnimator();
    final boolean fadeIn = (mode == FADE_IN);
    // Durations under 10 ms skip animation entirely. Visibility is set directly and alpha is reset
    // to 1, so even a fade-out leaves alpha at 1 with the view INVISIBLE.
    if (duration < 10) {
      // Very short durations are applied immediately without animating.
      view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
      if (useAnimator) {
        view.setAlpha(1);
      }
      if (finishedRunnable != null) {
        finishedRunnable.run();
      }
    } else {
      float alphaEndValue = fadeIn ? 1 : 0;
      float alphaStartValue;
      // A hidden view starts from alpha 0. A visible one starts from its current alpha on newer
      // APIs, or from the opposite of the target on older ones.
      if (view.getVisibility() != View.VISIBLE) {
        alphaStartValue = 0;
      } else if (useAnimator) {
        alphaStartValue = view.getAlpha();
      } else {
        alphaStartValue = 1 - alphaEndValue;
      }
      if (useAnimator) {
        // Cancel any animations in progress.
        ObjectAnimator oldAnimator = getAlphaAnimatorTag(view);
        if (oldAnimator != null) {
          // Cancelling a running animator also calls its listener's onAnimationEnd, which applies
          // that fade's end visibility and posts its callback; the visibility set below then
          // overrides it.
          oldAnimator.cancel();
          setAlphaAnimatorTag(view, null);
        }
      } else {
        view.clearAnimation();
      }
      view.setVisibility(View.VISIBLE);
      // Duration scales with the alpha distance to cover; for example, 300 ms from alpha 0.5 to 0
      // gives 150 ms.
      int alphaScaledDuration = (int) (Math.max(0, duration) * Math.abs(alphaStartValue -
          alphaEndValue));
      if (useAnimator) {
        // Animate on a hardware layer; it is reset when the animation ends.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setAlpha(alphaStartValue);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alphaStartValue, alphaEndValue)
            .setDuration(alphaScaledDuration);
        // Fade-in decelerates and fade-out accelerates, both with factor 1.25.
        animator.setInterpolator(alphaEndValue > alphaStartValue ? new DecelerateInterpolator(1.25f)
            : new AccelerateInterpolator(1.25f));
        animator.addListener(new AnimatorListenerAdapter() {
          // The Handler binds to the looper of the thread that calls fade, so the callback runs
          // there after the end-state cleanup.
          Handler handler = new Handler();

          @Override
          public void onAnimationEnd(Animator animation) {
            view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            setAlphaAnimatorTag(view, null);
            if (finishedRunnable != null) {
              handler.post(finishedRunnable);
            }
          }
        });
        setAlphaAnimatorTag(view, animator);
        animator.start();
      } else {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaStartValue, alphaEndValue);
        alphaAnimation.setDuration(alphaScaledDuration);
        runAnimation(view, alphaAnimation, View.VISIBLE, fadeIn ? View.VISIBLE : View.INVISIBLE,
            finishedRunnable);
      }
    }
  }

  /**
   * This resets the alpha to 0 if needed before fading in.
   */
  public static void fadeIn(final View view, int duration, final Runnable finishedRunnable) {
    if (useAnimator()) {
      view.setAlpha(0);
    }
    fade(view, duration, FADE_IN, finishedRunnable);
  }

  /**
   * This resets the alpha to 1 if needed before fading out.
   */
  public static void fadeOut(final View view, int duration, final Runnable finishedRunnable) {
    if (useAnimator()) {
      view.setAlpha(1);
    }
    fade(view, duration, FADE_OUT, finishedRunnable);
  }

  /**
   * Applies atStart visibility when the animation starts and atEnd when it ends, then posts the
   * callback through a Handler on the calling thread's looper. The new listener replaces any
   * listener already set on the animation.
   */
  public static void runAnimation(final View view, Animation animation,
      final int atStart, final int atEnd, final Runnable finishedRunnable) {
    animation.setAnimationListener(new Animation.AnimationListener() {
      final Handler handler = new Handler();

      @Override
      public void onAnimationStart(Animation animation) {
        view.setVisibility(atStart);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        view.setVisibility(atEnd);
        if (finishedRunnable != null) {
          handler.post(finishedRunnable);
        }
      }
    });
    view.startAnimation(animation);
  }

  @SuppressLint("NewApi")
  public static boolean isHardwareAccelerated(Canvas canvas) {
    // Returns false below API 11 without calling the canvas method.
    return VERSION.SDK_INT >= 11 && canvas.isHardwareAccelerated();
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static void slideInFromBottom(final View view, float translationYStart) {
    if (VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      view.setTranslationY(translationYStart);
      view.animate()
          .translationY(0)
          .setDuration(700)
          .start();
    }
  }

  /**
   * Lets children draw outside the group's bounds during slides; does nothing below API 14.
   */
  public static void setClipChildrenForSlideAnimation(ViewGroup viewGroup) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      viewGroup.setClipChildren(false);
    }
  }
}
