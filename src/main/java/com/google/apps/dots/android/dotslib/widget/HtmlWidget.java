package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.PageLocation;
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
import java.util.regex.Pattern;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * HtmlWidget renders post content in a web view built on a shared base HTML document.
 */
public class HtmlWidget extends DotsWebView implements DelayedContentWidget, DotsWidget {

  /**
   * When zoomable, the viewport's maximum-scale is the initial scale times this. For example, 1.00
   * gives "3.00".
   */
  public static final int MAX_USER_SCALE = 3;
  private static final Logd LOGD = Logd.get(HtmlWidget.class);
  private static final String WEBVIEW_HTML_FILENAME = "webview.html";
  private static final String WEBVIEW_BASE_URL = "http://producer.googleusercontent.com";
  private static final int LOADED_NOTIFICATION_DELAY = 750;
  private static final int POST_LAYOUT_SCROLL_DELAY = 500;

  /**
   * Base HTML is shared by every instance. It is written only while holding baseHtmlLock, but
   * getBaseHtml reads it first without the lock.
   */
  private static String baseHtml;
  private static Object baseHtmlLock = new Object();
  private static boolean shouldClearCache;
  /**
   * The update listener is registered at most once per process, the first time the base HTML is
   * loaded.
   */
  private static boolean registeredForSyncedFileUpdates;

  private static DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
  private FileSynchronizer fileSynchronizer;
  protected boolean applyFontSizePreference = false;
  /**
   * State of the delayed loading of the page content.
   */
  protected DelayedContentWidget.DelayedLoadState delayedLoadState =
      DelayedContentWidget.DelayedLoadState.NOT_LOADED;
  /**
   * Current page stats in a bunch called {@link ArticleState}.
   */
  protected final ArticleState articleState = new ArticleState();
  /**
   * Indicates whether the page has been fully laid out. This is determined via a callback from the
   * javascript in the actual html.
   */
  public boolean pageIsLaidOut = false;
  /**
   * Indicates whether the last page fraction set on the scroller should be applied in
   * {@link #handleOnLayoutChange}
   */
  public boolean applyPageFractionAfterLayout = true;
  /**
   * Handles all preference changes (e.g. font size) for this {@link HtmlWidget}
   */
  private Disposable prefListenerHandle;
  /**
   * Receives the loading events and page updates of this {@link HtmlWidget}.
   */
  protected DotsWidgetStatusListener statusListener;
  /**
   * The viewport DPI, width, and scale of the last load.
   */
  protected int currentViewportDpi;
  protected int currentViewportWidth;
  protected float currentViewportScale;
  /**
   * The header height is in viewport pixels. isBelowDefaultHeader compares it against the viewport
   * width.
   */
  private final int defaultHeaderHeightViewportPx = 60;

  private DotsShared.DisplayTemplate.Template postTemplate;
  private String title;
  protected ColorHelper colorHelper;
  private float lastTouchDownX;
  private float lastTouchDownY;
  private boolean loadBaseHtmlAfterLayout;
  /**
   * Set by storeLayoutParameters from the outer-margin preference. onTouchEvent uses it to size
   * the side tap zones.
   */
  private int outerMarginViewportPx;

  private boolean navigationTouchpointsEnabled = true;

  private void dotsDepend() {
    fileSynchronizer = DotsDepend.fileSynchronizer();
    colorHelper = DotsDepend.colorHelper();
  }

