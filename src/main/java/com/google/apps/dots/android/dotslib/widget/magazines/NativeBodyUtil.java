/*
 * Splits a packed format number into major and minor version parts and converts a protobuf
 * rectangle, given as origin plus size, into an Android RectF.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.RectF;

import com.google.protos.dots.DotsNativeBody;

public class NativeBodyUtil {

  public static final int SUPPORTED_MAJOR_VERSION = 3;
  
  public static boolean isSupportedVersion(int format) {
    return getMajorVersion(format) <= SUPPORTED_MAJOR_VERSION;
  }

  public static int getMajorVersion(int format) {
    // The format packs major*1000 + minor, so 3042 gives major 3 and minor 42, and any format
    // below 4000 passes isSupportedVersion.
    return format / 1000;
  }

  @SuppressWarnings("unused")
  public static int getMinorVersion(int format) {
    return format % 1000;
  }
  
  public static RectF toRectF(DotsNativeBody.Rectangle rectangle, RectF output) {
    output.set(rectangle.getX(), rectangle.getY(), rectangle.getX() + rectangle.getWidth(), 
        rectangle.getY() + rectangle.getHeight());
    return output;
  }
}
