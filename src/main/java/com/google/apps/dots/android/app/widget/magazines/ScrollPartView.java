package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.google.apps.dots.android.app.util.DelayedRunnable;
import com.google.apps.dots.android.app.util.DotsMathUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.MatrixUtil;
import com.google.apps.dots.android.app.util.PageLocation;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.util.RectUtil;
import com.google.apps.dots.android.app.util.ScaleGestureDetector;
import com.google.apps.dots.android.app.widget.DotsImageView;
import com.google.apps.dots.android.app.widget.DotsWidgetStatusListener;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

import java.util.List;

/**
 * A {@code TransformView} that scrolls its contents (children) within the bounds of a scroll
 * extent. In paged magazines, this is how {@code ScrollPart}s are implemented.
 *
 */
public class ScrollPartView extends TransformView {
  private static final Logd LOGD = Logd.get(ScrollPartView.class);
  private static final float GUTTER_WIDTH_FRACTION = 0.15f;
  // allow some epsilon for making sure that the scroll position is within bounds
  private static final float SCROLL_CONSTRAINT_EPS = 0.1f;

  // The amount of time after the last gesture by which all state used in handling it should be
  // cleared.
  private static final long GESTURE_EXPIRATION_TIMEOUT = 250L;
  private static final long STORE_PAGE_FRACTION_TIMEOUT = 250L;

  // Default min and max scale.
  private static final float DEFAULT_MIN_SCALE = 1.0f;
  private static final float DEFAULT_MAX_SCALE = 4.0f;

  private final EventDispatcher eventDispatcher;
  private final String partId;
  private String pageFractionPostId;
  private float minScale = DEFAULT_MIN_SCALE;
  private float maxScale = DEFAULT_MAX_SCALE;
  private float initialOffsetX;
  private float initialOffsetY;
  private boolean enableGutterTap;
  // Cache the last snapped page, so we only update the listener if the page changed.
  private int lastSnappedPage = -1;

  private DotsWidgetStatusListener pagingListener;
  // Helper to try to disallow intercepts by default, and revert to normal behavior whenever an
  // intercept is allowed
  private final DisallowInterceptHelper disallowInterceptHelper = new DisallowInterceptHelper();

  private final TouchSlopInterceptor touchSlopInterceptor;
  private final DelayedRunnable clearGestureStateRunnable;
  private final DelayedRunnable storePageFractionRunnable;
  private float pendingPageFraction = 0f;

  private Scroller scroller;
  private VelocityTracker velocityTracker;

  // The scroll extent represents the scroll bounds from the content's upper-left to its
  // bottom-right. If empty, the children's bounds determine the scroll bounds.
  private final RectF scrollExtent = new RectF();
  private final RectF childrenBounds = new RectF();

  private final float[] transformConstraintCorrection = new float[2];

  private final SnapControlUtil snapControlUtil = new SnapControlUtil();

  // A helper float array for various purposes.
  private final float[] tempPoint = new float[2];

  // Helper matrices and rectangles for various purposes.
  private final Matrix tempMatrix = new Matrix();
  private final RectF originalRect = new RectF();
  private final RectF scaledRect = new RectF();

