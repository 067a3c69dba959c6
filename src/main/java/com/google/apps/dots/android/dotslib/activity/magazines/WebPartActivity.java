/*
 * Full-screen activity that shows one web part, a local URL taken from the launching intent,
 * inside a plain FrameLayout with the chrome bar hidden. onCreate reads the app, section, post and
 * field ids plus the URL. It then builds an EventDispatcher for the section and a WebPartView
 * whose inline frame points at that URL, using default web details. The activity acts as the
 * view's NativeBodyContext, supplying the app id, dispatcher and async helper. Pause and resume
 * are passed on to the view, and the dispatcher is stopped on destroy.
 */
package com.google.apps.dots.android.dotslib.activity.magazines;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.activity.AutohidingChromeDotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyContext;
import com.google.apps.dots.android.dotslib.widget.magazines.WebPartView;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

/**
 * Activity that shows a single web part loaded from a local URL.
 */
public class WebPartActivity extends AutohidingChromeDotsActivity implements NativeBodyContext {
  public static final String EXTRA_FIELD_ID = "fieldId";
  public static final String EXTRA_LOCAL_URL = "localUrl";

  private WebPartView webPartView;
  private EventDispatcher eventDispatcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideChromeBar();
    Intent intent = getIntent();
    // appId is an inherited field. It is set here so that getAppId can hand it to the web part
    // view.
    appId = intent.getStringExtra("appId");
    String sectionId = intent.getStringExtra("sectionId");
    String postId = intent.getStringExtra("postId");
    String fieldId = intent.getStringExtra(EXTRA_FIELD_ID);
    String localUrl = intent.getStringExtra(EXTRA_LOCAL_URL);

    // Created before the WebPartView is constructed, so the dispatcher is already non-null when
    // the view first uses this context.
    eventDispatcher = new EventDispatcher("nativebody", sectionId);

    webPartView = new WebPartView(this, this, appId, sectionId, postId, fieldId,
        DotsNativeBody.WebDetails.getDefaultInstance(),
        DotsShared.Item.Value.InlineFrame.newBuilder().setMainResourceUri(localUrl).build(), true);

    FrameLayout frame = new FrameLayout(this);
    frame.addView(webPartView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER));
    setContentView(frame);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    eventDispatcher.stop();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onPause() {
    // The view's pause and resume calls are forwarded only on Honeycomb and later. The view is
    // paused before the activity's own onPause runs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webPartView.onPause();
    }
    super.onPause();
  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
    super.onResume();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webPartView.onResume();
    }
  }

  @Override
  public void onDestroyed(View view) {
    // Intentionally left blank.
  }

  @Override
  public float getLetterboxScale() {
    return 1;
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public AsyncHelper getAsyncHelper() {
    return asyncHelper;
  }
}
