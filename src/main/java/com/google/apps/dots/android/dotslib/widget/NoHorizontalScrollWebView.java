/*
 * A WebView that records whether the latest horizontal drag reached the left or right edge of its
 * content, so a caller can read the flag once through getLastOverScroll, which clears it. Below
 * API 9 the flag is computed from the scroll offsets on each move that the WebView did not
 * consume; otherwise onOverScrolled sets it from clampedX. canScrollHorizontally supplies its own
 * edge test below API 14.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NoHorizontalScrollWebView extends WebView {
  private float lastTouchX;
  private boolean lastOverScroll;

  public NoHorizontalScrollWebView(Context context) {
    super(context);
  }

  public NoHorizontalScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoHorizontalScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = super.onTouchEvent(ev);
    if (Build.VERSION.SDK_INT < 9) {
      float x = ev.getX();
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          break;
        case MotionEvent.ACTION_MOVE:
          // Positive when the finger moves left, which asks for content further to the right.
          float dx = lastTouchX - x;
          // Only moves the WebView did not consume are checked against the edges.
          if (!result) {
            int scrollExtent = computeHorizontalScrollExtent();
            int scrollOffset = computeHorizontalScrollOffset();
            int scrollRange = computeHorizontalScrollRange();
            // Edge tests allow 1 px of slack. For example, with extent 480, range 1000 and offset
            // 519, dragging with dx > 0 gives 999 >= 999, so the right edge is reached.
            if ((dx < 0 && scrollOffset <= 1) || (dx > 0 && scrollOffset + scrollExtent >= scrollRange - 1)) {
              lastOverScroll = true;
            } else {
              lastOverScroll = false;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        default:
          break;
      }
      // Updated on every action, so the next move's dx is measured from the previous event.
      lastTouchX = x;
    }
    return result;
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    // clampedX is true when the scroll hit a horizontal bound; scrollTo then applies the position
    // directly.
    lastOverScroll = clampedX;
    scrollTo(scrollX, scrollY);
  }

  public boolean getLastOverScroll() {
    boolean tempOverScroll = lastOverScroll;
    // Read-and-clear, so each overscroll is reported at most once.
    lastOverScroll = false;
    return tempOverScroll;
  }

  @Override
  @SuppressLint("NewApi")
  public boolean canScrollHorizontally(int direction) {
    if (Build.VERSION.SDK_INT >= 14) {
      return super.canScrollHorizontally(direction);
    } else {
      int offset = computeHorizontalScrollOffset();
      // Scrollable distance; zero means the content fits and neither direction can scroll.
      int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
      if (range == 0) {
        return false;
      }
      if (direction < 0) {
        return offset > 0;
      } else {
        // Uses the same 1 px slack: with range 520, an offset of 519 already reports that it
        // cannot scroll right.
        return offset < range - 1;
      }
    }
  }
}
