/*
 * Gives the three Animation.AnimationListener callbacks empty bodies. The class is abstract though
 * it declares no abstract method, so it is used only through subclasses.
 */
package com.google.apps.dots.android.dotslib.util;

import android.view.animation.Animation;

/**
 * An AnimationListener that ignores every event; subclasses override the ones they need.
 */
public abstract class DotsAnimationListener implements Animation.AnimationListener {
  @Override
  public void onAnimationStart(Animation animation) {}

  @Override
  public void onAnimationEnd(Animation animation) {}

  @Override
  public void onAnimationRepeat(Animation animation) {}
}
