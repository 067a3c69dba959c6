/*
 * Reuses Rect, RectF and Matrix objects to avoid allocations. Each type has a ThreadLocal pool per
 * thread, so get and release on one thread touch only that thread's list. get hands out a stored
 * instance or creates a new one, and release stores it again up to 16 per pool.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.ArrayList;

/**
 * A generic object pool useful for holding on to temporary objects that you do not
 * want to recreate or gc. Currently not thread safe.
 */
public abstract class TempPool<T> {
  private static final Logd LOGD = Logd.get(TempPool.class);

  private static final ThreadLocal<TempPool<android.graphics.RectF>> rectFPool =
      new ThreadLocal<TempPool<android.graphics.RectF>>() {
        @Override
        protected TempPool<android.graphics.RectF> initialValue() {
          return new TempPool<android.graphics.RectF>(16) {
            @Override
            android.graphics.RectF createInstance() {
              return new android.graphics.RectF();
            }
          };
        }
      };

  public static android.graphics.RectF getRectF() {
    // The returned object keeps whatever values its last user left, so the caller must set it
    // before use.
    return rectFPool.get().get();
  }

  /**
   * The caller must stop using the object after releasing it; when it is released on another
   * thread, it joins that thread's pool.
   */
  public static void release(android.graphics.RectF rectF) {
    rectFPool.get().releaseInstance(rectF);
  }

  private static final ThreadLocal<TempPool<android.graphics.Rect>> rectPool =
      new ThreadLocal<TempPool<android.graphics.Rect>>() {
        @Override
        protected TempPool<android.graphics.Rect> initialValue() {
          return new TempPool<android.graphics.Rect>(16) {
            @Override
            android.graphics.Rect createInstance() {
              return new android.graphics.Rect();
            }
          };
        }
      };

  public static android.graphics.Rect getRect() {
    return rectPool.get().get();
  }

  public static void release(android.graphics.Rect rect) {
    rectPool.get().releaseInstance(rect);
  }

  private static final ThreadLocal<TempPool<android.graphics.Matrix>> matrixPool =
      new ThreadLocal<TempPool<Matrix>>() {
        @Override
        protected TempPool<android.graphics.Matrix> initialValue() {
          return new TempPool<Matrix>(16) {
            @Override
            Matrix createInstance() {
              return new android.graphics.Matrix();
            }
          };
        }
      };

  public static android.graphics.Matrix getMatrix() {
    return matrixPool.get().get();
  }

  public static void release(android.graphics.Matrix matrix) {
    matrixPool.get().releaseInstance(matrix);
  }

  private final ArrayList<T> instances;
  private final int maxSize;
  /**
   * Counts creations for this pool only, meaning one type on one thread.
   */
  private int creationCount;

  private TempPool(int maxSize) {
    this.maxSize = maxSize;
    instances = Lists.newArrayListWithCapacity(maxSize);
  }

  abstract T createInstance();

  private final T get() {
    int size = instances.size();
    if (size > 0) {
      // Takes from the end so removal does not shift the list.
      return instances.remove(size - 1);
    }
    T instance = createInstance();
    creationCount++;
    // Logs a warning at 128, 256 and each further multiple of 128 created.
    if (creationCount % 128 == 0) {
      LOGD.w("Created %s instances of %s", creationCount, instance.getClass().getSimpleName());
    }
    return instance;
  }

  private final void releaseInstance(T instance) {
    // Once the pool holds maxSize objects, further releases are dropped and left to the garbage
    // collector.
    if (instances.size() < maxSize) {
      instances.add(instance);
    }
  }
}
