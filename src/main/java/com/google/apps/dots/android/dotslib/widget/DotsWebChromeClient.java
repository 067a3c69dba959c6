/*
 * Forwards WebView full-screen requests to the DotsActivity given at construction.
 * onShowCustomView passes on both the view and its callback, and onHideCustomView asks the
 * activity to take the view down.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.view.View;
import android.webkit.WebChromeClient;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;

/**
 * A WebChromeClient that shows a page's full-screen custom view (such as a playing video) in the
 * DotsActivity, which hides it again on Back.
 */
public class DotsWebChromeClient extends WebChromeClient {
  /**
   * Held for the client's whole lifetime.
   */
  private final DotsActivity activity;

  public DotsWebChromeClient(DotsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    activity.showCustomView(view, callback);
  }

  @Override
  public void onHideCustomView() {
    activity.hideCustomView();
  }
}
