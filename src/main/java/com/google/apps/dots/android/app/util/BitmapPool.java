package com.google.apps.dots.android.app.util;

import android.graphics.Bitmap;

public interface BitmapPool {

  /**
   * Counterpart of releaseBitmap: bitmaps obtained here can be handed back to the pool.
   */
  Bitmap getPoolBitmap(int width, int height, Bitmap.Config config);

  /**
   * Returns a bitmap to the pool.
   */
  void releaseBitmap(Bitmap bitmap);

  /**
   * Purges the pool.
   */
  void purge();
}
