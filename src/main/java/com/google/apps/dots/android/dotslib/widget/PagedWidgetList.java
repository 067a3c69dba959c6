package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeWidget;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * A ViewGroup which manages a list of paged widgets that ultimately originate from some delegated datasource. This class
 * captures horizontal scrolling events unless the child widgets handle them.
 */
public class PagedWidgetList extends ViewGroup implements EventSupport {
  private static final Logd LOGD = Logd.get(PagedWidgetList.class);
  private static final int UNKNOWN_COUNT = -1;

  // Keeps track of the touch state of the current gesture, including when this view takes over scrolling from a child.
  public static class TouchScrollState {
    private boolean isParentScrolling;
    private float initialOverscrolledTouchX;
    private float initialOverscrolledTouchYOffsetted;
    private int initialOverscrolledScrollX;
    private Direction initialOverscrolledDirection;
    private boolean isChildDispatchCancelled;
    private boolean wasOutsideTouchSlopForTrace;
    private float touchOffsetY;

    /**
     * The initial overscroll fields are not reset here, because they are set every time parent
     * scrolling starts.
     */
    public void resetForNewTrace() {
      this.isParentScrolling = false;
      this.isChildDispatchCancelled = false;
      this.wasOutsideTouchSlopForTrace = false;
      this.touchOffsetY = 0;
    }
  }

  // Holds the view of a widget in the buffer, together with its loading overlay and page state.
  private class WidgetInfo implements DotsWidgetStatusListener {
    // The corresponding view for this widget.
    private View view;
    // The view displayed on top of the widget while it is loading.
    private View loadingLayout;
    // The horizontal layout slot of this widget; the widget is laid out at layoutIndex widths from the origin.
    private int layoutIndex;
    // Current column number (or other logical subpage identifier) being represented by the widget.
    private int pageNum = UNKNOWN_COUNT;
    // Page count for the widget, per reporting by the widget.
    private int pageCount = UNKNOWN_COUNT;
    // Indicates the accuracy of pageCount.
    private boolean isPageCountFinal = true;
    // Track if the child is overscrolling.
    private boolean isOverScrolling = false;
    // Track if this widget has been focused.
    private boolean isFocused;

    @Override
    public void onLoadStart(String message) {
      clearLoadingLayout();
      addLoadingLayout(message);
    }

    @Override
    public void onLoadComplete() {
      clearLoadingLayout();
    }

    public void clear() {
      // The view is only forgotten here; callers remove it from this ViewGroup first.
      view = null;
      if (loadingLayout != null) {
        removeView(loadingLayout);
        loadingLayout = null;
      }
    }

    public boolean isLoading() {
      // A widget counts as loading only while it has both a view and an overlay.
      return view != null && loadingLayout != null;
    }

    private void addLoadingLayout(String message) {
      // Ensure old loading layout is removed.
      if (loadingLayout != null) {
        removeView(loadingLayout);
        loadingLayout = null;
      }

      if (view != null) {
        LoadingViewBuilder loadingViewBuilder = new LoadingViewBuilder(getContext());
        if (view instanceof BackgroundColorSupport) {
          loadingViewBuilder.setBackgroundColor(((BackgroundColorSupport) view).getBackgroundColor());
        }
        if (Strings.isNullOrEmpty(message)) {
          loadingViewBuilder.hideMessage();
        } else {
          loadingViewBuilder.setMessage(message);
        }
        this.loadingLayout = loadingViewBuilder.build();
        // The overlay is added after the widget's view so it draws on top of it.
        addView(loadingLayout);
      }
    }

    private void clearLoadingLayout() {
      if (view == null || loadingLayout == null) {
        return;
      }
      final View loadingLayoutRef = loadingLayout;
      AnimationUtil.fade(loadingLayout, 500, AnimationUtil.FADE_OUT, new Runnable() {

        @Override
        public void run() {
          // Only remove the layout if it wasn't replaced during the fade.
          if (loadingLayoutRef == loadingLayout) {
            removeView(loadingLayout);
            loadingLayout = null;
          }
        }
      });
    }

    @Override
    public void updatePageNumber(int pageNum, int pageCount, boolean isPageCountFinal) {
      this.pageNum = pageNum;
      this.pageCount = pageCount;
      this.isPageCountFinal = isPageCountFinal;
      onPageChanged(this);
    }

    @Override
    public void navigateBackward() {
      snapToPreviousView();
    }

    @Override
    public void navigateForward() {
      snapToNextView();
    }

    @Override
    public void setIsOverScrolling(boolean isOverScrolling) {
      this.isOverScrolling = isOverScrolling;
    }
  }

  public static class LayoutContext {
    private boolean visible = false;  // is this currently visible?
    private int centerOffset = 0;  // Position of this view relative to the current one.
    private int position;

    public LayoutContext() {
    }

    public LayoutContext setVisible(boolean b) {
      visible = b;
      return this;
    }

    public boolean isVisible() {
      return visible;
    }

    public LayoutContext setCenterOffset(int v) {
      centerOffset = v;
      return this;
    }

    public int getCenterOffset() {
      return centerOffset;
    }
    public LayoutContext setPosition(int p) {
      position = p;
      return this;
    }

    public int getPosition() {
      return position;
    }
  }

  // This is the interface by which PagedWidgetList talks to its data source.
  public interface PagedWidgetListDelegate {
    int getGroupCount();

    int getViewCount(int groupPosition);

    View getView(int groupPosition, int position, LayoutContext lm);

