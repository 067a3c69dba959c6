/*
 * Shows a vertical list of rows that the user reorders by dragging a row's handle. While the user
 * drags, a bitmap copy of the row floats in its own window and the rows rearrange as it moves.
 * onTouchEvent drives each drag: ACTION_DOWN finds the row with getRowAt and calls startDragging,
 * ACTION_MOVE calls updateDragging, and release, cancel or outside calls drop. updateDragging
 * moves the floating image, scrolls the given ScrollView near the screen edges and moves the row
 * with setNewPos. The rows list holds only draggable rows, in display order, and getData reads
 * that order. A row's onDrop or removeFromContainer sets the modified flag, which stays set until
 * clearModified.
 */
package com.google.apps.dots.android.currents.widget;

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

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/** View containing draggable rows. */
public class DraggableRowsListView<T> extends LinearLayout {

  // Set when rows have been reordered or removed.
  private boolean modified = false;
  /**
   * Draggable rows only, in display order. Fixed rows are children but not in this list, so a
   * child index differs from a list index by the number of children ahead of the first draggable
   * row.
   */
  private List<DraggableRow<T>> rows = Lists.newArrayList();
  private DraggableRow<T> currentDraggedRow;

  /**
   * Half the height of the dragged row's bitmap. It is subtracted from the touch y so the floating
   * image is placed by its centre, and it is recomputed in startDragging.
   */
  private int halfCurrentRowSize;

  // Used to make handles "grabbable" even if they don't have enough padding or they're just too small.
  private int dragHandleTouchablePaddingExcessX;
  /**
   * Added on each side of the handle's visible rect in getRowAt. A Y value of -1 makes the touch
   * area span the row's full height instead.
   */
  private int dragHandleTouchablePaddingExcessY;

  /**
   * Height of the dragged row, cached on the first move while it is zero. updateDragging uses it
   * both as the size of the edge zone and as the basis of the scroll step.
   */
  private int dragRowHeight;

  private final WindowManager windowManager;
  /**
   * Built in startDragging and reused by updateDragging, which changes only y.
   */
  private android.view.WindowManager.LayoutParams windowParams;
  /**
   * Floating copy of the dragged row, added to the WindowManager; null while no drag image is
   * shown.
   */
  private ImageView draggingView;

  // So we can scroll when a user drags an element beyond the edge of the screen.
  private final ScrollView scrollView;

