/*
 * Hosts a WebView that runs a JavaScript layout engine, pages its output horizontally and links
 * Java and the page in both directions. Java collects key/value data in a JSON store and hands it
 * to the engine as dots.loadContent or dots.refreshContent calls, which executeStatements sends as
 * javascript: URLs. The page calls back into AppBridge, registered under the name dots_bridge.
 * Those calls are mostly posted through AsyncHelper and routed to the view or to Navigator. The
 * script must report onScriptLoad before any statement may run, and notifications raised earlier
 * are queued until then. Touches drive a Scroller that snaps to whole pages after flings, and
 * destroy tears down the bridge, helpers and references once.
 */
package com.google.apps.dots.android.app.widget;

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
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Scroller;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.ResultAsyncTask;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ItemJsonSerializer;
import com.google.apps.dots.android.app.util.MotionHelper;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.ReadingActivityTracker;
import com.google.apps.dots.android.app.util.SoftAsserts;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Provider;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A low level WebView utility wrapper to simplify initialization of a WebView to the "dots" layout
 * engine. DotsWebView handles the setup of android-layout-engine JavaScript code including bridge
 * and commonly used properties.
 */
public class DotsWebView extends NoHorizontalScrollWebView implements EventSupport {

  /**
   * Internal delegate of JavaScript-to-Android communication. Functionality in this class should
   * not make any assumptions about setup of the JavaScript layout framework or environment, and
   * only expose generic JS execution and bridging functionality to derived classes.
   */
  public static class AppBridge {
    /**
     * These references are dropped by clearReferences, and most bridge methods test dotsWebView
     * for null to learn that the bridge has been cleared.
     */
    protected DotsActivity activity;
    protected Navigator navigator;
    private ItemJsonSerializer itemSerializer;
    protected DotsWebView dotsWebView;
    protected LocalPreferences prefs;
    /**
     * Maps an event name to the JavaScript statements registered through bind. A HashMultimap
     * keeps several statements per name, keeps an identical name/statement pair only once, and
     * gives no order among the statements.
     */
    private final Multimap<String, String> eventHandlers;
    protected final AsyncHelper asyncHelper;
    protected ReadingActivityTracker readingActivity;
    protected final String appId;

    /**
     * readingActivity may be null (makeAppBridge passes null), so every use of it is guarded.
     */
    public AppBridge(DotsActivity activity, Navigator navigator,
        ItemJsonSerializer itemSerializer, DotsWebView dotsWebView, LocalPreferences prefs,
        AsyncHelper asyncHelper, ReadingActivityTracker readingActivity, String appId) {
      super();
      this.activity = activity;
      this.navigator = navigator;
      this.itemSerializer = itemSerializer;
      this.dotsWebView = dotsWebView;
      this.prefs = prefs;
      eventHandlers = HashMultimap.create();
      this.asyncHelper = asyncHelper;
      this.readingActivity = readingActivity;
      this.appId = appId;
    }

    /**
     * Called from destroy. Afterwards safePost queues nothing and the dotsWebView guards turn most
     * calls into no-ops. prefs, readingActivity and asyncHelper are not cleared here.
     */
    public void clearReferences() {
      activity = null;
      navigator = null;
      itemSerializer = null;
      dotsWebView = null;
      eventHandlers.clear();
    }

    /**
     * Called by the page once its script has loaded. The work is handed to asyncHelper.post
     * instead of touching the view directly from the JavaScript bridge thread.
     */
    public void onScriptLoad() {
      safePost(new Runnable() {
        @Override
        public void run() {
          dotsWebView.onScriptLoad();
        }
      });
    }

    public void onLayoutChange(final int pageCount, final boolean isDone,
        final int pageWidth, final int pageHeight) {
      // Each negative value is logged and the view is left unchanged; zero passes these checks.
      if (pageCount < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageNumber: " + pageCount);
      } else if (pageWidth < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageWidth: " + pageWidth);
      } else if (pageHeight < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageHeight: " + pageHeight);
      } else {
        safePost(new Runnable() {
          @Override
          public void run() {
            dotsWebView.onLayoutChange(pageCount, isDone, pageWidth, pageHeight);
          }
        });
      }
    }

    /**
     * Only negative pages are rejected here; snapToPage also rejects pages at or beyond the page
     * count.
     */
    public void gotoPage(final int pageNumber) {
      if (pageNumber < 0) {
        Log.w(TAG, "gotoPage - invalid pageNumber: " + pageNumber);
      } else {
        safePost(new Runnable() {
          @Override
          public void run() {
            dotsWebView.snapToPage(pageNumber);
          }
        });
      }
    }

    public void toggleActionBar() {
      safePost(new Runnable() {
        @Override
        public void run() {
          activity.toggleChromeVisibility();
        }
      });
    }