    void didShowView(int wrapperAdapterPosition, int wrappedPosition);

    void subpageDidChange(int pageNumber, int pageCount, boolean isPageCountFinal);
  }

  public enum Direction {LEFT, RIGHT, NONE;
    public static Direction fromSign(float x) {
      // Zero gives NONE.
      switch ((int) Math.signum(x)) {
        case -1: return LEFT;
        case 1: return RIGHT;
      }
      return NONE;
    }
  }

  protected ListenableScroller scroller;

  private MotionHelper motionHelper;

  private EdgeEffectCompat leftEdge;
  private EdgeEffectCompat rightEdge;

  private PagedWidgetListDelegate delegate;
  private int delegateCurrentGroup = UNKNOWN_COUNT;
  private int delegateCurrentPosition = UNKNOWN_COUNT;
  private int[] delegateGroupCounts;
  private boolean shouldScrollToCenterWidgetOnLayout;

  private TouchScrollState touchScrollState = new TouchScrollState();

  // If true, adjacent widgets are laid out overlapping by LAYOUT_OVERLAP pixels.
  private boolean useLayoutOverlap;
  /**
   * The overlap is 0 on SDK versions below 14 and 1 px otherwise.
   */
  private static final int LAYOUT_OVERLAP = Build.VERSION.SDK_INT < 14 ? 0 : 1;

  // Keeps track of the center widget in the widgets buffer.
  private int centerWidgetIndex;
  // Buffer of Views representing the next, current, and previous views.
  private List<WidgetInfo> widgets;

  // The direction of the current ListenableScroller animation
  private Direction animatingDirection;

  // These constants determine the size of our maximum widget cache.
  public static final int WIDGET_TOTAL_CACHE_COUNT = 3;
  private static final int WIDGET_PREV_CACHE_COUNT = 1;

  public PagedWidgetList(Context context) {
    super(context);
    init(context);
  }

