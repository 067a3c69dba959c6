/*
 * Lays every child over its full size and moves itself by translationX, where 0 is closed and
 * getNavigationBarWidth is open. onInterceptTouchEvent records the down point and takes the
 * gesture once shouldStartDrag accepts a move. onTouchEvent then follows the finger and, on
 * release, picks open or closed from fling velocity or position. slideTo is the one place that
 * sets open and animates. Its end listener clears slideAnimator and reports opened or closed only
 * for a slide that was not cancelled. setPanelTranslationX reports every move to the listener.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A panel that slides to the right to uncover the navigation area behind it (the views under it
 * in its parent). Its children fill it, as in a FrameLayout. The user drags it open when the
 * hosting activity, a {@link HasSlidingPanelView}, allows, and drags or taps it closed.
 */
public class SlidingPanelLayout extends ViewGroup {

  public interface OnSlidingPanelStateChange {
    /** The panel moved, by a drag or while sliding open or closed. */
    void onPanelScrolled();

    void onPanelOpened();

    void onPanelClosed();
  }

  /** Implemented by the activity that hosts the panel. */
  public interface HasSlidingPanelView {
    /** Whether a rightward drag opens the panel, instead of going to the views inside it. */
    boolean shouldForceSlidePanel();
  }

  private static final int SLIDE_DURATION_MS = 250;
  /** The part of the open panel that stays in view, in dips. */
  private static final int OPEN_PANEL_VISIBLE_DIPS = 64;
  /**
   * Caps, in dips, how wide the uncovered navigation area grows on wide screens.
   */
  private static final int MAX_NAVIGATION_BAR_DIPS = 400;
  /** A release faster than this, in dips per second, opens or closes the panel wherever it is. */
  private static final int MIN_FLING_VELOCITY_DIPS = 400;

  /**
   * How far in pixels a finger must travel before a move counts as a drag.
   */
  private final int touchSlop;
  private final float density;
  private OnSlidingPanelStateChange onStateChange;
  private boolean open;
  /**
   * Set once a move qualifies as a drag, and cleared on release or on the next down.
   */
  private boolean dragging;
  private float downX;
  private float downY;
  /**
   * The translation at the down event, so a drag adds the finger's travel to where the panel was,
   * even mid-slide.
   */
  private float downTranslationX;
  /**
   * Obtained on the first event onTouchEvent sees, and recycled on up or cancel.
   */
  private VelocityTracker velocityTracker;
  /**
   * The running slide, or null; onLayout leaves the translation alone while a slide is running.
   */
  private ValueAnimator slideAnimator;

