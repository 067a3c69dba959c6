package android.support.v4.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.apps.dots.android.dotslib.activity.ArticlePreviewWidget;

/**
 * ViewPager subclass that provides access to views that are currently within
 * the pre/[current]/post indexes, in that order. This is done without having
 * to expose access to any internal ViewPager methods.
 */
public class DotsViewPager extends ViewPager {
  private boolean ignoreChildHorizontalScrolling;
  private ViewPager.OnPageChangeListener onPageChangeListener;
  private boolean firstPageSelectedSent;

  public DotsViewPager(Context context) {
    super(context);
  }

  public DotsViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Normally {@link ViewPager} allows scrolling if the child view can be scrolled
   * horizontally in the same direction we are trying to scroll. Call this method
   * to prevent that from happening.
   */
  public void ignoreChildHorizontalScrolling() {
    ignoreChildHorizontalScrolling = true;
  }

  /**
   * Always returns three slots: previous, current and next. A slot stays null when no such child
   * exists, such as slot 0 on the first page.
   */
  public View[] getPageViews() {
    View[] result = new View[3];
    int childCount = getChildCount();
    int currentPage = getCurrentItem();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      ItemInfo childInfo = infoForChild(child);
      if (childInfo != null) {
        // Position relative to the current page, shifted by one. With current item 5, children at
        // 4, 5 and 6 land in slots 0, 1 and 2; any other child is dropped.
        int childPageNumber = childInfo.position - currentPage + 1;
        if (childPageNumber >= 0 && childPageNumber < result.length) {
          result[childPageNumber] = child;
        }
      }
    }
    return result;
  }

  @SuppressLint("NewApi")
  @Override
  protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    // Returning false lets the pager take every horizontal drag, even over a child that could
    // scroll.
    if (ignoreChildHorizontalScrolling) return false;
    // Before Ice Cream Sandwich, the widget is asked directly. A drag with positive dx asks
    // whether its content can scroll the other way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && v instanceof ArticlePreviewWidget) {
      return ((ArticlePreviewWidget) v).canScrollHorizontally(-dx);
    }
    return super.canScroll(v, checkV, dx, x, y);
  }

  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
    // Kept so onLayout can report the first page itself.
    this.onPageChangeListener = onPageChangeListener;
    super.setOnPageChangeListener(onPageChangeListener);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The report fires only if the pager is still on page 0 and the adapter has items by the first
    // such layout.
    if (!firstPageSelectedSent && getCurrentItem() == 0 && getAdapter() != null && getAdapter().getCount() > 0) {
      // Report the first page as selected once, after the first layout with content.
      firstPageSelectedSent = true;
      if (onPageChangeListener != null) {
        onPageChangeListener.onPageSelected(0);
      }
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Masking drops the pointer index bits, so multi-pointer events compare against the plain
    // action codes.
    int action = ev.getAction() & MotionEvent.ACTION_MASK;
    // Stop any fake drag once the gesture ends or is cancelled.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      if (isFakeDragging()) {
        endFakeDrag();
      }
    }
    return super.onInterceptTouchEvent(ev);
  }
}
