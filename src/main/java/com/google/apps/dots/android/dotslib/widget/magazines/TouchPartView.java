/*
 * Turns raw touches on a native body part into part-scoped input events sent through the body's
 * event dispatcher. onTouchEvent handles down, move, up and cancel itself, tracking a virtual
 * touch point and firing swipes. It then passes every event to a GestureDetector, which reports
 * taps, double taps and flings. A fling drives the Scroller, and computeScroll feeds its positions
 * back into the same virtual point. Moves are reported as unit steps between tick cells, which
 * come from dividing the view's width and height into the configured tick counts.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;

/**
 * Provides touch and drag support for native body parts. Events are only dispatched when a
 * non-empty {@link #partId} is set. A number of gestures are recognized and dispatched:
 * 
 * - Touch down (with a tick point when ticks are configured)
 * 
 * - Touch up and cancel
 * 
 * - Tap (with a tick point when ticks are configured)
 * 
 * - Confirmed single tap
 * 
 * - Double tap
 * 
 * - Move, in ticks of the horizontal and vertical input space
 * 
 * - Swipe left/right/up/down
 * 
 * - Fling, continuing the moves
 */
public class TouchPartView extends ActivatorPartView {
  /**
   * Cap on unit move events per adjustVirtualTouchTo call, shared by both axes; ticks beyond it
   * are not carried over to later calls.
   */
  private static final int MAX_FLING_TICKS_PER_FRAME = 5;

  private final String partId;
  private final int numTicksHorizontal, numTicksVertical;
  private final boolean wrapAround;
  private final Scroller scroller;
  private final int swipeDistanceThreshold;

  private GestureDetector gestureDetector;

  /**
   * Virtual touch point in view pixels; it follows the finger and then the fling, and may leave
   * the view bounds, which scaleTouchPoint wraps or clamps.
   */
  private float virtualTouchX, virtualTouchY;
  private float virtualTouchXStart, virtualTouchYStart;
  /**
   * Limits swipes to one per gesture; reset on each ACTION_DOWN.
   */
  private boolean hasFiredSwipe;

