package com.google.apps.dots.android.dotslib.util;

import android.graphics.Matrix;

/**
 * Utility class for dealing with Matrix instances which are used for transforming Drawing objects
 * on the Canvas.
 *
 * <p>Matrices on Android lack support for accessing certain useful information, such as the
 * translation they apply. In order to get that information, it's necessary to apply the transform
 * represented by the matrix to some vector and compare the result with the input.
 */
public class MatrixUtil {

  /**
   * These scratch arrays are shared by all static methods, so the methods must not run
   * concurrently.
   */
  static float[] scratchValues = new float[9];
  static float[] glScratchValues = new float[16];

  /**
   * Copy the matrix in the form of float[4*4] to a Skia
   * compatible matrix
   */
  public static void toSkiaMatrix(Matrix dstMatrix, float[] srcMatrix) {
    // Convert to skia format
    scratchValues[0] = srcMatrix[0];
    // The source is a column-major 4x4 matrix. Its x, y and w rows and columns become a row-major
    // 3x3 matrix, and z is dropped: src[12] and src[13] are the x and y translation.
    scratchValues[1] = srcMatrix[4];
    scratchValues[2] = srcMatrix[12];
    scratchValues[3] = srcMatrix[1];
    scratchValues[4] = srcMatrix[5];
    scratchValues[5] = srcMatrix[13];
    scratchValues[6] = srcMatrix[3];
    scratchValues[7] = srcMatrix[7];
    scratchValues[8] = srcMatrix[15];
    dstMatrix.setValues(scratchValues);
  }

  public static float getMatrixScale(Matrix rawM) {
    // Unclear if there's a neater way to access a simple matrix element in Android.
    rawM.getValues(scratchValues);
    // This is the square root of the absolute determinant of the 2x2 linear part. A uniform scale
    // of 2 with any rotation gives 2, and scales of 2 and 8 give 4.
    return (float) Math.sqrt(Math.abs(scratchValues[Matrix.MSCALE_X] * scratchValues[Matrix.MSCALE_Y]
        - scratchValues[Matrix.MSKEW_X] * scratchValues[Matrix.MSKEW_Y]));
  }

  public static void getMatrixTranslation(Matrix rawM, float[] translationDest) {
    // The point must be the origin before mapping, or stale contents would be transformed too. The
    // array needs at least two elements.
    translationDest[0] = 0f;
    translationDest[1] = 0f;

    // Mapping the origin through the matrix yields its translation.
    rawM.mapPoints(translationDest);
  }

  /**
   * Copies the contents of src into the given dst array.
   */
  public static void copy(float[] dst, float[] src) {
    // Copy 16 elements since we don't need to work with half-filled matrices.
    System.arraycopy(src, 0, dst, 0, 16);
  }

  /**
   * v <-- m * v
   */
  public static void leftMul(float[] v, float[] m) {
    // v is copied first so that the product is not written into one of its own operands.
    copy(glScratchValues, v);
    android.opengl.Matrix.multiplyMM(v, 0, m, 0, glScratchValues, 0);
  }

  /**
   * m <-- m * v
   */
  public static void rightMul(float[] m, float[] v) {
    copy(glScratchValues, m);
    android.opengl.Matrix.multiplyMM(m, 0, glScratchValues, 0, v, 0);
  }

  public static String toString(float[] mat) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // mat is column-major, so each printed line is one matrix row.
        sb.append(mat[j * 4 + i]);
        sb.append("\t");
      }
      sb.append("\n");
    }
    sb.append("\n");
    return sb.toString();
  }

  public static String vecToString(float[] vec) {
    StringBuilder sb = new StringBuilder();
    for (int j = 0; j < 4; j++) {
      sb.append(vec[j]);
      sb.append("\t");
    }
    sb.append("\n");
    return sb.toString();
  }


  public static String toString(Matrix mat) {
    mat.getValues(scratchValues);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // Matrix values are row-major, so each printed line is one row.
        sb.append(scratchValues[i * 3 + j]);
        sb.append("\t");
      }
      sb.append("\n");
    }
    sb.append("\n");
    return sb.toString();
  }
}