  public PagedWidgetList(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    this.scroller = new ListenableScroller(context);
    this.motionHelper = new MotionHelper(context);

    leftEdge = new EdgeEffectCompat(context);
    rightEdge = new EdgeEffectCompat(context);

    widgets = Lists.newArrayList();
    delegateGroupCounts = new int[0];
    setBackgroundDrawable(null);
    // A ViewGroup skips draw() by default, and the edge glows are painted there.
    setWillNotDraw(false);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (!leftEdge.isFinished()) {
      final int restoreCount = canvas.save();
      final int width = getWidth();
      final int height = getHeight();

      // Rotating -90 after moving to the bottom-left corner draws the glow along the left side.
      // The size is given as height by width because of the rotation.
      canvas.translate(getScrollX(), height);
      canvas.rotate(-90);
      leftEdge.setSize(height, width);
      if (leftEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }
    if (!rightEdge.isFinished()) {
      final int restoreCount = canvas.save();
      final int width = getWidth();
      final int height = getHeight();

      // Rotating 90 at the top-right corner draws the glow along the right side.
      canvas.translate(getScrollX() + width, 0);
      canvas.rotate(90);
      rightEdge.setSize(height, width);
      if (rightEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }
  }

  /**
   * Called to set the delegate which will be connected to this view.
   *
   * Any previous state should be cleared before the new one is set.
   */
  public void setDelegate(PagedWidgetListDelegate delegate) {
    clearViewData();
    this.delegate = delegate;
  }

  public PagedWidgetListDelegate getDelegate() {
    return this.delegate;
  }

  /**
   * Jump to a specific group and position.
   *
   * If the position being jumped to happens to be the next or previous buffered view, we will simply animate to
   * that view.
   */
  public void jumpToPosition(int groupPosition, int wrappedPosition) {
    if (groupPosition != delegateCurrentGroup || wrappedPosition != delegateCurrentPosition) {
      Pair<Integer, Integer> nextPosition = getPositionOffset(1);
      // Jumping to a buffered neighbor is animated instead of reloading the buffer, and that
      // neighbor starts from its first page.
      if (nextPosition != null && groupPosition == nextPosition.first && wrappedPosition == nextPosition.second) {
        scrollToPageLocationOnView(getNextView(), PageLocation.fromFraction(0f));
        snapToNextView();
        return;
      }
      Pair<Integer, Integer> prevPosition = getPositionOffset(-1);
      if (prevPosition != null && groupPosition == prevPosition.first && wrappedPosition == prevPosition.second) {
        scrollToPageLocationOnView(getPreviousView(), PageLocation.fromFraction(0f));
        snapToPreviousView();
        return;
      }
      // Otherwise reload all views around the new position.
      reloadViews(groupPosition, wrappedPosition);
    }
  }

  /**
   * Jump to a specific group and position with a manually specified duration instead of the default scroller one.
   */
  public void jumpToPosition(int groupPosition, int wrappedPosition, int duration) {
    // The default duration is restored right after, so later scrolls use it.
    scroller.setDuration(duration);
    jumpToPosition(groupPosition, wrappedPosition);
    scroller.setDuration(scroller.getDefaultDuration());
  }

  public void reloadOffscreenViews() {
    // Reload the offscreen views from the last to the first.
    for (int index = widgets.size() - 1; index >= 0; index--) {
      // The loop runs from last to first so that widgets.remove(index) does not shift indexes that
      // are still to be visited.
      if (index == centerWidgetIndex) {
        continue;
      }
      int positionOffset = index - centerWidgetIndex;

      boolean setToPrevious = positionOffset < 0;

      // delete the old one
      WidgetInfo oldInfo = widgets.get(index);
      removeView(oldInfo.view);
      oldInfo.clear();

      // Add the new one.
      Pair<Integer, Integer> position = getPositionOffset(positionOffset);
      if (position != null) {
        WidgetInfo info = initWidgetInfoForPosition(position.first, position.second, positionOffset == 0, positionOffset);
        widgets.set(index, info);
        setWidgetLayoutIndexFromNeighbors(info, index);
        if (info.view instanceof DotsWidget) {
          DotsWidget dotsWidget = (DotsWidget) info.view;
          dotsWidget.scrollToEdge(setToPrevious);
          dotsWidget.setStatusListener(info);
        }
        addViewWithLayoutParams(info.view);
      } else {
        LOGD.e("PagedWidgetList delegate inconsistency while reloading offscreen views.");
        widgets.remove(index);
      }
    }
    loadAllDelayedContent();
  }

  @Override
  public void notify(String notificationName, Object... args) {
    for (WidgetInfo w : widgets) {
      if (w.view instanceof EventSupport) {
        ((EventSupport) w.view).notify(notificationName, args);
      }
    }
  }

  private void bringCenterWidgetToFront() {
    WidgetInfo widgetInfo = getCurrentWidgetInfo();
    widgetInfo.view.bringToFront();
    if (widgetInfo.loadingLayout != null) {
      widgetInfo.loadingLayout.bringToFront();
    }
  }

  public void reloadViews(int groupPosition, int wrappedPosition) {
    if (delegate == null) {
      return;
    }
    clearViewData();
    delegateGroupCounts = new int[delegate.getGroupCount()];
    Arrays.fill(delegateGroupCounts, UNKNOWN_COUNT);
    // The group bound is checked against the count just fetched from the delegate.
    if (groupPosition < 0 || delegateGroupCounts.length <= groupPosition) {
      throw new IllegalArgumentException("Group out of bounds.");
    }
    int viewCount = getDelegateViewCount(groupPosition);
    // An empty group requested at position 0 is accepted but loads no views.
    if (wrappedPosition != 0 || viewCount != 0) {
      if (wrappedPosition < 0 || viewCount <= wrappedPosition) {
        String error = String.format("Position %s out of bounds, count: %s", wrappedPosition, viewCount);
        throw new IllegalArgumentException(error);
      }
      delegateCurrentGroup = groupPosition;
      delegateCurrentPosition = wrappedPosition;
      WidgetInfo centerWidget = null;
      boolean setToPrevious = true;
      boolean isCenterWidgetDelayLoaded = false;
      int positionOffset = -1;
      // Load up the views in order from left to right.
      for (int i = 0; i < WIDGET_TOTAL_CACHE_COUNT; i++) {
        // Offsets -1, 0 and +1 are loaded in order. A missing neighbor is skipped, so with no
        // previous view the center ends up at index 0.
        Pair<Integer, Integer> position = getPositionOffset(positionOffset);
        if (position != null) {
          boolean hasReachedCenter = delegateCurrentGroup == position.first && delegateCurrentPosition == position.second;
          if (hasReachedCenter) {
            // This is the center view so addWidgetInfo and bring it to the front.
            centerWidgetIndex = widgets.size();
            setToPrevious = false;
            // Scroll X is only correct once widths are known, so the jump to the center is
            // deferred to onLayout.
            shouldScrollToCenterWidgetOnLayout = true; // Guarantee correct scroll position on layout.
          }
          WidgetInfo info = createAndAddWidgetInfo(position.first, position.second, widgets.size(), setToPrevious,
              hasReachedCenter, positionOffset);
          if (hasReachedCenter) {
            centerWidget = info;
            if (info.view instanceof DelayedContentWidget) {
              isCenterWidgetDelayLoaded = true;
              // Load the center view first; the other views are loaded once it has finished.
              ((DelayedContentWidget) info.view).loadDelayedContents(new Runnable() {
                @Override
                public void run() {
                  loadAllDelayedContent();
                }
              });
            }
          }
        }
        positionOffset += 1;
      }
      bringCenterWidgetToFront();
      // Load the other views immediately if the center view doesn't delay loading.
      if (!isCenterWidgetDelayLoaded) {
        loadAllDelayedContent();
      }
      delegate.didShowView(delegateCurrentGroup, delegateCurrentPosition);
      if (centerWidget != null) {
        delegate.subpageDidChange(centerWidget.pageNum, centerWidget.pageCount, centerWidget.isPageCountFinal);
      }
      onPageChanged(widgets.get(centerWidgetIndex));
    }
  }

  private void loadAllDelayedContent() {
    for (WidgetInfo info : widgets) {
      if (info.view instanceof DelayedContentWidget) {
        DelayedContentWidget delayedContentWidget = (DelayedContentWidget) info.view;
        if (delayedContentWidget.getDelayedLoadingState() == DelayedContentWidget.DelayedLoadState.NOT_LOADED) {
          delayedContentWidget.loadDelayedContents(null);
        }
      }
    }
  }

  public void clearViewData() {
    removeAllViews();
    delegateGroupCounts = new int[0];
    delegateCurrentGroup = UNKNOWN_COUNT;
    delegateCurrentPosition = UNKNOWN_COUNT;
    widgets.clear();
    centerWidgetIndex = 0;
    scrollTo(0, 0);
  }

  private void addViewWithLayoutParams(View v) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    // Existing layout params are reused, but every child is forced to fill this view.
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
    } else {
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    v.setLayoutParams(lp);
    addView(v);
  }

  private WidgetInfo getCurrentWidgetInfo() {
    return centerWidgetIndex < widgets.size() ? widgets.get(centerWidgetIndex) : null;
  }

  private WidgetInfo getWidgetInfo(int positionOffset) {
    int index = centerWidgetIndex + positionOffset;
    return (index < 0 || index >= widgets.size()) ? null : widgets.get(index);
  }

  public View getCurrentView() {
    return centerWidgetIndex < widgets.size() ? getCurrentWidgetInfo().view : null;
  }

  private View getNextView() {
    WidgetInfo info = getWidgetInfo(1);
    return (info != null) ? info.view : null;
  }

  private View getPreviousView() {
    WidgetInfo info = getWidgetInfo(-1);
    return (info != null) ? info.view : null;
  }

  public void scrollToPageLocationOnView(View view, PageLocation pageLocation) {
    if (view != null && view instanceof DotsWidget) {
      DotsWidget dotsWidget = (DotsWidget) view;
      dotsWidget.scrollToPageLocation(pageLocation);
    }
  }

  public void scrollToEdgeOnView(View view, boolean scrollLeft) {
    if (view != null && view instanceof DotsWidget) {
      DotsWidget dotsWidget = (DotsWidget) view;
      dotsWidget.scrollToEdge(scrollLeft);
    }
  }

  private int getDelegateViewCount(int groupPosition) {
    int viewCount = 0;
    if (delegate != null && 0 <= groupPosition && groupPosition < delegateGroupCounts.length) {
      viewCount = delegateGroupCounts[groupPosition];
      // An UNKNOWN_COUNT entry is resolved by asking the delegate. With no delegate or an
      // out-of-range group, the count is 0.
      if (UNKNOWN_COUNT == viewCount) {
        viewCount = delegate.getViewCount(groupPosition);
      }
    }
    return viewCount;
  }

  /**
   * Asks the delegate for the Pair of (group, wrapped) positions that are located offset from the given original
   * position.
   * Returns null if the position cannot be retrieved.
   */
  public Pair<Integer, Integer> getPositionOffset(int theOffset) {
    return getPositionOffset(theOffset, delegateCurrentGroup, delegateCurrentPosition);
  }

  /**
   * Asks the delegate for the Pair of (group, wrapped) positions that are located offset from the given original
   * position.
   * Returns null if the position cannot be retrieved.
   */
  private Pair<Integer, Integer> getPositionOffset(int theOffset, int group, int position) {
    // Walks across group boundaries by subtracting each group's remaining views from the offset.
    // It returns null when the walk runs off either end of the groups. For example, with group
    // counts [3, 2], (0, 2) with offset +1 gives (1, 0), and (1, 0) with offset -1 gives (0, 2).
    // Groups with a count of 0 are passed over without using up any offset.
    int offset = theOffset;
    if (offset == 0) {
      return Pair.create(group, position);
    } else if (offset > 0) {
      int index = position;
      for (int i = group; i < delegateGroupCounts.length && offset >= 0; i++) {
        int viewCount = getDelegateViewCount(i);
        if (index + offset < viewCount) {
          return Pair.create(i, index + offset);
        } else {
          offset -= viewCount - index;
          index = 0;
        }
      }
    } else {
      offset = Math.abs(offset);
      int index = position;
      if (index - offset < 0) {
        offset -= index;
        for (int i = group - 1; i >= 0 && offset >= 0; i--) {
          int viewCount = getDelegateViewCount(i);
          if (viewCount - offset >= 0) {
            return Pair.create(i, viewCount - offset);
          } else {
            offset -= viewCount;
          }
        }
      } else {
        return Pair.create(group, index - offset);
      }
    }
    return null;
  }

  private boolean delegateHasPreviousView() {
    Pair<Integer, Integer> position = getPositionOffset(-1);
    return position != null;
  }

  private boolean delegateHasNextView() {
    Pair<Integer, Integer> position = getPositionOffset(1);
    return position != null;
  }

  private boolean delegateHasView(int group, int position) {
    int groupViewCount = getDelegateViewCount(group);
    return 0 <= position && position < groupViewCount;
  }

  private WidgetInfo initWidgetInfoForPosition(int groupPosition, int wrappedPosition, boolean visible, int offset) {
    WidgetInfo info = new WidgetInfo();
    LayoutContext layoutContext = new LayoutContext().setVisible(visible).setCenterOffset(offset).setPosition(wrappedPosition);
    info.view = delegate.getView(groupPosition, wrappedPosition, layoutContext);
    return info;
  }

  private boolean widgetIndexIsValid(int index) {
    return 0 <= index && index < widgets.size();
  }

  /**
   * Sets the {@link WidgetInfo#layoutIndex} of given {@link WidgetInfo} based on neighboring widgets,
   * or defaults to 0 if there are no neighbors.
   */
  private void setWidgetLayoutIndexFromNeighbors(WidgetInfo info, int index) {
    if (index > 0) {
      // A layout index is one more than the left neighbor's, or one less than the right
      // neighbor's, so it can become negative. For example, inserting at 0 in front of index 5
      // gives 4.
      info.layoutIndex = widgets.get(index - 1).layoutIndex + 1;
    } else if (index + 1 < widgets.size()) {
      info.layoutIndex = widgets.get(index + 1).layoutIndex - 1;
    } else {
      info.layoutIndex = 0;
    }
  }

  /**
   * Creates a new view at the specified group/position and adds it at a particular index in the views buffer.
   *
   * If centerOffset is positive, then the new view should be displayed to the right of the center view.
   * If centerOffset is negative, then the new view should be displayed to the left of the center view.
   *
   * A centerOffset of 0 means that the view at (group, wrappedPosition) should be the center view.
   */
  private WidgetInfo createAndAddWidgetInfo(int group, int wrappedPosition, int index, boolean setToPrevious,
      boolean visible, int centerOffset) {
    // Compute the offset from the center view based on the estimated pages of the article views in between.
    if (widgets.size() > centerWidgetIndex) {
      int movement = 0;
      // The offset counts the estimated pages of article widgets from the center (inclusive) to
      // the insertion index (exclusive). For example, a center article of 4 estimated pages makes
      // a view inserted just to its right get centerOffset 4. The original offset is kept when no
      // article lies in between.
      int direction = centerWidgetIndex < index ? 1 : -1;
      for (int i = centerWidgetIndex; i != index; i += direction) {
        if (i < widgets.size()) {
          WidgetInfo question = widgets.get(i);
          if (question.view instanceof BaseArticleWidget) {
            movement += ((BaseArticleWidget) question.view).getEstimatedPages();
          }
        }
      }
      if (movement != 0) {
        centerOffset = movement * direction;
      }
    }
    WidgetInfo info = initWidgetInfoForPosition(group, wrappedPosition, visible, centerOffset);
    widgets.add(index, info);
    setWidgetLayoutIndexFromNeighbors(info, index);

    // Views left of the center are scrolled to one edge and views right of it to the other; the
    // center view keeps its position.
    if (info.view instanceof DotsWidget) {
      DotsWidget dotsWidget = (DotsWidget) info.view;
      if (centerOffset != 0) {
        dotsWidget.scrollToEdge(centerOffset < 0);
      }
      dotsWidget.setStatusListener(info);
    }
    addViewWithLayoutParams(info.view);
    return info;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    // The spec size is used whatever the measure mode.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  /**
   * Returns the horizontal translation distance for a widget in the
   * {@link PagedWidgetList#widgets} array list, taking into account overlap between widgets.
   *
   * @param info {@link PagedWidgetList.WidgetInfo} to determine the horizontal translation distance for
   * @return horizontal translation distance for the widget
   */
  private int getWidgetTranslation(WidgetInfo info) {
    // For example, with a width of 1080 and an overlap of 1, layoutIndex 2 starts at 2 * 1079 =
    // 2158.
    return info.layoutIndex * (getWidth() - getLayoutOverlap());
  }

  /**
   * Returns the amount of layout overlap between widgets when {@link PagedWidgetList#useLayoutOverlap} is true.
   * The amount depends on the platform version.
   */
  private int getLayoutOverlap() {
    return useLayoutOverlap ? LAYOUT_OVERLAP : 0;
  }

  /**
   * Enables or disables the layout overlap between widgets, requesting a new layout when it changes.
   */
  public void enableLayoutOverlap(boolean useLayoutOverlap) {
    if (this.useLayoutOverlap != useLayoutOverlap) {
      this.useLayoutOverlap = useLayoutOverlap;
      requestLayout();
    }
  }

  private void notifyMagazinesWidgetsTransformChanged() {
    for (int i = 0; i < widgets.size(); i++) {
      if (widgets.get(i).view instanceof NativeWidget) {
        ((NativeWidget) widgets.get(i).view).onTransformChanged();
      }
    }
  }

  private void maybeFocusWidgetFromScroll(int widgetIndex) {
    WidgetInfo widget = widgets.get(widgetIndex);
    int translation = getWidgetTranslation(widget);
    int scrollX = getScrollX();
    // A widget gets "focus" only while the scroll X equals its translation, and gets "blur" once
    // as soon as it moves off it.
    if (widget.isFocused && translation != scrollX) {
      if (widget.view instanceof EventSupport) {
        ((EventSupport) widget.view).notify("blur");
      }
      widget.isFocused = false;
    } else if (!widget.isFocused && translation == scrollX) {
      if (widget.view instanceof EventSupport) {
        ((EventSupport) widget.view).notify("focus");
      }
      widget.isFocused = true;
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    // Native widgets are told about a transform change only when the scroll position actually
    // changed.
    if (l != oldl || t != oldt) {
      // Notify native widgets that their transform changed.
      notifyMagazinesWidgetsTransformChanged();
    }
    for (int i = 0; i < widgets.size(); i++) {
      maybeFocusWidgetFromScroll(i);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int childWidth = right - left;
    int childHeight = bottom - top;
    for (int i = 0; i < widgets.size(); i++) {
      WidgetInfo info = widgets.get(i);

      // Every child, including offscreen ones, is measured to exactly this view's size.
      info.view.measure(
          MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
      int childLeft = getWidgetTranslation(info);

      // Layout all views, even the hidden ones,
      info.view.layout(childLeft, 0, childLeft + childWidth, childHeight);

      // If we're loading the loading layout must also be laid out.
      if (info.loadingLayout != null) {
        info.loadingLayout.layout(childLeft, 0, childLeft + childWidth, childHeight);
      }

      maybeFocusWidgetFromScroll(i);
    }

    // This runs after the children are placed, because the center's translation depends on the
    // current width.
    if (shouldScrollToCenterWidgetOnLayout) {
      shouldScrollToCenterWidgetOnLayout = false;
      WidgetInfo centerWidget = getCurrentWidgetInfo();
      if (centerWidget != null) {
        scrollTo(getWidgetTranslation(centerWidget), 0);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // A configuration change can change the width, which moves every widget's translation.
    shouldScrollToCenterWidgetOnLayout = true;
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      // Keeps requesting frames until the scroller reports the animation is done.
      postInvalidate();
    }
  }

  /**
   * Only the header's main view and its direct children are searched; deeper descendants are not
   * found.
   */
  private NoHorizontalScrollWebView getDescendantNoHorizontalScrollWebView(View child) {
    NoHorizontalScrollWebView webView = null;
    if (child instanceof TemplateHeaderWidget) {
      TemplateHeaderWidget headerWidget = (TemplateHeaderWidget) child;
      child = headerWidget.getMainView();
    }
    if (child instanceof NoHorizontalScrollWebView) {
      webView = (NoHorizontalScrollWebView) child;
    } else if (child instanceof ViewGroup) {
      ViewGroup holder = (ViewGroup) child;
      // Look for a direct child that is a NoHorizontalScrollWebView.
      for (int i = 0; i < holder.getChildCount(); i++) {
        if ((holder.getChildAt(i) instanceof NoHorizontalScrollWebView)) {
          webView = (NoHorizontalScrollWebView) holder.getChildAt(i);
          break;
        }
      }
    }
    return webView;
  }

  private boolean isBadChildEventForParentScrolling(MotionEvent event) {
    return event.getPointerCount() > 1;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // We don't yet have any data to handle touch events.
    if (delegate == null || delegateGroupCounts == null || delegateGroupCounts.length == 0) {
      // Every event is consumed, even when there is no data, so touches never fall through to
      // views underneath.
      return true;
    }

    motionHelper.onStartTouchEvent(event);
    float touchDeltaX = motionHelper.getDeltaX(event);
    // Finger movement and scroll movement have opposite signs: moving the finger right by 10 px
    // scrolls left by 10 px.
    int touchScrollDeltaX = Math.round(-touchDeltaX);
    int scrollPositionX = getScrollX() + touchScrollDeltaX;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Ensure that the scroller finishes instantly on action down.
        if (!scroller.isFinished()) {
          // The pending animation is jumped to its end so the new gesture starts from a settled
          // position.
          scroller.abortAnimation();
          scrollTo(scroller.getFinalX(), scroller.getFinalY());
        }
        touchScrollState.resetForNewTrace();
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (touchScrollState.isParentScrolling) {
          MotionHelper.FlingDirection flingDirection = motionHelper.getFlingDirection();
          // A fling to the right reveals the previous view and a fling to the left reveals the
          // next one. A slow release snaps to whichever widget is nearest.
          if (MotionHelper.FlingDirection.RIGHT == flingDirection) {
            snapToPreviousView();
          } else if (MotionHelper.FlingDirection.LEFT == flingDirection) {
            snapToNextView();
          } else {
            snapToClosestView();
          }
          leftEdge.onRelease();
          rightEdge.onRelease();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // If the scroll moves back past the position where the parent started overscrolling, hand scrolling back
        // to the child.
        if (touchScrollState.isParentScrolling) {
          // A positive touch delta (finger moving right) gives a RIGHT direction and makes the
          // scroll X decrease. dx having the same sign as that direction means the scroll has
          // moved back past the takeover point.
          int dx = scrollPositionX - touchScrollState.initialOverscrolledScrollX;
          if ((dx > 0 && touchScrollState.initialOverscrolledDirection == Direction.RIGHT) ||
              (dx < 0 && touchScrollState.initialOverscrolledDirection == Direction.LEFT)) {
            scrollTo(touchScrollState.initialOverscrolledScrollX, 0);
            touchScrollState.isParentScrolling = false;
          }
        }
        if (touchScrollState.isParentScrolling) {
          float touchFromInitialFlingX = Math.abs(event.getX() - touchScrollState.initialOverscrolledTouchX);
          // The parent does not move the content until the finger has travelled beyond the touch
          // slop from the takeover point. The flag then stays set for the rest of the trace.
          if (touchFromInitialFlingX > motionHelper.getTouchSlop()) {
            touchScrollState.wasOutsideTouchSlopForTrace = true;
          }
        }
        if (touchScrollState.isParentScrolling && touchScrollState.wasOutsideTouchSlopForTrace) {
          if (widgets.size() > 0) {
            View leftMost = widgets.get(0).view, rightMost = widgets.get(widgets.size()-1).view;
            // A drag before the left of the first widget, or past the left of the last, pulls the
            // edge glow instead of scrolling. Zeroing the delta stops the content at that edge.
            if (leftMost.getLeft() > scrollPositionX) {
              // Math.max(1, ...) avoids dividing by zero when the widget has not been laid out
              // yet.
              leftEdge.onPull((float) -touchScrollDeltaX / Math.max(1, leftMost.getWidth()));
              touchScrollDeltaX = 0;
              invalidate();
            }
            if (rightMost.getLeft() < scrollPositionX) {
              rightEdge.onPull((float) touchScrollDeltaX / Math.max(1, rightMost.getWidth()));
              touchScrollDeltaX = 0;
              invalidate();
            }
          }
          scrollBy(touchScrollDeltaX, 0);
        }
        break;
    }
    WidgetInfo info = getCurrentWidgetInfo();
    // A child still showing its loading overlay gets no touches, so the parent can take over
    // scrolling at once.
    View child = info != null && !info.isLoading() ? info.view : null;
    // The child gets each touch event first; the parent only starts scrolling when the child doesn't handle it.
    if (child != null && !touchScrollState.isChildDispatchCancelled && touchScrollState.isParentScrolling &&
        isBadChildEventForParentScrolling(event)) {
      // If entering a double-finger touch event while we're scrolling, quit the scroll and send a cancel event to the
      // child.
      touchScrollState.isChildDispatchCancelled = true;
      // The cancel is sent only once per trace. After it, isChildDispatchCancelled keeps the child
      // from getting any more events until the next ACTION_DOWN.
      MotionEvent childCancelEvent = MotionEvent.obtain(event);
      childCancelEvent.setAction(MotionEvent.ACTION_CANCEL);
      child.dispatchTouchEvent(childCancelEvent);
      childCancelEvent.recycle();
    }
    boolean childHandles = false;
    if (!touchScrollState.isChildDispatchCancelled) {
      if (child != null) {
        if (touchScrollState.isParentScrolling) {
          // Ensure that when parent scrolling takes over mid-event stream, we don't jump scroll positions.
          touchScrollState.touchOffsetY = touchScrollState.initialOverscrolledTouchYOffsetted - event.getY();
        }
        // Translate the coordinates to be within the local coordinate system of the child, including any parent
        // scrolling that occurred mid-stream.
        MotionEvent childDispatchEvent = MotionEvent.obtain(event);
        // While the parent scrolls, touchOffsetY is reset on every event so the child keeps seeing
        // the Y it saw at takeover. When scrolling is handed back, the last offset is kept, so the
        // child's Y continues without a jump.
        childDispatchEvent.offsetLocation(
            getScrollX() - child.getLeft(), getScrollY() - child.getTop() + touchScrollState.touchOffsetY);
        // We clean up the over scrolling flag to be able to know if the child dispatched takes
        // responsibility of over scrolling or if PWL should handle that.
        info.setIsOverScrolling(false);

        // Clearing the flag first means only an overscroll reported during this dispatch makes the
        // event count as unhandled.
        childHandles =
            child.dispatchTouchEvent(childDispatchEvent) &&
            !info.isOverScrolling;
        childDispatchEvent.recycle();

        // For a NoHorizontalScrollWebView, the last overscroll state decides whether the child handled the event
        // rather than the result of dispatchTouchEvent.
        NoHorizontalScrollWebView horizontalScrollWebView =
            getDescendantNoHorizontalScrollWebView(child);
        if (horizontalScrollWebView != null) {
          childHandles = !horizontalScrollWebView.getLastOverScroll(); // horizontal overscroll
        }
      }

      if (!touchScrollState.isParentScrolling && // don't reset the state if is currently scrolling
          !childHandles && !isBadChildEventForParentScrolling(event)) {
        // Parent scrolling starts only on horizontal movement the child left unhandled, and never
        // from a multi-pointer event. The takeover point recorded here is what ACTION_MOVE later
        // compares against.
        Direction actionDirection = Direction.fromSign(touchDeltaX);
        if (actionDirection != Direction.NONE) {
          // Start the parent overscrolling.
          touchScrollState.isParentScrolling = true;
          touchScrollState.initialOverscrolledDirection = actionDirection;
          touchScrollState.initialOverscrolledTouchX = event.getX();
          touchScrollState.initialOverscrolledTouchYOffsetted = event.getY() + touchScrollState.touchOffsetY;
          touchScrollState.initialOverscrolledScrollX = getScrollX();
        }
      }
    }

    motionHelper.onEndTouchEvent(event);

    return true;
  }

  /**
   * Invokes {@link ListenableScroller#startListenableScroll} in order to animate the scrolling to
   * the widget at index {@code offset}. The direction is kept in {@link #animatingDirection} while animating.
   *
   * @param offset the index of the widget to scroll to
   */
  private void animateScrollToWidgetIndex(int offset, final Direction direction, final ListenableScroller.OnAnimationCompleteListener listener) {
    if (!scroller.isFinished()) {
      scroller.abortAnimation();
    }
    if (widgetIndexIsValid(offset)) {
      int idealScrollX = getWidgetTranslation(widgets.get(offset));
      int dx = idealScrollX - getScrollX();
      // The listener, and with it shiftViews, runs only when an animation actually starts. An
      // invalid index or a zero distance leaves the buffer and animatingDirection as they are.
      if (dx != 0) {
        animatingDirection = direction;
        scroller.startListenableScroll(getScrollX(), getScrollY(), dx, 0, new ListenableScroller.OnAnimationCompleteListener() {
          @Override
          public void onAnimationComplete(boolean didFinish) {
            if (listener != null) {
              listener.onAnimationComplete(didFinish);
            }
            animatingDirection = null;
          }
        });
        invalidate();
      }
    }
  }

  /**
   * if a ListenableScroller animation is executing, returns the Direction of the animation, else returns null
   */
  public Direction getAnimatingDirection() {
    return animatingDirection;
  }

  private void snapToPreviousView() {
    if (delegateHasPreviousView()) {
      animateScrollToWidgetIndex(centerWidgetIndex - 1, Direction.LEFT,
          new ListenableScroller.OnAnimationCompleteListener() {
            @Override
            public void onAnimationComplete(boolean didFinish) {
              shiftViews(false);
            }
          });
    } else {
      snapToCenterView();
    }
  }

  private void snapToNextView() {
    if (delegateHasNextView()) {
      animateScrollToWidgetIndex(centerWidgetIndex + 1, Direction.RIGHT,
          new ListenableScroller.OnAnimationCompleteListener() {
            @Override
            public void onAnimationComplete(boolean didFinish) {
              shiftViews(true);
            }
          });
    } else {
      snapToCenterView();
    }
  }

  private void snapToCenterView() {
    animateScrollToWidgetIndex(centerWidgetIndex, Direction.NONE, null);
  }

  private void snapToClosestView() {
    int minimumDelta = Integer.MAX_VALUE;
    int index = 0;
    int scrollX = getScrollX();
    for (int i = 0; i < widgets.size(); i++) {
      WidgetInfo widget = widgets.get(i);
      // Even when a widget two slots away is closest, the snap moves only one step toward it.
      int delta = Math.abs(getWidgetTranslation(widget) - scrollX);
      if (delta < minimumDelta) {
        minimumDelta = delta;
        index = i;
      }
    }
    if (index < centerWidgetIndex) {
      snapToPreviousView();
    } else if (centerWidgetIndex < index) {
      snapToNextView();
    } else {
      snapToCenterView();
    }
  }

  private Pair<Integer, Integer> getNextUncachedDelegatePosition() {
    // This is the offset from the old center to the first position past the right end of the
    // buffer. With 3 widgets and the center at 1, it is 2, which is one beyond the new center's
    // next view.
    int theOffset = widgets.size() - centerWidgetIndex; // WIDGET_TOTAL_CACHE_COUNT - WIDGET_PREV_CACHE_COUNT
    return getPositionOffset(theOffset);
  }

  private Pair<Integer, Integer> getPrevUncachedDelegatePosition() {
    // This is the offset from the old center to the first position before the left end of the
    // buffer. With the center at 1 it is -2; with no previous widget cached (center at 0) it is
    // -1.
    int theOffset = -1 - centerWidgetIndex; // -WIDGET_PREV_CACHE_COUNT
    return getPositionOffset(theOffset);
  }

  private void shiftViews(boolean nextView) {
    Pair<Integer, Integer> newGroupAndPosition = getPositionOffset(nextView ? 1 : -1);
    if (newGroupAndPosition == null) {
      return;
    }
    // This must be computed before delegateCurrentGroup and delegateCurrentPosition move below,
    // because both helpers measure their offset from the old center.
    Pair<Integer, Integer> delegatePositionToAdd;
    if (nextView) {
      delegatePositionToAdd = getNextUncachedDelegatePosition();
    } else {
      delegatePositionToAdd = getPrevUncachedDelegatePosition();
    }

    // Store the new current delegate position.
    delegateCurrentGroup = newGroupAndPosition.first;
    delegateCurrentPosition = newGroupAndPosition.second;

    // Destroy the outer widget if we have a maximum number of widgets attached. Otherwise shift the widget offset
    // variable.
    if (widgets.size() == WIDGET_TOTAL_CACHE_COUNT) {
      // When the buffer is full, the widget on the far side from the movement is dropped. Removing
      // index 0 shifts the list left, so centerWidgetIndex already names the new center for a
      // forward move. For a backward move, it is corrected by the insert at 0 or by the decrement
      // below.
      int i = nextView ? 0 : widgets.size() - 1;

      WidgetInfo info = widgets.remove(i);
      removeView(info.view);
      info.clear();
    } else {
      // When the buffer is not full, nothing is removed. A forward move just advances the index; a
      // backward move relies on the insert at 0 (or the decrement below) to shift it.
      centerWidgetIndex += nextView ? 1 : 0;
    }

    // Add a new WidgetInfo to the start or end of the Widgets array if there is room and if there
    // are new positions that we can add.
    if (delegatePositionToAdd != null &&
        delegateHasView(delegatePositionToAdd.first, delegatePositionToAdd.second)) {

      // Register the new widget offset to either the front or back of the widget buffer.
      int index = nextView ? widgets.size() : 0;
      // Instantiate a new widget with the view as the outer offset.
      WidgetInfo info = createAndAddWidgetInfo(
          delegatePositionToAdd.first, delegatePositionToAdd.second, index, !nextView, true, index - centerWidgetIndex);
      if (info.view instanceof DelayedContentWidget) {
        ((DelayedContentWidget) info.view).loadDelayedContents(null);
      }
    } else {
      // Account for any views we may have removed from the buffer but not added back.
      centerWidgetIndex += nextView ? 0 : -1;
    }

    // bring the center view front and report it to the delegate
    bringCenterWidgetToFront();
    delegate.didShowView(delegateCurrentGroup, delegateCurrentPosition);
    // From here on, centerWidgetIndex names the widget at delegateCurrentGroup and
    // delegateCurrentPosition.
    WidgetInfo widgetInfo = widgets.get(centerWidgetIndex);
    delegate.subpageDidChange(widgetInfo.pageNum, widgetInfo.pageCount, widgetInfo.isPageCountFinal);

    // Each offscreen widget is scrolled to the edge facing the center, so swiping back to it
    // starts next to the current view.
    for (int i = 0; i < widgets.size(); i++) {
      WidgetInfo info = widgets.get(i);
      if (centerWidgetIndex != i) {
        scrollToEdgeOnView(info.view, i < centerWidgetIndex);
      }
    }
  }

  private void onPageChanged(WidgetInfo changedWidgetInfo) {
    WidgetInfo currentWidget = getCurrentWidgetInfo();
    // Only the center widget's page changes are reported to the delegate.
    if (changedWidgetInfo == currentWidget) {
      this.delegate.subpageDidChange(changedWidgetInfo.pageNum, changedWidgetInfo.pageCount, changedWidgetInfo.isPageCountFinal);
    }
  }
}
