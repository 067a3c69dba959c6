/*
 * Turns touches on a part into events sent through the context's event dispatcher: down, single
 * tap up and confirmed tap, plus the grid cell of the touch when both tick counts are positive. A
 * virtual touch point follows the finger on moves and, after an allowed fling, is animated by a
 * Scroller through computeScroll; each cell boundary it crosses is dispatched as a one-step move
 * event, capped per update. Positions map to cells either wrapping around or clamped to the edges.
 * Layout and transform changes also send enter and exit screen events once the part is almost
 * fully visible or almost hidden.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.Scroller;

import com.google.apps.dots.android.app.util.DotsMathUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;

/**
 * A part view that reports touches, taps and flings as events. It keeps track of a virtual touch
 * position and can report it as ticks in x and y.
 */
public class ButtonPartView extends FramePartView {
  // Caps the number of move events dispatched per frame.
  private static int MAX_FLING_TICKS_PER_FRAME = 5;

  private final NativeBodyContext nbContext;
  private final String partId;
  private final int numTicksHorizontal;
  private final int numTicksVertical;
  private final boolean allowFling;
  private final boolean wrapAround;
  /**
   * View-pixel position that cell changes are measured from; unbounded during a fling.
   */
  private float virtualTouchX;
  private float virtualTouchY;
  private final Scroller scroller;
  private GestureDetector gestureDetector;
  /**
   * Enter and exit events alternate, starting with enter.
   */
  private boolean hasEnteredScreen;

  public ButtonPartView(Context context, final NativeBodyContext nbContext, final String partId,
      final int numTicksHorizontal, final int numTicksVertical, final boolean allowFling,
      final boolean wrapAround) {
    super(context);

    this.nbContext = nbContext;
    // An empty id becomes null, which disables screen events and the parent intercept request; the
    // gesture listener uses the constructor argument as given.
    this.partId = Strings.emptyToNull(partId);
    this.numTicksHorizontal = numTicksHorizontal;
    this.numTicksVertical = numTicksVertical;
    this.allowFling = allowFling;
    this.wrapAround = wrapAround;
    this.scroller = new Scroller(context);

    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_DOWN.forPart(partId));
        if (numTicksHorizontal > 0 && numTicksVertical > 0) {
          nbContext.getEventDispatcher().dispatch(
              EventCode.INPUT_TOUCH_ON_DOWN_POINT.forPart(partId, computeTouchX(ev.getX()),
                  computeTouchY(ev.getY())));
        }
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_UP.forPart(partId));
        if (numTicksHorizontal > 0 && numTicksVertical > 0) {
          nbContext.getEventDispatcher().dispatch(
              EventCode.INPUT_TOUCH_ON_UP_POINT.forPart(partId, computeTouchX(ev.getX()),
                  computeTouchY(ev.getY())));
        }
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_TAP.forPart(partId));
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (allowFling) {
          // The fling starts at the virtual point with unbounded limits; wrapping or clamping
          // happens only when mapping to cells. invalidate leads to computeScroll driving the
          // animation.
          scroller.fling((int) virtualTouchX, (int) virtualTouchY, (int) velocityX,
              (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
              Integer.MAX_VALUE);
          invalidate();
        }
        return true;
      }
    });
  }

  private int computeTouchX(float x) {
    return scaleTouchPoint(x, getWidth(), numTicksHorizontal);
  }

  private int computeTouchY(float y) {
    return scaleTouchPoint(y, getHeight(), numTicksVertical);
  }

  /**
   * Example: width 300 and 3 ticks; x 250 gives floor(2.5) = 2. x -50 gives -1, which wraps to 2
   * or clamps to 0; x 300 gives 3, which wraps to 0 or clamps to 2.
   */
  private int scaleTouchPoint(float x, int range, int ticks) {
    final int position;
    if (ticks > 0 && range > 0) {
      final int rawPosition = (int) Math.floor(ticks * x / range);
      position = wrapAround ? IntMath.mod(rawPosition, ticks)
          : DotsMathUtil.clamp(rawPosition, 0, ticks - 1);
    } else {
      position = 0;
    }
    return position;
  }

  private void adjustVirtualTouchTo(float virtualTouchNewX, float virtualTouchNewY) {
    // Cells before and after the update are compared and the gap walked one step at a time.
    int iOld = computeTouchX(virtualTouchX);
    int jOld = computeTouchY(virtualTouchY);
    virtualTouchX = virtualTouchNewX;
    virtualTouchY = virtualTouchNewY;
    int iNew = computeTouchX(virtualTouchX);
    int jNew = computeTouchY(virtualTouchY);
    int numTicks = 0;

    // Horizontal steps go first and share the cap with vertical ones: a jump of 4 columns and 3
    // rows sends 4 horizontal and 1 vertical; the rest are not carried over, since the virtual
    // point has already moved.
    int di = Integer.signum(iNew - iOld);
    for (int i = iOld; i != iNew && numTicks < MAX_FLING_TICKS_PER_FRAME; i += di, numTicks++) {
      nbContext.getEventDispatcher().dispatch(
          EventCode.INPUT_TOUCH_ON_MOVE.forPart(partId, di, 0));
    }
    int dj = Integer.signum(jNew - jOld);
    for (int j = jOld; j != jNew && numTicks < MAX_FLING_TICKS_PER_FRAME; j += dj, numTicks++) {
      nbContext.getEventDispatcher().dispatch(
          EventCode.INPUT_TOUCH_ON_MOVE.forPart(partId, 0, dj));
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = true;
    // Keeps the parent from intercepting drags on parts that have an id and more than one tick on
    // some axis.
    if (partId != null && (numTicksHorizontal > 1 || numTicksVertical > 1)) {
      ViewParent parent = getParent();
      if (parent != null) {
        parent.requestDisallowInterceptTouchEvent(true);
      }
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A new touch stops any fling and resets the virtual point to the finger without sending
        // move events.
        scroller.abortAnimation();
        virtualTouchX = ev.getX();
        virtualTouchY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        adjustVirtualTouchTo(ev.getX(), ev.getY());
        break;
    }
    // gestureDetector is set in the constructor and never cleared, so every event is consumed and
    // the result is true.
    if (gestureDetector != null) {
      gestureDetector.onTouchEvent(ev);
    } else {
      result = super.onTouchEvent(ev);
    }
    return result;
  }

  @Override
  public void computeScroll() {
    // Each frame advances the virtual point; invalidate requests another frame until the scroller
    // finishes.
    if (scroller.computeScrollOffset()) {
      adjustVirtualTouchTo(scroller.getCurrX(), scroller.getCurrY());
      invalidate();
    }
  }

  private void maybeTriggerOnScreen() {
    if (partId != null) {
      final float fractionOnScreen = nativeWidgetHelper.getFractionOnScreen();
      // The 1% and 99% thresholds leave a band in between where the last state holds, so small
      // scrolls don't repeat events.
      if (hasEnteredScreen && fractionOnScreen < 0.01f) {
        hasEnteredScreen = false;
        nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_EXIT_SCREEN.forPart(partId));
      } else if (!hasEnteredScreen && fractionOnScreen > 0.99f) {
        hasEnteredScreen = true;
        nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_ENTER_SCREEN.forPart(partId));
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Layout can change how much of the part is on screen.
    maybeTriggerOnScreen();
  }

  @Override
  public void onTransformChanged() {
    super.onTransformChanged();
    maybeTriggerOnScreen();
  }
}
