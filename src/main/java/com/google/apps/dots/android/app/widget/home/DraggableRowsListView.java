/*
 * Provides a vertical LinearLayout whose draggable rows can be reordered by pressing their drag
 * handle. On touch down the handle under the finger selects a row, and a bitmap snapshot of that
 * row floats in its own WindowManager window while the parent stops intercepting touches. Each
 * move repositions the snapshot and scrolls near the screen edges. It also moves the real row, now
 * invisible, ahead of the first other row whose top is below the finger. Release, cancel or an
 * outside touch removes the snapshot and calls the row's onDrop, which marks the list modified and
 * shows the row again. getData reports draggable rows in their current order; fixed rows never
 * move and are not reported.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.widget.DotsImageView;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items that can be re-ordered by dragging them with their drag handle.
 */
public class DraggableRowsListView<T> extends LinearLayout {

  /**
   * The floating snapshot window, non-null from startDragging until removeDraggingView. It is
   * removed on detach and in removeAllViews so the window does not outlive this view.
   */
  private ImageView draggingView = null;
  /**
   * Holds only draggable rows; fixed rows are child views but are not in this list. setNewPos
   * counts a row's child view index from the first draggable row's, past any fixed rows before it.
   */
  private List<DraggableRow<T>> rows = Lists.newArrayList();
  /**
   * The row being dragged, or null when no drag is active; onTouchEvent handles moves and drops
   * only while it is set.
   */
  private DraggableRow<T> currentDraggedRow;
  /**
   * Subtracted from the raw touch y so the finger sits at the snapshot's vertical middle.
   */
  private int halfCurrentRowSize;
  private WindowManager windowManager;
  private WindowManager.LayoutParams windowParams;
  /**
   * Extra touch area around each drag handle. A Y value of -1 has a special meaning in getRowAt:
   * the full row height is used.
   */
  private int dragHandleTouchablePaddingExcessX;
  private int dragHandleTouchablePaddingExcessY;
  /**
   * Measured once from the first dragged row and then kept. It is both the edge distance that
   * triggers auto-scroll and the basis of the scroll step.
   */
  private int dragRowHeight;
  private AndroidUtil util;
  private ScrollView scrollView;
  /**
   * Set by onDrop and by removeFromContainer; reset only through clearModified.
   */
  private boolean modified = false;

  public DraggableRowsListView(Context context, ScrollView scrollView) {
    super(context);
    init(context, scrollView);
  }

  public DraggableRowsListView(Context context, AttributeSet attrs, ScrollView scrollView) {
    super(context, attrs);
    init(context, scrollView);
  }

  private void init(Context context, ScrollView scrollView) {
    setOrientation(LinearLayout.VERTICAL);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    util = DotsDepend.getInstance(AndroidUtil.class);
    this.scrollView = scrollView;
  }

  /**
   * Sets the extra horizontal and vertical touchable padding around the drag handle. 
   */
  public void setDragHandleTouchablePadding(int excessX, int excessY) {
    dragHandleTouchablePaddingExcessX = excessX;
    dragHandleTouchablePaddingExcessY = excessY;
  }

  /**
   * The order of these calls sets the initial order and the order of getData.
   */
  public void addDraggableRow(DraggableRow<T> row) {
    rows.add(row);
    addView(row);
    row.setContainer(this);
  }
  
  /**
   * Fixed rows are children but are not in rows, so they are never hit-tested, moved or returned
   * by getData.
   */
  public void addFixedRow(DraggableRow<T> row) {
    addView(row);
    row.setContainer(this);
    row.disableDragging();
  }

  /**
   * Clears currentDraggedRow when it is this row, so later touch events stop acting on a detached
   * row.
   */
  public void removeDraggableRow(DraggableRow<T> row) {
    rows.remove(row);
    removeView(row);
    row.setContainer(null);
    if (row == currentDraggedRow) {
      currentDraggedRow = null;
    }
  }

  private void removeDraggingView() {
    if (draggingView != null) {
      windowManager.removeView(draggingView);
      draggingView = null;
    }
  }

