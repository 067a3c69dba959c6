/*
 * Renders one web part of a magazine page in a WebView. The content comes either from a locally
 * cached resource served through a content provider or from an external URI. The constructor
 * derives the base and main URIs and configures settings and clients. The first layout posts the
 * actual load, and page-start, progress and page-finish callbacks each post a JavaScript interface
 * injection. Touch handling records recent interaction, so links leave the view only after the
 * user touched. It also swallows gestures after a double tap, can snap scrolling to whole pages,
 * and lets the parent take over when a scroll hits an edge.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.dotslib.provider.WebDataContentProvider;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.widget.DotsWebChromeClient;
import com.google.apps.dots.android.dotslib.widget.EventSupport;
import com.google.apps.dots.android.dotslib.widget.WebViewMagic;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

/**
 * This class is responsible for rendering a Web Part.
 */
public class WebPartView extends WebView implements EventSupport, NativeWidget {
  /**
   * How long after the last touch event a link navigation still counts as user-initiated; the
   * timer that clears recentInteraction uses it.
   */
  private static final long INTERACTION_TIMEOUT_MILLIS = 500;
  /**
   * Links with this scheme become page navigation events dispatched to the native body instead of
   * being loaded.
   */
  private static final String NAV_TO_SCHEME = "navto";
  /**
   * Static, so it is built once from the first instance's default user agent plus the app version
   * and then reused by every later view.
   */
  private static String userAgent;
  private final String appId;
  private final String sectionId;
  private final String postId;
  private final String fieldId;
  private final EventDispatcher eventDispatcher;
  private final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);
  private final Handler handler = new Handler();
  private final NativeBodyContext nbContext;
  /**
   * Base for relative resources under the web data content provider; null for external parts,
   * which also turns off the local-link branch of shouldOverrideUrlLoading.
   */
  private final Uri localBaseUri;
  /**
   * Null when the cached main resource URI cannot be parsed, in which case loadBaseHtml loads
   * nothing.
   */
  private final Uri qualifiedMainResourceUri;
  /**
   * Flag controlling if links to local data should be handled locally or by externally navigating
   * to this URI with the {@link WebPartActivity}.
   */
  private final boolean handleLocalUrls;
  private final GestureDetector doubleTapDetector;
  /**
   * Letterbox scale, used as the initial zoom; 0.75 gives an initial scale of 75 percent.
   */
  private final float scale;
  private final DelayedRunnable interactionTimer;
  /**
   * Guards the load so it is posted only on the first layout.
   */
  private boolean isLoadStarted;
  private boolean isLoadComplete;
  /**
   * Written by overScrollBy during super.onTouchEvent and reset on each ACTION_DOWN; decides
   * whether the parent may intercept.
   */
  private boolean didLastOverScrollClamp;

  /**
   * Created only for SNAP_TO_PAGES scrolling and cleared by destroy, so every use checks for null.
   */
  private Scroller scroller;
  private MotionHelper motionHelper;
  private JavascriptInterfaceInjector javascriptInterfaceInjector;

  /**
   * Static, so only the first WebPartView in the process raises its render priority.
   */
  private static boolean didSetRenderPriority = false;

  public WebPartView(Context context, NativeBodyContext nbContext,
      String appId, String sectionId, String postId, String fieldId,
      DotsNativeBody.WebDetails webDetails, DotsShared.Item.Value.InlineFrame inlineFrame,
      boolean handleLocalUrls) {
    super(context);
    this.nbContext = nbContext;
    this.appId = appId;
    this.sectionId = sectionId;
    this.postId = postId;
    this.fieldId = fieldId;
    this.handleLocalUrls = handleLocalUrls;
    this.scale = nbContext.getLetterboxScale();
    this.eventDispatcher = nbContext.getEventDispatcher();
    this.javascriptInterfaceInjector = new JavascriptInterfaceInjector((DotsActivity) context, this);
    // An empty external URI means cached content. Parts with a postId use
    // internal/appId/sectionId/postId/field/, and the rest use external/appId/sectionId/.
    if (Strings.isNullOrEmpty(inlineFrame.getExternalResourceUri())) {
      String localPathPart;
      if (!Strings.isNullOrEmpty(postId)) {
        // Uri.encode escapes reserved characters such as slashes, so fieldId stays a single path
        // segment.
        localPathPart = String.format("%s/%s/%s/%s/%s/", "internal", appId, sectionId, postId,
            Uri.encode(fieldId));
      } else {
        localPathPart = String.format("%s/%s/%s/", "external", appId, sectionId);
      }

      // The path is appended as already encoded, so the encoded fieldId is not escaped a second
      // time.
      this.localBaseUri = WebDataContentProvider.contentUri().buildUpon()
          .appendEncodedPath(localPathPart)
          .build();
      // Must come after localBaseUri is assigned, because qualifyWithAuthority resolves against
      // it.
      this.qualifiedMainResourceUri = qualifyWithAuthority(inlineFrame.getMainResourceUri());
    } else {
      this.localBaseUri = null;
      this.qualifiedMainResourceUri = Uri.parse(inlineFrame.getExternalResourceUri());
    }

    if (webDetails.getScrollType() == DotsNativeBody.WebDetails.ScrollType.SNAP_TO_PAGES) {
      motionHelper = new MotionHelper(context);
      scroller = new Scroller(context);
    }
    // The listener only records the double tap; onTouchEvent checks the flag right after feeding
    // each event to the detector.
    doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        wasDoubleTap = true;
        return true;
      };
    });
    // Runs on the async helper's handler and ends the interaction window started by each touch
    // event.
    interactionTimer = new DelayedRunnable(nbContext.getAsyncHelper().handler, new Runnable() {
      @Override
      public void run() {
        recentInteraction = false;
      }
    });
    initWebSettings();
    initWebViewClient();
    initWebChromeClient();
  }

  @SuppressLint("NewApi")
  public void makeBackgroundTransparent() {
    if (Build.VERSION.SDK_INT >= 11) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    setBackgroundColor(Color.TRANSPARENT);
  }

  private void setUserAgent(WebSettings settings) {
    // Computed once and cached statically, so later views skip rebuilding the string.
    if (userAgent == null) {
      userAgent = settings.getUserAgentString() + " GooglePlayMagazines/"
          + AndroidUtil.getVersionName(getContext());
    }
    settings.setUserAgentString(userAgent);
  }

  /**
   * Resolves a relative URI against the local base URI used for accessing cached resources.
   * For example {@code images/foo.png} becomes
   * {@code <content uri>/<internal|external>/<appId>/<sectionId>/.../images/foo.png}.
   * Absolute URIs are returned unchanged; returns null if the URI can't be resolved.
   */
  private Uri qualifyWithAuthority(String unqualified) {
    Uri uri = null;
    try {
      uri = Uri.parse(unqualified);
      // Path, query and fragment are copied onto the base separately, so img/a.png?x=1#t becomes
      // base/img/a.png with query x=1 and fragment t.
      if (uri.isRelative()) {
        uri = localBaseUri.buildUpon().appendEncodedPath(uri.getEncodedPath())
            .encodedQuery(uri.getEncodedQuery())
            .encodedFragment(uri.getEncodedFragment())
            .build();
      }
    } catch (Exception e) {
      // Unable to resolve Uri.
      uri = null;
    }
    return uri;
  }

  private void injectJavascriptInterface(final WebView view) {
    // Posted rather than run inline, and by the time it runs a detach may have cleared the
    // injector, hence the null check.
    nbContext.getAsyncHelper().post(new Runnable() {
      @Override
      public void run() {
        if (javascriptInterfaceInjector != null) {
          javascriptInterfaceInjector.injectInto(view);
        }
      }
    });
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void initWebSettings() {
    // Paired with enterWebView and exitWebView in the attach and detach callbacks.
    DotsDepend.webViewTracker().startWebView();
    WebSettings settings = getSettings();
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    // File access is off here, and shouldInterceptRequest also answers file URLs with an empty
    // response.
    settings.setAllowFileAccess(false);
    settings.setGeolocationEnabled(false);
    setUserAgent(settings);
    // A scale of 1.5 gives 150, the percentage form setInitialScale expects.
    int initialScalePercent = (int) (100 * scale);
    setInitialScale(initialScalePercent);
    settings.setUseWideViewPort(true);

    if (!didSetRenderPriority) {
      didSetRenderPriority = true;
      settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    // Sets a named WebSettings property through WebViewMagic, only on API 15 and above.
    if (Build.VERSION.SDK_INT >= 15) {
      WebViewMagic.setWebSettingsProperty(settings, "use_minimal_memory", "false");
    }
  }

  private void initWebViewClient() {
    setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Injection is requested at page start, on every progress change and at finish, so the
        // interface is present across the whole load.
        injectJavascriptInterface(view);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        injectJavascriptInterface(view);
        // Set before the helper callback is posted, so anything the helper triggers already sees
        // isLoadComplete() as true.
        isLoadComplete = true;
        nbContext.getAsyncHelper().post(new Runnable() {
          @Override
          public void run() {
            nativeWidgetHelper.onLoadComplete();
          }
        });
      }

      @Override
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Answer file urls with an empty response.
        if (url != null && "file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
          // A response with null MIME type, encoding and data gives the page nothing for file
          // URLs.
          return new WebResourceResponse(null, null, null);
        } else {
          return super.shouldInterceptRequest(view, url);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        // The main resource itself always loads in place, because result stays false.
        if (!qualifiedMainResourceUri.toString().equals(url)) {
          Uri uri = Uri.parse(url);
          // Links under the local base open in WebPartActivity with the part's identifiers when
          // handleLocalUrls is false. Otherwise they load in this view.
          if (localBaseUri != null && url.startsWith(localBaseUri.toString())) {
            if (!handleLocalUrls) {
              Intent i = new Intent(getContext(), WebPartActivity.class);
              i.putExtra("appId", appId);
              i.putExtra("sectionId", sectionId);
              i.putExtra("postId", postId);
              i.putExtra("fieldId", fieldId);
              i.putExtra("localUrl", url);
              getContext().startActivity(i);
              result = true;
            }
            // Else continue loading
          } else if (NAV_TO_SCHEME.equals(uri.getScheme())) {
            Uri.Builder actionUri = new Uri.Builder()
                .encodedPath(EventCode.SYSTEM_DO_NAV_TO_PAGE.forPart())
                .appendQueryParameter("post", Strings.nullToEmpty(uri.getAuthority())
                    + Strings.nullToEmpty(uri.getPath()))
                .appendQueryParameter("page", Strings.nullToEmpty(uri.getEncodedFragment()));
            eventDispatcher.dispatch(actionUri.build().toString());
            result = true;
          } else if (recentInteraction) {
            if (!UriDispatcher.startNonBrowserActivityIfAvailable(getContext(), url)) {
              DotsDepend.navigator().showUrl(getContext(), url);
            }
            result = true;
          } else if (!UriDispatcher.isHttp(url)) {
            result = true;
          }
        }
        return result;
      }
    });
  }

  private void initWebChromeClient() {
    setWebChromeClient(new DotsWebChromeClient((DotsActivity) getContext()) {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        injectJavascriptInterface(view);
      }
    });
  }

  private void loadBaseHtml() {
    if (qualifiedMainResourceUri != null) {
      loadUrl(qualifiedMainResourceUri.toString());
    }
  }

  @Override
  public void onTransformChanged() {
  }

  @Override
  public boolean isLoadComplete() {
    return isLoadComplete;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The load is deferred to the first layout and posted to the async helper; the flag keeps
    // later layouts from reloading.
    if (!this.isLoadStarted) {
      nbContext.getAsyncHelper().post(new Runnable() {
        @Override
        public void run() {
          loadBaseHtml();
        }
      });
      this.isLoadStarted = true;
    }
  }

  @Override
  public void setContentArea(float l, float t, float r, float b) {
    nativeWidgetHelper.setContentArea(l, t, r, b);
  }

  @Override
  public void computeScroll() {
    // Without a snap scroller the WebView's own scrolling runs. Otherwise each frame moves to the
    // scroller's current position.
    if (scroller == null) {
      super.computeScroll();
      return;
    }
    if (scroller.computeScrollOffset()) {
      int x = scroller.getCurrX();
      int y = scroller.getCurrY();
      scrollTo(x, y);
    }
  }

  private void snapToPageInDirection(MotionHelper.FlingDirection flingDirection) {
    int contentWidth = computeHorizontalScrollRange();
    int contentHeight = computeVerticalScrollRange();
    int windowWidth = computeHorizontalScrollExtent();
    int windowHeight = computeVerticalScrollExtent();
    int scrollX = getScrollX();
    int scrollY = getScrollY();

    // Start from the nearest page boundary.
    int ctargetx = (scrollX + windowWidth / 2) / windowWidth * windowWidth;
    int ctargety = (scrollY + windowHeight / 2) / windowHeight * windowHeight;

    // A LEFT fling moves to the next page, so 1000 becomes 2000; RIGHT moves back, and UP and DOWN
    // do the same vertically.
    switch (flingDirection) {
      case LEFT:
        ctargetx += windowWidth;
        break;
      case RIGHT:
        ctargetx -= windowWidth;
        break;
      case UP:
        ctargety += windowHeight;
        break;
      case DOWN:
        ctargety -= windowHeight;
        break;
    }

    // Keeps the target inside the content: with content width 2500 and window width 1000 the
    // largest target is 1500.
    ctargetx = DotsMathUtil.clamp(ctargetx, 0, contentWidth - windowWidth);
    ctargety = DotsMathUtil.clamp(ctargety, 0, contentHeight - windowHeight);

    scroller.startScroll(scrollX, scrollY, ctargetx - scrollX, ctargety - scrollY);

    // Invalidating makes the framework call computeScroll, which drives the scroller's animation.
    invalidate();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = false;
    // Back first walks the page's own history and falls through to the default handling only when
    // there is none.
    if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
      goBack();
      consumed = true;
    } else {
      consumed = super.onKeyDown(keyCode, event);
    }
    return consumed;
  }

  private boolean wasDoubleTap;

  // Set on touch events and cleared after a short timeout.
  private boolean recentInteraction;

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Every touch event reopens the interaction window that allows links to leave the view.
    recentInteraction = true;
    interactionTimer.postDelayed(INTERACTION_TIMEOUT_MILLIS, 1);

    // Per-gesture state is reset only when a new gesture starts.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      didLastOverScrollClamp = false;
      wasDoubleTap = false;
    }

    boolean consumed = true;
    // After a double tap, the rest of the gesture is consumed here and never reaches the WebView
    // until the next ACTION_DOWN.
    if (!wasDoubleTap) {
      doubleTapDetector.onTouchEvent(ev);
      if (wasDoubleTap) {
        // Cancel the gesture.
        ev = MotionEvent.obtain(ev);
        ev.setAction(MotionEvent.ACTION_CANCEL);
        doubleTapDetector.onTouchEvent(ev);
      }
      if (motionHelper != null) {
        motionHelper.onStartTouchEvent(ev);
      }
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (scroller != null) {
            scroller.forceFinished(true);
          }
          break;
        case MotionEvent.ACTION_UP:
        // At the end or cancel of a gesture, any running snap stops and a new one starts toward
        // the fling direction.
        case MotionEvent.ACTION_CANCEL:
          if (scroller != null) {
            scroller.forceFinished(true);
          }
          if (motionHelper != null) {
            snapToPageInDirection(motionHelper.getFlingDirection());
          }
          break;
      }
      if (motionHelper != null) {
        motionHelper.onEndTouchEvent(ev);
      }
      consumed = super.onTouchEvent(ev);
      ViewParent parent = getParent();
      // didLastOverScrollClamp is set inside super.onTouchEvent, so it can only be read after that
      // call.
      if (parent != null) {
        // Let the parent intercept the touch when the scroll was clamped at an edge.
        parent.requestDisallowInterceptTouchEvent(!didLastOverScrollClamp);
      }
    }
    return consumed;
  }

  @Override
  @TargetApi(9)
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
      int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    // Reset on every call, so only the latest touch-driven overscroll counts.
    didLastOverScrollClamp = false;
    if (isTouchEvent) {
      float x = scrollX + deltaX;
      float y = scrollY + deltaY;
      // With scrollRangeX 1000, scrollX 990 and deltaX 20, x is 1010, so the horizontal scroll is
      // clamped.
      boolean horizClamp = x < 0 || x >= scrollRangeX;
      boolean vertClamp = y < 0 || y >= scrollRangeY;

      float adx = Math.abs(deltaX);
      float ady = Math.abs(deltaY);

      // If the ratio of horizontal scroll to vertical scroll is large, we should consider this to
      // be intentionally horizontal.
      boolean horizontalIntent = adx > 2 * ady;
      boolean verticalIntent = ady > 2 * adx;
      // deltaX 30 and deltaY 10 count as horizontal intent (30 > 20), so a horizontal clamp lets
      // the parent intercept. Nearly diagonal moves never do.
      didLastOverScrollClamp =
          (horizontalIntent && horizClamp) || (verticalIntent && vertClamp)
              ;
    }
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DotsDepend.webViewTracker().enterWebView();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Clearing the injector makes any injection still queued on the async helper do nothing.
    if (javascriptInterfaceInjector != null) {
      javascriptInterfaceInjector.detachFrom(this);
      javascriptInterfaceInjector = null;
    }
    // Destroy after the detach has completed.
    handler.post(new Runnable() {
      @Override
      public void run() {
        destroy();
      }
    });
    DotsDepend.webViewTracker().exitWebView();
    // Tells the native body context this view is gone.
    nbContext.onDestroyed(this);
  }

  @Override
  public void destroy() {
    // Clearing these makes computeScroll use the default path and onTouchEvent skip snapping.
    motionHelper = null;
    scroller = null;
    super.destroy();
  }

  @Override
  @SuppressLint("NewApi")
  public void notify(String eventName, Object... optionalArgs) {
    // Pause and resume map to the WebView's onPause and onResume on API 11 and above. All other
    // events are ignored.
    if ("pause".equals(eventName)) {
      if (Build.VERSION.SDK_INT >= 11) {
        onPause();
      }
    } else if ("resume".equals(eventName)) {
      if (Build.VERSION.SDK_INT >= 11) {
        onResume();
      }
    }
  }
}
