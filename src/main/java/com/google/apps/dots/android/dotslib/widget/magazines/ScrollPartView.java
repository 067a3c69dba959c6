package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.EdgeEffectCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

import java.util.List;

/**
 * A transformable view that optionally handles paging based on the snap controls.
 */
public class ScrollPartView extends TransformView {

  /** Scroll bounds must exceed the view size by more than this many pixels to count as scrollable. */
  private static final float SCROLL_WIGGLE_THRESHOLD = 2f;

  /** Constraint corrections larger than this count as having hit a scroll boundary. */
  private static final float SCROLL_ADJUST_THRESHOLD = 0.1f;

  /** Delay after the last pointer goes up before the gesture state is cleared. */
  private static final long GESTURE_EXPIRATION_TIMEOUT = 250;

  /** Time with which writes to the db are throttled. */
  private static final long STORE_PAGE_FRACTION_TIMEOUT = 250;

  /** What fraction of the view width each of the right and left side will paginate when tapped. */
  private static final float GUTTER_WIDTH_FRACTION = 0.15f;

  private static final float DEFAULT_MIN_SCALE = 1.0f;
  private static final float DEFAULT_MAX_SCALE = 4.0f;

  private float minScale = DEFAULT_MIN_SCALE;
  private float maxScale = DEFAULT_MAX_SCALE;

  private float initialOffsetX;
  private float initialOffsetY;

  private boolean enableGutterTap;

  /** Part identifier. Used for firing/listening to events. */
  private final String partId;

  private Scroller scroller;
  private VelocityTracker velocityTracker;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private DotsWidgetStatusListener pagingListener;
  /**
   * Starts at -1 so the first snap always notifies the paging listener.
   */
  private int lastSnappedPage = -1;

  private final EventDispatcher eventDispatcher;
  private final EventDispatcher.EventScope eventScope;

  private final TouchSlopInterceptor touchSlopInterceptor;
  private final DisallowInterceptHelper disallowInterceptHelper = new DisallowInterceptHelper();

  private final DelayedRunnable clearGestureStateRunnable;
  private final DelayedRunnable storePageFractionRunnable;
  private String pageFractionPostId;
  private float pendingPageFraction = 0;

  private final RectF scrollExtent = new RectF();
  private final RectF childrenBounds = new RectF();

  private final float[] transformConstraintCorrection = new float[2];

  private final SnapControlUtil snapControlUtil = new SnapControlUtil();

  boolean isLaidOut;

  private boolean isInGesture;
  private boolean didTriggerPageFlipInGesture;
  private boolean didTriggerDoubleTapZoomInGesture;
  private boolean isScrollingUpAgainstBoundary;
  private boolean didReportOverscrollInGesture;

  // Global temp variables.
  // These are for use in methods called frequently, during pinch and scroll.
  // They should never be referenced in a method not called from the main
  // thread and it should always be safe to edit them within a method call as
  // long as no call back into calling code happens within that method.

  private final float[] tempPoint = new float[2];
  private final Matrix tempMatrix = new Matrix();
  private final RectF originalRect = new RectF();
  private final RectF scaledRect = new RectF();

  // Edge effects used for overscrolling
  private final EdgeEffectCompat topEdge;
  private final EdgeEffectCompat bottomEdge;
  private final EdgeEffectCompat leftEdge;
  private final EdgeEffectCompat rightEdge;

  public ScrollPartView(Context context, NativeBodyContext nbContext, EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part) {
    super(context, nbContext);
    this.eventDispatcher = nbContext.getEventDispatcher();
    this.eventScope = eventScope;
    partId = part.getPartId();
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

    // Edge effects used for overscrolling
    topEdge = new EdgeEffectCompat(context);
    bottomEdge = new EdgeEffectCompat(context);
    leftEdge = new EdgeEffectCompat(context);
    rightEdge = new EdgeEffectCompat(context);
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

  public void setInitialOffset(float initialOffsetX, float initialOffsetY) {
    this.initialOffsetX = initialOffsetX;
    this.initialOffsetY = initialOffsetY;
    scrollToInitialPosition();
  }

  public void setScrollExtent(RectF scrollExtent) {
    this.scrollExtent.set(scrollExtent);
  }

  public void setPagingListener(DotsWidgetStatusListener listener) {
    this.pagingListener = listener;
  }

  public void setEnableGutterTap(boolean enabled) {
    this.enableGutterTap = enabled;
  }

  /**
   * Returns the client-set scroll extent, if set, else returns the bounds of
   * all children.
   */
  private RectF getScrollBounds() {
    // An empty client extent means the bounds of the children are used.
    if (!RectUtil.isEmpty(scrollExtent)) {
      return scrollExtent;
    }
    return childrenBounds;
  }

  private void updateChildrenBounds() {
    // Rebuilt only when children are added or removed. Every child must carry
    // FramePartView.LayoutParams, or the cast throws.
    childrenBounds.setEmpty();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      FramePartView.LayoutParams layoutParams = (FramePartView.LayoutParams) child.getLayoutParams();
      childrenBounds.union(layoutParams.location);
    }
  }

