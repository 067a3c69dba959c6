/*
 * Drives a DraggableRowsListView held in a ScrollView with synthetic touch events and checks the
 * reordering that results. One fixed row and then two draggable rows are added, and each is given
 * a height of 100px. The second row's handle is pressed, moved up to the top of the first
 * draggable row and released. The list's data must then read second before first, while the fixed
 * row stays at child index 0.
 */
package com.google.apps.dots.android.currents.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Rows dragged by their handle in a list that also holds a fixed row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraggableRowsListViewTest {

  /** A row of 100px whose handle is a 40px square at its left. */
  private static class Row extends DraggableRowsListView.DraggableRow<String> {
    private final String name;
    private final View handle;

    Row(Context context, String name) {
      super(context);
      this.name = name;
      handle = new View(context);
      // The handle is a child of its row, so its global rect lies inside that row's band; the test
      // finds where to press from this rect.
      addView(handle, new LayoutParams(40, 40));
    }

    @Override
    public View getDragHandle() {
      return handle;
    }

    @Override
    public String getData() {
      return name;
    }
  }

  @Test
  public void rowDraggedAboveTheFirstStaysBelowAFixedRowAtTheTop() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ScrollView scrollView = new ScrollView(activity);
    DraggableRowsListView<String> list = new DraggableRowsListView<String>(activity, scrollView);
    Row fixed = new Row(activity, "fixed");
    Row first = new Row(activity, "first");
    Row second = new Row(activity, "second");
    list.addFixedRow(fixed);
    list.addDraggableRow(first);
    list.addDraggableRow(second);
    for (Row row : new Row[] {fixed, first, second}) {
      // Each row gets a 100px height, replacing whatever params the add calls gave it; the handle
      // rect and row top read below depend on this layout.
      row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
    }
    scrollView.addView(list);
    activity.setContentView(scrollView);
    // Running the main looper's queued tasks lets the layout pass finish, so the coordinates read
    // below come from real bounds.
    shadowOf(Looper.getMainLooper()).idle();

    // Grab the second row's handle and move it up to the first row's top.
    Rect handle = new Rect();
    second.getDragHandle().getGlobalVisibleRect(handle);
    int[] firstTop = new int[2];
    first.getLocationOnScreen(firstTop);
    touch(list, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
    // The move ends at the y of the first draggable row's top, which lies above the centre of the
    // second row's handle.
    touch(list, MotionEvent.ACTION_MOVE, handle.centerX(), firstTop[1]);
    touch(list, MotionEvent.ACTION_UP, handle.centerX(), firstTop[1]);

    // getData must list only the draggable rows' data in their new order; the fixed row's name
    // does not appear.
    assertEquals("[second, first]", list.getData().toString());
    assertEquals(fixed, list.getChildAt(0));
    assertEquals(second, list.getChildAt(1));
    assertEquals(first, list.getChildAt(2));
  }

  /**
   * Down time and event time are both now, and meta state is 0. The event is recycled after
   * dispatch because obtain takes it from a shared pool.
   */
  private static void touch(View view, int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.onTouchEvent(event);
    event.recycle();
  }
}
