/*
 * Hosts a web view inflated from a layout, with a loading overlay on top of it. setUrl loads a
 * remote page behind the overlay, and setContent shows inline content with no overlay at all. The
 * overlay fades when the page finishes, or early on a progress update once the timeout has passed;
 * the fadedOut flag limits it to one fade. The client hooks answer file-scheme requests with empty
 * responses and send non-http links and downloads to other apps. destroy defers tearing down the
 * web view until the widget is detached, then posts it to the message loop.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.DotsAnimationListener;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Stopwatch;
import com.google.protos.dots.DotsShared;

import java.util.concurrent.TimeUnit;

/**
 * Presents a {@link BrowserWebView} - a special widget for displaying externally-hosted web
 * content - along with a loading view that fades out once the content has loaded.
 */
public class DotsBrowserWebView extends FrameLayout {

  private static final Logd LOGD = Logd.get(DotsBrowserWebView.class);
  /**
   * Counted from construction, not from setUrl, because the stopwatch is started in initWebView.
   */
  private static final int LOADING_FADE_TIMEOUT_SECONDS = 5;
  private final AsyncImageView loadingViewBackground;
  private final FrameLayout loadingView;
  private BrowserWebView webView;
  private String url;
  private boolean fadedOut; // tracks whether loadingView is fading out or has faded out
  /**
   * True for inline content and for URLs not starting with "http"; exposed through
   * shouldHideLaunchInBrowser.
   */
  private boolean hideLaunchInBrowser;
  private boolean isAttachedToWindow;
  /**
   * Set by destroy() while attached, so that onDetachedFromWindow performs the deferred teardown.
   */
  private boolean destroyOnDetach;

  public DotsBrowserWebView(Context context) {
    this(context, null);
  }

  public DotsBrowserWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DotsBrowserWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // The layout's children are attached directly to this FrameLayout, and the findViewById calls
    // below depend on that having happened.
    layoutInflater.inflate(R.layout.browser, this, true);

    webView = (BrowserWebView) findViewById(R.id.browserWebView);
    loadingView = (FrameLayout) findViewById(R.id.loadingView);
    loadingViewBackground = (AsyncImageView) findViewById(R.id.loadingViewBackground);

    initWebView();
  }

  /**
   * Marking fadedOut true up front stops later page callbacks from animating the already hidden
   * overlay; a null content becomes an empty page and a null type becomes text/html.
   */
  public void setContent(String content, String mimeType) {
    hideLaunchInBrowser = true;
    fadedOut = true;
    loadingView.setVisibility(View.GONE);
    if (content == null) {
      content = "";
    }
    if (mimeType == null) {
      mimeType = "text/html";
    }
    LOGD.d("Loading content with size: %s", content.length());
    webView.loadDataWithBaseURL(null, content, mimeType, null, null);
  }

  public void setUrl(String url) {
    this.url = url;
    webView.setUseWideViewport();
    hideLaunchInBrowser = !url.toLowerCase().startsWith("http");
    LOGD.d("Loading url: %s", url);
    webView.loadUrl(url);
  }

  private void initWebView() {
    Context context = getContext();
    // One Animation instance serves both the timeout path and the page-finished path; fadeOut()
    // makes sure it starts at most once.
    final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    fadeOut.setAnimationListener(new DotsAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        // hide the loading animation once fade out finishes completely
        loadingView.setVisibility(View.GONE);

        // Move focus to the web view now that loading is done.
        webView.requestFocus();
      }
    });

    final Stopwatch stopwatch = Stopwatch.createStarted();

    // The constructor context must be a DotsActivity, or this cast throws.
    webView.setWebChromeClient(new DotsWebChromeClient((DotsActivity) context) {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        String url = view.getOriginalUrl();
        LOGD.d("onProgressChanged(%s, %s)", url, newProgress);
        // For example, progress 30 arriving 6 s after construction starts the fade, while the same
        // update at 4 s leaves the overlay up until onPageFinished.
        if (url != null && newProgress > 0 && !fadedOut && stopwatch
            .elapsed(TimeUnit.SECONDS) > LOADING_FADE_TIMEOUT_SECONDS) {
          LOGD.d("timeout elasped - fading out early...");
          fadeOut(fadeOut);
        }
      }
    });
    webView.setWebViewClient(new DotsWebViewClient() {
      @SuppressLint("NewApi")
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url != null) {
          Uri uri = Uri.parse(url);
          // Every file-scheme resource request gets an empty response instead of being loaded from
          // local storage.
          if ("file".equalsIgnoreCase(uri.getScheme())) {
            // Answer file:// requests with an empty response.
            return new WebResourceResponse(null, null, null);
          }
        }
        return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the URL itself: that happens for URLs accepted by
        // isHttp, and for other URLs when no external activity took them.
        return !UriDispatcher.isHttp(url)
            && UriDispatcher.startNonBrowserActivityIfAvailable(view.getContext(), url);
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        LOGD.d("onPageFinished(%s,%s)", url, view.getUrl());
        // Later page loads do nothing here because fadedOut is already set.
        fadeOut(fadeOut);
      }
    });
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimetype, long contentLength) {
        // Give the OS a chance to handle this before going down the regular webView URL loading
        // route.
        Uri uri = Uri.parse(url);
        // The download URL goes to the system as a view intent, and getContext() must be an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ((Activity) getContext()).startActivity(intent);
        // Compared with the URL given to setUrl; after setContent that field is still null, so
        // downloads started from inline content never finish the activity.
        if (url.equals(DotsBrowserWebView.this.url)) {
          // Close the activity if it is the initially loaded url.
          ((Activity) getContext()).finish();
        }
      }
    });
  }

  /**
   * The flag is set before the animation starts so that a second caller cannot restart it.
   */
  private void fadeOut(Animation fadeOut) {
    if (!fadedOut) {
      fadedOut = true;
      loadingView.startAnimation(fadeOut);
    }
  }

  public boolean shouldHideLaunchInBrowser() {
    return hideLaunchInBrowser;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return webView.getTitle();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    isAttachedToWindow = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The flag is cleared first, so a destroy() call made after detaching tears down the view
    // immediately.
    isAttachedToWindow = false;
    // We've been requested to destroy the WebView. Do now.
    if (destroyOnDetach) {
      postDestroy();
    }
  }

  // Destroys the web view on a later pass of the message loop.
  private void postDestroy() {
    // Once this runs webView is null, so the widget must not be used again after destroy().
    post(new Runnable() {
      @Override
      public void run() {
        webView.destroy();
        webView = null;
      }
    });
  }

  /**
   * Loading stops at once in both cases; only the release of the web view itself waits for
   * detachment.
   */
  public void destroy() {
    webView.stopLoading();
    if (isAttachedToWindow) {
      // Defer destruction until this widget has been detached.
      destroyOnDetach = true;
      return;
    }
    webView.destroy();
    webView = null;
  }

  public void setLoadingBackground(DotsShared.Item.Value.Image background) {
    loadingViewBackground.setAttachmentId(background.getOriginalUri(), Transform.ORIGINAL);
  }

  @SuppressLint("NewApi")
  public void onPause() {
    // WebView.onPause and onResume are public only from Honeycomb onward, so on older releases
    // these calls do nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.onPause();
    }
  }

  @SuppressLint("NewApi")
  public void onResume() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.onResume();
    }
  }
}