  /** Scrolls to a page location without animating. Called externally. */
  public void scrollToPageLocation(PageLocation location) {
    cancelAnimatingScroll();
    RectF contentArea = getContentArea();

    DotsNativeBody.SnapControl snapControl;
    float x = 0;
    float y = 0;

    // A valid page fraction wins over a page number. Without snap controls the fraction is always
    // used, even when only a page number is set.
    if (location.hasValidPageFraction() || snapControlUtil.getSnapControlCount() == 0) {
      // If there are no snap controls, then we ignore the page number and set our snap
      // control to null, effectively snapping to the offset set with the page fraction.
      float pageFraction = location.getNonNullPageFraction();
      RectF scrollableExtent = getScrollBounds();
      // Fraction 0 puts the content's left/top edge at the view origin, and 1 puts its
      // right/bottom edge at the far side. For example, an extent 3000 wide in a 1000-wide area at
      // 0.5 gives x = left + 1000.
      x = scrollableExtent.left + (scrollableExtent.width() - contentArea.width()) * pageFraction;
      y = scrollableExtent.top + (scrollableExtent.height() - contentArea.height()) * pageFraction;
      snapControl = snapControlUtil.getNearestSnapControlTo(x, y, 1);
    } else if (location.hasValidPageNumber()) {
      int pageNumber = location.getPageNumber();
      // Out-of-range page numbers are clamped to the first or last snap control.
      pageNumber = DotsMathUtil.clamp(pageNumber, 0, snapControlUtil.getSnapControlCount() - 1);
      snapControl = snapControlUtil.getSnapControl(pageNumber);
    } else {
      snapControl = null;
    }

    if (snapControl != null) {
      registerSnappedControl(snapControl);
      scrollToPoint(contentArea.left + snapControl.getUnzoomedPoint().getX(), contentArea.top + snapControl.getUnzoomedPoint().getY(), 1);
    } else {
      // With no snap control, the location reports as page 0 of 1, so no fraction is stored.
      registerSnappedPage(0, 1);
      scrollToPoint(contentArea.left + x, contentArea.top + y, 1);
    }
  }

  /** Scrolls to a horizontal edge with no animation. */
  public void scrollToEdge(boolean end) {
    cancelAnimatingScroll();
    getTransform(tempMatrix);
    tempMatrix.postTranslate(computeHorizontalOffset(end), 0.0f);
    setTransform(tempMatrix);
  }

  public void setSnapControls(List<DotsNativeBody.SnapControl> snapControls) {
    snapControlUtil.set(snapControls);

    // Listen for events that request a snap.
    if (!Strings.isNullOrEmpty(partId)) {
      for (int i = 0; i < snapControls.size(); ++i) {
        final DotsNativeBody.SnapControl snapControl = snapControls.get(i);
        eventDispatcher.addCallback(EventCode.SCROLL_DO_SNAP_TO.forPart(partId, i), eventScope, new EventDispatcher.EventCallback() {

          @Override
          public void onEvent(Uri eventUri) {
            animateScrollToSnapControl(snapControl);
          }
        });
      }
    }
  }

