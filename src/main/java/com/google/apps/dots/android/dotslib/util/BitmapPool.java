package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;

/**
 * A class that supports recycling of bitmaps in a pool. Interface for a pool that can return
 * bitmap objects that are unused. The pool should ensure that a bitmap request returns a bitmap
 * with a minimum size.
 */
public interface BitmapPool {

  /**
   * Get a candidate bitmap for use based on the minimum specification. Makes no guarantees as to
   * the bitmap state.
   *
   * @param minWidth The requested minimum width.
   * @param minHeight The requested minimum height.
   * @param config The desired bitmap configuration.
   * @return A bitmap matching the spec or NULL if one wasn't found.
   */
  public Bitmap getPoolBitmap(int minWidth, int minHeight, Bitmap.Config config);

  /**
   * Release a bitmap to the pool.
   */
  public void releaseBitmap(Bitmap bitmap);

  /**
   * Purge any resources, forcing the pool to remove all contained resources.
   */
  public void purge();
}