  public HtmlWidget(DotsActivity activity,
      DotsShared.DisplayTemplate.Template postTemplate, String title, String appId,
      boolean useVerticalLayout) {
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
  public DelayedContentWidget.DelayedLoadState getDelayedLoadingState() {
    return delayedLoadState;
  }

  @Override
  public void loadDelayedContents(final Runnable loadedAction) {
    // This may only be called once, from NOT_LOADED. A second call throws IllegalStateException.
    Preconditions.checkState(delayedLoadState == DelayedContentWidget.DelayedLoadState.NOT_LOADED);
    delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADING;
    DotsWebViewClient webViewClient = new DotsWebViewClient() {
      @Override
      public void onReady() {
        if (isDestroyed.get()) {
          return;
        }
        handleLoadContent(postTemplate);
      }

      @Override
      public void onLayoutChange(int pages, boolean complete, int pageWidth, int pageHeight) {
        handleOnLayoutChange(pages, complete, pageWidth, pageHeight, loadedAction);
      }
    };
    setDotsWebViewClient(webViewClient);
    // This can be deferred to the next onLayout if the view has no measured size yet.
    loadBaseHtml();
  }

  /**
   * This drops the shared HTML so the next getBaseHtml rereads the file. It also flags the web
   * view cache to be cleared by whichever instance rebuilds it.
   */
  public static void clearCachedFiles() {
    synchronized (baseHtmlLock) {
      baseHtml = null;
      shouldClearCache = true;
    }
  }

  protected String getBaseHtml() {
    // The fast path returns the cached copy without locking. The file is read only when the cache
    // is null.
    String html = baseHtml;
    if (html == null) {
      synchronized (baseHtmlLock) {
        if (!registeredForSyncedFileUpdates) {
          registeredForSyncedFileUpdates = true;
          fileSynchronizer.registerUpdateListener(new SyncedFileUpdateListener());
        }
        InputStream in = null;
        try {
          in = fileSynchronizer.getInputStream(WEBVIEW_HTML_FILENAME);
          // Read failures are logged and rethrown as IllegalStateException, so loading a widget
          // fails hard when the file is unreadable.
          baseHtml = CharStreams.toString(new InputStreamReader(in));
          in.close();
        } catch (IOException e) {
          String msg = "Error loading base html: " + e.getMessage();
          LOGD.e(msg);
          throw new IllegalStateException(msg, e);
        }
        // We replace some hardcoded values with our own
        baseHtml = baseHtml.replace("com.google.android.apps.currents", getContext().getPackageName());
        html = baseHtml;
        // The cache is cleared once, by the instance that rebuilds the HTML after
        // clearCachedFiles.
        if (shouldClearCache) {
          clearCache(false);
          shouldClearCache = false;
        }
      }
    }
    return html;
  }

  public float getDefaultViewportDpi() {
    Map<ArticleRenderSettings.FontSize, Integer> dpiMap =
        (DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE)
            ? ArticleRenderSettings.FONT_DPI_MAP_PHONE
            : ArticleRenderSettings.FONT_DPI_MAP_TABLET;
    // The user's font size applies only when applyFontSizePreference is set. Otherwise MEDIUM is
    // used.
    ArticleRenderSettings.FontSize prefsFontSize = DotsDepend.prefs().getEntryFontSize();
    return dpiMap.get(
        applyFontSizePreference ? prefsFontSize : ArticleRenderSettings.FontSize.MEDIUM);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (loadBaseHtmlAfterLayout) {
      // The flag is reset before the call so that loadBaseHtml can set it again if the view is
      // still unmeasured.
      loadBaseHtmlAfterLayout = false;
      loadBaseHtml();
    }
  }

  protected void loadBaseHtml() {
    if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
      // We aren't actually laid out yet, so rather than loading our document with weird
      // measurement params, just wait for the next layout.
      loadBaseHtmlAfterLayout = true;
      return;
    }
    if (zoomable) {
      // A zoomable view uses the device's physical x dpi without rounding the scale.
      loadBaseHtml(DotsDepend.util().getXDpi(), false);
    } else {
      loadBaseHtml(getDefaultViewportDpi(), true);
    }
  }

  /**
   * Loads or reloads this WebView's HTML content using a new target density DPI.
   *
   * @param desiredDpi The desired dpi of the loaded HTML viewport.
   * @param normalizeScale if true, then round the viewport scale factor up to two decimal
   * places and widen the viewport to match.
   */
  protected void loadBaseHtml(float desiredDpi, boolean normalizeScale) {
    DisplayMetrics m = DotsDepend.util().getMetrics();
    // The viewport width keeps the screen's physical width at the desired dpi. For example, 720px
    // at xdpi 320 and desired 160 gives 360. With density 2.0, the factor is 320/160/2 = 1.0.
    int viewportWidth = Math.round(m.widthPixels / DotsDepend.util().getXDpi() * desiredDpi);
    float factor = DotsDepend.util().getXDpi() / desiredDpi / m.density;
    if (normalizeScale) {
      // Scale rounds up to two decimals, and the width changes so that width times scale stays
      // about the same. For example, factor 1.234 becomes 1.24, and width 360 becomes
      // ceil(360*1.234/1.24) = 359.
      float newFactor = (float) Math.ceil(factor * 100) / 100;
      viewportWidth = (int) Math.ceil(viewportWidth * factor / newFactor);
      factor = newFactor;
    }
    loadBaseHtml(viewportWidth, Math.round(desiredDpi), factor);
  }