  @Override 
  public void removeAllViews() {
    // Also ends any drag and removes the floating snapshot, not only the child views.
    rows.clear();
    currentDraggedRow = null;
    removeDraggingView();
    super.removeAllViews();
  }

  @Override
  public void onDetachedFromWindow() {
    removeDraggingView();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int x = (int) e.getRawX();
    int y = (int) e.getRawY();
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Uses raw screen coordinates because hit testing uses global rectangles and the snapshot
        // window is placed in screen space.
        currentDraggedRow = getRowAt(x, y);
        if (currentDraggedRow != null) {
          currentDraggedRow.setBackgroundResource(R.drawable.manage_library_activated_light);
          // Disable touch interception of the ScrollView while we are dragging.
          getParent().requestDisallowInterceptTouchEvent(true);
          // Starts the snapshot at the finger minus halfCurrentRowSize.
          startDragging(y - halfCurrentRowSize);
          return true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (currentDraggedRow != null) {
          updateDragging(y - halfCurrentRowSize);
          return true;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
        if (currentDraggedRow != null) {
          drop(y);
          currentDraggedRow = null;
          // Lets the ScrollView intercept touches again after the drop.
          getParent().requestDisallowInterceptTouchEvent(false);
          return true;
        }
        break;
    }
    // Returns false when no handle was hit, so the touch is not consumed here.
    return false;
  }

  private DraggableRow<T> getRowAt(int x, int y) {
    for (DraggableRow<T> row : rows) {
      // Returns null at the first row without a handle, so no row after it can be picked.
      if (row.getDragHandle() == null) {
        return null;
      }
      Rect globalVisibleRect = new Rect();
      boolean globalVisibleRectExists = row.getDragHandle().getGlobalVisibleRect(
          globalVisibleRect);
      if (!globalVisibleRectExists) {
        continue;
      }
      // A negative inset grows the rectangle. With excess 10 and 20, a 40x40 handle becomes 60x80.
      globalVisibleRect.inset(-dragHandleTouchablePaddingExcessX, -dragHandleTouchablePaddingExcessY);
      // Allocate the full vertical extent of the row, which even includes padding.
      if (dragHandleTouchablePaddingExcessY == -1) {
        Rect rowFullVisibleRect = new Rect();
        row.getGlobalVisibleRect(rowFullVisibleRect);
        globalVisibleRect.top = rowFullVisibleRect.top;
        globalVisibleRect.bottom = rowFullVisibleRect.bottom;
      }
      if (globalVisibleRect.contains(x, y)) {
        return row;
      }
    }
    return null;
  }

  private void startDragging(int y) {
    currentDraggedRow.onDrag();
    // Snapshot is built from the row's drawing cache, which DraggableRow constructors enable.
    Bitmap bitmap = Bitmap.createBitmap(currentDraggedRow.getDrawingCache());

    halfCurrentRowSize = bitmap.getHeight() / 2;

    windowParams = new WindowManager.LayoutParams();
    // Top-right gravity with x 0 pins the snapshot to the right screen edge; y is measured from
    // the top.
    windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
    windowParams.x = 0;
    windowParams.y = y;
    windowParams.height = LayoutParams.WRAP_CONTENT;
    windowParams.width = LayoutParams.WRAP_CONTENT;
    // The window is not touchable or focusable, so touch events keep reaching this view. The
    // layout flags let it be placed anywhere on screen.
    windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    windowParams.format = PixelFormat.TRANSLUCENT;
    windowParams.windowAnimations = 0;

    Context context = getContext();
    // Removes any leftover snapshot so only one floating window exists.
    removeDraggingView();
    draggingView = new DotsImageView(context);

    int myHoloLightLightBlue = getContext().getResources().getColor(R.color.dragged_row_background);
    draggingView.setBackgroundColor(myHoloLightLightBlue);
    draggingView.setImageBitmap(bitmap);
    // Add extra (side) padding to the dragging view.
    draggingView.setPadding(draggingView.getPaddingLeft(), draggingView.getPaddingTop(),
        draggingView.getPaddingRight() + 14, draggingView.getPaddingBottom());
    windowManager.addView(draggingView, windowParams);
  }

  private void updateDragging(int y) {
    if (currentDraggedRow != null) {
      if (dragRowHeight == 0) {
        dragRowHeight = currentDraggedRow.getHeight();
      }
      // Scroll up if too high. 
      if (y < dragRowHeight) {
        // Steps by a fifth of the row height: for a 100 px row, each move event scrolls 20 px
        // while y is within 100 px of the top or bottom.
        scrollView.scrollBy(0, -dragRowHeight / 5);
      }
      // Scroll down if too low.
      if (y > util.getMetrics().heightPixels - dragRowHeight) {
        scrollView.scrollBy(0, dragRowHeight / 5);
      }
    }
    windowParams.y = y;
    windowManager.updateViewLayout(draggingView, windowParams);

    boolean inserted = false;
    // The dragged row is placed before the first other row whose top is at or below y; if there is
    // none, it goes to the end.
    for (int i = 0; i < rows.size(); i++) {
      DraggableRow<T> row = rows.get(i);
      if (row == currentDraggedRow) {
        continue;
      }
      int[] location = new int[2];
      row.getLocationOnScreen(location);
      if (y <= location[1]) {
        setNewPos(currentDraggedRow, i);
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      setNewPos(currentDraggedRow, rows.size());
    }
  }

  /**
   * Example: rows A,B,C,D, dragging A (lastPos 0) before D (beforeIndex 3). Once A is removed D
   * sits at 2, so A is inserted at 2, giving B,C,A,D, and its child index is the first draggable
   * row's index plus 2. No-op if the row is not in rows or is already in place.
   */
  private void setNewPos(DraggableRow<T> row, int beforeIndex) {
    int lastPos = rows.indexOf(row);
    if (beforeIndex != lastPos && lastPos != -1) {
      int firstChildIndex = indexOfChild(rows.get(0));
      int newPosAfterRemoved = beforeIndex;
      if (beforeIndex > lastPos) {
        newPosAfterRemoved = beforeIndex - 1;
      }
      rows.remove(lastPos);
      rows.add(newPosAfterRemoved, row);
      removeView(row);
      // Stays hidden while the snapshot stands in for it; onDrop makes it visible again.
      row.setVisibility(INVISIBLE);
      addView(row, firstChildIndex + newPosAfterRemoved);
    }
  }

  public void drop(int y) {
    removeDraggingView();
    currentDraggedRow.onDrop();
  }

  /**
   * Covers only draggable rows, in their current on-screen order.
   */
  public List<T> getData() {
    ArrayList<T> data = new ArrayList<T>(rows.size());
    for (DraggableRow<T> row : rows) {
      data.add(row.getData());
    }
    return data;
  }

  protected void setModified(boolean modified) {
    this.modified = modified;
  }
  
  public boolean isModified() {
    return modified;
  }

  public void clearModified() {
    setModified(false);
  }


  /**
   * Subclasses supply the drag handle and the row's data. The container is set by add and cleared
   * by removeDraggableRow.
   */
  public static abstract class DraggableRow<T> extends RelativeLayout {

    private DraggableRowsListView<T> container;

    public DraggableRow(Context context) {
      super(context);
      setDrawingCacheEnabled(true);
    }

    public DraggableRow(Context context, AttributeSet attrs) {
      super(context, attrs);
      setDrawingCacheEnabled(true);
    }

    public abstract View getDragHandle();
    
    public abstract T getData();

    private void setContainer(DraggableRowsListView<T> container) {
      this.container = container;
    }

    /**
     * Marks the list modified before removing this row from it.
     */
    protected void removeFromContainer() {
      if (container != null) {
        container.setModified(true);
        container.removeDraggableRow(this);
      }
    }
    
    public void onDrag() {}
    
    /**
     * Restores the normal background in place of the activated one set on touch down, and shows
     * the row that setNewPos hid.
     */
    public void onDrop() {
      if (container != null) {
        container.setModified(true);
      }
      setBackgroundResource(R.drawable.manage_library_normal_light);
      setVisibility(View.VISIBLE);
    }
    
    /**
     * Called by addFixedRow; does nothing by default, since fixed rows are already excluded from
     * hit testing.
     */
    public void disableDragging(){}
  }

}