  public SlidingPanelLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    density = getResources().getDisplayMetrics().density;
  }

  public void setOnSlidingPanelStateChange(OnSlidingPanelStateChange onStateChange) {
    this.onStateChange = onStateChange;
  }

  /** True once open() is called or a drag is released open, until the panel is closed. */
  public boolean isOpen() {
    return open;
  }

  public void open() {
    slideTo(true);
  }

  public void close() {
    slideTo(false);
  }

  /** The width of the navigation area that the open panel uncovers. */
  public int getNavigationBarWidth() {
    // Example at density 2: width 1000 px gives 1000 - 128 = 872, capped at 800; width 100 px
    // gives -28, raised to 0.
    return Math.max(0, Math.min(getWidth() - (int) (OPEN_PANEL_VISIBLE_DIPS * density),
        (int) (MAX_NAVIGATION_BAR_DIPS * density)));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Children always get exactly this view's size, whatever they ask for.
    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);
    int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(childWidthSpec, childHeightSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
    // The navigation width follows this view's width.
    if (open && slideAnimator == null && !dragging) {
      // Goes straight to setTranslationX, so a resize fires no scroll callback.
      setTranslationX(getNavigationBarWidth());
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Raw screen coordinates are used because the panel's own translation shifts its local
        // event coordinates while it moves.
        downX = event.getRawX();
        downY = event.getRawY();
        downTranslationX = getTranslationX();
        dragging = false;
        // The part of the open panel left in view only serves to close it.
        return open;
      case MotionEvent.ACTION_MOVE:
        // Returning true takes the rest of the gesture from the children, so the move they were
        // getting becomes the drag.
        dragging = shouldStartDrag(event);
        return dragging;
      default:
        return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    // The panel moves under the finger, so velocity is tracked in screen coordinates.
    MotionEvent screenEvent = MotionEvent.obtain(event);
    screenEvent.setLocation(event.getRawX(), event.getRawY());
    velocityTracker.addMovement(screenEvent);
    screenEvent.recycle();

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Reached on down only when the down was intercepted (panel open) or no child took it;
        // returning false gives up the rest of the gesture.
        return open || shouldForceSlide();
      case MotionEvent.ACTION_MOVE:
        if (!dragging) {
          dragging = shouldStartDrag(event);
        }
        if (dragging) {
          // Grabbing the panel mid-slide stops the animation so the finger takes over from the
          // current position; the cancelled slide reports nothing.
          if (slideAnimator != null) {
            slideAnimator.cancel();
          }
          float translationX = downTranslationX + event.getRawX() - downX;
          // Clamped to [0, navigation width]. Example: down at 300 px with the panel at 0, finger
          // now at 1200, width 800: 900 clamps to 800.
          setPanelTranslationX(Math.max(0, Math.min(getNavigationBarWidth(), translationX)));
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          // 1000 gives pixels per second, the unit of the density-scaled fling threshold.
          velocityTracker.computeCurrentVelocity(1000);
          float velocity = velocityTracker.getXVelocity();
          // Example at density 2 (threshold 800 px/s): a release at -1200 px/s closes even a
          // mostly open panel, while a release at 500 px/s opens only past half, e.g. 450 of 800.
          slideTo(Math.abs(velocity) > MIN_FLING_VELOCITY_DIPS * density
              ? velocity > 0 : getTranslationX() > getNavigationBarWidth() / 2);
        } else if (open && event.getActionMasked() == MotionEvent.ACTION_UP) {
          // A tap on the open panel closes it; a cancel without a drag changes nothing.
          close();
        }
        dragging = false;
        // Recycled after every gesture, so the next gesture starts with a fresh tracker.
        velocityTracker.recycle();
        velocityTracker = null;
        return true;
      default:
        return true;
    }
  }

  private boolean shouldForceSlide() {
    // The host is found through the view's context, so forced sliding applies only when that
    // context itself implements HasSlidingPanelView.
    return getContext() instanceof HasSlidingPanelView
        && ((HasSlidingPanelView) getContext()).shouldForceSlidePanel();
  }

  /** A mostly horizontal move past the touch slop: any when open, rightward when closed. */
  private boolean shouldStartDrag(MotionEvent event) {
    float dx = event.getRawX() - downX;
    float dy = event.getRawY() - downY;
    // Example with a 16 px slop: a move of (30, 10) on a closed panel starts a drag only if it is
    // rightward and sliding is forced; (30, 40) never does, since it is more vertical.
    return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
        && (open || (dx > 0 && shouldForceSlide()));
  }

  private void setPanelTranslationX(float translationX) {
    setTranslationX(translationX);
    if (onStateChange != null) {
      onStateChange.onPanelScrolled();
    }
  }

  /** Slides the panel open or closed, and reports the new state once it gets there. */
  private void slideTo(final boolean open) {
    // open changes at once, before the slide ends, so isOpen and the touch handling already act on
    // the target state during the animation.
    this.open = open;
    if (slideAnimator != null) {
      // Cancelling runs the old slide's end listener now, which clears slideAnimator and, since
      // that slide was cancelled, reports nothing.
      slideAnimator.cancel();
    }
    final ValueAnimator animator =
        ValueAnimator.ofFloat(getTranslationX(), open ? getNavigationBarWidth() : 0);
    animator.setDuration(SLIDE_DURATION_MS);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setPanelTranslationX((Float) animation.getAnimatedValue());
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The identity check keeps an older animator that is finishing from clearing a newer
        // slide's reference.
        if (slideAnimator == animator) {
          slideAnimator = null;
        }
        if (!cancelled && onStateChange != null) {
          // Here open is this slide's captured target, not the field.
          if (open) {
            onStateChange.onPanelOpened();
          } else {
            onStateChange.onPanelClosed();
          }
        }
      }
    });
    slideAnimator = animator;
    animator.start();
  }
}