    /**
     * Unlike the posted methods, this calls navigator directly on the calling thread. Both the
     * cleared-bridge case and an empty id do nothing beyond an optional log.
     */
    public void switchToArticle(final String postId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "switchToArticle - unspecified postId");
        } else {
          navigator.showPost(activity, postId);
        }
      }
    }

    public void switchToSection(final String sectionId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(sectionId)) {
          Log.w(TAG, "switchToSection - unspecified sectionId");
        } else {
          navigator.showSection(activity, appId, sectionId);
        }
      }
    }

    /**
     * Passes false as the last argument to showToc.
     */
    public void switchToToc() {
      if (dotsWebView != null) {
        navigator.showToc(activity, appId, false);
      }
    }

    public void showGotoMenu() {
      if (dotsWebView != null) {
      }
    }

    public void showCreatePost(final String sectionId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(sectionId)) {
          Log.w(TAG, "showCreatePost - unspecified sectionId");
        } else {
          Log.w(TAG, "showCreatePost - not supported");
        }
      }
    }

    public void showEditPost(final String postId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "showEditPost - unspecified postId");
        } else {
          Log.w(TAG, "showEditPost - not supported");
        }
      }
    }

    /**
     * Fetches the post asynchronously and opens the summary's original URL. The callback checks
     * navigator again because the bridge may be cleared before the fetch returns.
     */
    public void openOriginalUrl(final String postId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "openOriginalUrl - unspecified postId");
        } else {
          activity.getStore().getPost(
              activity,
              postId,
              asyncHelper,
              new UiThreadErrorHandledCallback<DotsShared.PostResult>(activity) {
                @Override
                public void onSuccessUi(DotsShared.PostResult response) {
                  if (navigator != null) {
                    navigator.showOriginalUrl(activity, response.getPost().getSummary());
                  }
                }
              });
        }
      }
    }

    public void openDrawer(final String sectionId, final int drawerType, final boolean disableResume) {
      if (dotsWebView != null) {
      }
    }

    /**
     * The flip happens only when the activity implements FullScreenSupport; otherwise nothing
     * changes.
     */
    public void toggleFullScreen() {
      safePost(new Runnable() {
        @Override
        public void run() {
          if (activity instanceof FullScreenSupport) {
            FullScreenSupport fullScreen = (FullScreenSupport) activity;
            fullScreen.setFullScreen(!fullScreen.isFullScreen());
          }
        }
      });
    }

    /**
     * The uri is not validated; it is logged and passed to navigator as given.
     */
    public void requestPurchase(final String uri) {
      safePost(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "requesting purchase: " + uri);
          navigator.requestPurchase(activity, uri);
        }
      });
    }

    public void setZoomable(final boolean value) {
    }

    /**
     * Returns false when the activity does not implement FullScreenSupport, which includes the
     * null activity after clearReferences.
     */
    public boolean isFullScreen() {
      return activity instanceof FullScreenSupport
          && ((FullScreenSupport) activity).isFullScreen();
    }

    /**
     * The code is not checked here. When the event fires, notify catches and logs the exception
     * that executeStatements throws for a statement without a trailing semicolon.
     */
    public void bind(final String eventName, final String code) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(eventName)) {
          Log.w(TAG, "bind - unspecified eventName");
        } else {
          eventHandlers.put(eventName, code);
        }
      }
    }

    /**
     * Sends the visible sections of the app in design order to the JavaScript callback. When the
     * design is not cached, an empty array is still sent, so the callback always fires. For
     * example, sections A (hidden) and B produce [{"sectionId":"B",...}].
     */
    public void getSectionsAsync(final String callbackKey) {
      safePost(new Runnable() {
        @Override
        public void run() {
          ArrayNode sectionData = JsonNodeFactory.instance.arrayNode();

          DotsShared.ApplicationDesign appDesign = appId == null ? null : ApplicationDesignCache
              .getSingleton().get(appId);
          if (appDesign != null) {
            for (DotsShared.Section section : ApplicationDesignUtil.getOrderedSections(appDesign)) {
              if (section.getHidden()) {
                continue;
              }
              ObjectNode object = JsonNodeFactory.instance.objectNode();
              object.put("sectionId", section.getSectionId());
              object.put("name", section.getName());
              object.put("type", section.getType().toString());
              object.put("displayStyle", section.getDisplayOptions().getDisplayStyle().toString());
              sectionData.add(object);
            }
          }

          // callbackKey is not validated here; a null key becomes the JavaScript string "null" in
          // buildCallbackJavaScript.
          executeStatements(buildCallbackJavaScript(callbackKey, sectionData));
        }
      });
    }

    /**
     * Only logs the event; nothing is recorded.
     */
    public void trackEvent(String actionName, String postId, int pageNumber, String value) {
      Log.d(TAG, String.format("trackEvent(%s,%s,%s,%s)", actionName, postId, pageNumber, value));
    }

    /**
     * With the default bridge from makeAppBridge this does nothing, because readingActivity is
     * null.
     */
    public void resetReadingActivity() {
      if (readingActivity != null) {
        readingActivity.resetPagesRead();
      }
    }

    /**
     * Invalid arguments are logged and no callback is ever made. A max of 0 passes and yields an
     * empty array. Summaries load on the DISK queue, and the result is encoded when the task
     * finishes.
     */
    public void getPostsForSectionAsync(final String sectionId, final int max,
        final boolean requireImages, final String callbackKey) {
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified sectionId");
      } else if (max < 0) {
        Log.w(TAG, "getPostsForSectionAsync - invalid max");
      } else if (Strings.isNullOrEmpty(callbackKey)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified callbackKey");
      } else {
        safePost(new Runnable() {
          @Override
          public void run() {
            final DotsStore store = activity.getStore();
            final Context context = activity;

            new ResultAsyncTask<List<DotsShared.PostSummary>>(DotsAsyncTask.Queue.DISK) {
              @Override
              protected List<DotsShared.PostSummary> doInBackground() {
                DotsShared.Section section =
                    ApplicationDesignCache.getSingleton().getSection(appId, sectionId);
                return store.getPostSummariesInSection(context, section);
              }

              @Override
              protected void onPostExecute(List<DotsShared.PostSummary> summaries) {
                // The view may have been destroyed while the disk task ran, so the result is
                // dropped in that case.
                if (dotsWebView != null) {
                  ArrayNode postDatas = JsonNodeFactory.instance.arrayNode();
                  if (summaries != null) {
                    // Only added entries count toward max. For example, with max 2, requireImages
                    // true and summaries [image, no image, image, image], the first and third are
                    // added and the loop stops.
                    for (int i = 0; i < summaries.size() && postDatas.size() < max; ++i) {
                      DotsShared.PostSummary summary = summaries.get(i);
                      SoftAsserts.assertNotNull(summary, DotsWebView.class,
                          "Null post result: appId=%s, sectionId=%s", appId, sectionId);
                      if (summary != null && (summary.hasPrimaryImage() || !requireImages)) {
                        postDatas.add(itemSerializer.encodePostData(summary));
                      }
                    }
                  }
                  String callbackStatement = buildCallbackJavaScript(callbackKey, postDatas);
                  executeStatements(callbackStatement);
                }
              }
            } .execute(asyncHelper);
          }
        });
      }
    }

    // -----------------------------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------------------------

    protected void executeStatements(String... statements) {
      // Calls made after clearReferences are silently dropped.
      if (dotsWebView != null) {
        dotsWebView.executeStatements(statements);
      }
    }

    /**
     * dotsWebView is checked twice: before posting, so nothing is queued once cleared, and again
     * when the runnable runs, because the bridge may be cleared in between.
     */
    private void safePost(final Runnable r) {
      final DotsWebView localDotsWebView = dotsWebView;
      if (localDotsWebView != null) {
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            if (dotsWebView != null) {
              r.run();
            }
          }
        });
      }
    }

    /**
     * All statements bound to the event run as one javascript: URL. Any exception, such as a
     * missing semicolon or a script that is not ready, is logged with the joined statements and
     * not rethrown.
     */
    private void notify(String eventName) {
      if (Strings.isNullOrEmpty(eventName)) {
        Log.w(TAG, "notify - unspecified eventName");
      } else {
        if (eventHandlers.containsKey(eventName)) {
          final Collection<String> statements = eventHandlers.get(eventName);
          try {
            executeStatements(statements.toArray(new String[statements.size()]));
          } catch (Exception e) {
            Log.w(TAG, "Exception executing javascript: " + Joiner.on("").join(statements), e);
          }
        }
      }
    }
  }

  // Member fields
  private boolean isAttached;
  /**
   * By default, detaching from the window destroys the view unless this is switched off first.
   */
  private boolean destroyOnDetach = true;
  /**
   * Event names raised before the script is ready, replayed in order and then cleared by
   * onScriptLoad.
   */
  protected List<String> pendingNotifications = Lists.newArrayList();
  /**
   * Set only in onScriptLoad and never reset. executeStatements refuses to run until it is true.
   */
  protected boolean scriptReady = false;
  /**
   * Lets destroy run only once and makes snapToPage, executeStatements and requestFocus no-ops
   * afterwards.
   */
  protected AtomicBoolean isDestroyed = new AtomicBoolean(false);
  protected DotsUris uris;
  private DotsWebViewClient dotsClient;
  protected AppBridge appBridge;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleGestureDetector;
  /**
   * Owned by the view, shared with the bridge and destroyed in destroy.
   */
  protected final AsyncHelper asyncHelper = new AsyncHelper();
  protected boolean zoomable = false;
  /**
   * Ratio of the view width to one page width, set on each layout change; it stays 1.0 until the
   * first layout.
   */
  private float minZoomScale = 1.0f;
  /**
   * Total width of all pages from the last layout change, and 0 before that.
   */
  private int contentWidth = 0;
  /**
   * Static, so only the first DotsWebView in the process sets the high render priority.
   */
  private static boolean didSetRenderPriority = false;
  /**
   * Data collected for the next loadContent or refreshContent. It is replaced after each
   * loadContent and is null after destroy.
   */
  private ObjectNode jsonStore;
  protected final boolean useVerticalLayout;
  private WebViewMagic webViewMagic;
  protected Scroller scroller;
  protected final MotionHelper motionHelper;
  /**
   * Last x passed to super.scrollTo. computeScroll compares it with getScrollX to catch native
   * scrolling that drifts from it.
   */
  protected int lastScrollToX;
  protected boolean isTouchDown;
  /**
   * Set by the double-tap listener so that onTouchEvent turns the rest of that gesture into a
   * cancel.
   */
  private boolean isDoubleTapDown = false;
  protected DotsActivity activity;
  protected final String appId;

  private static final String JSON_DATA_SERVER_BASE_URL = "serverBaseUrl";
  private static final String JSON_DATA_ATTACHMENT_BASE_URL = "attachmentBaseUrl";
  private static final String JSON_DATA_AD_BASE_URL = "adBaseUrl";
  private static final String JSON_DATA_IS_PHONE = "isPhone";
  private static final String JSON_DATA_CLIENT_PLATFORM = "clientPlatform";
  private static final String JSON_DATA_CLIENT_PLATFORM_VERSION = "clientPlatformVersion";
  private static final String JSON_DATA_CLIENT_VERSION = "clientVersion";
  private static final String JSON_DATA_CLIENT_PRODUCT = "clientProduct";
  private static final String JSON_DATA_LAYOUT_ENGINE_VERSION = "layoutEngineVersion";
  private static final String JSON_DATA_CONTENT = "content";

  private static final String DOTS_BRIDGE = "dots_bridge";
  private static final String TAG = DotsWebView.class.getSimpleName();

  protected Navigator navigator;
  protected Provider<LocalPreferences> prefs;
  protected AndroidUtil util;
  protected ItemJsonSerializer itemSerializer;

  /**
   * Order matters: dotsDepend must run before init, because init reads uris and util and
   * makeAppBridge uses navigator, itemSerializer and prefs. A null appId throws
   * NullPointerException.
   */
  public DotsWebView(DotsActivity activity, String appId, boolean useVerticalLayout) {
    super(activity);
    Preconditions.checkNotNull(appId);
    this.activity = activity;
    this.appId = appId;
    this.useVerticalLayout = useVerticalLayout;
    this.motionHelper = new MotionHelper(getContext());
    dotsDepend();
    init(activity);
  }

  private void dotsDepend() {
    navigator = DotsDepend.getInstance(Navigator.class);
    uris = DotsDepend.getInstance(DotsUris.class);
    prefs = DotsDepend.getProvider(LocalPreferences.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
    itemSerializer = DotsDepend.getInstance(ItemJsonSerializer.class);
  }

  /**
   * Jackson's toString yields a JSON literal, so the store becomes a JavaScript object argument.
   * For example, 1080, 1920 and {"content":""} give dots.loadContent(1080, 1920, {"content":""});
   */
  private static String buildLoadContentJavaScript(int width, int height,
      ObjectNode jsonStore) {
    String serializedJsonStore = jsonStore.toString();
    return String.format("dots.loadContent(%s, %s, %s);", width, height, serializedJsonStore);
  }

  private static String buildRefreshContentJavaScript(ObjectNode jsonStore) {
    return String.format("dots.refreshContent(%s);", jsonStore.toString());
  }

  /**
   * The key is written as a JSON text node, so it is quoted and escaped. For example, key abc with
   * result [] gives dots.store.processCallback("abc", []);
   */
  private static String buildCallbackJavaScript(String callbackKey, Object result) {
    return String.format("dots.store.processCallback(%s, %s);",
        JsonNodeFactory.instance.textNode(String.valueOf(callbackKey)).toString(),
        result.toString());
  }

  /**
   * Default of one page, so without an override snapToPage accepts only page 0.
   */
  protected int getPageCount() {
    return 1;
  }

  protected int getCurrentPage() {
    return 0;
  }

  protected void setCurrentPage(int currentPage, int pageCount) {
    // This method intentionally left blank.
  }

  /**
   * Smooth transitions and hiding the zoom buttons apply only on API 11 and later. webViewMagic is
   * dereferenced, so this cannot be called after destroy.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void setZoomable(boolean zoomable) {
    this.zoomable = zoomable;
    final WebSettings settings = getSettings();
    settings.setBuiltInZoomControls(zoomable);
    if (Build.VERSION.SDK_INT >= 11) {
      settings.setEnableSmoothTransition(zoomable);
      settings.setDisplayZoomControls(false);
    }
    webViewMagic.setEnabled(zoomable);
  }

  /**
   * Both zoom queries always report false.
   */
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

  /**
   * True when the scale is within 10% of the minimum. For example, with a minimum of 0.5, a scale
   * of 0.54 gives 1.08 (true) and 0.6 gives 1.2 (false).
   */
  private boolean isAlmostZoomedOut() {
    return getScale() / getMinZoomScale() < 1.1f;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void init(final DotsActivity activity) {
    webViewMagic = new WebViewMagic(this);
    scroller = new Scroller(getContext());
    jsonStore = JsonNodeFactory.instance.objectNode();

    final WebSettings settings = getSettings();

    // Security
    settings.setAllowFileAccess(false);

    // Cache and storage
    settings.setAppCacheEnabled(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setDatabaseEnabled(false);
    settings.setDomStorageEnabled(false);

    // Style and rendering
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.OFF);
    settings.setSupportMultipleWindows(false);
    settings.setSupportZoom(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);

    // Sets this named setting through WebViewMagic, only on API 15 and later.
    if (Build.VERSION.SDK_INT >= 15) {
      WebViewMagic.setWebSettingsProperty(settings, "use_minimal_memory", "false");
    }

    // Long clicks are consumed so no default long-click handling happens.
    setOnLongClickListener(new OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    });

    // The static flag makes only the first instance in the process apply this.
    if (!didSetRenderPriority) {
      didSetRenderPriority = true;
      settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    // Add initial JSON data to JSONstore
    putIntoJsonStore(JSON_DATA_SERVER_BASE_URL, uris.getApiBaseUri());
    putIntoJsonStore(JSON_DATA_ATTACHMENT_BASE_URL, uris.getAttachmentUri());
    putIntoJsonStore(JSON_DATA_AD_BASE_URL, uris.getAdBaseUri());
    putIntoJsonStore(JSON_DATA_IS_PHONE, !util.getDeviceCategory().isTablet());
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM, "android");
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM_VERSION, Build.VERSION.SDK_INT);
    putIntoJsonStore(JSON_DATA_CLIENT_PRODUCT, AndroidUtil.isMagazinesFromContext(getContext()) ?
        "magazines" : "currents");
    putIntoJsonStore(JSON_DATA_CLIENT_VERSION, AndroidUtil.getVersionName(getContext()));
    putIntoJsonStore(JSON_DATA_LAYOUT_ENGINE_VERSION, 2);
    putIntoJsonStore(JSON_DATA_CONTENT, "");
    putIntoJsonStore("useVerticalLayout", useVerticalLayout);


    // Initialize WebChromeClient
    setWebChromeClient(new DotsWebChromeClient(activity) {

      // Used for debugging purposes. Logs the java script errors coming from the webview.
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.message() != null) {
          Log.v(TAG, consoleMessage.message());
        }
        return true; // True means don't fall back to default console logging.
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message != null) {
          Log.v(TAG, message);
        }
        // Confirming at once lets the page's alert() return without a dialog, so the script goes
        // on.
        result.confirm();
        return true;
      }
    });

    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    if (Build.VERSION.SDK_INT >= 9) {
      setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    // Init app bridge:
    appBridge = makeAppBridge(activity);
    // Exposes the bridge's public methods to page scripts as the global object dots_bridge.
    addJavascriptInterface(appBridge, DOTS_BRIDGE);

    // The view stays unfocusable until a "focus" notification calls onFocus.
    setFocusable(false);
    gestureDetector = new GestureDetector(getContext(),
        new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDoubleTap(MotionEvent ev) {
            isDoubleTapDown = true;
            onZoomAttempt();
            // When not zoomable the tap is not consumed and no zoom happens, but the flag above
            // still cancels the gesture.
            return zoomable ? handleDoubleTap((int) ev.getX(), (int) ev.getY()) : false;
          }
        });
    scaleGestureDetector = new ScaleGestureDetector(getContext(),
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // Factors within 1% of 1 are not counted as a zoom attempt. For example, 1.005 is
            // ignored and 1.02 triggers one.
            if (factor < 0.99f || factor > 1.01f) {
              onZoomAttempt();
              return true;
            }
            return false;
          }
        });
  }

  /**
   * Hook for subclasses, called on double taps and real pinch scaling; it does nothing by default.
   */
  protected void onZoomAttempt() { }

  // Sets whether the webview should self destruct when its view is detached from the hierarchy.
  public void destroyOnDetach(boolean destroyOnDetach) {
    this.destroyOnDetach = destroyOnDetach;
    if (destroyOnDetach && !isAttached) {
      postDestroy();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    isAttached = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    isAttached = false;
    if (destroyOnDetach) {
      postDestroy();
    }
  }

  /**
   * Posted to the view's queue, so destroy runs after the current callback, such as a detach, has
   * finished.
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
   * The flag check makes repeat calls return at once. The flag is set before teardown, so methods
   * that check it stop working during and after teardown. API 11 and later also unregister the
   * bridge from the page.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void destroy() {
    if (isDestroyed.get()) {
      return;
    }

    if (Build.VERSION.SDK_INT < 11) {
      clearCache(true);
      stopLoading();
      freeMemory();
      clearHistory();
      clearView();
      pauseTimers();
      System.gc();
    }
    isDestroyed.set(true);
    if (Build.VERSION.SDK_INT >= 11) {
      removeJavascriptInterface(DOTS_BRIDGE);
    }
    this.asyncHelper.destroy();
    // Clearing the bridge's references makes pending safePost runnables and late JavaScript calls
    // do nothing.
    appBridge.clearReferences();
    appBridge = null;
    setDotsWebViewClient(null);
    stopLoading();
    activity = null;
    jsonStore = null;
    scroller = null;
    navigator = null;
    itemSerializer = null;
    gestureDetector = null;
    scaleGestureDetector = null;
    webViewMagic = null;
    util = null;
    // An IllegalArgumentException from the platform destroy is swallowed; other exceptions
    // propagate.
    try {
      super.destroy();
    } catch (IllegalArgumentException e) {
      // Ignored.
    }
  }

  /**
   * @param activity The associated activity, passed in from the constructor.
   * @return A delegate of JavaScript-to-Android communication.
   */
  protected AppBridge makeAppBridge(DotsActivity activity) {
    // Passes null for the reading tracker and resolves prefs from its provider at this moment.
    return new AppBridge(activity, navigator, itemSerializer, this, prefs.get(), asyncHelper, null, appId);
  }

  /**
   * A client set after the script is ready still gets onReady at once. Passing null detaches both
   * the platform and the dots client.
   */
  public void setDotsWebViewClient(DotsWebViewClient dotsClient) {
    super.setWebViewClient(dotsClient);
    this.dotsClient = dotsClient;
    if (scriptReady && dotsClient != null) {
      dotsClient.onReady();
    }
  }

  @Override
  public int getContentWidth() {
    return contentWidth;
  }

  /**
   * Runs on every redraw. While the scroller animates, its position is applied. When the view is
   * not zoomable, not touched and the real scrollX differs from lastScrollToX, the view jumps back
   * to the scroller's x, overriding native scrolling. Both cases are skipped while zoomed in.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();
    if (scroller != null && (!zoomable || isAlmostZoomedOut())) {
      // The second condition ensures we skip doing this whenever
      // we are in the midst
      // of a zoom in/out animation.
      if (scroller.computeScrollOffset()
          // Intercept any native heading towards an incorrect scroll position and forcibly jump to
          // the correct position
          || !isTouchDown && lastScrollToX != getScrollX() && !zoomable) {
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();
        scrollTo(x, y);
      }
    }
  }

  @Override
  public void scrollTo(int x, int y) {
    lastScrollToX = useVerticalLayout ? 0 : x;
    super.scrollTo(lastScrollToX, !zoomable ? 0 : y);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // Scroll changes from the backing WebView are ignored; the scroller drives smooth scrolling.
  }

  @Override
  public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    if (isDestroyed.get()) {
      return false;
    }
    return super.requestFocus(direction, previouslyFocusedRect);
  }

  /**
   * Always false, so trackball events are never consumed.
   */
  private boolean ignoreEvent() {
    return false;
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    if (isTouchDown || zoomable) {
      // Drop the overscroll event if we're not touching, because it based on getScrollX which is
      // not going to be accurate. This stops getting overscrolled events after you lift your
      // finger from the
      // screen
      super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The detectors run first, so onDoubleTap can set isDoubleTapDown before it is read. The old
    // value is kept because the flag is reset in the UP/CANCEL branch.
    gestureDetector.onTouchEvent(ev);
    scaleGestureDetector.onTouchEvent(ev);
    motionHelper.onStartTouchEvent(ev);
    final boolean wasDoubleTapDown = isDoubleTapDown;
    if (isDoubleTapDown) {
      ev.setAction(MotionEvent.ACTION_CANCEL);
    }
    switch (ev.getAction()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isTouchDown = false;
        isDoubleTapDown = false;

        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }

        // Snapping happens only when the view is not zoomed in, the gesture is not a double tap
        // and the layout is horizontal. For example, touchDownPage 2 with a right fling snaps to
        // page 1. At page 0 a right fling returns false, so nothing snaps and the event is not
        // cancelled.
        if ((!zoomable || isAlmostZoomedOut()) && !wasDoubleTapDown && !useVerticalLayout) {
          MotionHelper.FlingDirection direction = motionHelper.getFlingDirection();
          if (MotionHelper.FlingDirection.RIGHT == direction) {
            if (snapToPage(touchDownPage - 1)) {
              // Cancel the touch.
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else if (MotionHelper.FlingDirection.LEFT == direction) {
            if (snapToPage(touchDownPage + 1)) {
              // Cancel the touch.
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else {
            snapToClosestPage();
          }
        }
        // Any horizontal or vertical scroll during the gesture hides the chrome bar.
        if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
          activity.hideChromeBar();
        }
        break;
      case MotionEvent.ACTION_DOWN:
        isTouchDown = true;
        // Records the page at touch start, so a fling moves exactly one page from where the
        // gesture began. touchDownPage is assigned here without a declaration in this class.
        touchDownPage = getCurrentPage();
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        break;
    }
    motionHelper.onEndTouchEvent(ev);

    // Sets the overview zoom width to one page. For example, a contentWidth of 3240 over 3 pages
    // gives 1080.
    webViewMagic.trySetZoomOverviewWidth(getContentWidth() / getPageCount());

    // Exceptions thrown by the WebView's own touch handling are swallowed.
    boolean superHandled = false;
    // Exceptions from the WebView's own handling are logged, and the touch is then reported as
    // unhandled.
    try {
      superHandled = super.onTouchEvent(ev);
    } catch (Exception e) {
      Log.w(TAG, "Suppressing exception from WebView onTouchEvent: " + e.toString());
    }

    webViewMagic.tryDismissZoomController();
    return superHandled;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    return ignoreEvent();
  }

  /**
   * Turns a screen scroll position into a page index: dividing by the scale gives a content
   * coordinate, dividing by contentWidth gives a fraction, and multiplying by the page count gives
   * the page. For example, scale 1, contentWidth 3000, 3 pages and a value of 1600 give 1.6, which
   * truncates to page 1.
   */
  private int calculateClosestPage(float scrollValue) {
    return (int) ((scrollValue / getScale() / getContentWidth()) * getPageCountFromScroll());
  }

  /**
   * Measures from the horizontal center of the viewport, so the page under the middle of the
   * screen wins.
   */
  private int calculateClosestPage() {
    return calculateClosestPage((getWidth() / 2f) + getScrollX());
  }

  private void snapToClosestPage() {
    snapToPage(calculateClosestPage());
  }

  /**
   * Scroll range divided by one scaled page extent. For example, at minimum zoom an extent of 1080
   * and a range of 3240 give 3 pages.
   */
  public int getPageCountFromScroll() {
    float scrollExtent = (float) computeHorizontalScrollExtent() * getScale()
        / getMinZoomScale();
    return Math.round(computeHorizontalScrollRange() / scrollExtent);
  }

  /**
   * At minimum zoom this is page times view width. For example, page 2 on a 1080-wide view gives
   * 2160; zooming in scales it by getScale over minZoomScale.
   */
  protected int getScrollOffset(int page) {
    return Math.round(getWidth() / getMinZoomScale() * getScale() * page);
  }

  /**
   * Returns false after destroy or for a page outside 0 to pageCount-1. Otherwise it records the
   * page, starts a horizontal-only scroll and invalidates, so computeScroll drives the animation.
   */
  protected boolean snapToPage(int page) {
    if (isDestroyed.get()) {
      return false;
    }
    // Make sure the page is valid
    int pageCount = getPageCount();
    if (page < 0 || page >= pageCount) {
      return false;
    }

    setCurrentPage(page, pageCount);

    int x = getScrollOffset(page);
    scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0);
    postInvalidate();
    return true;
  }

  /**
   * When zoomed above 1.5 times the minimum, a double tap fits the whole tapped page. Otherwise it
   * zooms toward a rectangle around the tap, clamped to that page's horizontal bounds. The tap is
   * always consumed.
   */
  private boolean handleDoubleTap(final int x, final int y) {
    activity.hideChromeBar();
    int leftPage = calculateClosestPage(getScrollX() + x);

    float scale = getMinZoomScale();
    // The width of one page in content coordinates. For example, a 1080-wide view at a minimum
    // scale of 0.5 gives 2160, so page 1 spans 2160 to 4320.
    float contentWidth = getWidth() / scale;
    float contentHeight = getHeight() / scale;
    int startZoomX = (int) (leftPage * contentWidth);
    int startZoomY = 0;
    int endZoomX = (int) ((leftPage + 1) * contentWidth);
    int endZoomY = (int) contentHeight;

    float doubleTapMediumZoomThreshold = scale * 1.5f;
    if (getScale() > doubleTapMediumZoomThreshold) {
      webViewMagic.tryCenterFitRect(new Rect(startZoomX, startZoomY, endZoomX, endZoomY));
    } else {

      float doubleTapFitAsPortraitPercent = 1.95f;
      float factor = scale * doubleTapFitAsPortraitPercent;

      float centerXAtZoom = (getScrollX() + x) / getScale();
      float centerYAtZoom = (getScrollY() + y) / getScale();
      // For example, a 1080-wide view and factor 0.975 (0.5 times 1.95) give a half-width of about
      // 554 content pixels.
      float xRadiusAtZoom = getWidth() / factor * 0.5f;
      float yRadiusAtZoom = getHeight() / factor * 0.5f;

      Rect toZoom = new Rect(
          (int) (centerXAtZoom - xRadiusAtZoom),
          (int) (centerYAtZoom - yRadiusAtZoom),
          (int) (centerXAtZoom + xRadiusAtZoom),
          (int) (centerYAtZoom + yRadiusAtZoom));

      // Smush the point and rectangle together to make sure it doesn't
      // include the second
      // page.
      if (toZoom.left < startZoomX) {
        // Shifts the rectangle right to one pixel inside the page's left edge. The right-edge
        // shift below is applied afterwards and is not checked against the left edge again.
        toZoom.offset(startZoomX + 1 - toZoom.left, 0);
      }
      if (toZoom.right > endZoomX) {
        toZoom.offset(endZoomX - toZoom.right, 0);
      }

      webViewMagic.tryCenterFitRect(toZoom);
    }

    return true;
  }

  /**
   *
   * Executes a series of statements in the WebView context. Each string statement must end with
   * a semicolon, ';'
   */
  public void executeStatements(String... statements) {
    if (isDestroyed.get()) {
      return;
    }

    ensureScriptReady();
    if (statements.length != 0) {
      StringBuilder url = new StringBuilder("javascript:");
      for (String statement : statements) {
        if (statement == null) {
          throw new NullPointerException("Statement is null");
        } else if (!statement.endsWith(";")) {
          throw new IllegalArgumentException("Missing semicolon: " + statement);
        }
        url.append(statement);
      }
      loadUrl(String.valueOf(url));
    }
  }

  /**
   * Runs through the bridge's posted call. Queued notifications are replayed in order; if the
   * bridge is already gone they are discarded by the clear.
   */
  private void onScriptLoad() {
    scriptReady = true;
    if (dotsClient != null) {
      dotsClient.onReady();
    }

    if (appBridge != null) {
      for (String eventName : pendingNotifications) {
        appBridge.notify(eventName);
      }
    }

    pendingNotifications.clear();
  }

  /**
   * A null key throws. An existing key is overwritten. The store is null after destroy, so these
   * setters must not be called then.
   */
  public void putIntoJsonStore(String key, String value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, int value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }
  
  public void putIntoJsonStore(String key, boolean value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, ObjectNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, ArrayNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  /**
   * Stored under "content" and sent with the next loadContent or refreshContent.
   */
  public void setContent(String content) {
    putIntoJsonStore(JSON_DATA_CONTENT, content);
  }

  // Hands the JSON store to the layout engine and starts a fresh store.
  public void loadContent() {
    String loadClause = buildLoadContentJavaScript(getWidth(), getHeight(), jsonStore);
    executeStatements(loadClause);
    jsonStore = JsonNodeFactory.instance.objectNode();
  }

  // Sends the current JSON store to the layout engine for a refresh, once the script is ready.
  public void refreshContent() {
    if (scriptReady) {
      String refreshClause = buildRefreshContentJavaScript(jsonStore);
      executeStatements(refreshClause);
    }
  }

  // Performs any required layout changes once the js layout engine completes a layout update.
  private void onLayoutChange(int pageCount, boolean isDone, int pageWidth, int pageHeight) {
    minZoomScale = (float) getWidth() / pageWidth;
    contentWidth = pageWidth * pageCount;

    if (dotsClient != null) {
      dotsClient.onLayoutChange(pageCount, isDone, pageWidth, pageHeight);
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

  /**
   * focus and blur are handled at once whether or not the script is ready. The event itself goes
   * to the bound JavaScript handlers, or is queued until onScriptLoad; repeated events are queued
   * repeatedly.
   */
  @Override
  public void notify(String eventName, Object... optionalArgs) {
    if ("focus".equals(eventName)) {
      onFocus();
    } else if ("blur".equals(eventName)) {
      onBlur();
    }
    if (scriptReady) {
      if (appBridge != null) {
        appBridge.notify(eventName);
      }
    } else {
      pendingNotifications.add(eventName);
    }
  }
}