  public void scrollToInitialPosition() {
    // The offset is the content point placed at the view's upper-left, hence the negation.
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

  public boolean snapToNearestControl(float scale) {
    getContentUpperLeftInLayoutCoordinates(tempPoint);
    return snapToNearestControlForScale(tempPoint[0], tempPoint[1], scale);
  }

  public boolean snapToNearestControlForScale(float left, float top, float scale) {
    RectF contentArea = getContentArea();
    DotsNativeBody.SnapControl snapControl = snapControlUtil.getNearestSnapControlTo(left - contentArea.left, top - contentArea.top, scale);
    if (snapControl != null) {
      animateScrollToSnapControl(snapControl);
    }
    return snapControl != null;
  }

  public boolean snapToNearestControlInDirection(float vx, float vy, float scale) {
    RectF contentArea = getContentArea();
    getContentUpperLeftInLayoutCoordinates(tempPoint);
    DotsNativeBody.SnapControl snapControl = snapControlUtil.getNearestSnapControlTo(tempPoint[0] - contentArea.left, tempPoint[1] - contentArea.top, scale, vx, vy);
    if (snapControl != null) {
      animateScrollToSnapControl(snapControl);
    }
    return snapControl != null;
  }

  private void registerSnappedPage(int currentPageIndex, int pageCount) {
    if (pageCount > 1) {
      // Page index maps linearly onto 0..1, so page 2 of 5 stores 2 / 4 = 0.5. A single page
      // stores nothing, which avoids dividing by zero.
      queueStorePageFraction(((float) currentPageIndex) / (pageCount - 1));
    }
    if (currentPageIndex != lastSnappedPage) {
      lastSnappedPage = currentPageIndex;
      if (pagingListener != null) {
        pagingListener.updatePageNumber(currentPageIndex, pageCount, true);
      }
    }
  }

  private void registerSnappedControl(DotsNativeBody.SnapControl snapControl) {
    int index = snapControlUtil.getIndexOfSnapControl(snapControl);
    // A control not in the current list fires no page update or event.
    if (index >= 0) {
      registerSnappedPage(index, snapControlUtil.getSnapControlCount());
      if (!Strings.isNullOrEmpty(partId)) {
        // Fire an event announcing that we snapped to this control.
        eventDispatcher.dispatch(EventCode.SCROLL_ON_SNAP_TO.forPart(partId, index));
      }
    }
  }

  private void animateScrollToSnapControl(DotsNativeBody.SnapControl snapControl) {
    RectF contentArea = getContentArea();
    registerSnappedControl(snapControl);
    animateScrollToPoint(snapControl.getUnzoomedPoint().getX() + contentArea.left, snapControl.getUnzoomedPoint().getY() + contentArea.top, 1);
  }

  public boolean snapToNextPage() {
    return snapToNearestControlInDirection(1, 1, 1);
  }

  public boolean snapToPreviousPage() {
    return snapToNearestControlInDirection(-1, -1, 1);
  }

  private void handleDoubleTapAt(float x, float y) {
    // If we are zoomed in (scale is above 1.5) then zoom out. Otherwise, zoom in.
    float scale = DotsMathUtil.clamp(getTransformScale() > 1.5f ? 1.0f : 2.0f, minScale, maxScale);

    tempPoint[0] = x;
    tempPoint[1] = y;
    getViewPointInLayoutCoordinates(tempPoint);

    RectF contentArea = getContentArea();
    // Compute the desired scaled content window in layout coordinates.
    scaledRect.set(0, 0, contentArea.width() / scale, contentArea.height() / scale);
    scaledRect.offset(tempPoint[0] - scaledRect.width() / 2, tempPoint[1] - scaledRect.height() / 2);

    // A snap control near the window takes priority. Otherwise the window is fitted and then
    // pulled back inside the scroll bounds.
    if (!snapToNearestControlForScale(scaledRect.left, scaledRect.top, scale)) {
      tempMatrix.set(computeFitRectMatrix(scaledRect));
      computeConstrainedOffset(tempMatrix, 0, 0, tempPoint);
      tempMatrix.postTranslate(tempPoint[0], tempPoint[1]);
      animateScrollToTransform(tempMatrix);
    }
  }

  private void clearGestureState() {
    isInGesture = false;
    didTriggerPageFlipInGesture = false;
    didTriggerDoubleTapZoomInGesture = false;
    isScrollingUpAgainstBoundary = false;
    didReportOverscrollInGesture = false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Cancel gesture state reset if it was scheduled.
    clearGestureStateRunnable.cancel();

    final int action = ev.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }
    }
    if (velocityTracker != null) {
      velocityTracker.addMovement(ev);
    }
    disallowInterceptHelper.onTouchEvent(ev);
    scaleDetector.onTouchEvent(ev);
    gestureDetector.onTouchEvent(ev);
    // super.dispatchTouchEvent runs onTouchEvent before the tracker is recycled below, so the
    // fling on ACTION_UP can still read the velocity.
    boolean result = super.dispatchTouchEvent(ev);

