/*
 * Linearly blends two android Matrix snapshots taken at construction, and getInterpolation writes
 * the per-element mix into the caller's matrix.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Matrix;

class MatrixInterpolator {
  private final float[] startValues = new float[9];
  private final float[] finishValues = new float[9];
  private final float[] tempValues = new float[9];

  public MatrixInterpolator(Matrix start, Matrix finish) {
    start.getValues(startValues);
    finish.getValues(finishValues);
  }

  public void getInterpolation(float fraction, Matrix result) {
    for (int i = 0; i < 9; i++) {
      // With fraction 0.25, values 2 and 6 give 3, and the fraction is not clamped.
      tempValues[i] = startValues[i] + (finishValues[i] - startValues[i]) * fraction;
    }
    result.setValues(tempValues);
  }
}
