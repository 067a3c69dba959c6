package com.google.apps.dots.android.app.widget.magazines;

/**
 * Requests for data or services from the containing NativeBodyBuilder.
 */
public interface NativeBodyContext {
  /** Provides the dispatcher for event handling. */
  EventDispatcher getEventDispatcher();

  /** Provides the scaling used to enforce aspect ratios. */
  float getLetterboxScale();
}
