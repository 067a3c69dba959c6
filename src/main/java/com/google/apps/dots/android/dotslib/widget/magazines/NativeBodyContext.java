package com.google.apps.dots.android.dotslib.widget.magazines;

import android.view.View;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;

/**
 * Requests for data or services from the containing NativeBodyBuilder.
 */
public interface NativeBodyContext {
  /** Provides the dispatcher for event handling. */
  EventDispatcher getEventDispatcher();

  /** Provides the scaling used to enforce aspect ratios. */
  float getLetterboxScale();

  /** The id of the app (edition) the body belongs to. */
  String getAppId();

  /** Provides the helper that runs work for the body and drops its results once it is destroyed. */
  AsyncHelper getAsyncHelper();

  /** A view built for the body is gone; releases what was registered for it. */
  void onDestroyed(View view);
}