  public TouchPartView(Context context, NativeBodyContext nbContext, String partId,
      final int numTicksHorizontal, final int numTicksVertical, final boolean allowFling,
      boolean wrapAround) {
    super(context, nbContext, partId, false, false);
    this.partId = Strings.emptyToNull(partId);
    this.numTicksHorizontal = numTicksHorizontal;
    this.numTicksVertical = numTicksVertical;
    this.wrapAround = wrapAround;
    scroller = new Scroller(context);
    // Minimum travel, in pixels, along the dominant axis before maybeFireSwipe reports a swipe.
    swipeDistanceThreshold =
        context.getResources().getDimensionPixelSize(R.dimen.magazines_native_body_swipe_distance);
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_DOWN.forPart(partId));
        // A tick point is only sent when both axes have ticks.
        if (numTicksHorizontal > 0 && numTicksVertical > 0) {
          nbContext.getEventDispatcher().dispatch(
              EventCode.INPUT_TOUCH_ON_DOWN_POINT.forPart(partId, computeTouchX(ev.getX()),
                  computeTouchY(ev.getY())));
        }
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_TAP.forPart(partId));
        // A tap also reports the tick cell where the finger lifted.
        if (numTicksHorizontal > 0 && numTicksVertical > 0) {
          nbContext.getEventDispatcher().dispatch(
              EventCode.INPUT_TOUCH_ON_UP_POINT.forPart(partId, computeTouchX(ev.getX()),
                  computeTouchY(ev.getY())));
        }
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent ev) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_SINGLE_TAP.forPart(partId));
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_DOUBLE_TAP.forPart(partId));
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (allowFling) {
          // Starts from the virtual point left by the last move, with no bounds, so computeScroll
          // keeps moving it freely until the fling decays.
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
   * Maps a coordinate to a tick cell as floor(ticks * x / range); for example, ticks 3, width 300
   * and x 250 give floor(2.5) = 2. A value of x -50 gives -1, which wraps to 2 or clamps to 0.
   * Non-positive ticks or range yield 0.
   */
  private int scaleTouchPoint(float x, int range, int ticks) {
    if (ticks <= 0 || range <= 0) return 0;
    int tick = (int) Math.floor(((float) ticks * x) / range);
    return wrapAround ? IntMath.mod(tick, ticks) : DotsMathUtil.clamp(tick, 0, ticks - 1);
  }

  /**
   * Moves the virtual point and emits one unit move event per tick cell crossed, horizontal first
   * and then vertical, in the direction of the index difference. For example, going from cell 1 to
   * cell 4 gives three (+1, 0) events.
   */
  private void adjustVirtualTouchTo(float x, float y) {
    int iOld = computeTouchX(virtualTouchX);
    int jOld = computeTouchY(virtualTouchY);
    virtualTouchX = x;
    virtualTouchY = y;
    int iNew = computeTouchX(virtualTouchX);
    int jNew = computeTouchY(virtualTouchY);
    int dispatchCount = 0;
    for (int di = Integer.signum(iNew - iOld), i = iOld; i != iNew
        && dispatchCount < MAX_FLING_TICKS_PER_FRAME; dispatchCount++, i += di) {
      nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_MOVE.forPart(partId, di, 0));
    }
    for (int dj = Integer.signum(jNew - jOld), j = jOld; j != jNew
        && dispatchCount < MAX_FLING_TICKS_PER_FRAME; dispatchCount++, j += dj) {
      nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_MOVE.forPart(partId, 0, dj));
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean handled;
    // Without a part id, touch falls back to the superclass behavior and no events are sent.
    if (partId == null) {
      handled = super.onTouchEvent(ev);
    } else {
      handled = true;
      // When either axis has more than one tick, drags carry meaning, so the parent is kept from
      // stealing the gesture, for example by scrolling.
      if (numTicksHorizontal > 1 || numTicksVertical > 1) {
        ViewParent parent = getParent();
        if (parent != null) {
          parent.requestDisallowInterceptTouchEvent(true);
        }
      }

      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // A new touch stops any running fling and re-anchors the virtual point and the swipe
          // origin at the finger.
          scroller.abortAnimation();
          virtualTouchX = ev.getX();
          virtualTouchY = ev.getY();
          virtualTouchXStart = virtualTouchX;
          virtualTouchYStart = virtualTouchY;
          hasFiredSwipe = false;
          break;
        case MotionEvent.ACTION_MOVE:
          adjustVirtualTouchTo(ev.getX(), ev.getY());
          maybeFireSwipe(ev.getX(), ev.getY());
          break;
        case MotionEvent.ACTION_UP:
          nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_UP.forPart(partId));
          break;
        case MotionEvent.ACTION_CANCEL:
          nbContext.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_CANCEL.forPart(partId));
          break;
        default:
          break;
      }

      // The detector runs after the switch, so on a touch down the superclass does not see the
      // event, ON_DOWN follows the state reset, and on a lift ON_UP precedes any tap or fling
      // callback.
      gestureDetector.onTouchEvent(ev);
    }
    return handled;
  }

  /**
   * Picks the dominant axis, with ties going horizontal, and fires once its distance strictly
   * exceeds the threshold. For example, with a threshold of 50, moving from (100,100) to (160,130)
   * gives dx 60 and dy 30, which fires a right swipe.
   */
  private void maybeFireSwipe(float x, float y) {
    if (!hasFiredSwipe) {
      int distanceX = (int) Math.abs(virtualTouchXStart - x), distanceY =
          (int) Math.abs(virtualTouchYStart - y);
      if (distanceX >= distanceY) {
        if (distanceX > swipeDistanceThreshold) {
          hasFiredSwipe = true;
          if (x > virtualTouchXStart) {
            nbContext.getEventDispatcher()
                .dispatch(EventCode.INPUT_TOUCH_ON_SWIPE_RIGHT.forPart(partId));
          } else {
            nbContext.getEventDispatcher()
                .dispatch(EventCode.INPUT_TOUCH_ON_SWIPE_LEFT.forPart(partId));
          }
        }
      } else {
        if (distanceY > swipeDistanceThreshold) {
          hasFiredSwipe = true;
          if (y > virtualTouchYStart) {
            nbContext.getEventDispatcher()
                .dispatch(EventCode.INPUT_TOUCH_ON_SWIPE_DOWN.forPart(partId));
          } else {
            nbContext.getEventDispatcher()
                .dispatch(EventCode.INPUT_TOUCH_ON_SWIPE_UP.forPart(partId));
          }
        }
      }
    }
  }

  @Override
  public void computeScroll() {
    // While the fling runs, each frame's scroller position becomes move events, and invalidate
    // requests the next frame.
    if (scroller.computeScrollOffset()) {
      adjustVirtualTouchTo(scroller.getCurrX(), scroller.getCurrY());
      invalidate();
    }
  }
}
