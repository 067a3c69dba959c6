/*
 * Hosts a vertical ListView inside a RotateLayout set to orientation 90, so the list runs
 * sideways. setAdapter wraps the caller's adapter so each row sits in its own RotateLayout at
 * orientation 270. Touches go either to the wrapped list as usual or, once an interceptor is set,
 * wholly to the interceptor. Scroll adjustment and edge glows are driven by drawing. computeScroll
 * keeps asking the ScrollAdjuster until it reports done. dispatchDraw paints the two EdgeEffects
 * turned onto the left and right sides once absorbLeftEdge or absorbRightEdge starts them.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.widget.magazines.RotateLayout;

/**
 * A ListView turned on its side. The wrapped list runs along this view's horizontal axis (its y is
 * this view's x, its top at the left), and each adapter row is turned back upright in a
 * RotateLayout. Header and footer views added to the wrapped list directly are not turned.
 */
public class HorizontalListView extends ViewGroup {

  /**
   * Called each time the view draws, to move the wrapped list. Returns true once no more
   * adjusting is needed; until then the view keeps redrawing.
   */
  public interface ScrollAdjuster {
    boolean adjustScroll();
  }

  /** Once set, gets every touch on the view instead of the wrapped list. */
  public interface TouchEventInterceptor {
    boolean onTouchEvent(MotionEvent event);
  }

  private final RotateLayout rotator;
  private final ListView listView;
  private final EdgeEffect leftEdge;
  private final EdgeEffect rightEdge;
  /**
   * Null by default, in which case computeScroll does nothing.
   */
  private ScrollAdjuster scrollAdjuster;
  private TouchEventInterceptor touchEventInterceptor;

  public HorizontalListView(Context context) {
    super(context);
    listView = new ListView(context);
    rotator = new RotateLayout(context, null);
    rotator.setOrientation(90);
    rotator.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(rotator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    leftEdge = new EdgeEffect(context);
    rightEdge = new EdgeEffect(context);
  }

  public ListView getWrappedListView() {
    return listView;
  }

  public void setAdapter(ListAdapter adapter) {
    // Passing null clears the list rather than wrapping null, which would fail on the first call
    // into the wrapper.
    listView.setAdapter(adapter == null ? null : new UprightRowAdapter(adapter));
  }

  public void setScrollAdjuster(ScrollAdjuster scrollAdjuster) {
    this.scrollAdjuster = scrollAdjuster;
  }

  public void setTouchEventInterceptor(TouchEventInterceptor touchEventInterceptor) {
    this.touchEventInterceptor = touchEventInterceptor;
  }

  /** Shows the left edge glow for the list hitting its start at the given velocity. */
  public void absorbLeftEdge(int velocity) {
    leftEdge.onAbsorb(velocity);
    // Asks for a frame so dispatchDraw paints the glow; dispatchDraw keeps asking while the glow
    // still animates.
    postInvalidateOnAnimation();
  }

  /** Shows the right edge glow for the list hitting its end at the given velocity. */
  public void absorbRightEdge(int velocity) {
    rightEdge.onAbsorb(velocity);
    postInvalidateOnAnimation();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Any interceptor takes each gesture from its first event, so the wrapped list gets no touches
    // while one is set.
    return touchEventInterceptor != null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without an interceptor this view consumes nothing itself; events only reach here when no
    // child took them.
    return touchEventInterceptor != null && touchEventInterceptor.onTouchEvent(event);
  }

  @Override
  public void computeScroll() {
    // computeScroll runs as part of drawing, so each posted frame calls the adjuster again; the
    // calls stop once adjustScroll returns true.
    if (scrollAdjuster != null && !scrollAdjuster.adjustScroll()) {
      postInvalidateOnAnimation();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    rotator.measure(widthMeasureSpec, heightMeasureSpec);
    // This view takes exactly the rotator's measured size.
    setMeasuredDimension(rotator.getMeasuredWidth(), rotator.getMeasuredHeight());
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The rotator fills this view, in local coordinates.
    rotator.layout(0, 0, right - left, bottom - top);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    boolean more = false;
    // The glows draw along the top of their own canvas, which is turned onto the side edges.
    if (!leftEdge.isFinished()) {
      int saveCount = canvas.save();
      // Rotating by 270 and then shifting by -height places the glow's top edge along this view's
      // left side, with its width running the view's height; the right glow's 90 and -width do the
      // same for the right side.
      canvas.rotate(270);
      canvas.translate(-height, 0);
      // Set on each draw, so the glow follows the current view size.
      leftEdge.setSize(height, width);
      more |= leftEdge.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
    if (!rightEdge.isFinished()) {
      int saveCount = canvas.save();
      canvas.rotate(90);
      canvas.translate(0, -width);
      rightEdge.setSize(height, width);
      more |= rightEdge.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
    // While either glow is still animating, another frame is requested.
    if (more) {
      postInvalidateOnAnimation();
    }
  }

  /** Wraps each row of the given adapter in a RotateLayout that turns it upright. */
  private static class UprightRowAdapter implements ListAdapter {
    private final ListAdapter adapter;

    UprightRowAdapter(ListAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // convertView comes back from the wrapped list as a row made here. Its single child is the
      // caller's old row, which is handed back to the caller's adapter for reuse.
      RotateLayout row = (RotateLayout) convertView;
      View oldRowView = row == null ? null : row.getChildAt(0);
      View rowView = adapter.getView(position, oldRowView, parent);
      if (row == null) {
        row = new RotateLayout(parent.getContext(), null);
        row.setOrientation(270);
      }
      // The row's content is replaced only when the caller's adapter returned a different view
      // from the one it was given, so normal reuse keeps the same child.
      if (rowView != oldRowView) {
        row.removeAllViews();
        row.addView(rowView);
      }
      return row;
    }

    /**
     * The remaining methods pass straight through, so counts, ids and view types match the
     * caller's adapter and recycling by view type pairs rows the same way.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
      return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      // Observers go to the caller's adapter, so its change notifications reach the wrapped list
      // directly.
      adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
      return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
      return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
      return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
      return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
      return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
      return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
      return adapter.isEmpty();
    }
  }
}