    // Track when pointers go up and schedule the end of the gesture.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      // Keep events until after expiration.
      clearGestureStateRunnable.postDelayed(GESTURE_EXPIRATION_TIMEOUT, 1);
    }
    return result;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // While a child blocks interception, the slop check stops stealing its touches.
    disallowInterceptHelper.requestSelfDisallowInterceptFromChild(disallowIntercept);
    touchSlopInterceptor.setInterceptable(!disallowIntercept);
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
    disallowInterceptHelper.callParentDisallowIntercept(this);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (disallowInterceptHelper.requestParentDisallowInterceptFromSelf(true)) {
      disallowInterceptHelper.callParentDisallowIntercept(this);
    }
    MotionEvent motionEvent = getPreTransformedMotionEvent();
    // Once a gesture has started, later touches go to this view even inside the slop. The gesture
    // only ends when the delayed reset clears isInGesture.
    return touchSlopInterceptor.isNextEventOutsideSlop(motionEvent) || isInGesture;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    isInGesture = true;
    switch (ev.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      // If this tap is part of a double tap zoom gesture then do not
      // abort the ongoing animation; otherwise, stop the scroll animation.
      if (!didTriggerDoubleTapZoomInGesture) {
        cancelAnimatingScroll();
      }
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // Falls back to a fling only when nothing is already animating and no snap control was
      // found. Velocity is in pixels per second. It is negated because the scroller moves the
      // content's upper-left point, which moves opposite to the finger.
      if (!isAnimatingScroll() && !snapToNearestControl() && velocityTracker != null) {
        velocityTracker.computeCurrentVelocity(1000);
        animateFlingScroll(-velocityTracker.getXVelocity(), -velocityTracker.getYVelocity());
      }
      break;
    }

    // If we're scrolling up against the boundary in 1-finger scroll,
    // then offer up the scroll.
    boolean shouldIntercept =
        isScrollingUpAgainstBoundary && !scaleDetector.isInProgress();
    // With a paging listener, overscroll is reported to it rather than releasing the parent.
    // didReportOverscrollInGesture then stops onFling from snapping against a page change the
    // listener may make.
    if (pagingListener != null) {
      pagingListener.setIsOverScrolling(shouldIntercept);
      didReportOverscrollInGesture |= shouldIntercept;
    } else if (disallowInterceptHelper.requestParentDisallowInterceptFromSelf(!shouldIntercept)) {
      disallowInterceptHelper.callParentDisallowIntercept(this);
    }
    return true;
  }

  private void computeConstrainedOffset(Matrix transform, float dx, float dy, float dstOffsets[]) {
    // Before the first layout the view has no size, so offsets pass through unconstrained.
    if (isLaidOut) {
      RectF contentArea = getContentArea();
      originalRect.set(getScrollBounds());
      originalRect.offset(contentArea.left, contentArea.top);
      transform.mapRect(scaledRect, originalRect);
      float translateX = DotsImageView.translateInterval(dx, 0, getWidth(), scaledRect.left, scaledRect.right);
      float translateY = DotsImageView.translateInterval(dy, 0, getHeight(), scaledRect.top, scaledRect.bottom);
      dstOffsets[0] = translateX;
      dstOffsets[1] = translateY;
    } else {
      dstOffsets[0] = dx;
      dstOffsets[1] = dy;
    }
  }

  private float computeHorizontalOffset(boolean end) {
    if (isLaidOut) {
      getTransform(tempMatrix);
      // Asks for an unbounded shift so the constraint reduces it to the full distance to that
      // edge. end=true shifts content left, toward the right edge.
      computeConstrainedOffset(tempMatrix, end ? -Float.MAX_VALUE : Float.MAX_VALUE, 0, tempPoint);
      return tempPoint[0];
    }
    return 0;
  }

  private float computeVerticalOffset(boolean end) {
    if (isLaidOut) {
      getTransform(tempMatrix);
      computeConstrainedOffset(tempMatrix, 0, end ? -Float.MAX_VALUE : Float.MAX_VALUE, tempPoint);
      return tempPoint[1];
    }
    return 0;
  }

  /** Constrain transformed bounds. */
  @Override
  public void setTransform(Matrix transform) {
    // Constrain the transform, for scrolling only.
    tempMatrix.set(transform);
    // Every setTransform call overwrites transformConstraintCorrection with the shift applied to
    // keep the bounds in range. The didAdjustScrollFor*Boundary checks and the edge effects read
    // it right after their own setTransform call, so no other transform change may run in between.
    computeConstrainedOffset(tempMatrix, 0, 0, transformConstraintCorrection);
    tempMatrix.postTranslate(transformConstraintCorrection[0], transformConstraintCorrection[1]);

    // Set the transform variable.
    super.setTransform(tempMatrix);
  }

  private boolean isHorizontallyScrollable() {
    RectF scrollableExtent = getScrollBounds();
    return (scrollableExtent.width() > getWidth() + SCROLL_WIGGLE_THRESHOLD);
  }

  private boolean isVerticallyScrollable() {
    RectF scrollableExtent = getScrollBounds();
    return (scrollableExtent.height() > getHeight() + SCROLL_WIGGLE_THRESHOLD);
  }

  private boolean didAdjustScrollForLeftBoundary() {
    return transformConstraintCorrection[0] < -SCROLL_ADJUST_THRESHOLD;
  }

  private boolean didAdjustScrollForRightBoundary() {
    return transformConstraintCorrection[0] > SCROLL_ADJUST_THRESHOLD;
  }

  private boolean didAdjustScrollForTopBoundary() {
    return transformConstraintCorrection[1] < -SCROLL_ADJUST_THRESHOLD;
  }

  private boolean didAdjustScrollForBottomBoundary() {
    return transformConstraintCorrection[1] > SCROLL_ADJUST_THRESHOLD;
  }

  private void initGestureDetectors() {
    final Matrix temp = new Matrix();
    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
      float startFocusX, startFocusY;

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        if (isInGesture) {
          getTransform(temp);
          float oldScale = MatrixUtil.getMatrixScale(temp);
          float newScale = oldScale * detector.getScaleFactor();

          float currentFocusX = detector.getFocusX();
          float currentFocusY = detector.getFocusY();

          // Constrain the transform based upon any new scale.
          newScale = DotsMathUtil.clamp(newScale, minScale, maxScale);
          float scale = newScale / oldScale;
          // Scales about the starting focus, then moves it to the current focus, so one step both
          // zooms and pans with the fingers. At the clamp limits the ratio is 1 and only the pan
          // applies.
          temp.postTranslate(-startFocusX, -startFocusY);
          temp.postScale(scale, scale);
          temp.postTranslate(currentFocusX, currentFocusY);
          setTransform(temp);
          startFocusX = currentFocusX;
          startFocusY = currentFocusY;
        }
        return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (isInGesture) {
          startFocusX = detector.getFocusX();
          startFocusY = detector.getFocusY();

          // Inform listener of zoom attempt if the detector passes its threshold.
          onZoomAttempt();
        }
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {}
    });

    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isInGesture && !scaleDetector.isInProgress()) {
          getTransform(temp);
          float translateX = -distanceX;
          float translateY = -distanceY;
          temp.postTranslate(translateX, translateY);
          setTransform(temp);

          // One axis must dominate by more than 2x to count. dx=10, dy=4 is horizontal; dx=10,
          // dy=6 is neither, so diagonal drags never trigger boundary handoff or edge glow.
          boolean shouldConsiderHorizontalScroll = Math.abs(translateX) > 2 * Math.abs(translateY);
          boolean shouldConsiderVerticalScroll = Math.abs(translateY) > 2 * Math.abs(translateX);

          // Keep track of whether we are happily scrolling the scrollview,
          // pressing against a firm boundary of the page, or
          // pressing against a squishy boundary that may trigger us to
          // take the scroll event and send it
          // to pager.
          isScrollingUpAgainstBoundary =
              (shouldConsiderHorizontalScroll &&
                  (didAdjustScrollForLeftBoundary() || didAdjustScrollForRightBoundary()))
              ||
              (shouldConsiderVerticalScroll &&
                  (didAdjustScrollForTopBoundary() || didAdjustScrollForBottomBoundary()));

          boolean triggeredEdgeEffect = false;

          // Trigger horizontal edge effect
          if (shouldConsiderHorizontalScroll && isHorizontallyScrollable()) {
            // The correction becomes a fraction of the view size. Math.max avoids dividing by zero
            // before the view has a size.
            float pullDistance = transformConstraintCorrection[0] / Math.max(getWidth(), 1);

            if (pullDistance < 0) {
              triggeredEdgeEffect |= leftEdge.onPull(-pullDistance);
            } else if (pullDistance > 0) {
              triggeredEdgeEffect |= rightEdge.onPull(pullDistance);
            }
          }

          // Trigger vertical edge effect
          if (shouldConsiderVerticalScroll && isVerticallyScrollable()) {
            float pullDistance = transformConstraintCorrection[1] / Math.max(getHeight(), 1);

            if (pullDistance < 0) {
              triggeredEdgeEffect |= topEdge.onPull(-pullDistance);
            } else if (pullDistance > 0) {
              triggeredEdgeEffect |= bottomEdge.onPull(pullDistance);
            }
          }

          // If any of the edge effects were triggered, we need to redraw the view
          if (triggeredEdgeEffect && willNotDraw()) {
            setWillNotDraw(false);
          }
        }
        return false;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event) {
        if (isInGesture && enableGutterTap && pagingListener != null) {
          boolean tappedLeftGutter = event.getX() < GUTTER_WIDTH_FRACTION * getWidth();
          boolean tappedRightGutter = event.getX() > (1 - GUTTER_WIDTH_FRACTION) * getWidth();

          // Gutter taps page only at unzoomed scale. Each gutter is 15% of the width, so at 1000
          // px wide that is x < 150 or x > 850. When no snap control lies that way, the listener
          // navigates instead.
          if ((tappedLeftGutter || tappedRightGutter) && SnapControlUtil.isUnzoomedScale(getTransformScale())) {
            didTriggerPageFlipInGesture = true;
            if (tappedLeftGutter) {
              if (!snapToPreviousPage()) {
                pagingListener.navigateBackward();
              }
            } else {
              if (!snapToNextPage()) {
                pagingListener.navigateForward();
              }
            }
          }
        }
        return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
        // This fires after the double-tap window, and not when the tap already flipped a page.
        if (isInGesture && !didTriggerPageFlipInGesture) {
          onUnhandledClick();
        }
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings after a gutter flip or a reported overscroll are left alone.
        if (isInGesture && !didTriggerPageFlipInGesture && !didReportOverscrollInGesture) {
          snapToNearestControlInDirection(-velocityX, -velocityY, getTransformScale());
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent event) {
        if (isInGesture && !didTriggerPageFlipInGesture) {
          didTriggerDoubleTapZoomInGesture = true;
          handleDoubleTapAt(event.getX(), event.getY());
          onZoomAttempt();
        }
        return true;
      }
    });
  }

  public void animateFlingScroll(float velocityX, float velocityY) {
    if (scroller == null) {
      scroller = new Scroller(getContext());
    }

    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());

    float speed = (float) Math.hypot(velocityX, velocityY);
    float maxSpeed = viewConfiguration.getScaledMaximumFlingVelocity();
    // Both components are scaled by the same ratio to keep the direction. For example, (6000,
    // 8000) has speed 10000; with a max of 8000 it becomes (4800, 6400).
    if (speed > maxSpeed) {
      // Normalize the X and Y velocities so the total magnitude of the velocity is not too big.
      velocityX *= (maxSpeed / speed);
      velocityY *= (maxSpeed / speed);
    }

    getContentUpperLeftInLayoutCoordinates(tempPoint);
    RectF contentArea = getContentArea();

    // Expand the scroller's box to give us overscroll so it doesn't perfectly hit left and right
    // edges. Needs to be large to deal with small scale values, otherwise the flinger will think
    // top and left (and/ or, bottom and right) overlapped and it will not animate in the direction
    // of the flicker.
    int expand = 10000;

    float scale = getTransformScale();
    RectF scrollableExtent = getScrollBounds();
    int minX = (int) (contentArea.left + scrollableExtent.left) - expand;
    int maxX = (int) (contentArea.left + scrollableExtent.right) + expand;
    int minY = (int) (contentArea.top + scrollableExtent.top) - expand;
    int maxY = (int) (contentArea.top + scrollableExtent.bottom) + expand;

    scroller.fling((int) tempPoint[0],
        (int) tempPoint[1],
        (int) (velocityX / scale),
        (int) (velocityY / scale),
        minX,
        maxX,
        minY,
        maxY);
    invalidate();
  }

  @Override
  public boolean isAnimatingScroll() {
    return scroller != null || super.isAnimatingScroll();
  }

  @Override
  public void cancelAnimatingScroll() {
    super.cancelAnimatingScroll();
    scroller = null;
  }

  @Override
  public void computeScroll() {
    if (scroller != null) {
      scroller.computeScrollOffset();
      // Fling positions are applied at the current scale, so flinging never changes zoom.
      scrollToPoint(scroller.getCurrX(), scroller.getCurrY(), getTransformScale());

      // Set a flag for if we hit two edges.
      boolean hitHorizontalEdge = didAdjustScrollForLeftBoundary() || didAdjustScrollForRightBoundary();
      boolean hitVerticalEdge = didAdjustScrollForTopBoundary() || didAdjustScrollForBottomBoundary();

      // Only store the page fraction at a vertical edge or when the fling is done.
      if (hitVerticalEdge || scroller.isFinished()) {
        // The fraction is how far the content has moved from the top. For example, 300 px to the
        // top and 900 px to the bottom gives 300 / 1200 = 0.25.
        float topDistance = Math.abs(computeVerticalOffset(false));
        float bottomDistance = Math.abs(computeVerticalOffset(true));
        float totalDistance = topDistance + bottomDistance;
        // Ensure there is no divide by zero.
        if (totalDistance > 0) {
          queueStorePageFraction(topDistance / totalDistance);
        }
      }

      // As soon as two edges are hit, stop flinging so that we don't end up bouncing away from the edge in both directions that the
      // fling will try to go in.
      if ((hitHorizontalEdge && hitVerticalEdge) || scroller.isFinished()) {
        scroller = null;
      }
    } else {
      super.computeScroll();
    }
  }

  /**
   * Schedule storing the current page fraction to the db.
   *
   * @param pageFraction The current fraction of the page. 0 == beginning. 1 == end
   */
  private void queueStorePageFraction(float pageFraction) {
    // Only the latest value is kept, and the delayed runnable reads the field when it runs. A
    // burst of calls therefore writes the last fraction.
    this.pendingPageFraction = pageFraction;
    storePageFractionRunnable.postDelayed(STORE_PAGE_FRACTION_TIMEOUT, 1);
  }

  /** Persists the pending page fraction to the db for the post. */
  private void storePendingPageFraction() {
    // Without a post id the fraction is dropped.
    if (pageFractionPostId != null) {
      PostUtil.setPageFractionForPost(getContext(), pageFractionPostId, pendingPageFraction, true);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    isLaidOut = true;
  }

  private boolean drawEdge(Canvas canvas, EdgeEffectCompat edge, int edgeWidth, int edgeHeight, int dx, int dy, int degrees) {
    boolean needsInvalidate = false;

    // Check if the edge effect is drawing.
    if (!edge.isFinished()) {
      edge.setSize(edgeWidth, edgeHeight);

      // Save canvas and translate it.
      int restoreCount = canvas.save();
      // Adding the scroll offset keeps the glow at the visible edges of the view.
      canvas.translate(getScrollX() + dx, getScrollY() + dy);

      // Rotate the edge and check if the invalidate is necessary.
      canvas.rotate(degrees);
      if (edge.draw(canvas)) {
        needsInvalidate = true;
      }

      // Restore the canvas.
      canvas.restoreToCount(restoreCount);
    }

    return needsInvalidate;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // After each edge's rotation, its first size argument lies along the side it glows on.
    int viewWidth = getWidth();
    int viewHeight = getHeight();

    // Boolean parameters OR'd together so that all gets executed, even if one of the calls to drawEdge returns true.
    if (drawEdge(canvas, topEdge, viewWidth, viewHeight, 0, 0, 0)
        | drawEdge(canvas, rightEdge, viewHeight, viewWidth, viewWidth, 0, 90)
        | drawEdge(canvas, bottomEdge, viewWidth, viewHeight, viewWidth, viewHeight, 180)
        | drawEdge(canvas, leftEdge, viewHeight, viewWidth, 0, viewHeight, -90)) {

      // If any of the edges needed another invalidate, trigger it here.
      invalidate();
    } else {
      // If all edges have finished drawing, we tell ScrollPartView not to draw.
      setWillNotDraw(true);
    }
  }
}