  public ScrollPartView(Context context, DotsNativeBody.NativeBodyPart scrollPart,
      NativeBodyContext nbContext) {
    super(context);

    this.eventDispatcher = nbContext.getEventDispatcher();
    this.partId = scrollPart.getPartId();

    touchSlopInterceptor = new TouchSlopInterceptor(context);

    initGestureDetectors();

    setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewRemoved(View parent, View child) {
        updateChildrenBounds();
      }

      @Override
      public void onChildViewAdded(View parent, View child) {
        updateChildrenBounds();
      }
    });

    // These DelayedRunnable's handle "expiring" various gesture state after the last MotionEvent in
    // a gesture.
    clearGestureStateRunnable = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        clearGestureState();
      }
    });
    storePageFractionRunnable = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        storePendingPageFraction();
      }
    });
  }

  public void setPageFractionPostId(String pageFractionPostId) {
    this.pageFractionPostId = pageFractionPostId;
  }

  public void setMinScale(float minScale) {
    this.minScale = minScale;
  }

  public void setMaxScale(float maxScale) {
    this.maxScale = maxScale;
  }

  public void setInitialOffset(float offsetX, float offsetY) {
    this.initialOffsetX = offsetX;
    this.initialOffsetY = offsetY;
    scrollToInitialPosition();
  }

  public void setScrollExtent(RectF scrollExtent) {
    this.scrollExtent.set(scrollExtent);
  }

  public void setPagingListener(DotsWidgetStatusListener pagingListener) {
    this.pagingListener = pagingListener;
  }

  public void setEnableGutterTap(boolean enableGutterTap) {
    this.enableGutterTap = enableGutterTap;
  }

  /**
   * Returns the area used to constrain scrolling of the the children (in layout coordinates).
   */
  private RectF getScrollBounds() {
    // An empty extent falls back to the union of the children's locations.
    return !RectUtil.isEmpty(scrollExtent) ? scrollExtent : childrenBounds;
  }

  /**
   * Updates {@code childrenBounds} to match the union of the children bounds.
   */
  private void updateChildrenBounds() {
    childrenBounds.setEmpty();
    // This is recomputed only when a child is added or removed; a later change to a child's
    // location is not picked up.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      FramePartView.LayoutParams layoutParams =
          (FramePartView.LayoutParams) child.getLayoutParams();
      // Although the child view coordinates don't exactly map to scroll coordinates (due to insets
      // around the edges), that's effectively what the user sees.
      childrenBounds.union(layoutParams.location);
    }
  }

  public void scrollToPageLocation(PageLocation pageLocation) {
    cancelAnimatingScroll();

    // if pageNumber exceeds the snap control count, clear it and treat it as a fraction scroll
    // to 100%.
    if (pageLocation.hasValidPageNumber()
        && pageLocation.getPageNumber() >= snapControlUtil.getSnapControlCount()) {
      // A page number at or past the snap control count scrolls to the end of the content, not to
      // a missing control.
      pageLocation = PageLocation.fromFraction(1.0f);
    }

    RectF contentArea = getContentArea();
    DotsNativeBody.SnapControl snapControl = null;
    float contentUpperLeftX = 0;
    float contentUpperLeftY = 0;
    if (pageLocation.hasValidPageFraction()) {
      float pageFraction = pageLocation.getNonNullPageFraction();
      RectF scrollBounds = getScrollBounds();
      // The fraction spreads over the scroll range left after one screen of content. For example,
      // bounds 0..3000 wide, content 1000 wide and fraction 0.5 give an upper-left x of 1000.
      contentUpperLeftX =
          scrollBounds.left + (scrollBounds.width() - contentArea.width()) * pageFraction;
      contentUpperLeftY =
          scrollBounds.top + (scrollBounds.height() - contentArea.height()) * pageFraction;
      snapControl =
          snapControlUtil.getNearestSnapControlTo(contentUpperLeftX, contentUpperLeftY, 1f);
    } else {
      if (pageLocation.hasValidPageNumber()) {
        snapControl = snapControlUtil.getSnapControl(pageLocation.getPageNumber());
      }
    }
    if (snapControl != null) {
      registerSnappedControl(snapControl);
      scrollToPoint(
          contentArea.left + snapControl.getUnzoomedPoint().getX(),
          contentArea.top + snapControl.getUnzoomedPoint().getY(), 1.0f);
    } else {
      // With no control this counts as page 0 of 1, so no page fraction is queued, but a listener
      // still hears of a page change from any other page.
      registerSnappedPage(0, 1);
      scrollToPoint(contentArea.left + contentUpperLeftX, contentArea.top + contentUpperLeftY, 1f);
    }
  }

  /**
   * Scrolls to the left or right edge of the scrollable area.
   *
   * @param rightEdge if true, scrolls to the right edge, otherwise the left edge.
   */
  public void scrollToEdge(boolean rightEdge) {
    cancelAnimatingScroll();

    getTransform(tempMatrix);
    tempMatrix.postTranslate(computeHorizontalOffset(rightEdge), 0);

    setTransform(tempMatrix);
  }

  public void setSnapControls(List<DotsNativeBody.SnapControl> snapControls) {
    snapControlUtil.set(snapControls);
    // Callbacks are registered only for a part id that is not empty. Event index i matches the
    // snapped page index dispatched in registerSnappedControl.
    if (!Strings.isNullOrEmpty(partId)) {
      for (int i = 0; i < snapControls.size(); i++) {
        final DotsNativeBody.SnapControl control = snapControls.get(i);
        eventDispatcher.addCallback(EventCode.SCROLL_DO_SNAP_TO.forPart(partId, i),
            new EventDispatcher.EventCallback() {
              @Override
              public void onEvent(Uri uri) {
                // Always use animation for event-initiated snap-to.
                animateScrollToSnapControl(control);
              }
            });
      }
    }
  }

  public void scrollToInitialPosition() {
    // The offset is negated, so the point at (initialOffsetX, initialOffsetY) ends up at the
    // view's upper-left, subject to the bounds.
    tempMatrix.setTranslate(-initialOffsetX, -initialOffsetY);
    setTransform(tempMatrix);
  }

  public void animateScrollToInitialPosition() {
    tempMatrix.setTranslate(-initialOffsetX, -initialOffsetY);
    animateScrollToTransform(tempMatrix);
  }

  public boolean snapToNearestControl() {
    return snapToNearestControl(getTransformScale());
  }

  public boolean snapToNearestControl(float containingScale) {
    getContentUpperLeftInLayoutCoordinates(tempPoint);
    return snapToNearestControlForScale(tempPoint[0], tempPoint[1], containingScale);
  }

  public boolean snapToNearestControlForScale(float currentX, float currentY,
      float containingScale) {
    RectF contentArea = getContentArea();
    DotsNativeBody.SnapControl snapControl = snapControlUtil.getNearestSnapControlTo(
        currentX - contentArea.left, currentY - contentArea.top, containingScale);
    if (snapControl != null) {
      animateScrollToSnapControl(snapControl);
    }
    return snapControl != null;
  }

  public boolean snapToNearestControlInDirection(float vx, float vy, float containingScale) {
    RectF contentArea = getContentArea();
    getContentUpperLeftInLayoutCoordinates(tempPoint);
    DotsNativeBody.SnapControl snapControl = snapControlUtil.getNearestSnapControlTo(
        tempPoint[0] - contentArea.left, tempPoint[1] - contentArea.top, containingScale, vx, vy);
    if (snapControl != null) {
      animateScrollToSnapControl(snapControl);
    }
    return snapControl != null;
  }

  private void registerSnappedPage(int snappedPage, int pageCount) {
    if (pageCount > 1) { // avoid divide by 0
      // The snapped index maps evenly onto 0..1. For example, page 2 of 5 gives 2 / 4 = 0.5. A
      // single page stores nothing, because the divisor would be 0.
      queueStorePageFraction(snappedPage / (float) (pageCount - 1));
    }

    // lastSnappedPage starts at -1, so the first snap is always reported; after that, only changes
    // reach the listener.
    if (snappedPage != lastSnappedPage) {
      lastSnappedPage = snappedPage;
      if (pagingListener != null) {
        pagingListener.updatePageNumber(snappedPage, pageCount, true);
      }
    }
  }

  private void registerSnappedControl(DotsNativeBody.SnapControl snapControl) {
    int snappedPage = snapControlUtil.getIndexOfSnapControl(snapControl);
    // A control not found in the list is not registered at all.
    if (snappedPage >= 0) {
      registerSnappedPage(snappedPage, snapControlUtil.getSnapControlCount());
      if (!Strings.isNullOrEmpty(partId)) {
        eventDispatcher.dispatch(EventCode.SCROLL_ON_SNAP_TO.forPart(partId, snappedPage));
      }
    }
  }

  private void animateScrollToSnapControl(DotsNativeBody.SnapControl snapControl) {
    RectF contentArea = getContentArea();
    // Listeners and SCROLL_ON_SNAP_TO events fire when the animation starts, not when it ends.
    registerSnappedControl(snapControl);
    animateScrollToPoint(contentArea.left + snapControl.getUnzoomedPoint().getX(),
        contentArea.top + snapControl.getUnzoomedPoint().getY(), 1.0f);
  }

  /**
   * Animates to the next snap control.
   *
   * @return {@code true} if the controls are snappable and the scroll is animated.
   */
  public boolean snapToNextPage() {
    // A positive direction picks the next control; snapToPreviousPage passes a negative one.
    return snapToNearestControlInDirection(1f, 1f, 1f);
  }

  /**
   * Animates to the previous snap control.
   *
   * @return {@code true} if the controls are snappable and the scroll is animated.
   */
  public boolean snapToPreviousPage() {
    return snapToNearestControlInDirection(-1f, -1f, 1f);
  }

  private void handleDoubleTapAt(float viewX, float viewY) {
    float currentScale = getTransformScale();
    // The double tap toggles: above 1.5x it returns to 1x, otherwise it goes to 2x, then it is
    // clamped. With a minScale of 3 it always lands on 3.
    float targetScale = DotsMathUtil.clamp((currentScale > 1.5f) ? 1.0f : 2.0f, minScale, maxScale);

    tempPoint[0] = viewX;
    tempPoint[1] = viewY;
    getViewPointInLayoutCoordinates(tempPoint);

    RectF contentArea = getContentArea();

    // Compute a rectangle (in the scroller's coordinates) that would be the visible rect if the
    // image were zoomed (at the new scale) and centered at the tap point.
    scaledRect.set(0, 0, contentArea.width() / targetScale, contentArea.height() / targetScale);
    scaledRect.offset(tempPoint[0] - scaledRect.width() / 2, tempPoint[1] - scaledRect.height() / 2);

    // First try to snap to a snappable control near "scaledRect". If that doesn't happen,
    // animate to a constrained transform that shows "scaledRect".
    if (!snapToNearestControlForScale(scaledRect.left, scaledRect.top, targetScale)) {
      tempMatrix.set(computeFitRectMatrix(scaledRect));
      computeConstrainedOffset(tempMatrix, 0f, 0f, tempPoint);
      tempMatrix.postTranslate(tempPoint[0], tempPoint[1]);
      animateScrollToTransform(tempMatrix);
    }
  }

  // ====================================================================================================
  // The following manages gesture state.
  // ====================================================================================================

  // Whether we are currently interpreting a user gesture.
  private boolean isInGesture;
  // Set by the gesture detectors and helps differentiate between different scroll mechanisms.
  private boolean didTriggerPageFlipInGesture;
  private boolean didTriggerDoubleTapZoomInGesture;
  private boolean isScrollingUpAgainstBoundary;
  private boolean didReportOverscrollInGesture;

  private void clearGestureState() {
    isInGesture = false;
    didTriggerPageFlipInGesture = false;
    didTriggerDoubleTapZoomInGesture = false;
    isScrollingUpAgainstBoundary = false;
    didReportOverscrollInGesture = false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Don't clear gesture state as long as we're dispatching events during a gesture.
    clearGestureStateRunnable.cancel();
    int actionMasked = event.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }
    }

    if (velocityTracker != null) {
      velocityTracker.addMovement(event);
    }

    disallowInterceptHelper.onTouchEvent(event);
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);

    boolean didHandleEvent = super.dispatchTouchEvent(event);

    if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }

      // Make sure that all state used to handle the gesture is cleared after a short timeout.
      clearGestureStateRunnable.postDelayed(GESTURE_EXPIRATION_TIMEOUT, 1);
    }

    return didHandleEvent;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // If we disallow intercept, make sure our touch slop interceptor
    // is reset so it knows about any pointer-downs that we are not intercepting.
    // Otherwise, we miss a pointer-down start and barf the whole thing.
    disallowInterceptHelper.requestSelfDisallowInterceptFromChild(disallowIntercept);
    // After a child disallows interception, pointer-downs go past this view. Resetting the
    // interceptor keeps it from tracking a gesture it only saw part of.
    if (disallowIntercept) {
      touchSlopInterceptor.reset();
    }
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
    disallowInterceptHelper.callParentDisallowIntercept(this);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Each intercept check asks ancestors not to intercept, so this view gets the first chance at
    // the touch stream.
    disallowInterceptHelper.requestParentDisallowInterceptFromSelf(true);
    disallowInterceptHelper.callParentDisallowIntercept(this);
    MotionEvent untransformedEvent = getPreTransformedMotionEvent();
    // Once a gesture is in progress, every later event is intercepted, even inside the touch slop.
    return touchSlopInterceptor.isNextEventOutsideSlop(untransformedEvent) || isInGesture;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    isInGesture = true;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Cancel currently-animating scrolls from touch events.
        if (!didTriggerDoubleTapZoomInGesture) {
          cancelAnimatingScroll();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Kick off flings and snapTos if the scroll isn't animating for some other reason.
        if (!isAnimatingScroll() && !snapToNearestControl() && velocityTracker != null) {
          velocityTracker.computeCurrentVelocity(1000);
          // Scroll direction is reversed
          animateFlingScroll(-velocityTracker.getXVelocity(), -velocityTracker.getYVelocity());
        }
        break;
      default:
        break;
    }
    if (pagingListener != null) {
      boolean isOverscrolling = isScrollingUpAgainstBoundary && !scaleDetector.isInProgress();
      pagingListener.setIsOverScrolling(isOverscrolling);
      // Remember whether overscroll was reported during this gesture.
      didReportOverscrollInGesture |= isOverscrolling;
    }
    return true;
  }

  // ====================================================================================================
  // The following computations handle bounding the transforms applied to the contents.
  // ====================================================================================================

  /**
   * Computes the translation offset to apply to the supplied matrix to ensure that the view's
   * content adheres to scroll bounds. The constrained translation changes the {@code targetX} and
   * {@code targetY} values to remain within scroll bounds. Call
   * {@code matrix.postTranslate(outputCorrection[0], outputCorrection[1]} to get the matrix
   * containing the correction.
   */
  private void computeConstrainedOffset(Matrix matrix, float targetX, float targetY,
      float[] outputCorrection) {
    if (isLaidOut) {
      // The ranges are only valid post layout.
      RectF contentArea = getContentArea();
      originalRect.set(getScrollBounds());
      originalRect.offset(contentArea.left, contentArea.top);
      matrix.mapRect(scaledRect, originalRect);
      int width = getWidth();
      int height = getHeight();
      outputCorrection[0] = DotsImageView.translateInterval(targetX, 0, width, scaledRect.left,
          scaledRect.right);
      outputCorrection[1] = DotsImageView.translateInterval(targetY, 0, height, scaledRect.top,
          scaledRect.bottom);
    } else {
      // Before the first layout, the target passes through unchanged, so transforms are not
      // bounded until layout has run.
      outputCorrection[0] = targetX;
      outputCorrection[1] = targetY;
    }
  }

  /**
   * Computes the horizontal offset to scroll the contents of this view to its left or right edge
   * within the scroll bounds.
   */
  private float computeHorizontalOffset(boolean scrollToRightEdge) {
    if (isLaidOut) {
      getTransform(tempMatrix);
      computeConstrainedOffset(tempMatrix,
          scrollToRightEdge ? -Float.MAX_VALUE : Float.MAX_VALUE /* targetX */, 0 /* targetY */,
          tempPoint);
      return tempPoint[0];
    }
    return 0;
  }

  /**
   * Computes the vertical offset to scroll the contents of this view to its top or bottom edge
   * within the scroll bounds. See {@link #computeHorizontalOffset(boolean)}.
   */
  private float computeVerticalOffset(boolean scrollToBottomEdge) {
    if (isLaidOut) {
      getTransform(tempMatrix);
      computeConstrainedOffset(tempMatrix, 0 /* targetX */, scrollToBottomEdge ? -Float.MAX_VALUE
          : Float.MAX_VALUE /* targetY */, tempPoint);
      return tempPoint[1];
    }
    return 0;
  }

  @Override
  public void setTransform(Matrix transform) {

    // Constrain the translation to the scroll bounds, then pass to the super method. The supplied
    // matrix is not modified; tempMatrix is used for modifications.
    tempMatrix.set(transform);
    // The correction is kept in a field, not a local, because the didAdjustScrollFor* checks read
    // it after setTransform returns. onScroll and computeScroll must call setTransform before
    // asking whether a boundary was hit.
    computeConstrainedOffset(tempMatrix, 0, 0, transformConstraintCorrection);
    tempMatrix.postTranslate(transformConstraintCorrection[0], transformConstraintCorrection[1]);

    super.setTransform(tempMatrix);
  }

  private boolean didAdjustScrollForLeftBoundary() {
    // The epsilon keeps float rounding in the correction from counting as a boundary hit.
    return transformConstraintCorrection[0] < -SCROLL_CONSTRAINT_EPS;
  }

  private boolean didAdjustScrollForRightBoundary() {
    return transformConstraintCorrection[0] > SCROLL_CONSTRAINT_EPS;
  }

  private boolean didAdjustScrollForTopBoundary() {
    return transformConstraintCorrection[1] < -SCROLL_CONSTRAINT_EPS;
  }

  private boolean didAdjustScrollForBottomBoundary() {
    return transformConstraintCorrection[1] > SCROLL_CONSTRAINT_EPS;
  }

  // ====================================================================================================
  // The following handles user gestures affecting zoom and pan.
  // ====================================================================================================

  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;

  private void initGestureDetectors() {

    // A single matrix is used across all gestures for per-frame computations.
    final Matrix temp = new Matrix();

    scaleDetector = new ScaleGestureDetector(getContext(),
        new ScaleGestureDetector.OnScaleGestureListener() {
          private float oldFocusX;
          private float oldFocusY;

          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            if (isInGesture) {
              getTransform(temp);

              float oldScale = MatrixUtil.getMatrixScale(temp);
              float scale = oldScale * detector.getScaleFactor();
              float newFocusX = detector.getFocusX();
              float newFocusY = detector.getFocusY();

              // Clamp scale to our predefined max and min
              float newScale = DotsMathUtil.clamp(scale, minScale, maxScale);

              // Reverse the focus point as previously applied, scale around the new focus point,
              // and apply the translation implied by the movement of the the scale focal point.
              float scaleFactor = newScale / oldScale;
              // Undo the old focus, scale, then move to the new focus, so two fingers can pan and
              // zoom at once. For example, with a factor of 1 and the focus moving from (100,100)
              // to (110,100), this is a pure 10 px pan.
              temp.postTranslate(-oldFocusX, -oldFocusY);
              temp.postScale(scaleFactor, scaleFactor);
              temp.postTranslate(newFocusX, newFocusY);

              setTransform(temp);

              oldFocusX = newFocusX;
              oldFocusY = newFocusY;
            }
            return true;
          }

          @Override
          public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (isInGesture) {
              oldFocusX = detector.getFocusX();
              oldFocusY = detector.getFocusY();
              onZoomAttempt();
            }
            return true;
          }

          @Override
          public void onScaleEnd(ScaleGestureDetector detector) {
          }
        });
    gestureDetector = new GestureDetector(getContext(),

    new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Do not respond to scroll at the same time as a scale event.
        if (isInGesture && !scaleDetector.isInProgress()) {
          getTransform(temp);

          // Apply the panning transform
          temp.postTranslate(-distanceX, -distanceY);

          setTransform(temp);

          // "isScrollingUpAgainstBoundary" is passed onto the pagingListener as the overscroll
          // state.
          isScrollingUpAgainstBoundary =
              (Math.abs(distanceX) > 2 * (Math.abs(distanceY)))
                  && (didAdjustScrollForLeftBoundary() || didAdjustScrollForRightBoundary());
        }
        return false;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event) {
        if (isInGesture && enableGutterTap && pagingListener != null) {
          // Each gutter is 15% of the width. At a width of 1000, x < 150 is the left gutter and x
          // > 850 the right.
          boolean tappedLeftGutter = event.getX() < GUTTER_WIDTH_FRACTION * getWidth();
          boolean tappedRightGutter = event.getX() > (1 - GUTTER_WIDTH_FRACTION) * getWidth();

          // Gutter paging only works when unzoomed, so zoomed content taps fall through.
          if ((tappedLeftGutter || tappedRightGutter)
              && SnapControlUtil.isUnzoomedScale(getTransformScale())) {
            didTriggerPageFlipInGesture = true;
            if (tappedLeftGutter) {
              // If left-gutter tapping, first tries to snap to previous page, and if we're already
              // at the first page, navigate backward.
              boolean targetReachedBySnap = snapToPreviousPage();
              if (!targetReachedBySnap) {
                pagingListener.navigateBackward();
              }
            } else {
              // If right-gutter tapping, first tries to snap to next page, and if we're already at
              // the last page, navigate forward.
              boolean targetReachedBySnap = snapToNextPage();
              if (!targetReachedBySnap) {
                pagingListener.navigateForward();
              }
            }
          }
        }
        return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (isInGesture && !didTriggerPageFlipInGesture) {
          onUnhandledClick();
        }
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Do not attempt a gravity snap if the user was interacting with gutter taps.
        if (isInGesture && !didTriggerPageFlipInGesture && !didReportOverscrollInGesture) {

          // Scroll direction is reversed from fling direction
          snapToNearestControlInDirection(-velocityX, -velocityY, getTransformScale());
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (isInGesture && !didTriggerPageFlipInGesture) {
          didTriggerDoubleTapZoomInGesture = true;
          // Perform the zoom centered on the double-tapped location
          handleDoubleTapAt(e.getX(), e.getY());
          onZoomAttempt();
        }
        return true;
      }
    });
  }

  // Starts a fling animation with the given scroll velocity, capped to the maximum fling velocity.
  public void animateFlingScroll(float velocityX, float velocityY) {

    if (scroller == null) {
      scroller = new Scroller(getContext());
    }

    // The cap keeps direction and only shortens the vector. For example, (3000, 4000) has a speed
    // of 5000; with a max of 4000 it scales by 0.8 to (2400, 3200).
    float velocity = FloatMath.sqrt(velocityX * velocityX + velocityY * velocityY);
    float maxVelecity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
    if (velocity > maxVelecity) {
      float fraction = maxVelecity / velocity;
      velocityX *= fraction;
      velocityY *= fraction;
    }

    getContentUpperLeftInLayoutCoordinates(tempPoint);
    RectF contentArea = getContentArea();

    // Allow some extra margin past the scroll bounds so that it effectively takes longer for the
    // Scroller to finish.
    int margin = 10000;

    float scale = getTransformScale();
    RectF scrollBounds = getScrollBounds();

    // Velocity is divided by the transform scale to turn screen pixels into layout units. At 2x
    // zoom, 2000 px/s becomes 1000. The 10000 margin lets the Scroller run past the bounds;
    // setTransform does the real clamping.
    scroller.fling((int) tempPoint[0], (int) tempPoint[1], (int) (velocityX / scale),
        (int) (velocityY / scale),
        (int) (contentArea.left + scrollBounds.left) - margin,
        (int) (contentArea.left + scrollBounds.right) + margin,
        (int) (contentArea.top + scrollBounds.top) - margin,
        (int) (contentArea.top + scrollBounds.bottom) + margin);
    invalidate();
  }

  @Override
  public boolean isAnimatingScroll() {
    // A live Scroller alone counts as animating; computeScroll nulls it when the fling ends.
    return (scroller != null || super.isAnimatingScroll());
  }

  @Override
  public void cancelAnimatingScroll() {
    super.cancelAnimatingScroll();
    scroller = null;
  }

  @Override
  public void computeScroll() {
    if (scroller != null) {
      // While a fling is in progress, apply its position here; the scroll is constrained to the
      // scroll bounds by setTransform.
      scroller.computeScrollOffset();
      scrollToPoint(scroller.getCurrX(), scroller.getCurrY(), getTransformScale());

      boolean hitHorizontalBoundary = didAdjustScrollForLeftBoundary()
          || didAdjustScrollForRightBoundary();
      boolean hitVerticalBoundary = didAdjustScrollForTopBoundary()
          || didAdjustScrollForBottomBoundary();
      if (hitVerticalBoundary || scroller.isFinished()) {
        float topOffset = Math.abs(computeVerticalOffset(false));
        float totalVerticalScroll = topOffset + Math.abs(computeVerticalOffset(true));
        if (totalVerticalScroll > 0) {
          // The fraction is the share of vertical travel above the current position. For example,
          // 300 px to the top and 900 px to the bottom give 0.25. It is skipped when there is no
          // vertical room, so it never divides by zero.
          float verticalPageFraction = topOffset / totalVerticalScroll;
          queueStorePageFraction(verticalPageFraction);
        }
      }
      // The fling stops only when both axes are pinned or the Scroller is done. A fling blocked on
      // one axis keeps moving along the other.
      if ((hitHorizontalBoundary && hitVerticalBoundary) || scroller.isFinished()) {
        scroller = null;
      }
    } else {
      super.computeScroll();
    }
  }

  private void queueStorePageFraction(float pageFraction) {
    pendingPageFraction = pageFraction;
    // The runnable reads pendingPageFraction when it runs, so the value queued last before then is
    // the one stored.
    storePageFractionRunnable.postDelayed(STORE_PAGE_FRACTION_TIMEOUT, 1);
  }

  private void storePendingPageFraction() {
    // Without a post id, the fraction is dropped.
    if (pageFractionPostId != null) {
      PostUtil.setPageFractionForPost(getContext(), pageFractionPostId, pendingPageFraction, true);
    }
  }

  /**
   * Set on the first layout and never reset. Every constraint computation depends on it.
   */
  boolean isLaidOut;

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    isLaidOut = true;
  }
}