  /** Loads or reloads this WebView's HTML content using a new viewport. */
  protected void loadBaseHtml(int viewportWidth, int viewportDpi, float viewportScale) {
    scrollTo(0, 0);

    // Scale values are formatted with DecimalFormat using US symbols.
    DecimalFormat format = new DecimalFormat("0.00", dfs);
    String scaleStr = format.format(viewportScale);
    // Without zoom, the maximum equals the initial scale, which pins the page at one scale.
    String maxScaleStr = zoomable ? format.format(viewportScale * MAX_USER_SCALE) : scaleStr;

    String newViewport = String.format(Locale.US,
        "<meta name=\"viewport\" content=\"width=%1$d," +
            "target-densitydpi=%2$d," +
            "initial-scale=%3$s," +
            "minimum-scale=%4$s," +
            "maximum-scale=%5$s," +
            "user-scalable=yes\"/>", viewportWidth, viewportDpi, scaleStr, scaleStr, maxScaleStr);

    // Replace the old viewport in the base HTML.
    String pageData = Pattern.compile("<meta name=\"viewport\".*/>")
        .matcher(getBaseHtml()).replaceFirst(newViewport);
    // These are recorded before loading because storeLayoutParameters, run later from onReady,
    // converts sizes with currentViewportDpi.
    this.currentViewportDpi = viewportDpi;
    this.currentViewportWidth = viewportWidth;
    this.currentViewportScale = viewportScale;
    // The fixed base URL gives the inline document that origin for relative URLs.
    loadDataWithBaseURL(WEBVIEW_BASE_URL, pageData, "text/html", "utf-8", "");
  }

  /**
   * Called from the web view client's onReady() callback to load the template content.
   */
  protected void handleLoadContent(DotsShared.DisplayTemplate.Template template) {
    if (!template.getUsesColumns()) {
      // This tells the page script to lay the template out without columns.
      putIntoJsonStore("skipColumnLayout", "true");
    }
    // Layout parameters must be in the JSON store before the content is set and loaded.
    storeLayoutParameters();
    setContent("<style>body{background-color:" + template.getBackgroundColor() + "}</style>"
        + template.getTemplate());
    loadContent();
  }

