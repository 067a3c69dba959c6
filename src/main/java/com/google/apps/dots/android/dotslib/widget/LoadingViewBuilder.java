/*
 * Collects loading-screen options through chained setters, then build creates a LoadingView and
 * applies only those that were set. Fade-in is the exception, as build always applies it, in
 * either state, last.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builder for LoadingViews.
 */
public class LoadingViewBuilder {
  private Context context;
  private String message;
  private boolean hideSpinner;
  private boolean hideMessage;
  /**
   * A boxed Integer, so null means the view's background is left alone; clearBackgroundColor
   * returns it to null.
   */
  private Integer backgroundColor;
  private boolean disableActionBarToggle = false;
  private boolean showSkipButton;
  private boolean fadeIn;
  private View.OnClickListener skipListener;
  private ViewGroup.LayoutParams layoutParams;

  public LoadingViewBuilder(Context context) {
    this.context = context;
  }

  public LoadingViewBuilder setMessage(String message) {
    this.message = message;
    return this;
  }

  public LoadingViewBuilder hideSpinner() {
    this.hideSpinner = true;
    return this;
  }

  public LoadingViewBuilder hideMessage() {
    this.hideMessage = true;
    return this;
  }

  public LoadingViewBuilder setMessage(int stringResId) {
    // The string is resolved now through the context's resources, so a later setMessage call
    // replaces it.
    return setMessage(context.getResources().getString(stringResId));
  }

  public LoadingViewBuilder setBackgroundColor(Integer backgroundColor) {
    this.backgroundColor = backgroundColor;
    return this;
  }

  public LoadingViewBuilder fadeIn() {
    this.fadeIn = true;
    return this;
  }

  public LoadingViewBuilder setDisableActionBarToggle(boolean disableActionBarToggle) {
    this.disableActionBarToggle = disableActionBarToggle;
    return this;
  }

  public LoadingViewBuilder setShowSkipButton(boolean showSkipButton) {
    this.showSkipButton = showSkipButton;
    return this;
  }

  public LoadingViewBuilder setSkipListener(View.OnClickListener skipListener) {
    this.skipListener = skipListener;
    return this;
  }

  public LoadingViewBuilder clearBackgroundColor() {
    this.backgroundColor = null;
    return this;
  }

  public LoadingViewBuilder setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    this.layoutParams = layoutParams;
    return this;
  }

  public LoadingView build() {
    LoadingView loadingView = new LoadingView(context);
    if (hideSpinner) {
      loadingView.hideSpinner();
    }
    if (hideMessage) {
      loadingView.hideMessage();
    }
    if (backgroundColor != null) {
      loadingView.setBackgroundColor(backgroundColor);
    }
    // This runs after hideMessage, and a non-null message makes the label visible again, so
    // hideMessage plus setMessage shows the text.
    if (message != null) {
      loadingView.setMessage(message);
    }
    if (disableActionBarToggle) {
      loadingView.disableActionBarToggle();
    }
    if (showSkipButton) {
      // Only true is passed on; false matches the view's initial state, and animated is false as
      // the view is not yet shown.
      loadingView.setShowSkipButton(showSkipButton, false);
    }
    if (skipListener != null) {
      loadingView.setSkipListener(skipListener);
    }
    if (layoutParams != null) {
      loadingView.setLayoutParams(layoutParams);
    }
    // With fadeIn unset this makes the view VISIBLE; with it set, the view stays INVISIBLE until
    // attach starts the fade.
    loadingView.setFadeIn(fadeIn);

    return loadingView;
  }
}
