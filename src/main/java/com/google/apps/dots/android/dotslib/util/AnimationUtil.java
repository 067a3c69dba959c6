package com.google.apps.dots.android.dotslib.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.google.apps.dots.android.dotslib.R;

/**
 * Fade and slide helpers: property animators on API 11 and later, view animations below that.
 */
public class AnimationUtil {

  public static final int FADE_IN = 0;
  public static final int FADE_OUT = 1;
  public static final int ACTION_BAR_FADE_TIME = 100;

  @TargetApi(11)
  private static void setAlphaAnimatorTag(View v, ObjectAnimator animator) {
    // Stored on the view so a later fade can find and cancel the running one.
    v.setTag(R.id.tagAlphaAnimator, animator);
  }

  @TargetApi(11)
  private static ObjectAnimator getAlphaAnimatorTag(View v) {
    Object o = v.getTag(R.id.tagAlphaAnimator);
    return o instanceof ObjectAnimator ? (ObjectAnimator) o : null;
  }

  private static boolean useAnimator() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static void tagHandlesAlpha(View v) {
    // Views tagged this way apply alpha themselves, so fade skips the hardware layer for them.
    v.setTag(R.id.tagHandlesAlpha, Boolean.valueOf(true));
  }

  public static boolean handlesAlpha(View v) {
    Object o = v.getTag(R.id.tagHandlesAlpha);
    return o instanceof Boolean ? (Boolean) o : false;
  }

  /**
   * Fade the target view out (or in).
   *
   * @param duration
   *          duration, or less than 10 to not fade at all.
   * @param finishedRunnable
   *          run when the fade completes.
   */
  @SuppressLint("NewApi")
  public static void fade(final View view, int duration, final int fadeMode,
      final Runnable finishedRunnable) {
    final boolean useAnimator = useAnimator();
    final boolean fadeIn = fadeMode == FADE_IN;

    if (useAnimator) {
      ObjectAnimator oldAnimator = getAlphaAnimatorTag(view);
      if (oldAnimator != null) {
        // cancel old one!
        oldAnimator.cancel();
        setAlphaAnimatorTag(view, null);
      }
    } else {
      view.clearAnimation();
    }

    // if the duration is too short to fade, just set view to the requested state
    // (INVISIBLE or VISIBLE), and then run finished runnable
    if (duration < 10) {
      view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
      if (useAnimator) {
        // Resets alpha so an instant fade-in is not left transparent.
        view.setAlpha(1.0f);
      }
      if (finishedRunnable != null) {
        finishedRunnable.run();
      }
    } else {
      // what alpha are we transitioning between?
      float alphaStart, alphaEnd;
      alphaEnd = fadeIn ? 1 : 0;

      if (view.getVisibility() != View.VISIBLE) {
        // since the view is hidden, force initial alpha to zero
        // (useful eg if fadeOut() is called twice in a row, to hide a popup view)
        alphaStart = 0;
      } else {
        if (useAnimator) {
          alphaStart = view.getAlpha();
        } else {
          // Before API 11 alpha cannot be read, so a visible view is assumed fully at the opposite
          // end.
          alphaStart = 1 - alphaEnd;
        }
      }

      // force view to be visible so that it can actually fade in/out
      view.setVisibility(View.VISIBLE);

      // calc final duration for the fade, which may be a fraction of full duration if we are fading
      // from/to intermediate alpha value.
      duration = (int) (Math.max(0, duration) * Math.abs(alphaStart - alphaEnd));
      // Duration scales with the remaining distance. For example, 300 ms fading in from alpha 0.4
      // gives 180 ms.
      if (useAnimator) {
        final int oldLayerType = view.getLayerType();
        // The layer type is restored in onAnimationEnd, which also runs on cancel.
        final boolean useHardwareLayer = !handlesAlpha(view);

        // Use a hardware layer only if the view doesn't handle alpha itself
        if (useHardwareLayer) {
          view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        view.setAlpha(alphaStart);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alphaStart, alphaEnd)
            .setDuration(duration);
        // Fade-ins decelerate and fade-outs accelerate.
        animator.setInterpolator(alphaEnd > alphaStart ? new DecelerateInterpolator(1.25f)
            : new AccelerateInterpolator(1.25f));
        animator.addListener(new AnimatorListenerAdapter() {
          // Created on the thread calling fade, which therefore needs a Looper; the finished
          // callback runs there after the end handling.
          Handler handler = new Handler();

          @Override
          public void onAnimationEnd(Animator animation) {
            // restore the old layer type once the fade is done
            if (useHardwareLayer) {
              view.setLayerType(oldLayerType, null);
            }
            // Fade-out ends INVISIBLE, not GONE, so the view keeps its layout space.
            view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
            setAlphaAnimatorTag(view, null);
            // defer finished callback
            if (finishedRunnable != null) {
              handler.post(finishedRunnable);
            }
          }
        });
        // Tagged before start so a fade begun from another callback can cancel this one.
        setAlphaAnimatorTag(view, animator);
        animator.start();
      } else {
        AlphaAnimation fadeAnimation;
        fadeAnimation = new AlphaAnimation(alphaStart, alphaEnd);
        fadeAnimation.setDuration(duration);
        runAnimation(view, fadeAnimation, View.VISIBLE, fadeIn ? View.VISIBLE : View.INVISIBLE,
            finishedRunnable);
      }
    }
  }

  @SuppressLint("NewApi")
  public static void fadeIn(View view, int duration, final Runnable finishedRunnable) {
    if (useAnimator()) {
      // A visible view therefore fades in from 0, not from its current alpha.
      view.setAlpha(0f);
    }
    fade(view, duration, FADE_IN, finishedRunnable);
  }

  @SuppressLint("NewApi")
  public static void fadeOut(final View view, int duration, final Runnable finishedRunnable) {
    if (useAnimator()) {
      // A visible view therefore fades out from full opacity.
      view.setAlpha(1f);
    }
    fade(view, duration, FADE_OUT, finishedRunnable);
  }

  public static void runAnimation(final View view, Animation animation, final int startVisibility,
      final int endVisibility, final Runnable finishedRunnable) {
    animation.setAnimationListener(new Animation.AnimationListener() {
      // Callbacks are posted to the thread that called runAnimation.
      final Handler handler = new Handler();

      @Override
      public void onAnimationStart(Animation animation) {
        view.setVisibility(startVisibility);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        view.setVisibility(endVisibility);
        if (finishedRunnable != null) {
          // defer finished callback
          handler.post(finishedRunnable);
        }
      }
    });
    view.startAnimation(animation);
  }

  @SuppressLint("NewApi")
  public static boolean isHardwareAccelerated(Canvas canvas) {
    // Short-circuits so the canvas method is never called below API 11.
    return Build.VERSION.SDK_INT >= 11 && canvas.isHardwareAccelerated();
  }

  @TargetApi(14)
  public static void slideInFromBottom(final View view, float d) {
    // Below API 14 the view is left in place with no slide. d is the starting vertical offset in
    // pixels.
    if (Build.VERSION.SDK_INT >= 14) {
      view.setTranslationY(d);
      view.animate().translationY(0).setDuration(700L).start();
    }
  }

  public static void setClipChildrenForSlideAnimation(ViewGroup v) {
    // Below API 14 clipping is left unchanged.
    if (Build.VERSION.SDK_INT >= 14) {
      v.setClipChildren(false);
    }
  }
}
