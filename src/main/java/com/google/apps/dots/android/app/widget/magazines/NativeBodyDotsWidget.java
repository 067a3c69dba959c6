/*
 * Shows one post's native body as a paged view whose content loads lazily. loadDelayedContents
 * starts two loads: the post result comes from the cache, and a saved page fraction is read on a
 * database queue. The view hierarchy is built on the handler only after three things are true: the
 * native bodies are known, the view has been laid out, and delayed loading has started. So
 * whichever of onArticleAvailable or onLayout comes last triggers the build. After building,
 * onLoadComplete waits for the children to finish. notifyFinishLoading then marks the widget
 * LOADED, replays any scroll requests that arrived early and runs the loaded action.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.activity.EditionActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.AsyncHelperCallback;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.ItemUtil;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.widget.BackgroundColorSupport;
import com.google.apps.dots.android.app.widget.DelayedContentWidget;
import com.google.apps.dots.android.app.widget.DotsWidget;
import com.google.apps.dots.android.app.widget.DotsWidgetStatusListener;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

public class NativeBodyDotsWidget extends RootPartView implements BackgroundColorSupport, DelayedContentWidget, DotsWidget {

  /**
   * Created during construction, so it posts to the constructing thread's looper; building and the
   * finish-loading announcement are deferred through it.
   */
  private final Handler handler = new Handler();

  private final DotsActivity activity;
  private final DotsShared.Section section;
  private final DotsShared.ApplicationDesign appDesign;
  private final DotsShared.PostSummary postSummary;

  // Summary state that will be set asynchronously after the post loads.
  private DotsShared.Post post;
  /**
   * Stays null unless both a post and a form were available; being non-null is one of the build
   * prerequisites.
   */
  private DotsShared.Item.Value.NativeBodies nativeBodies;

  // Utilities that will be set on construction.
  private AndroidUtil util;
  private ColorHelper colorHelper;

  // Miscellaneous view state.
  private Integer backgroundColor;
  private ScrollPartView pagingScroller;
  private DotsShared.DisplayTemplate.Template template;
  private EventDispatcher eventDispatcher;
  /**
   * Scroll requests made before LOADED are kept here and replayed in notifyFinishLoading; only the
   * latest of each kind survives.
   */
  private PageLocation pendingPageLocation;
  private Boolean pendingEdge;

  // View creation machinery.
  private boolean isLaidOut;
  private boolean builtViewHierarchy;
  /**
   * Reset on every ACTION_DOWN, so it covers one gesture at a time.
   */
  private boolean didHideChromeBarInGesture = false;

  // Delayed loading machinery.
  private DotsWidgetStatusListener statusListener;
  /**
   * Moves NOT_LOADED to LOADING in loadDelayedContents, then to LOADED in notifyFinishLoading;
   * nothing here moves it back.
   */
  private DelayedContentWidget.DelayedLoadState delayedLoadState = DelayedContentWidget.DelayedLoadState.NOT_LOADED;
  private Runnable loadedAction;
  private final AsyncHelper asyncHelper = new AsyncHelper();

  public NativeBodyDotsWidget(DotsActivity activity, DotsShared.Section section,
      DotsShared.ApplicationDesign appDesign, DotsShared.PostSummary postSummary) {
    super(activity);
    // Must run before colorHelper is used two lines below, since it is null until then.
    dotsDepend();

    this.activity = activity;
    this.appDesign = appDesign;
    this.section = section;
    this.postSummary = postSummary;

    // A section without its own background color falls back to black.
    backgroundColor = colorHelper.getSectionBackgroundColor(section);
    if (backgroundColor == null) {
      backgroundColor = Color.BLACK;
    }
    setBackgroundColor(backgroundColor);
  }

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    colorHelper = DotsDepend.getInstance(ColorHelper.class);
  }

  @Override
  public Integer getBackgroundColor() {
    return backgroundColor;
  }

  public void asyncLoadContent() {

    // Both loads below are tied to asyncHelper, so onDetachedFromWindow cancels whichever is still
    // pending.
    final String postId = postSummary.getPostId();

    // Load the post's PostResult, which contains its post and form.
    PostResultCache.getSingleton().get(postId, postSummary.getAppId(), asyncHelper,
        new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
          @Override
          public void onResultPosted(final DotsShared.PostResult postResult) {
            // A null result is dropped, and the hierarchy is then never built for this widget.
            if (postResult != null) {
              final DotsShared.Form form = ApplicationDesignUtil.getFormForPostResult(appDesign, postResult);
              onArticleAvailable(postResult, form);
            }
          }
        });

    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      private float pageFraction;

      @Override
      protected void doInBackground() {
        pageFraction = PostUtil.getPageFractionForPost(getContext(), postId);
      }

      @Override
      protected void onPostExecute() {
        // Only a non-negative fraction is applied; any other value leaves the position alone. If
        // this runs before LOADED, scrollToPageLocation stores the location as pending.
        if (pageFraction >= 0) {
          scrollToPageLocation(PageLocation.fromFraction(pageFraction));
        }
      }
    }.execute(asyncHelper, handler);
  }

  public void onArticleAvailable(DotsShared.PostResult postResult, DotsShared.Form form) {
    // Once a post has been taken, later results are ignored; a result without a post leaves this
    // open for another try.
    if (post != null) {
      return;
    }
    if (postResult != null && postResult.hasPost()) {
      post = postResult.getPost();
    }
    // Without both a post and a form, nativeBodies stays null and no build happens, though the
    // activity's display options are still updated when a post exists.
    if (post != null && form != null) {
      template = util.getCorrectTemplate(form, post);
      nativeBodies = ItemUtil.getNativeBodies(post);
    }
    updateEditionActivity();
    requestBuildViewHierarchyIfReady();
  }

  private void buildViewHierarchy(DotsShared.Item.Value.NativeBodies nativeBodies) {
    // Rechecked because two posted requests can both be queued before either runs;
    // builtViewHierarchy stops the second one.
    if (!readyToBuildViewHierarchy()) {
      // Some of our prerequisites are not done yet.
      return;
    }
    final NativeBodyBuilder viewBuilder = new NativeBodyBuilder(
        nativeBodies, post, this, asyncHelper);
    viewBuilder.buildViewHierarchy();
    eventDispatcher = viewBuilder.getEventDispatcher();
    pagingScroller = viewBuilder.getPagingScroller();
    if (pagingScroller != null) {
      pagingScroller.setPagingListener(statusListener);
      pagingScroller.setPageFractionPostId(postSummary.getPostId());
      // Gutter taps are turned on only for sections without the INTERACTIVE feature flag.
      boolean isInteractive = section.getFeaturesList().contains(DotsShared.FeatureFlag.INTERACTIVE);
      if (!isInteractive) {
        pagingScroller.setEnableGutterTap(true);
      }
    }
    builtViewHierarchy = true;
    // Called straight away so that a hierarchy whose children are already loaded finishes without
    // waiting for a child callback.
    onLoadComplete();   // this checks all the children
  }

  private boolean readyToBuildViewHierarchy() {
    return !builtViewHierarchy && nativeBodies != null && isLaidOut &&
        delayedLoadState != DelayedContentWidget.DelayedLoadState.NOT_LOADED;
  }

  private void requestBuildViewHierarchyIfReady() {
    if (readyToBuildViewHierarchy()) {
      // Posted rather than run inline, so building happens after the current call, such as
      // onLayout, returns.
      handler.post(new Runnable() {
        @Override public void run() {
          buildViewHierarchy(nativeBodies);
        }
      });
    }
  }

  @Override
  public void loadDelayedContents(Runnable loadedAction) {
    // Throws IllegalStateException on a second call; delayed loading can start only once.
    Preconditions.checkState(delayedLoadState == DelayedContentWidget.DelayedLoadState.NOT_LOADED);
    this.loadedAction = loadedAction;
    delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADING;
    if (statusListener != null) {
      statusListener.onLoadStart(postSummary.getTitle());
    }
    asyncLoadContent();
  }

  // Call this once we believe this view is ready to be shown to the user. Most of the real work of this method is
  // to call loadedAction.run()
  void notifyFinishLoading() {
    // Makes repeat calls harmless, since onLoadComplete can post this more than once.
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED) {
      delayedLoadState = DelayedContentWidget.DelayedLoadState.LOADED;
      // The state is set to LOADED first so these replays reach the scroller instead of being
      // stored as pending again.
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
    // Stops event dispatch and cancels outstanding loads and their callbacks when the view leaves
    // the window.
    if (eventDispatcher != null) {
      eventDispatcher.stop();
      eventDispatcher = null;
    }
    asyncHelper.cancelAll();
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    // Before LOADED the scroller may not exist yet, so the request is parked instead.
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED) {
      pendingPageLocation = pageLocation;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToPageLocation(pageLocation);
    }
  }

  @Override
  public void scrollToEdge(boolean atEnd) {
    if (delayedLoadState != DelayedContentWidget.DelayedLoadState.LOADED) {
      pendingEdge = atEnd;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToEdge(atEnd);
    }
  }

  private void updateEditionActivity() {
    if (activity instanceof EditionActivity && post != null && section != null) {
      EditionActivity editionActivity = (EditionActivity) activity;
      EditionActivity.PostDisplayOptions postDisplayOptions = new EditionActivity.PostDisplayOptions(activity);
      // Text size controls are suppressed only when there is a template and either the template
      // asks for it or the section has a corresponding text section. For example, a null template
      // leaves the controls shown whatever the section says.
      postDisplayOptions.suppressTextSizeControls =
          (template != null
              && (template.getSuppressTextSizeControls()
                  || section != null && section.hasCorrespondingTextSectionId()));
      postDisplayOptions.altFormats = PostUtil.getAltFormats(post);
      // Missing native bodies are treated as offering both orientations.
      postDisplayOptions.hasPortrait = (nativeBodies == null || nativeBodies.hasPortraitNativeBody());
      postDisplayOptions.hasLandscape = (nativeBodies == null || nativeBodies.hasLandscapeNativeBody());
      editionActivity.setPostDisplayOptions(post.getPostId(), postDisplayOptions);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Layout is one of the build prerequisites, so a build may start here.
    isLaidOut = true;
    requestBuildViewHierarchyIfReady();
  }

  /*
   * Any touch hides a visible chrome bar. didHideChromeBarInGesture remembers that this gesture
   * hid it, so that an unhandled click ending the same gesture does not show it again.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      didHideChromeBarInGesture = false;
    }
    // Checked on every event of the gesture, not only the down event.
    if (activity.getChromeVisibility()) {
      didHideChromeBarInGesture = true;
      activity.hideChromeBar();
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onUnhandledClick() {
    // With the bar visible, a tap's down event hides it and sets the flag, so the click does not
    // bring it back. With the bar already hidden the flag stays false and the click shows it.
    if (!didHideChromeBarInGesture && !activity.getChromeVisibility()) {
      activity.showChromeBar();
    }
  }

  @Override
  public void onZoomAttempt() {
    if (activity instanceof EditionActivity) {
      ((EditionActivity) activity).maybeShowAltFormatButton();
    }
  }

  @Override
  public void onLoadComplete() {
    // The announcement is posted so that notifyFinishLoading runs after the current call returns.
    if (delayedLoadState != DelayedLoadState.LOADED && isLoadComplete()) {
      // Post the loading announcement to the event queue rather than running it right away.
      handler.post(new Runnable() {
        @Override public void run() {
          notifyFinishLoading();
        }
      });
    }
  }
}
