/*
 * Gives all four Animator.AnimatorListener callbacks empty bodies. The class is abstract but
 * declares no abstract method, so it is used only through subclasses that override the callbacks
 * they need.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose methods do nothing, for listeners that need only some of them.
 */
public abstract class AnimatorAdapter implements Animator.AnimatorListener {
  @Override
  public void onAnimationStart(Animator animation) {
  }

  @Override
  public void onAnimationEnd(Animator animation) {
  }

  @Override
  public void onAnimationCancel(Animator animation) {
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
  }
}
