package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class DotsWebView extends NoHorizontalScrollWebView implements EventSupport {
  private static final String TAG = DotsWebView.class.getSimpleName();
  private static final String DOTS_BRIDGE = "dots_bridge";

  private static final String JSON_DATA_ATTACHMENT_BASE_URL = "attachmentBaseUrl";
  private static final String JSON_DATA_AD_BASE_URL = "adBaseUrl";
  private static final String JSON_DATA_SERVER_BASE_URL = "serverBaseUrl";
  private static final String JSON_DATA_IS_PHONE = "isPhone";
  private static final String JSON_DATA_CLIENT_PLATFORM = "clientPlatform";
  private static final String JSON_DATA_CLIENT_PLATFORM_VERSION = "clientPlatformVersion";
  private static final String JSON_DATA_CLIENT_PRODUCT = "clientProduct";
  private static final String JSON_DATA_CLIENT_VERSION = "clientVersion";
  private static final String JSON_DATA_LAYOUT_ENGINE_VERSION = "layoutEngineVersion";

  private static final String JSON_DATA_CONTENT = "content";

  /**
   * The activity that owns this view.
   */
  protected DotsActivity activity;

  /**
   * The AppBridge injected into the WebView as a JavascriptInterface.
   */
  protected AppBridge appBridge;

  /**
   * The application ID.
   */
  protected final String appId;

  /**
   * True if the content should be laid out as a vertical stack, false otherwise (default).
   */
  protected final boolean useVerticalLayout;

  /**
   * A helper for running tasks in the UI and background threads.
   */
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  /**
   * The MotionHelper, used to translate raw motion events into touch and fling gestures.
   */
  protected final MotionHelper motionHelper;

  /**
   * The client. Can be null.
   */
  private DotsWebViewClient dotsClient;

  /**
   * The end position of the most recent scroll request, in pixels.
   */
  protected int lastScrollToX;

  /**
   * A list of notifications that were fired before script was ready
   */
  protected List<String> pendingNotifications = Lists.newArrayList();

  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleGestureDetector;
  private boolean isAttached;
  private boolean destroyOnDetach = true;

  /**
   * True if the WebView is currently handling a touch stream, false otherwise.
   */
  protected boolean isTouchDown;

  /**
   * True if the inline script has loaded and is ready to receive calls.
   */
  protected boolean scriptReady = false;

  /**
   * The scroller that will be use for panning the fixed viewport.
   */
  protected Scroller scroller;

  /**
   * True if {@link #destroy()} has been called successfully, false otherwise.
   */
  protected AtomicBoolean isDestroyed = new AtomicBoolean(false);

  /**
   * True if the WebView currently allows zooming, false otherwise.
   */
  protected boolean zoomable = false;

  /**
   * The page that was current when the most recent touch stream started.
   */
  protected int touchDownPage;

  /**
   * JSON data handed to the inline script when content is loaded.
   */
  private ObjectNode jsonStore;

  /**
   * The most recent minimum X-axis zoom value set for this WebView (scale factor).
   */
  private float minZoomScale = 1;

  private int contentWidth = 0;

  private boolean isDoubleTapDown = false;

  private WebViewMagic webViewMagic;

  private static boolean didSetRenderPriority = false;

  public DotsWebView(DotsActivity activity, String appId, boolean useVerticalLayout) {
    super(activity);
    Preconditions.checkNotNull(appId);
    this.activity = activity;
    this.appId = appId;
    this.useVerticalLayout = useVerticalLayout;
    motionHelper = new MotionHelper(getContext());
    init(activity);
  }

  private static String buildLoadContentJavaScript(int width, int height, ObjectNode jsonStore) {
    String serializedJsonStore = jsonStore.toString();
    return String.format("dots.loadContent(%s, %s, %s);", width, height, serializedJsonStore);
  }

  /**
   * Wraps a function call that returns a value to a javascript function execution.
   */
  private static String buildCallbackJavaScript(String callbackKey, Object result) {
    // Only the key is quoted. The result's toString() is inserted as written, so it must already
    // be a valid JavaScript expression, as the JSON nodes passed here are.
    return String.format("dots.store.processCallback(%s, %s);", toJavaScriptString(callbackKey),
        result.toString());
  }

  /**
   * Encodes a value as a quoted JavaScript string literal for use within a javascript: URL.
   */
  private static String toJavaScriptString(String value) {
    return JsonNodeFactory.instance.textNode(String.valueOf(value)).toString()
        .replace("%", "\\u0025")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
  }

  /**
   * Returns the number of supported page containing children. Exposed for overriding.
   */
  protected int getPageCount() {
    return 1;
  }

  /**
   * Gets the zero-indexed current page number. Only relevant to pageable content. Exposed for
   * overriding.
   */
  protected int getCurrentPage() {
    return 0;
  }

  /**
   * Sets the current page number. Only relevant to pageable content. Exposed for overriding.
   */
  protected void setCurrentPage(int pageIndex, int pageCount) {
  }

  /**
   * Sets whether the WebView is zoomable. Must be invoked on the UI thread.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void setZoomable(boolean value) {
    zoomable = value;
    WebSettings webViewSettings = getSettings();
    webViewSettings.setBuiltInZoomControls(value);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webViewSettings.setEnableSmoothTransition(value);
      webViewSettings.setDisplayZoomControls(false);
    }
    webViewMagic.setEnabled(value);
  }

  @Override
  public boolean canZoomOut() {
    return false;
  }

  @Override
  public boolean canZoomIn() {
    return false;
  }

  private float getMinZoomScale() {
    return minZoomScale;
  }

  private boolean isAlmostZoomedOut() {
    // True while the scale is less than 10% above the minimum. For example, minimum 2 and scale
    // 2.15 give 1.075.
    return getScale() / getMinZoomScale() < 1.1f;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void init(final DotsActivity activity) {
    webViewMagic = new WebViewMagic(this);

    scroller = new Scroller(getContext());

    DotsDepend.webViewTracker().startWebView();

    WebSettings webSettings = getSettings();
    webSettings.setAllowFileAccess(false);
    webSettings.setAppCacheEnabled(false);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setDatabaseEnabled(false);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setPluginState(WebSettings.PluginState.OFF);
    webSettings.setSupportMultipleWindows(false);
    webSettings.setSupportZoom(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      WebViewMagic.setWebSettingsProperty(webSettings, "use_minimal_memory", "false");
    }

    // Disable context menus for the WebView.
    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Consuming the long press stops the platform context menu from opening.
        return true;
      }
    });

    // Try to painlessly increase the rendering priority of WebViews.
    if (!DotsWebView.didSetRenderPriority) {
      // Only try once.
      DotsWebView.didSetRenderPriority = true;
      webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    // Initialize the JsonStore with default values
    resetJsonStore();

    setWebChromeClient(new DotsWebChromeClient(activity));

    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      setOverScrollMode(OVER_SCROLL_NEVER);
    }

    // Subclasses supply the bridge. The base bridge has no reading tracker, so
    // resetReadingActivity does nothing.
    appBridge = makeAppBridge(activity);
    addJavascriptInterface(appBridge, DOTS_BRIDGE);
    // The view starts unfocusable; the script's "focus" and "blur" events toggle this.
    setFocusable(false);

    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(final MotionEvent ev) {
        // This is set even when zooming is off, so the rest of the stream is cancelled and no page
        // snap follows the double tap.
        isDoubleTapDown = true;
        onZoomAttempt();
        return zoomable ? handleDoubleTap((int) ev.getX(), (int) ev.getY()) : false;
      }
    });

    scaleGestureDetector = new ScaleGestureDetector(getContext(),
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            boolean handled = false;
            // Factors within 1% of 1 count as jitter. Returning false lets the detector keep
            // accumulating until the change passes the threshold.
            if (scaleFactor < .99f || scaleFactor > 1.01f) {
              onZoomAttempt();
              handled = true;
            }
            return handled;
          }
        });
  }

  /**
   * Clears and initializes the JsonStore with default values
   */
  protected void resetJsonStore() {
    DotsUris dotsUris = DotsDepend.dotsUris();
    jsonStore = JsonNodeFactory.instance.objectNode();
    putIntoJsonStore(JSON_DATA_SERVER_BASE_URL, dotsUris.getApiBaseUri());
    putIntoJsonStore(JSON_DATA_ATTACHMENT_BASE_URL, DatabaseConstants.Attachments
        .exportedContentUri().toString());
    putIntoJsonStore(JSON_DATA_AD_BASE_URL, dotsUris.getAdBaseUri());
    putIntoJsonStore(JSON_DATA_IS_PHONE, !DotsDepend.util().getDeviceCategory().isTablet());
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM, "android");
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM_VERSION, Build.VERSION.SDK_INT);
    putIntoJsonStore(JSON_DATA_CLIENT_PRODUCT, DotsDepend.isMagazines() ? "magazines" : "currents");
    putIntoJsonStore(JSON_DATA_CLIENT_VERSION, AndroidUtil.getVersionName(getContext()));
    putIntoJsonStore(JSON_DATA_LAYOUT_ENGINE_VERSION, 2);
    putIntoJsonStore(JSON_DATA_CONTENT, "");

    putIntoJsonStore("useVerticalLayout", useVerticalLayout);
  }

  /**
   * Callback notifying injected components when zooming is attempted.
   */
  protected void onZoomAttempt() {

  }

  /**
   * Toggles whether to destroy the WebView when it's detached from its parent. Defaults to {@code
   * true}.
   */
  public void destroyOnDetach(boolean value) {
    destroyOnDetach = value;
    // Turning this on while detached schedules destroy at once. With it off, the caller must
    // destroy the view.
    if (value && !isAttached) {
      postDestroy();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DotsDepend.webViewTracker().enterWebView();
    isAttached = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    isAttached = false;
    if (destroyOnDetach) {
      postDestroy();
    }
    DotsDepend.webViewTracker().exitWebView();
  }

  /**
   * Asynchronously invokes {@link #destroy()} on the UI thread.
   */
  public void postDestroy() {
    post(new Runnable() {
      @Override
      public void run() {
        destroy();
      }
    });
  }

  /**
   * Destroys this WebView. Must be called on the UI thread.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void destroy() {
    // destroy may be posted more than once, from detach and from destroyOnDetach, so repeat calls
    // return here.
    if (isDestroyed.get()) {
      return;
    }
    // Before Honeycomb the view is cleared and timers paused by hand. removeJavascriptInterface
    // exists only from Honeycomb on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      clearCache(true);
      stopLoading();
      freeMemory();
      clearHistory();
      clearView();
      pauseTimers();

      // Force a GC.
      System.gc();
    }
    // The flag is set before fields are cleared, so touch, focus, snap and script calls that check
    // it return early instead of reaching nulled fields.
    isDestroyed.set(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      removeJavascriptInterface(DOTS_BRIDGE);
    }
    asyncHelper.destroy();
    // Clearing the bridge first makes later script calls return early. The bridge no longer holds
    // the activity or this view.
    appBridge.clearReferences();
    appBridge = null;
    setDotsWebViewClient(null);
    stopLoading();
    activity = null;
    jsonStore = null;
    scroller = null;
    gestureDetector = null;
    scaleGestureDetector = null;
    webViewMagic = null;
    try {
      // An IllegalArgumentException from the platform destroy is ignored so that teardown
      // completes.
      super.destroy();
    } catch (IllegalArgumentException e) {
      // Ignore IllegalArgumentException from the platform destroy.
    }
  }

  protected AppBridge makeAppBridge(DotsActivity activity) {
    return new AppBridge(activity, this, asyncHelper, null /* readingActivity */, appId);
  }

  /**
   * Sets the client for this WebView instance.
   */
  public void setDotsWebViewClient(DotsWebViewClient dotsWebViewClient) {
    super.setWebViewClient(dotsWebViewClient);
    this.dotsClient = dotsWebViewClient;
    // A client set after the script is ready gets onReady immediately, so it does not miss the
    // event. Passing null removes the client.
    if (scriptReady && dotsWebViewClient != null) {
      dotsWebViewClient.onReady();
    }
  }

  /**
   * Gets the width of the content within the WebView: the page width times the page count.
   *
   * This value is updated when {@link #onLayoutChange(int, boolean, int, int)} is called from the
   * inline.js code.
   */
  @Override
  public int getContentWidth() {
    return contentWidth;
  }

  /**
   * Moves the current scrolling position of the WebView, but only if a fling is underway. If it's
   * not, the position will eventually be corrected after the fling completes.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();

    // Snapping applies only when not zoomable or nearly zoomed out. The second condition pulls X
    // back to the scroller's position when a non-zoomable view has drifted from the last requested
    // X with no finger down.
    if (scroller != null && (!zoomable || isAlmostZoomedOut())) {
      if (scroller.computeScrollOffset() ||
          (!isTouchDown && lastScrollToX != getScrollX() && !zoomable)) {
        // There is a pending X translation, so update the scroller with the current X,Y positions.
        int newX = scroller.getCurrX();
        int newY = scroller.getCurrY();
        scrollTo(newX, newY);
      }
    }
  }

  /**
   * Overrides the implementation to squelch vertical scrolling. Called internally when handling a
   * motion event.
   */
  @Override
  public void scrollTo(int x, int y) {
    // No horizontal scrolling for vertical layouts; no vertical scrolling unless zoomable.
    lastScrollToX = useVerticalLayout ? 0 : x;
    super.scrollTo(lastScrollToX, !zoomable ? 0 : y);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {

  }

  /**
   * Overrides the implementation to ignore focus requests once the view has been destroyed.
   */
  @Override
  public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    // After destroy, focus requests are refused.
    return !isDestroyed.get() ? super.requestFocus(direction, previouslyFocusedRect) : false;
  }

  private boolean ignoreEvent() {
    return false;
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    // Overscroll not caused by a touch is ignored unless the view is zoomable.
    if (isTouchDown || zoomable) {
      super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
  }

  /**
   * Overrides the implementation to understand when interesting motion events occur.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (isDestroyed.get()) {
      // Do not handle touch once the view has been destroyed.
      return false;
    }

    // The detectors run before the switch, so a double tap detected on this event turns it into a
    // cancel at once.
    gestureDetector.onTouchEvent(ev);
    scaleGestureDetector.onTouchEvent(ev);

    motionHelper.onStartTouchEvent(ev);
    // This keeps the flag after the cancel branch clears it, so snapping can still be skipped.
    boolean wasDoubleTapDown = isDoubleTapDown;
    if (isDoubleTapDown) {
      // Fake a cancellation when a double tap has triggered.
      ev.setAction(MotionEvent.ACTION_CANCEL);
    }
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isTouchDown = true;
        touchDownPage = getCurrentPage();
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        isTouchDown = false;
        isDoubleTapDown = false;
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        if ((!zoomable || isAlmostZoomedOut()) && !wasDoubleTapDown && !useVerticalLayout) {
          MotionHelper.FlingDirection flingDirection = motionHelper.getFlingDirection();
          // A rightward fling moves to the previous page, a leftward one to the next.
          if (MotionHelper.FlingDirection.RIGHT == flingDirection) {
            if (snapToPage(touchDownPage - 1)) {
              // Once a snap has started, the WebView receives a cancel so its own fling does not
              // fight the scroller. At the first or last page snapToPage returns false and the up
              // is passed through unchanged.
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else if (MotionHelper.FlingDirection.LEFT == flingDirection) {
            if (snapToPage(touchDownPage + 1)) {
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else {
            snapToClosestPage();
          }
        }

        if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
          activity.hideChromeBar();
        }
        break;
    }
    motionHelper.onEndTouchEvent(ev);

    // Force a check for an updated content width since it's possible that the layout changed.
    webViewMagic.trySetZoomOverviewWidth(getContentWidth() / getPageCount());

    boolean handled = false;
    try {
      // An exception from the platform handler is logged and the event reported as unhandled.
      handled = super.onTouchEvent(ev);
    } catch (Exception exception) {
      // Swallow exceptions from the WebView.
      Log.w(TAG, "Suppressing exception from WebView onTouchEvent: " + exception.toString());
    }

    webViewMagic.tryDismissZoomController();

    return handled;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    return ignoreEvent();
  }

  private int calculateClosestPage(float scrollPosition) {
    // Screen position divided by scale gives content pixels, divided by contentWidth gives a
    // fraction, and multiplied by the page count gives a truncated page. For example, scale 2,
    // contentWidth 2000, 5 pages and position 1600 give 1600 / 2 / 2000 * 5 = 2.
    return (int) (scrollPosition / getScale() / getContentWidth() * getPageCountFromScroll());
  }

  private int calculateClosestPage() {
    // The page under the centre of the view counts as closest.
    return calculateClosestPage(getWidth() / 2f + getScrollX());
  }

  private void snapToClosestPage() {
    snapToPage(calculateClosestPage());
  }

  /**
   * Estimates the number of pages based on the scroll range.
   *
   * @return the estimated number of pages
   */
  public int getPageCountFromScroll() {
    // The visible extent is scaled back to the minimum zoom. For example, a range of 4000 with an
    // extent of 800 at minimum zoom gives 5 pages.
    float scrollExtent = computeHorizontalScrollExtent() * getScale() / getMinZoomScale();
    return Math.round(computeHorizontalScrollRange() / scrollExtent);
  }

  protected int getScrollOffset(int pageNumber) {
    // Convert to fixed zoom level for offset adjustment.
    return Math.round(getWidth() / getMinZoomScale() * getScale() * pageNumber);
  }

  /**
   * Scrolls to the page content at the specified position.
   *
   * @param pageNumber the zero-based page number to scroll to
   * @return true if a scroll was initiated, false if the page number was invalid
   */
  protected boolean snapToPage(final int pageNumber) {
    if (isDestroyed.get()) {
      return false;
    }
    int pageCount = getPageCount();

    if (pageNumber < 0 || pageNumber >= pageCount) {
      return false;
    }

    setCurrentPage(pageNumber, pageCount);

    int scrollOffset = getScrollOffset(pageNumber);

    // Only X is animated (dy is 0). postInvalidate leads to computeScroll, which advances the
    // scroller.
    scroller.startScroll(getScrollX(), getScrollY(), scrollOffset - getScrollX(), 0);
    postInvalidate();
    return true;
  }

  /**
   * Scrolls to the specified region of the WebView via animated zoom.
   *
   * @param x X position of the tap within the view
   * @param y Y position of the tap within the view
   */
  private boolean handleDoubleTap(int x, int y) {
    activity.hideChromeBar();

    int currentPage = calculateClosestPage(getScrollX() + x);
    float scale = getMinZoomScale();
    float pageWidth = getWidth() / scale;
    float pageHeight = getHeight() / scale;
    // Page bounds are in content pixels at minimum zoom. For example, an 800 px view at minimum
    // scale 2 gives 400 px pages, so page 1 spans 400 to 800.
    int startX = (int) (currentPage * pageWidth);
    int endX = (int) ((currentPage + 1) * pageWidth);

    float thresholdScale = scale * 1.5f;

    // Above 1.5 times the minimum (3.0 in that example), a double tap fits the whole page again.
    if (getScale() > thresholdScale) {
      // We are zoomed, so tap to reset.
      webViewMagic.tryCenterFitRect(new Rect(startX, 0, endX, (int) pageHeight));
    } else {
      // Tap to fit the tapped region in the view, zoomed to 1.95 times the minimum scale.
      scale *= 1.95f;
      // At 1.95 times the minimum (3.9 in that example), about 205 content pixels are visible,
      // centred on the tap.
      float newPageWidth = getWidth() / scale;
      float newPageHeight = getHeight() / scale;
      float newX = (getScrollX() + x) / getScale();
      float newY = (getScrollY() + y) / getScale();
      float halfWidth = newPageWidth * .5f;
      float halfHeight = newPageHeight * .5f;
      Rect bounds = new Rect((int) (newX - halfWidth), (int) (newY - halfHeight),
          (int) (newX + halfWidth), (int) (newY + halfHeight));
      // The target rectangle is shifted to stay inside the tapped page: its left edge to startX +
      // 1, or its right edge back to endX.
      if (bounds.left < startX) {
        bounds.offset(startX + 1 - bounds.left, 0);
      }
      if (bounds.right > endX) {
        bounds.offset(endX - bounds.right, 0);
      }
      webViewMagic.tryCenterFitRect(bounds);
    }

    return true;
  }

  /**
   * Executes the specified JavaScript statements. Each statement must be terminated with a
   * semicolon. Must be called on the UI thread.
   *
   * @param statements semicolon-terminated JavaScript statements to execute
   * @throws NullPointerException if any statement is null
   * @throws IllegalArgumentException if any statement is not terminated
   */
  public void executeStatements(String... statements) {
    if (isDestroyed.get()) {
      return;
    }
    // This runs before the empty check, so even a call with no statements throws while the script
    // is not ready.
    ensureScriptReady();
    if (statements.length == 0) {
      return;
    }
    StringBuilder builder = new StringBuilder();
    builder.append("javascript:");
    for (String statement : statements) {
      if (statement == null) {
        throw new NullPointerException("Statement is null");
      }
      if (!statement.endsWith(";")) {
        throw new IllegalArgumentException("Missing semicolon: " + statement);
      }
      builder.append(statement);
    }
    // Statements are joined with no separator, which is why each must end with a semicolon.
    loadUrl(String.valueOf(builder));
  }

  /**
   * Marks the inline script as ready, notifies the client and delivers notifications that were
   * fired before the script was ready.
   */
  private void onScriptLoad() {
    // scriptReady is set before pending events are replayed, because AppBridge.notify ends in
    // executeStatements, which requires it.
    scriptReady = true;
    if (dotsClient != null) {
      dotsClient.onReady();
    }

    if (appBridge != null) {
      for (String event : pendingNotifications) {
        appBridge.notify(event);
      }
    }
    // The queue is cleared even when the bridge is gone after destroy, so those events are dropped
    // rather than kept.
    pendingNotifications.clear();
  }

  /**
   * Inserts a {@link String} value into the JsonStore with the given key.
   */
  public void putIntoJsonStore(String key, String value) {
    Preconditions.checkNotNull(key);
    // The store is null after destroy, so puts must happen before it.
    jsonStore.put(key, value);
  }

  /**
   * Inserts a {@link Integer} value into the JsonStore with the given key.
   */
  public void putIntoJsonStore(String key, int value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  /**
   * Inserts a {@link Boolean} value into the JsonStore with the given key.
   */
  public void putIntoJsonStore(String key, boolean value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  /**
   * Inserts an {@link ObjectNode} value into the JsonStore with the given key.
   */
  public void putIntoJsonStore(String key, ObjectNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  /**
   * Inserts an {@link ArrayNode} into the JsonStore with the given key.
   */
  public void putIntoJsonStore(String key, ArrayNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  /**
   * Pre-loads content, must take an HTML document.
   */
  public void setContent(String document) {
    // The document is held under "content" until loadContent sends the store.
    putIntoJsonStore(JSON_DATA_CONTENT, document);
  }

  /**
   * Sets up the inline JavaScript to render the specified contents. Must be called on the UI
   * thread.
   */
  public void loadContent() {
    String loadClause = buildLoadContentJavaScript(getWidth(), getHeight(), jsonStore);
    executeStatements(loadClause);
    // The store is replaced with an empty object, not reset, so the default keys go out only with
    // the first load. A later load sends only keys put after this one.
    jsonStore = JsonNodeFactory.instance.objectNode();
  }

  private void onLayoutChange(int pageCount, boolean done, int actualWidth, int actualHeight) {
    // This is the scale at which one page fills the view width. For example, an 800 px view with
    // 400 px pages gives 2.0, and 5 pages give a contentWidth of 2000.
    minZoomScale = (float) getWidth() / actualWidth;
    contentWidth = actualWidth * pageCount;
    if (dotsClient != null) {
      dotsClient.onLayoutChange(pageCount, done, actualWidth, actualHeight);
    }
  }

  private void ensureScriptReady() {
    if (!scriptReady) {
      throw new IllegalStateException("Method depends on inline script being fully loaded");
    }
  }

  protected void onFocus() {
    setFocusable(true);
    requestFocus();
  }

  protected void onBlur() {
    setFocusable(false);
  }

  @Override
  public void notify(final String eventType, Object... params) {
    if ("focus".equals(eventType)) {
      onFocus();
    } else if ("blur".equals(eventType)) {
      onBlur();
    }
    // Only the event type is queued or forwarded; params are never passed on. Focus and blur take
    // effect at once, whether or not the script is ready.
    if (scriptReady) {
      if (appBridge != null) {
        appBridge.notify(eventType);
      }
    } else {
      pendingNotifications.add(eventType);
    }
  }

  /**
   * The JavascriptInterface exposed to JavaScript as the <code>dots_bridge</code> global object.
   */
  public static class AppBridge {
    /**
     * Map of event type to array of javascript handlers.
     */
    private final Multimap<String, String> eventHandlers;
    protected DotsActivity activity;
    protected DotsWebView dotsWebView;
    protected ReadingActivityTracker readingActivity;
    protected final AsyncHelper asyncHelper;

    /**
     * The application ID.
     */
    protected final String appId;

    /**
     * Creates a new bridge that will be attached to a WebView.
     * @param activity The Activity that owns the WebView.
     * @param dotsWebView The WebView to be bridged.
     * @param asyncHelper Used to help with asynchronous operations.
     * @param readingActivity Used to track reading activity.
     * @param appId The application ID.
     */
    public AppBridge(DotsActivity activity,
                     DotsWebView dotsWebView,
                     AsyncHelper asyncHelper,
                     ReadingActivityTracker readingActivity,
                     String appId) {
      this.activity = activity;
      this.dotsWebView = dotsWebView;
      eventHandlers = HashMultimap.create();
      this.asyncHelper = asyncHelper;
      this.readingActivity = readingActivity;
      this.appId = appId;
    }

    /**
     * readingActivity is kept. Every method that checks dotsWebView returns early afterwards.
     */
    public void clearReferences() {
      activity = null;
      dotsWebView = null;
      eventHandlers.clear();
    }

    @JavascriptInterface
    public void onScriptLoad() {
      safePost(new Runnable() {
        @Override
        public void run() {
          dotsWebView.onScriptLoad();
        }
      });
    }

    @JavascriptInterface
    public void onLayoutChange(final int pageCount, final boolean done, final int actualWidth,
        final int actualHeight) {
      // Negative values are logged and dropped before posting. Zero values pass through.
      if (pageCount < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageNumber: " + pageCount);
        return;
      }
      if (actualWidth < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageWidth: " + actualWidth);
        return;
      }
      if (actualHeight < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageHeight: " + actualHeight);
        return;
      }
      safePost(new Runnable() {
        @Override
        public void run() {
          dotsWebView.onLayoutChange(pageCount, done, actualWidth, actualHeight);
        }
      });
    }

    @JavascriptInterface
    public void gotoPage(final int pageNumber) {
      // Only the lower bound is checked here; snapToPage rejects page numbers at or past the page
      // count.
      if (pageNumber < 0) {
        Log.w(TAG, "gotoPage - invalid pageNumber: " + pageNumber);
        return;
      }
      safePost(new Runnable() {
        @Override
        public void run() {
          dotsWebView.snapToPage(pageNumber);
        }
      });
    }

    @JavascriptInterface
    public void toggleActionBar() {
      safePost(new Runnable() {
        @Override
        public void run() {
          activity.toggleChromeVisibility();
        }
      });
    }

    @JavascriptInterface
    public void switchToArticle(final String postId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(postId)) {
        Log.w(TAG, "switchToArticle - unspecified postId");
        return;
      }
      DotsDepend.navigator().showPost(activity, postId);
    }

    @JavascriptInterface
    public void switchToSection(final String sectionId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "switchToSection - unspecified sectionId");
        return;
      }
      DotsDepend.navigator().showSection(activity, appId, sectionId);
    }

    @JavascriptInterface
    public void switchToToc() {
      if (dotsWebView == null) {
        return;
      }
      DotsDepend.navigator().showToc(activity, appId, false);
    }

    @JavascriptInterface
    public void showGotoMenu() {
      if (dotsWebView == null) {
        return;
      }
    }

    @JavascriptInterface
    public void showCreatePost(String sectionId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "showCreatePost - unspecified sectionId");
        return;
      }
      Log.w(TAG, "showCreatePost - not supported");
    }

    @JavascriptInterface
    public void showEditPost(String postId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(postId)) {
        Log.w(TAG, "showEditPost - unspecified postId");
        return;
      }

      Log.w(TAG, "showEditPost - not supported");
    }

    @JavascriptInterface
    public void openOriginalUrl(final String postId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(postId)) {
        Log.w(TAG, "openOriginalUrl - unspecified postId");
        return;
      }
      activity.getStore().getPost(activity, postId, asyncHelper,
          new UiThreadErrorHandledCallback<DotsShared.PostResult>(activity) {
            @Override
            public void onSuccessUi(DotsShared.PostResult response) {
              DotsDepend.navigator().showOriginalUrl(activity, response.getPost().getSummary());
            }
          });
    }

    @JavascriptInterface
    public void openDrawer(String fieldId, int direction, boolean anonymousGesture) {
      if (dotsWebView == null) {
        return;
      }
    }

    @JavascriptInterface
    public void openAudio(String uri) {
      if (dotsWebView == null) {
        return;
      }
    }

    @JavascriptInterface
    public void toggleFullScreen() {
      safePost(new Runnable() {
        @Override
        public void run() {
          // If the activity does not implement FullScreenSupport, this does nothing.
          if (activity instanceof FullScreenSupport) {
            FullScreenSupport fullScreenSupport = (FullScreenSupport) activity;
            fullScreenSupport.setFullScreen(!fullScreenSupport.isFullScreen());
          }
        }
      });
    }

    @JavascriptInterface
    public void requestPurchase(final String uri) {
      safePost(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "requesting purchase: " + uri);
          DotsDepend.navigator().requestPurchase(activity, uri);
        }
      });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setZoomable(boolean value) {
    }

    @JavascriptInterface
    public boolean isFullScreen() {
      return activity instanceof FullScreenSupport ? ((FullScreenSupport) activity).isFullScreen()
          : false;
    }

    @JavascriptInterface
    public void bind(final String eventType, final String js) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(eventType)) {
        Log.w(TAG, "bind - unspecified eventName");
        return;
      }
      // js is not checked here. It must end with ';' or every handler bound to the same event
      // fails in notify.
      eventHandlers.put(eventType, js);
    }

    @JavascriptInterface
    public void getSectionsAsync(final String callbackKey) {
      safePost(new Runnable() {
        @Override
        public void run() {
          ArrayNode sections = JsonNodeFactory.instance.arrayNode();
          DotsShared.ApplicationDesign appDesign =
              (appId == null) ? null : DotsDepend.appDesignCache().get(appId);
          if (appDesign != null) {
            List<DotsShared.Section> orderedSections =
                ApplicationDesignUtil.getOrderedSections(appDesign);
            for (DotsShared.Section section : orderedSections) {
              // Hidden sections are left out; the rest keep the order from getOrderedSections.
              if (!section.getHidden()) {
                ObjectNode sectionData = JsonNodeFactory.instance.objectNode();
                sectionData.put("sectionId", section.getSectionId());
                sectionData.put("name", section.getName());
                sectionData.put("type", section.getType().toString());
                sectionData.put("displayStyle", section.getDisplayOptions().getDisplayStyle()
                    .toString());
                sections.add(sectionData);
              }
            }
          }
          executeStatements(buildCallbackJavaScript(callbackKey, sections));
        }
      });
    }

    @JavascriptInterface
    public void trackEvent(String trackingEvent, String postId, int numPages, String vcpTokens) {
      Log.d(TAG, String.format("trackEvent(%s,%s,%s,%s)", trackingEvent, postId, numPages,
          vcpTokens));
    }

    @JavascriptInterface
    public void resetReadingActivity() {
      if (readingActivity != null) {
        readingActivity.resetPagesRead();
      }
    }

    @JavascriptInterface
    public void getPostsForSectionAsync(final String sectionId, final int max,
        final boolean requireImage, final String callbackKey) {
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified sectionId");
        return;
      }
      if (max < 0) {
        Log.w(TAG, "getPostsForSectionAsync - invalid max");
        return;
      }
      // Invalid arguments return before anything is posted, so the script's callback never fires
      // for them.
      if (Strings.isNullOrEmpty(callbackKey)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified callbackKey");
        return;
      }

      safePost(new Runnable() {
        @Override
        public void run() {
          // The store and context are read from the activity inside the posted task, after the
          // view has been checked, and are then captured for the background task.
          final DotsStore store = activity.getStore();
          final Context context = activity;
          new ResultAsyncTask<List<DotsShared.PostSummary>>(DotsAsyncTask.Queue.DISK) {
            @Override
            protected List<DotsShared.PostSummary> doInBackground() {
              // Section lookup and post loading run on the disk queue, off the posting thread.
              DotsShared.Section section = DotsDepend.appDesignCache().getSection(appId, sectionId);
              return store.getPostSummariesInSection(context, section);
            }

            @Override
            protected void onPostExecute(final List<DotsShared.PostSummary> result) {
              // If the view was destroyed while loading, no callback is sent.
              if (dotsWebView == null) {
                return;
              }
              ArrayNode posts = JsonNodeFactory.instance.arrayNode();
              if (result != null) {
                // Stops once max posts are collected; null entries and entries skipped for lacking
                // an image do not count. A max of 0 sends an empty array.
                for (int i = 0; i < result.size() && posts.size() < max; ++i) {
                  // Add each post to the array.
                  DotsShared.PostSummary postResult = result.get(i);
                  SoftAsserts.assertNotNull(postResult, DotsWebView.class,
                      "Null post result: appId=%s, sectionId=%s", appId, sectionId);
                  if (postResult != null && (postResult.hasPrimaryImage() || !requireImage)) {
                    ObjectNode postData = DotsDepend.itemJsonSerializer().encodePostData(
                        postResult);
                    posts.add(postData);
                  }
                }
              }

              String callbackStatement = buildCallbackJavaScript(callbackKey, posts);
              executeStatements(callbackStatement);
            }
          }.execute(asyncHelper);
        }
      });
    }

    protected void executeStatements(String... statements) {
      if (dotsWebView != null) {
        dotsWebView.executeStatements(statements);
      }
    }

    private void safePost(final Runnable runnable) {
      // A bridge call may come after destroy has cleared the references. The view is checked
      // before posting and again when the task runs, because destroy can happen in between.
      final DotsWebView localDotsWebView = dotsWebView;
      if (localDotsWebView != null) {
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            if (dotsWebView != null) {
              runnable.run();
            }
          }
        });
      }
    }

    private void notify(final String eventType) {
      if (Strings.isNullOrEmpty(eventType)) {
        Log.w(TAG, "notify - unspecified eventName");
        return;
      }
      // Handlers sit in a HashMultimap, so binding the same event and script twice stores it once,
      // and handlers for one event run in no fixed order.
      if (!eventHandlers.containsKey(eventType)) {
        return;
      }
      Collection<String> js = eventHandlers.get(eventType);
      try {
        // All handlers for an event run as one URL. One handler without a trailing semicolon makes
        // executeStatements throw, so none of them run; the exception is logged here.
        executeStatements(js.toArray(new String[js.size()]));
      } catch (Exception e) {
        Log.w(TAG, "Exception executing javascript: " + Joiner.on("").join(js), e);
      }
    }
  }
}
