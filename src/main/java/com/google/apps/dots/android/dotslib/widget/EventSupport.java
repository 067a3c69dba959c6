/*
 * Declares the named-event callback and a set of string constants naming the focus, blur,
 * page-view and full-screen events passed to it.
 */
package com.google.apps.dots.android.dotslib.widget;

/**
 * Receives named event notifications.
 */
public interface EventSupport {
  void notify(String name, Object... data);

  public static class Events {
    public static final String FOCUS = "focus";
    public static final String BLUR = "blur";
    public static final String PAGEVIEW = "pageview";
    public static final String FULLSCREEN_ON = "fullscreenon";
    public static final String FULLSCREEN_OFF = "fullscreenoff";
  }
}
