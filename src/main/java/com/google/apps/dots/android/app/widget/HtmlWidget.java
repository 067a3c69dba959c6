package com.google.apps.dots.android.app.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.content.FileSynchronizer;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.Disposable;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.shared.ArticleRenderSettings;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A DotsWidget that renders html.
 */
public class HtmlWidget extends DotsWebView implements DelayedContentWidget, DotsWidget {

  private static final Logd LOGD = Logd.get(HtmlWidget.class);

  public static final int MAX_USER_SCALE = 3;

  private static final String WEBVIEW_BASE_URL = "http://producer.googleusercontent.com";
  private static final String WEBVIEW_HTML_FILENAME = "webview.html";
  private static final int POST_LAYOUT_SCROLL_DELAY = 500;
  private static final int LOADED_NOTIFICATION_DELAY = 750;

  private static boolean registeredForSyncedFileUpdates;
  private static boolean shouldClearCache;
  private static String baseHtml;
  private static Object baseHtmlLock = new Object();
  protected boolean applyFontSizePreference = false;
  protected DelayedLoadState delayedLoadState = DelayedLoadState.NOT_LOADED;
  protected final ArticleState articleState = new ArticleState();
  protected DotsWidgetStatusListener statusListener;
  protected int currentViewportWidth;
  protected int currentViewportDpi;
  protected float currentViewportScale;
  private static DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);

  private boolean loadBaseHtmlAfterLayout;
  public boolean pageIsLaidOut = false;
  public boolean applyPageFractionAfterLayout = true;
  private Disposable prefListenerHandle;

  // Height of the header area, in viewport pixels; touches above it are not used for navigation
  private final int defaultHeaderHeightViewportPx = 60; // approx default header height
  private int outerMarginViewportPx;
  private boolean navigationTouchpointsEnabled = true;
  private FileSynchronizer fileSynchronizer;
  private DotsShared.DisplayTemplate.Template postTemplate;
  private String title;
  protected ColorHelper colorHelper;

  private void dotsDepend() {
    fileSynchronizer = DotsDepend.getInstance(FileSynchronizer.class);
    colorHelper = DotsDepend.getInstance(ColorHelper.class);
  }

  public HtmlWidget(DotsActivity activity, DotsShared.DisplayTemplate.Template postTemplate,
      String title, String appId, boolean useVerticalLayout) {
    super(activity, appId, useVerticalLayout);
    dotsDepend();
    this.postTemplate = postTemplate;
    this.title = title;
    setBackgroundColorFromTemplate(postTemplate);
    setHapticFeedbackEnabled(false);
  }

  public HtmlWidget(DotsActivity activity, DotsShared.DisplayTemplate.Template postTemplate,
      String title, String appId) {
    this(activity, postTemplate, title, appId, false);
  }

  public void setBackgroundColorFromTemplate(DotsShared.DisplayTemplate.Template template) {
    Integer bgColor = colorHelper.getTemplateBackgroundColor(template);
    if (bgColor != null) {
      setBackgroundColor(bgColor);
    }
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    return delayedLoadState;
  }

  @Override
  public void loadDelayedContents(final Runnable loadedAction) {
    // Allowed only once per widget; a second call throws IllegalStateException.
    Preconditions.checkState(delayedLoadState == DelayedLoadState.NOT_LOADED);
    delayedLoadState = DelayedLoadState.LOADING;
    setDotsWebViewClient(new DotsWebViewClient() {
      @Override
      public void onReady() {
        // onReady arriving after destroy is ignored.
        if (!isDestroyed.get()) {
          handleLoadContent(postTemplate);
        }
      }

      @Override
      public void onLayoutChange(
          int pageCount, boolean isDone, int pageWidth, int pageHeight) {
        handleOnLayoutChange(pageCount, isDone, pageWidth, pageHeight,
            loadedAction);
      }
    });
    loadBaseHtml();
  }

  public static void clearCachedFiles() {
    synchronized (baseHtmlLock) {
      baseHtml = null;
      shouldClearCache = true;
    }
  }

  protected String getBaseHtml() {
    // Fast path returns the cached copy; null means it was never read or was dropped by
    // clearCachedFiles, and the file is then re-read under the lock.
    String html = baseHtml;
    if (html == null) {
      synchronized (baseHtmlLock) {
        // The sync listener is registered at most once per process, and only on the first load.
        if (!registeredForSyncedFileUpdates) {
          registeredForSyncedFileUpdates = true;
          fileSynchronizer.registerUpdateListener(new SyncedFileUpdateListener());
        }
        try {
          InputStream in = fileSynchronizer.getInputStream(WEBVIEW_HTML_FILENAME);
          baseHtml = CharStreams.toString(new InputStreamReader(in));
          in.close();
        } catch (IOException e) {
          String message = "Error loading base html: " + e.getMessage();
          LOGD.e(message);
          // On failure baseHtml stays null, so the next call retries the read.
          throw new IllegalStateException(message, e);
        }
        baseHtml = baseHtml.replace("com.google.android.apps.currents/",
            getContext().getPackageName() + "/");
        html = baseHtml;
        // The WebView cache is cleared only once after clearCachedFiles, on the first reload that
        // follows it.
        if (shouldClearCache) {
          clearCache(false);
          shouldClearCache = false;
        }
      }
    }
    return html;
  }

  public float getDefaultViewportDpi() {
    final Map<ArticleRenderSettings.FontSize, Integer> dpiMap =
        (util.getDeviceCategory() == DeviceCategory.PHONE)
            ? ArticleRenderSettings.FONT_DPI_MAP_PHONE : ArticleRenderSettings.FONT_DPI_MAP_TABLET;
    ArticleRenderSettings.FontSize prefsFontSize = prefs.get().getEntryFontSize();
    // Without applyFontSizePreference the MEDIUM DPI is always used, whatever the user preference.
    return dpiMap.get(applyFontSizePreference ? prefsFontSize : ArticleRenderSettings.FontSize.MEDIUM);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (loadBaseHtmlAfterLayout) {
      loadBaseHtmlAfterLayout = false;
      loadBaseHtml();
    }
  }

  protected void loadBaseHtml() {
    // Loading waits until the view has a measured size; onLayout retries exactly once through
    // loadBaseHtmlAfterLayout.
    if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
      loadBaseHtmlAfterLayout = true;
    } else {
      if (zoomable) {
        // With viewportDpi equal to xdpi, one CSS pixel is one screen pixel: 720 px wide at
        // density 2 gives width 720 and scale 0.5, left unquantized.
        loadBaseHtml(util.getMetrics().xdpi, false);
      } else {
        loadBaseHtml(getDefaultViewportDpi(), true /* quantizeScale */);
      }
    }
  }

  /**
   * Loads the base html template into this WebView with the viewport width, densityDpi, and
   * viewport scale adjusted to match the device DPI.
   */
  protected void loadBaseHtml(float viewportDpi, boolean quantizeScale) {
    DisplayMetrics metrics = util.getMetrics();
    // Use float-point to compute layoutViewportWidth to ensure the pages are correctly scaled.
    // All pixel values below are in terms of layout viewport pixels where the default zoom is 1.0.
    int defaultViewportWidth = (int) Math.round(
        (((float) metrics.widthPixels) / metrics.xdpi) * viewportDpi);
    float defaultViewportScale = (metrics.xdpi / viewportDpi) / metrics.density;

    if (quantizeScale) {
      // Quantize the default viewport scale by rounding up to nearest 0.01 and adjusting the
      // viewport width properly.
      float quantizedDefaultViewportScale = FloatMath.ceil(defaultViewportScale * 100) / 100;
      int quantizedViewportWidth = (int) FloatMath.ceil(
          defaultViewportWidth * defaultViewportScale / quantizedDefaultViewportScale);
      loadBaseHtml(quantizedViewportWidth, Math.round(viewportDpi), quantizedDefaultViewportScale);
    } else {
      loadBaseHtml(defaultViewportWidth, Math.round(viewportDpi), defaultViewportScale);
    }
  }

  protected void loadBaseHtml(int viewportWidth, int viewportDpi, float viewportScale) {
    // Reset scroll.
    scrollTo(0, 0);

    // US symbols force '.' as the decimal separator; a locale comma such as "0,94" would not be
    // read as a number inside the viewport meta tag.
    DecimalFormat scaleFormat = new DecimalFormat("0.00", dfs);
    String initialScaleStr = scaleFormat.format(viewportScale);
    // When zoomable, users may zoom up to MAX_USER_SCALE times the initial scale; otherwise the
    // maximum equals the initial scale and zooming is pinned.
    String maxScaleStr = zoomable ?
        scaleFormat.format(MAX_USER_SCALE * viewportScale) : initialScaleStr;
    String viewportReplacement = String.format("<meta name=\"viewport\" content="
            + "\"width=%1$d,target-densitydpi=%2$d,initial-scale=%3$s,minimum-scale=%4$s,"
            + "maximum-scale=%5$s,user-scalable=yes\"/>",
        viewportWidth, viewportDpi, initialScaleStr, initialScaleStr, maxScaleStr);
    // The greedy ".*" does not cross newlines but runs to the last "/>" on the line, so the
    // viewport meta tag has to sit on a line of its own in the base html.
    Matcher m = Pattern.compile("<meta name=\"viewport\".*/>").matcher(getBaseHtml());
    String html = m.replaceFirst(viewportReplacement);
    // These values feed convertPxToViewportPx and tap handling, so they must be set before onReady
    // leads to storeLayoutParameters.
    currentViewportDpi = viewportDpi;
    currentViewportWidth = viewportWidth;
    currentViewportScale = viewportScale;
    loadDataWithBaseURL(WEBVIEW_BASE_URL, html, "text/html", "utf-8", "");
  }

  /*
   * Called once the web view reports it is ready; stores the layout parameters and loads the
   * template content.
   *
   * @param template
   */
  protected void handleLoadContent(DotsShared.DisplayTemplate.Template template) {
    if (!template.getUsesColumns()) {
      putIntoJsonStore("skipColumnLayout", "true");
    }
    // This must run after loadBaseHtml, because the bottom margin uses currentViewportDpi.
    storeLayoutParameters();
    // The template background colour is applied as a body style ahead of the template markup.
    setContent("<style>body{background-color:" + template.getBackgroundColor()
        + "}</style>" + template.getTemplate());
    loadContent();
  }

  private void delayedNotifyOnLoadComplete(final Runnable loadedAction) {
    // Only the first move to LOADED notifies; later layout changes do not notify again.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      delayedLoadState = DelayedLoadState.LOADED;
      final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
          // The notification may be posted, so it can run after destroy and must check again.
          if (isDestroyed.get()) {
            return;
          }
          if (loadedAction != null) {
            asyncHelper.fastPost(loadedAction);
          }
          notifyOnLoadComplete();
        }
      };
      // Magazines wait LOADED_NOTIFICATION_DELAY ms before reporting the load as complete.
      boolean delayLoadNotifications = util.isMagazines();
      if (delayLoadNotifications) {
        asyncHelper.postDelayed(notifyRunnable, LOADED_NOTIFICATION_DELAY);
      } else {
        // Outside of magazines, notify immediately.
        notifyRunnable.run();
      }
    }
  }

  /*
   * Called when the web view reports a layout change.
   *
   * @param pageCount
   * @param isDone
   * @param pageWidth
   * @param pageHeight
   * @param loadedAction
   */
  protected void handleOnLayoutChange(int pageCount, boolean isDone,
      int pageWidth, int pageHeight, final Runnable loadedAction) {
    if (isDestroyed.get()) {
      return;
    }
    articleState.pageCount = pageCount;
    pageIsLaidOut = isDone;
    // A page fraction of 0 targets page 0, which is already shown, so the page can be revealed
    // before layout is done.
    boolean canShowPageEarly = articleState.pageFraction == 0;
    if (canShowPageEarly || isDone) {
      delayedNotifyOnLoadComplete(loadedAction);
    }
    // The saved fraction is applied only after the final layout, and only if no page above 0 was
    // set while layout was still running.
    if (isDone && applyPageFractionAfterLayout) {
      final int currentPage = computePageFromPageFraction();
      setCurrentPage(currentPage, pageCount);
      // A post-layout scroll is performed once the layout is done. Past the first page, on
      // hardware-layer views before jelly bean, the scroll is posted after a short delay;
      // otherwise it is done immediately.
      boolean delayScroll = currentPage > 0
          && !useSoftwareLayer() && Build.VERSION.SDK_INT < 16; // before jelly bean
      if (delayScroll) {
        asyncHelper.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isDestroyed.get()) {
              return;
            }
            scrollToCurrentPage();
          }
        }, POST_LAYOUT_SCROLL_DELAY);
      } else {
        scrollToCurrentPage();
      }
    } else if (canShowPageEarly) {
      // Set the current page indicator early, without scrolling to the current page.
      setCurrentPage(articleState.currPage, pageCount);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (isDestroyed.get()) {
      return;
    }
    if (useSoftwareLayer()) {
      // Render the WebView into a software layer.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // The start notification is sent only while content is not loaded yet.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      notifyOnLoadStart();
    }
    if (applyFontSizePreference) {
      if (prefListenerHandle != null) {
        prefListenerHandle.dispose();
      }
      prefListenerHandle = prefs.get().registerListener(new Runnable() {
        @Override
        public void run() {
          if (isDestroyed.get()) {
            return;
          }
          // Redisplay the post, because the layout preferences have changed.
          storeLayoutParameters();
          notifyOnLoadStart();
          // Preference changes reload the base html, so the state goes back to LOADING and the
          // next layout notifies again.
          delayedLoadState = DelayedLoadState.LOADING;
          applyPageFractionAfterLayout = true;
          // Keeps the reading position across reflow: page 3 of 10 gives 0.3, and after a 12-page
          // relayout floor(3.6) puts the reader on page 3.
          articleState.pageFraction = ((float) articleState.currPage) / articleState.pageCount;
          loadBaseHtml();
        }
      }, "entryFontSize", "articleFontFamily", "articleFontColor",
          "articleFontSize", "articleLineHeight", "articleMarginInner", "articleMarginOuter",
          "articleMarginTop");
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void destroy() {
    if (isDestroyed.get()) {
      return;
    }
    // This undoes the software layer set in onAttachedToWindow, under the same condition.
    if (useSoftwareLayer()) {
      setLayerType(View.LAYER_TYPE_NONE, null);
    }
    statusListener = null;
    // Unregister any preferences listeners, if they were ever installed.
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
      prefListenerHandle = null;
    }
    postTemplate = null;
    title = null;
    super.destroy();
  }

  /**
   * Software layer applies on API 11 through 15, never for magazines.
   */
  private boolean useSoftwareLayer() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN &&
        !util.isMagazines();
  }

  /**
   * Converts dp pixels to CSS viewport pixels based on the viewport DPI.
   *
   * @param dipValue float value in device independent pixels
   * @return int value in css viewport pixels. The final values is rounded to the nearest int.
   */
  public int convertDipToViewportPx(float dipValue, int viewportDpi) {
    // 160 is the baseline dp density: 48 dp at viewportDpi 320 gives 96 viewport px.
    return Math.round((dipValue / 160.0f) * viewportDpi);
  }

  /**
   * Converts physical pixels to CSS viewport pixels based on the viewport DPI.
   *
   * @param pxValue float value in pixels
   * @return int value in css viewport pixels. The final values is rounded to the nearest int.
   */
  public int convertPxToViewportPx(float pxValue, int viewportDpi) {
    // For example 96 px at density 2.0 gives 48 dp, which at viewportDpi 160 gives 48 viewport px.
    float dipValue = pxValue / util.getMetrics().density;
    return convertDipToViewportPx(dipValue, viewportDpi);
  }

  protected void storeLayoutParameters() {
    putIntoJsonStore("fontFamily", prefs.get().getString("articleFontFamily"));
    putIntoJsonStore("topMargin", prefs.get().getString(
        "articleMarginTop", prefs.get().getDefaultArticleMarginTop()));
    putIntoJsonStore("innerMargin", prefs.get().getString(
        "articleMarginInner", prefs.get().getDefaultArticleMarginInner()));
    String outer = prefs.get().getString("articleMarginOuter",
        prefs.get().getDefaultArticleMarginOuter());
    putIntoJsonStore("outerMargin", outer);

    int chromeBarHeightPx = getResources()
        .getDimensionPixelSize(R.dimen.action_bar_default_height);
    int chromeBarHeightViewportPx = convertPxToViewportPx(
        chromeBarHeightPx, currentViewportDpi);
    putIntoJsonStore("bottomMargin", chromeBarHeightViewportPx + "px");
    // The outer margin preference must be an integer with an optional "px" suffix, or parseInt
    // throws NumberFormatException.
    outerMarginViewportPx = Integer.parseInt(outer.replace("px", ""));
  }

  protected void notifyOnLoadStart() {
    if (statusListener != null) {
      if (util.isMagazines()) {
        statusListener.onLoadStart(title);
      } else {
        statusListener.onLoadStart(null); // no title
      }
    }
  }

  protected void notifyOnLoadComplete() {
    if (statusListener != null) {
      statusListener.onLoadComplete();
    }
  }

  protected void notifyNavigateForward() {
    if (statusListener != null) {
      statusListener.navigateForward();
    }
  }

  protected void notifyNavigateBackward() {
    if (statusListener != null) {
      statusListener.navigateBackward();
    }
  }

  protected void scrollToCurrentPage() {
    // Nothing scrolls before loading completes, for a single page, or in vertical layout.
    if (delayedLoadState != DelayedLoadState.LOADED || isDestroyed.get()
        || articleState.pageCount <= 1 || useVerticalLayout) {
      return;
    }
    // A fling still running would otherwise keep moving the view away from the target page.
    if (!scroller.isFinished()) {
      // Stop any scroll still in progress.
      scroller.abortAnimation();
    }
    int targetX = getScrollOffset(articleState.currPage);
    scrollTo(targetX, 0 /*y*/);
    // The scroller's final X is kept equal to the jump target so later scroller reads agree with
    // it.
    scroller.setFinalX(targetX);
  }

  @Override
  public int getPageCount() {
    // Reports at least 1 even when layout reported 0 pages.
    return Math.max(1, articleState.pageCount);
  }

  @Override
  public int getCurrentPage() {
    return articleState.currPage;
  }

  /**
   * Updates the current page info and notifies the status listener.
   */
  @Override
  public void setCurrentPage(int page, int pageCount) {
    articleState.currPage = page;
    articleState.pageCount = pageCount;
    if (page > 0 && !pageIsLaidOut) {
      // A page was set before layout finished; don't reapply the page fraction after layout.
      applyPageFractionAfterLayout = false;
    }
    if (statusListener != null) {
      statusListener.updatePageNumber(articleState.currPage, articleState.pageCount, pageIsLaidOut);
    }
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    if (pageLocation.hasValidPageFraction()) {
      // PageLocation has already validated the page location but it doesn't hurt to check
      // again.
      float pageFraction = pageLocation.getNonNullPageFraction();
      // Both ends are allowed: 0 is the first page and 1 is clamped to the last.
      Preconditions.checkState(pageFraction >= 0 && pageFraction <= 1);
      articleState.pageFraction = pageFraction;
      final int currentPage = computePageFromPageFraction();
      setCurrentPage(currentPage, articleState.pageCount);
      scrollToCurrentPage();
    }
  }

  @Override
  public void scrollToEdge(boolean right) {
    scrollToPageLocation(right ? PageLocation.fromFraction(1) : PageLocation.fromFraction(0));
  }

  protected int computePageFromPageFraction() {
    // Fraction 0.5 over 5 pages gives floor(2.5) = 2; fraction 1 gives 5, clamped to 4.
    int pageIndex = (int) FloatMath.floor(articleState.pageFraction * articleState.pageCount);
    return Math.min(Math.max(0, pageIndex), articleState.pageCount - 1);
  }

  protected class ArticleState {

    public int pageCount = 1;
    public int currPage = 0;
    public float pageFraction = 0;

  }

  public void setTemplateProperties(String appName, String sectionId, String sectionName) {
    ObjectNode textData = JsonNodeFactory.instance.objectNode();
    textData.put("editionName", appName == null ? "" : appName);
    textData.put("sectionName", sectionName == null ? "" : sectionName);
    putIntoJsonStore("text", textData);
    if (sectionId != null) {
      putIntoJsonStore("sectionId", sectionId);
    }
  }

  /**
   * Returns the value of the navigationTouchpointsEnabled flag (true unless it was disabled by
   * calling {@link #setNavigationTouchpointsEnabled(boolean)} with false).
   */
  public boolean getNavigationTouchpointsEnabled() {
    return navigationTouchpointsEnabled;
  }

  /**
   * Enables or disables post navigation via taps on the outer margins.
   *
   * <p> This feature defaults to true, including on all constructors.
   *
   * @param navigationTouchpointsEnabled the value to use for the navigationTouchpointsEnabled flag
   */
  public void setNavigationTouchpointsEnabled(boolean navigationTouchpointsEnabled) {
    this.navigationTouchpointsEnabled = navigationTouchpointsEnabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (navigationTouchpointsEnabled) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        isTouchDown = true;
        lastTouchDownX = ev.getX();
        lastTouchDownY = ev.getY();
      } else if (ev.getAction() == MotionEvent.ACTION_UP) {
        isTouchDown = false;
        float touchDiff = Math.abs(ev.getX() - lastTouchDownX) +
            Math.abs(ev.getY() - lastTouchDownY);
        // A tap counts only if the summed X and Y movement is under the touch slop and it lands
        // below the header area.
        if (touchDiff < motionHelper.getTouchSlop() && isBelowDefaultHeader(ev)) {

          // Taps within the outer margins navigate to the previous/next page or post.

          float marginPctX = ((float) outerMarginViewportPx) / currentViewportWidth;

          float touchPctX = ev.getRawX() / util.getMetrics().widthPixels;
          if (touchPctX < marginPctX) {
            // On the first page, a left-margin tap moves to the previous post instead of a
            // previous page.
            if (getCurrentPage() > 0) {
              snapToPage(getCurrentPage() - 1);
            } else {
              notifyNavigateBackward();
            }
            // Prevent super from firing scroll events.
            return true;
          } else if (touchPctX > (1.0f - marginPctX)) {
            // On the last page, a right-margin tap moves to the next post.
            if (getCurrentPage() < getPageCount() - 1) {
              snapToPage(getCurrentPage() + 1);
            } else {
              notifyNavigateForward();
            }
            // Prevent super from firing scroll events.
            return true;
          }
        }
      }
    }

    return super.onTouchEvent(ev);
  }

  /**
   * Determines if the touch event occurred below the default header.
   * @param ev The MotionEvent.
   * @return true if touch was detected below the header, false otherwise.
   */
  private boolean isBelowDefaultHeader(MotionEvent ev) {
    float marginPctY = defaultHeaderHeightViewportPx / ((float) currentViewportWidth);
    float touchPctY = ev.getRawY() / util.getMetrics().widthPixels;
    return touchPctY > marginPctY;
  }

  private static class SyncedFileUpdateListener implements FileSynchronizer.UpdateListener {

    @Override
    public void syncedFileUpdated(String filename) {
      // Any synced file update, whatever its name, drops the cached base html.
      clearCachedFiles();
    }
  }
}
