package com.google.apps.dots.android.dotslib.util;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;

public final class MotionEventUtil {
  public static MotionEvent transform(MotionEvent event, Matrix matrix) {
      // Before Honeycomb only a translation can be applied, so scale and rotation are lost.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
          transform11(event, matrix) : transform8(event, matrix);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static MotionEvent transform11(MotionEvent event, Matrix matrix) {
    // obtain returns a new event that the caller must recycle.
    MotionEvent dest = MotionEvent.obtain(event);
    dest.transform(matrix);
    return dest;
  }

  private static MotionEvent transform8(MotionEvent event, Matrix matrix) {
    // We don't really have any good way to perform translations as a proxy for transforms in
    // API < 11.
    int n = event.getPointerCount();
    float[] orig = new float[2];
    float[] dest = new float[2];

    // Transform the average location of active pointers.
    for (int i = 0; i < n; i++) {
      orig[0] += event.getX(i);
      orig[1] += event.getY(i);
    }
    // This averages the pointer positions. For example, pointers at (0,0) and (10,20) average to
    // (5,10).
    orig[0] /= n;
    orig[1] /= n;

    matrix.mapPoints(dest, orig);

    // Offset the event by how far the average location moved.
    MotionEvent dest8 = MotionEvent.obtain(event);
    // Every pointer moves by how far the average point moved under the matrix.
    dest8.offsetLocation(dest[0] - orig[0], dest[1] - orig[1]);
    return dest8;
  }
}
