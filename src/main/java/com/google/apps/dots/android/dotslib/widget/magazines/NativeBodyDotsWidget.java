/*
 * Hosts a post's native body: it fetches the post, builds the part view hierarchy, tracks loading
 * state and toggles the activity's chrome bar on touches. loadDelayedContents starts loading by
 * calling asyncLoadContent. That method reads the post from the cache, indexes it on a CPU queue
 * and hands the results to onArticleAvailable. The hierarchy is built only once the native bodies
 * are parsed, the view has been laid out and a delayed load has been requested. Scroll requests
 * made before the load finishes are held in pending fields and replayed by notifyFinishLoading.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity.PostDisplayOptions;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.widget.BackgroundColorSupport;
import com.google.apps.dots.android.dotslib.widget.DelayedContentWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.NativeBodies;

import java.util.Map;

/**
 * The view for native body top level.
 */
public class NativeBodyDotsWidget extends RootPartView implements BackgroundColorSupport,
    DelayedContentWidget, DotsWidget {
  private final DotsActivity activity;
  private final DotsShared.Section section;
  private final DotsShared.ApplicationDesign appDesign;
  private final DotsShared.PostSummary postSummary;
  private DotsShared.Post post;
  private Map<String, DotsShared.Item> postIndex;
  private DotsShared.DisplayTemplate.Template template;
  private NativeBodies nativeBodies;
  private EventDispatcher eventDispatcher;
  /**
   * Created with the widget, so runnables posted here run on the thread that constructed it. The
   * build step, load-finish notification and chrome-reset timer all use it.
   */
  private final Handler handler = new Handler();
  /**
   * Owns the async cache, CPU and database work started here; onDetachedFromWindow cancels all of
   * it.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private Runnable loadedAction;
  private DotsWidgetStatusListener statusListener;
  /**
   * Moves from NOT_LOADED to LOADING in loadDelayedContents, then to LOADED in
   * notifyFinishLoading.
   */
  private DelayedLoadState delayedLoadState = DelayedLoadState.NOT_LOADED;
  private Integer backgroundColor;
  private ScrollPartView pagingScroller;
  private boolean isLaidOut;
  private boolean builtViewHierarchy;
  /**
   * Scroll requests received before LOADED are stored in these two fields and replayed once
   * loading finishes.
   */
  private PageLocation pendingPageLocation;
  private Boolean pendingEdge;

  /** Number of ms to suppress chrome after hiding chrome in a touch event gesture. */
  private static final int HIDE_CHROME_BAR_GESTURE_EXPIRATION_TIMEOUT_MS = 500;

  /**
   * True once this gesture has hidden the chrome bar, so the click that ends the gesture does not
   * show it again.
   */
  private boolean didHideChromeBarInGesture = false;

  public NativeBodyDotsWidget (DotsActivity activity,
      DotsShared.Section section,
      DotsShared.ApplicationDesign appDesign,
      DotsShared.PostSummary postSummary) {
    super(activity);
    this.activity = activity;
    this.appDesign = appDesign;
    this.section = section;
    this.postSummary = postSummary;
    // Falls back to black when the section defines no background color.
    backgroundColor = DotsDepend.colorHelper().getSectionBackgroundColor(section);
    if (backgroundColor == null) {
      backgroundColor = Color.BLACK;
    }
    setBackgroundColor(backgroundColor);
  }

  @Override
  public Integer getBackgroundColor() {
    return backgroundColor;
  }

  public void asyncLoadContent() {
    final String postId = postSummary.getPostId();
    DotsDepend.postResultCache().get(postId, postSummary.getAppId(), asyncHelper,
        new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
          @Override
          public void onResultPosted(final DotsShared.PostResult postResult) {
            // A null result skips parsing entirely, so the view hierarchy is never built.
            if (postResult != null) {
              new QueueTask(DotsAsyncTask.Queue.CPU) {
                @Override
                protected void doInBackground() {
                  final DotsShared.Post post = postResult.getPost();
                  // Indexing the post and resolving its form run on the CPU queue. The results
                  // return through asyncHelper.post, which lets cancelAll drop them.
                  final Map<String, DotsShared.Item> postIndex = ItemUtil.indexPostByField(post);
                  final DotsShared.Form form =
                      ApplicationDesignUtil.getFormForPostResult(appDesign, postResult);
                  asyncHelper.post(new Runnable() {
                    @Override
                    public void run() {
                      onArticleAvailable(post, postIndex, form);
                    }
                  });
                }
              }.execute(asyncHelper);
            }
          }
        });

    // Restore scroll position from the database.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      private float pageFraction;

      @Override
      protected void doInBackground() {
        pageFraction = PostUtil.getPageFractionForPost(getContext(), postId);
      }

      @Override
      protected void onPostExecute() {
        // A negative fraction means nothing is restored.
        if (pageFraction >= 0) {
          // While not LOADED, this only records the location as pending.
          scrollToPageLocation(PageLocation.fromFraction(pageFraction));
        }
      }
    }.execute(asyncHelper, handler);
  }

  public void onArticleAvailable(DotsShared.Post post,
      Map<String, DotsShared.Item> postIndex, DotsShared.Form form) {
    // Only the first non-null post is applied. A null post leaves the field null, so a later call
    // can still apply.
    if (this.post == null) {
      this.post = post;
      this.postIndex = postIndex;
      if (post != null && form != null) {
        // Set template
        template = DotsDepend.util().getCorrectTemplate(form, post);
        // Set native bodies
        Item nativeBodyItem = postIndex.get("nativeBody");
        nativeBodies = ItemUtil.getNativeBodies(nativeBodyItem);
      }
      updateEditionActivity();
      requestBuildViewHierarchyIfReady();
    }
  }

  private void buildViewHierarchy(NativeBodies nativeBodyTemplates) {
    // Rechecked because this runs from a posted runnable. onArticleAvailable and onLayout can each
    // post one, and builtViewHierarchy stops the second from building again.
    if (readyToBuildViewHierarchy()) {
      NativeBodyBuilder nativeBodyBuilder =
          new NativeBodyBuilder(nativeBodyTemplates, post, postIndex, this, asyncHelper);
      nativeBodyBuilder.buildHierarchy();
      eventDispatcher = nativeBodyBuilder.getEventDispatcher();
      pagingScroller = nativeBodyBuilder.getPagingScroller();
      // Initialize the paging scroller if it exists and enable gutter taps unless the section
      // is interactive.
      if (pagingScroller != null) {
        pagingScroller.setPagingListener(statusListener);
        pagingScroller.setPageFractionPostId(postSummary.getPostId());
        // Gutter taps are enabled only when the section lacks the INTERACTIVE feature flag.
        if (!section.getFeaturesList().contains(DotsShared.FeatureFlag.INTERACTIVE)) {
          pagingScroller.setEnableGutterTap(true);
        }
      }

      builtViewHierarchy = true;
      // Reports completion at once in case the built parts are already complete.
      onLoadComplete();
    }
  }

  private boolean readyToBuildViewHierarchy() {
    return !builtViewHierarchy && nativeBodies != null && isLaidOut &&
        delayedLoadState != DelayedLoadState.NOT_LOADED;
  }

  private void requestBuildViewHierarchyIfReady() {
    if (readyToBuildViewHierarchy()) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          buildViewHierarchy(nativeBodies);
        }
      });
    }
  }

  @Override
  public void loadDelayedContents(Runnable action) {
    // A second call throws IllegalStateException, because the state is no longer NOT_LOADED.
    Preconditions.checkState(delayedLoadState == DelayedLoadState.NOT_LOADED);
    loadedAction = action;
    delayedLoadState = DelayedLoadState.LOADING;
    if (statusListener != null) {
      statusListener.onLoadStart(postSummary.getTitle());
    }
    asyncLoadContent();
  }

  void notifyFinishLoading() {
    // onLoadComplete can post this several times, so only the first run acts.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      delayedLoadState = DelayedLoadState.LOADED;
      // The state is already LOADED here, so the replayed scrolls reach the paging scroller
      // instead of being stored again.
      if (pendingPageLocation != null) {
        scrollToPageLocation(pendingPageLocation);
      }
      if (pendingEdge != null) {
        scrollToEdge(pendingEdge);
      }
      if (statusListener != null) {
        statusListener.onLoadComplete();
      }
      if (loadedAction != null) {
        loadedAction.run();
      }
    }
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    return delayedLoadState;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (eventDispatcher != null) {
      eventDispatcher.stop();
      eventDispatcher = null;
    }
    // Cancels pending cache, queue and handler work so that no callback touches a detached view.
    asyncHelper.cancelAll();
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener listener) {
    statusListener = listener;
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    // Before LOADED the request is only remembered; each new request replaces the earlier one.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      pendingPageLocation = pageLocation;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToPageLocation(pageLocation);
    }
  }

  @Override
  public void scrollToEdge(boolean right) {
    if (delayedLoadState != DelayedLoadState.LOADED) {
      pendingEdge = right;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToEdge(right);
    }
  }

  private void updateEditionActivity() {
    if (activity instanceof EditionActivity && post != null && section != null) {
      EditionActivity editionActivity = (EditionActivity) activity;
      PostDisplayOptions options = new PostDisplayOptions(activity);
      // Suppression requires a template, and then either the template's own flag or a section that
      // has a corresponding text section.
      options.suppressTextSizeControls = template != null &&
          (template.getSuppressTextSizeControls() || section != null &&
              section.hasCorrespondingTextSectionId());
      Item altFormatsItem = postIndex.get("altFormat");
      options.altFormats = ItemUtil.getAltFormats(altFormatsItem);
      // With no native bodies, both orientations are reported as available.
      options.hasPortrait = nativeBodies == null || nativeBodies.hasPortraitNativeBody();
      options.hasLandscape = nativeBodies == null || nativeBodies.hasLandscapeNativeBody();
      editionActivity.setPostDisplayOptions(post.getPostId(), options);
    }
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The build needs a completed layout, so the first layout may be the trigger that builds the
    // hierarchy.
    isLaidOut = true;
    requestBuildViewHierarchyIfReady();
  }

  private final DelayedRunnable resetHideChromeBarGestureStateRunnable = new DelayedRunnable(handler, new Runnable() {
    @Override public void run() {
      resetHideChromeBarGestureState();
    }
  });

  private void resetHideChromeBarGestureState() {
    didHideChromeBarInGesture = false;
  }

  /**
   * Dispatches "hide chrome" events before propogating touch event down to child views.
   * We do this so they can be re-shown by onUnhandledClick.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // A new gesture cancels any reset still pending from an earlier one.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      resetHideChromeBarGestureStateRunnable.cancel();
    }
    // Every touch event that arrives while the chrome is visible hides it before child views see
    // the event.
    if (activity.getChromeVisibility()) {
      didHideChromeBarInGesture = true;
      activity.hideChromeBar();
    }
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      // Delay the clearing of this flag so it will affect onUnhandledClick of touch ups.
      resetHideChromeBarGestureStateRunnable.postDelayed(HIDE_CHROME_BAR_GESTURE_EXPIRATION_TIMEOUT_MS, 1);
    }
    return super.dispatchTouchEvent(event);
  }

  @Override public void onUnhandledClick() {
    // Toggle chrome visibility
    if (activity.getChromeVisibility()) {
      activity.hideChromeBar();
    } else if (!didHideChromeBarInGesture) {
      activity.showChromeBar();
    }

    // Clears the flag now and drops the pending timer, so the next gesture starts fresh.
    resetHideChromeBarGestureState();
    resetHideChromeBarGestureStateRunnable.cancel();
  }

  @Override
  public void onZoomAttempt() {
    if (activity instanceof EditionActivity) {
      ((EditionActivity) activity).maybeShowAltFormatButton();
    }
  }

  @Override public void onLoadComplete() {
    // isLoadComplete is inherited. The notification is posted rather than called directly, and it
    // is skipped once the state is LOADED.
    if (delayedLoadState != DelayedLoadState.LOADED && isLoadComplete()) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          notifyFinishLoading();
        }
      });
    }
  }

}
