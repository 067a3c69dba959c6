/*
 * Linearly blends the nine values of two matrices captured at construction, writing the result
 * into a caller-supplied matrix. One shared scratch array means concurrent calls interfere.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;

/**
 * Simple matrix interpolator that reuses its buffers to avoid allocations.
 */
class MatrixInterpolator {
  private final float[] startValues = new float[9];
  private final float[] finishValues = new float[9];
  private final float[] tempValues = new float[9];

  public MatrixInterpolator(Matrix start, Matrix finish) {
    start.getValues(startValues);
    finish.getValues(finishValues);
  }

  public void getInterpolation(float input, Matrix m) {
    for (int i = 0; i < 9; i++) {
      // Example: input 0.25, start 2, finish 6 gives 2 + 4 × 0.25 = 3.
      tempValues[i] = startValues[i] + (finishValues[i] - startValues[i]) * input;
    }
    m.setValues(tempValues);
  }
}