  private void delayedNotifyOnLoadComplete(final Runnable loadedAction) {
    // Important not to overwrite LOADED.
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED) {
      delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADED;
      Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
          if (isDestroyed.get()) {
            // Widget has been recycled.
            return;
          }
          if (loadedAction != null) {
            asyncHelper.fastPost(loadedAction);
          }
          notifyOnLoadComplete();
        }
      };
      // In magazines the load complete notification is delayed by a fixed time.
      boolean delayLoadNotifications = DotsDepend.isMagazines();
      if (delayLoadNotifications) {
        // Magazines wait LOADED_NOTIFICATION_DELAY (750 ms). The runnable rechecks isDestroyed
        // because the widget can be recycled meanwhile.
        asyncHelper.postDelayed(notifyRunnable, LOADED_NOTIFICATION_DELAY);
      } else {
        notifyRunnable.run();
      }
    }
  }

  protected void handleOnLayoutChange(
      int pages, boolean complete, int pageWidth, int pageHeight, final Runnable loadedAction) {
    if (isDestroyed.get()) {
      return;
    }
    articleState.pageCount = pages;
    pageIsLaidOut = complete;
    // A reader at the start can be shown page 0 before layout completes. Any other position waits
    // for complete.
    boolean canShowPage = articleState.pageFraction == 0.0f;
    if (canShowPage || complete) {
      delayedNotifyOnLoadComplete(loadedAction);
    }
    if (complete && applyPageFractionAfterLayout) {
      // Scroll to the page/position based on the last load.
      int pageIndex = computePageFromPageFraction();
      setCurrentPage(pageIndex, pages);
      // The scroll is delayed only before Jelly Bean, without a software layer,
      // and when scrolling past the first page of a post.
      boolean needsDelayedScroll = (pageIndex > 0) && !useSoftwareLayer() &&
          Build.VERSION.SDK_INT < 16;
      if (needsDelayedScroll) {
        asyncHelper.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (!isDestroyed.get()) {
                  scrollToCurrentPage();
                }
              }
            },
            POST_LAYOUT_SCROLL_DELAY);
      } else {
        scrollToCurrentPage();
      }
    } else if (canShowPage) {
      // While still laying out at the start, this only reports the current page and the growing
      // page count.
      setCurrentPage(articleState.currPage, pages);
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
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED) {
      notifyOnLoadStart();
    }
    // Font and margin preference changes relayout the page, keeping the reader's relative
    // position.
    if (applyFontSizePreference) {
      if (prefListenerHandle != null) {
        prefListenerHandle.dispose();
      }
      // Reload the page with the new layout parameters when an article preference changes.
      prefListenerHandle = DotsDepend.prefs().registerListener(new Runnable() {
        @Override
        public void run() {
          if (isDestroyed.get()) {
            return;
          }
          resetJsonStore();
          storeLayoutParameters();
          notifyOnLoadStart();
          // Returning to LOADING lets the next layout callback fire onLoadComplete again.
          delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADING;
          applyPageFractionAfterLayout = true;
          // The position is stored as a fraction. For example, page 2 of 5 gives 0.4, which lands
          // on floor(0.4*8) = 3 if the reflow yields 8 pages.
          articleState.pageFraction = (float) articleState.currPage / articleState.pageCount;
          loadBaseHtml();
        }
      }, "entryFontSize", "articleFontFamily", "articleFontColor", "articleFontSize",
          "articleLineHeight", "articleMarginInner", "articleMarginOuter", "articleMarginTop");
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void destroy() {
    // Destroy is idempotent; later calls do nothing.
    if (isDestroyed.get()) {
      return;
    }
    // This undoes the layer type set in onAttachedToWindow under the same condition.
    if (useSoftwareLayer()) {
      setLayerType(LAYER_TYPE_NONE, null);
    }
    statusListener = null;
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
      prefListenerHandle = null;
    }
    postTemplate = null;
    title = null;
    super.destroy();
  }

  private boolean useSoftwareLayer() {
    // Software rendering is used on API 11 to 15, except in magazines.
    return Build.VERSION.SDK_INT >= 11
        && Build.VERSION.SDK_INT < 16
        && !DotsDepend.isMagazines();
  }

  public int convertDipToViewportPx(float dip, int deviceDpi) {
    // 160 dpi is Android's baseline density. For example, 48dip at 320 dpi gives 96 viewport px.
    return Math.round(dip / 160 * deviceDpi);
  }

  public int convertPxToViewportPx(float px, int deviceDpi) {
    // Screen pixels are first converted to dips with the display density.
    float dip = px / DotsDepend.util().getMetrics().density;
    return convertDipToViewportPx(dip, deviceDpi);
  }

  protected void storeLayoutParameters() {
    LocalPreferences prefs = DotsDepend.prefs();
    putIntoJsonStore("fontFamily", prefs.getString("articleFontFamily"));
    putIntoJsonStore("topMargin", prefs.getString("articleMarginTop",
        prefs.getDefaultArticleMarginTop()));
    putIntoJsonStore("innerMargin", prefs.getString("articleMarginInner",
        prefs.getDefaultArticleMarginInner()));
    String outer = prefs.getString("articleMarginOuter",
        prefs.getDefaultArticleMarginOuter());
    putIntoJsonStore("outerMargin", outer);
    // The bottom margin leaves room for the action bar height.
    int chromeBarHeightPx = getResources().getDimensionPixelSize(
        R.dimen.action_bar_default_height);
    int chromeBarHeightViewportPx = convertPxToViewportPx(chromeBarHeightPx, currentViewportDpi);
    putIntoJsonStore("bottomMargin", chromeBarHeightViewportPx + "px");
    // The outer margin must be an integer with an optional "px" suffix, or parseInt throws
    // NumberFormatException.
    outerMarginViewportPx = Integer.parseInt(outer.replace("px", ""));
  }

  protected void notifyOnLoadStart() {
    if (statusListener != null) {
      if (DotsDepend.isMagazines()) {
        // Only magazines pass the title to the listener.
        statusListener.onLoadStart(title);
      } else {
        statusListener.onLoadStart(null);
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

  /**
   * Scroll to our current page. This scrollTo is only attempted in the LOADED state, with more
   * than one page and a horizontal layout.
   */
  protected void scrollToCurrentPage() {
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED
        || isDestroyed.get()
        || articleState.pageCount <= 1
        || this.useVerticalLayout) {
      // No pages to scroll between or we are in vertical layout mode.
      return;
    }
    // Stop any running fling or snap before jumping.
    if (!scroller.isFinished()) {
      // Must kill this since setting the actual scroll position won't have any effect otherwise.
      scroller.abortAnimation();
    }
    int scrollX = getScrollOffset(articleState.currPage);
    scrollTo(scrollX, 0);
    // This keeps the scroller's target in step with the jump.
    scroller.setFinalX(scrollX);
  }

  @Override
  public int getPageCount() {
    // Never below 1, even before layout reports a count.
    return Math.max(1, articleState.pageCount);
  }

  @Override
  public int getCurrentPage() {
    return articleState.currPage;
  }

  @Override
  public void setCurrentPage(int pageNumber, int pageCount) {
    articleState.currPage = pageNumber;
    articleState.pageCount = pageCount;
    if (pageNumber > 0 && !pageIsLaidOut) {
      // The last page fraction set should not be applied in the next #handleOnLayoutChange,
      // since setting a page number means the reader clearly wants a page other than the
      // start page.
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
  public void scrollToPageLocation(final PageLocation pageLocation) {
    if (pageLocation.hasValidPageFraction()) {
      final float pageFraction = pageLocation.getNonNullPageFraction();
      // A fraction outside 0..1 throws IllegalStateException.
      Preconditions.checkState(pageFraction >= 0 && pageFraction <= 1);
      articleState.pageFraction = pageFraction;
      int pageIndex = computePageFromPageFraction();
      setCurrentPage(pageIndex, articleState.pageCount);
      scrollToCurrentPage();
    }
  }

  @Override
  public void scrollToEdge(boolean last) {
    scrollToPageLocation(
        last ? PageLocation.fromFraction(1F) : PageLocation.fromFraction(0F));
  }

  protected int computePageFromPageFraction() {
    int index = (int) Math.floor(articleState.pageFraction * articleState.pageCount);
    // The page is clamped to the last page. For example, fraction 1.0 with 4 pages gives index 4,
    // which becomes 3.
    return Math.min(Math.max(0, index), articleState.pageCount - 1);
  }

  public void setTemplateProperties(String appName, String sectionId, String sectionName) {
    ObjectNode textData = JsonNodeFactory.instance.objectNode();
    // Null names are sent as empty strings. A null sectionId is left out of the store.
    textData.put("editionName", appName == null ? "" : appName);
    textData.put("sectionName", sectionName == null ? "" : sectionName);
    putIntoJsonStore("text", textData);
    if (sectionId != null) {
      putIntoJsonStore("sectionId", sectionId);
    }
  }

  public boolean getNavigationTouchpointsEnabled() {
    return navigationTouchpointsEnabled;
  }

  public void setNavigationTouchpointsEnabled(boolean enabled) {
    navigationTouchpointsEnabled = enabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (navigationTouchpointsEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        isTouchDown = true;
        lastTouchDownX = event.getX();
        lastTouchDownY = event.getY();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        isTouchDown = false;
        // Movement is the sum of x and y travel since ACTION_DOWN. Below the touch slop, it counts
        // as a tap.
        float touchSize = Math.abs(event.getX() - lastTouchDownX) + Math.abs(event.getY() - lastTouchDownY);
        if (touchSize < motionHelper.getTouchSlop() && isBelowDefaultHeader(event)) {
          // This is a tap instead of the beginning of a scroll or a post load.
          float marginPctX = (float) outerMarginViewportPx / currentViewportWidth;
          float touchPctX = event.getRawX() / DotsDepend.util().getMetrics().widthPixels;

          // Are we near one of the sides?
          if (touchPctX < marginPctX) {
            // On the first page, backward navigation leaves the post, handled by the listener.
            if (getCurrentPage() > 0) {
              snapToPage(getCurrentPage() - 1);
            } else {
              notifyNavigateBackward();
            }
            return true;
          } else if (touchPctX > 1.0F - marginPctX) {
            // On the last page, forward navigation leaves the post, handled by the listener.
            if (getCurrentPage() < getPageCount() - 1) {
              snapToPage(getCurrentPage() + 1);
            } else {
              notifyNavigateForward();
            }
            return true;
          }
        }
      }
    }
    // Scrolls, drags and taps outside the side zones go to the superclass.
    return super.onTouchEvent(event);
  }

  private boolean isBelowDefaultHeader(MotionEvent event) {
    // Both sides are fractions of width. For example, 60 over viewport 400 is 0.15, so on a
    // 720px-wide screen taps must be below raw y 108.
    float marginPctY = (float) defaultHeaderHeightViewportPx / currentViewportWidth;
    float touchPctY = event.getRawY() / DotsDepend.util().getMetrics().widthPixels;
    // Test if the tap is below the default header height.
    return touchPctY > marginPctY;
  }

  /** Encapsulates the article's state wrt page construction and scrolling. */
  protected class ArticleState {

    /** The number of pages of content. */
    public int pageCount = 1;
    /** The current (0-based) 'page' inside the post that is currently (explicitly or implicitly) visible. */
    public int currPage = 0;

    /**
     * The fraction (0 to 1) of the post at which the reader's position lies.
     */
    public float pageFraction = 0.0F;
  }

  /**
   * Any synced file update drops the shared base HTML.
   */
  private static class SyncedFileUpdateListener implements FileSynchronizer.UpdateListener {

    @Override
    public void syncedFileUpdated(String path) {
      HtmlWidget.clearCachedFiles();
    }
  }

}