  /**
   * scrollView is the view scrolled when a drag nears the top or bottom of the screen.
   */
  public DraggableRowsListView(Context context, AttributeSet attrs, ScrollView scrollView) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    windowManager = (WindowManager) context.getSystemService("window");
    this.scrollView = scrollView;
  }

  public DraggableRowsListView(Context context, ScrollView scrollView) {
    this(context, null, scrollView);
  }

  /**
   * Increase the area for which the drag handle is touchable.
   */
  public void setDragHandleTouchablePadding(int x, int y) {
    // The rect is inset by the negated values, so positive values grow the touch area.
    dragHandleTouchablePaddingExcessX = x;
    dragHandleTouchablePaddingExcessY = y;
  }

  /**
   * Appends to both the drag order and the child views. The container link lets the row report
   * changes and remove itself.
   */
  public void addDraggableRow(DraggableRow<T> row) {
    rows.add(row);
    addView(row);
    row.setContainer(this); // Let the row know it is contained in this view.
  }

  /**
   * Added as a child only, so getRowAt never picks it and getData skips it.
   */
  public void addFixedRow(DraggableRow<T> row) {
    addView(row);
    row.setContainer(this);
    row.disableDragging();
  }

  /**
   * Clears currentDraggedRow as well, so later touch events don't act on a detached row.
   */
  public void removeDraggableRow(DraggableRow<T> row) {
    rows.remove(row);
    removeView(row);
    row.setContainer(null);
    if (row == currentDraggedRow) {
      currentDraggedRow = null;
    }
  }

  /**
   * The floating window lives outside this view's hierarchy, so it stays on screen until it is
   * removed here.
   */
  private void removeDraggingView() {
    if (draggingView != null) {
      windowManager.removeView(draggingView);
      draggingView = null;
    }
  }

  @Override
  public void removeAllViews() {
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
  public boolean onTouchEvent(MotionEvent event) {
    // Raw screen coordinates, which match getGlobalVisibleRect and getLocationOnScreen used below.
    int x = (int) event.getRawX();
    int y = (int) event.getRawY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        currentDraggedRow = getRowAt(x, y);
        if (currentDraggedRow != null) {
          currentDraggedRow.setBackgroundResource(R.drawable.manage_library_activated_light);
          // Stops the enclosing ScrollView from taking over the gesture while a row is dragged.
          getParent().requestDisallowInterceptTouchEvent(true);
          startDragging(y - halfCurrentRowSize); // Needed to set dragging y to centre of row (not top).
          return true;
        }
        break;

      case MotionEvent.ACTION_UP: // Fall through
      case MotionEvent.ACTION_CANCEL: // Fall through
      case MotionEvent.ACTION_OUTSIDE: // Fall through
        if (currentDraggedRow != null) {
          drop(y);
          currentDraggedRow = null;
          // Hands touch interception back to the parent once the drag ends.
          getParent().requestDisallowInterceptTouchEvent(false);
          return true;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (currentDraggedRow != null) {
          updateDragging(y - halfCurrentRowSize); // Needed as above.
          return true;
        }
        break;
    }
    // Reached when no drag is active, for example on a press outside every handle.
    return false;
  }

  private DraggableRow<T> getRowAt(int x, int y) {
    for (DraggableRow<T> row : rows) {
      // A row without a handle ends the search, so null is returned even if a later row would
      // match.
      if (row.getDragHandle() == null) {
        return null;
      }
      Rect rowPadding = new Rect();
      boolean dragHandleVisible = row.getDragHandle().getGlobalVisibleRect(rowPadding);
      if (dragHandleVisible) {
        // Example: handle rect (100,50)-(140,90) with excess 10 and 5 becomes (90,45)-(150,95).
        rowPadding.inset(-dragHandleTouchablePaddingExcessX, -dragHandleTouchablePaddingExcessY);
        if (dragHandleTouchablePaddingExcessY == -1) {
          // Vertical touch area spans the whole row.
          Rect r = new Rect();
          row.getGlobalVisibleRect(r);
          rowPadding.top = r.top;
          rowPadding.bottom = r.bottom;
        }
        if (rowPadding.contains(x, y)) {
          return row;
        }
      }
    }
    return null;
  }

  private void startDragging(int y) {
    currentDraggedRow.onDrag();
    // Relies on the drawing cache enabled in the DraggableRow constructors.
    Bitmap bitmap = Bitmap.createBitmap(currentDraggedRow.getDrawingCache());
    halfCurrentRowSize = bitmap.getHeight() / 2;

    windowParams = new WindowManager.LayoutParams();
    // With TOP|RIGHT gravity, x = 0 pins the image to the right edge and y is measured from the
    // top.
    windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
    windowParams.x = 0;
    windowParams.y = y;
    windowParams.height = LayoutParams.WRAP_CONTENT;
    windowParams.width = LayoutParams.WRAP_CONTENT;
    // Not touchable, so move and up events keep reaching this view. No-limits layout lets the
    // image sit partly off screen.
    windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    windowParams.format = PixelFormat.TRANSLUCENT;
    windowParams.windowAnimations = 0;

    Context context = getContext();
    // Removes any image left from an earlier drag before a new one is added.
    removeDraggingView();
    draggingView = new DotsImageView(context);

    int backGroundColor = context.getResources().getColor(R.color.dragged_row_background);
    draggingView.setBackgroundColor(backGroundColor);
    draggingView.setImageBitmap(bitmap);

    // Extra 14px of right padding on the dragged image.
    draggingView.setPadding(
        draggingView.getPaddingLeft(),
        draggingView.getPaddingTop(),
        draggingView.getPaddingRight() + 14,
        draggingView.getPaddingBottom());
    windowManager.addView(draggingView, windowParams);
  }

  private void updateDragging(int y) {
    if (currentDraggedRow != null) {
      if (dragRowHeight == 0) {
        dragRowHeight = currentDraggedRow.getHeight();
      }
      // Example: with a row height of 100, a y of 40 scrolls up by 20 px on each move event.
      if (y < dragRowHeight) {
        scrollView.scrollBy(0, -dragRowHeight / 5);
      }
      // Same edge rule at the bottom, measured against the screen height in pixels.
      if (y > DotsDepend.util().getMetrics().heightPixels - dragRowHeight) {
        scrollView.scrollBy(0, dragRowHeight / 5);
      }
    }

    windowParams.y = y;
    windowManager.updateViewLayout(draggingView, windowParams);
    boolean isBelow = false;
    // Finds the first other row whose top on screen is at or below y; the dragged row is placed
    // before it.
    for (int i = 0; i < rows.size(); i++) {
      DraggableRow<T> row = rows.get(i);
      if (row != currentDraggedRow) {
        int[] xy = new int[2];
        row.getLocationOnScreen(xy);
        if (y <= xy[1]) {
          setNewPos(currentDraggedRow, i);
          isBelow = true;
          break;
        }
      }
    }
    if (!isBelow) {
      // y is below every other row's top, so the dragged row goes to the end.
      setNewPos(currentDraggedRow, rows.size());
    }
  }

  /**
   * i counts positions with the row still in place. When moving down, i drops by one after
   * removal. For example, moving B (index 1) in A,B,C,D to i=3 gives A,C,B,D. Fixed rows before
   * the draggable ones are children too, so the child index is counted from the first draggable
   * row's.
   */
  private void setNewPos(DraggableRow<T> row, int i) {
    // oldIndex is -1 when the row is no longer in the list, for example after removal, and then
    // nothing moves.
    int oldIndex = rows.indexOf(row);
    if (i != oldIndex && oldIndex != -1) {
      // Read before the move; rows is non-empty here because oldIndex was found.
      int firstChildIndex = indexOfChild(rows.get(0));
      if (i > oldIndex) {
        i -= 1;
      }
      rows.remove(oldIndex);
      rows.add(i, row);
      removeView(row);
      // Kept invisible so only a gap marks its slot until onDrop shows it again.
      row.setVisibility(View.INVISIBLE);
      // Example: one fixed row at child 0 and A,B,C at children 1 to 3. Moving A to i=2 gives i=1,
      // so rows become B,A,C and A is re-added at child 2.
      addView(row, firstChildIndex + i);
    }
  }

  public void drop(int y) {
    // The row already sits at its final index from the last move, so only the image and the row's
    // look are reset.
    removeDraggingView();
    currentDraggedRow.onDrop();
  }

  public List<T> getData() {
    // Returns data in the current drag order.
    List<T> data = new ArrayList<T>(rows.size());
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
   * Base for rows in the list; subclasses supply the handle and the data returned by getData.
   */
  public static abstract class DraggableRow<T> extends RelativeLayout {

    private DraggableRowsListView<T> container;

    public DraggableRow(Context context) {
      super(context);
      // startDragging copies this cache into the floating image.
      setDrawingCacheEnabled(true);
    }

    public DraggableRow(Context context, AttributeSet attrs) {
      super(context, attrs);
      setDrawingCacheEnabled(true);
    }

    private void setContainer(DraggableRowsListView<T> container) {
      this.container = container;
    }

    /**
     * Marks the container modified and removes this row. It does nothing if the row is not in a
     * container.
     */
    protected void removeFromContainer() {
      if (container != null) {
        container.setModified(true);
        container.removeDraggableRow(this);
      }
    }

    /**
     * getRowAt tests touches against this view's visible rect; null stops its search.
     */
    public abstract View getDragHandle();

    public abstract T getData();

    /**
     * Called at the start of a drag, before the bitmap is copied.
     */
    public void onDrag() {
    }

    public void onDrop() {
      // Row should notify parent containers that it has been modified.
      if (container != null) {
        container.setModified(true);
      }
      // Undoes the highlight set on ACTION_DOWN and the invisibility set by setNewPos.
      setBackgroundResource(R.drawable.manage_library_normal_light);
      setVisibility(View.VISIBLE);
    }

    /**
     * Called by addFixedRow; does nothing unless a subclass overrides it.
     */
    public void disableDragging() {
    }
  }
}
