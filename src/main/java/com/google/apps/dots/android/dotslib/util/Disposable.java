package com.google.apps.dots.android.dotslib.util;

public interface Disposable {

  /**
   *  All references that the implementing class is holding should be released.
   */
  void dispose();
}
