/*
 * Keeps per-thread pools of RectF, Rect and Matrix objects so hot drawing and layout code can
 * reuse temporaries instead of allocating new ones. Each ThreadLocal builds its own pool of up to
 * 16 instances the first time a thread asks for one. The static getters hand out a pooled
 * instance, or a new one when the pool is empty, and release pushes it back. Callers should pair
 * each get with a release on the same thread. Released objects are not reset, so a caller must set
 * every field it reads.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.apps.dots.android.app.util.Logd;
import com.google.common.collect.Lists;

import java.util.ArrayList;

/**
 * Temporary pools for reusable objects to reduce memory churn. This class holds a pool for each
 * thread so any temp value can be easily obtained:
 * 
 * <pre>
 * Matrix tempMatrix = TempPool.getMatrix();
 * // do something with tempMatrix
 * TempPool.release(tempMatrix);
 * </pre>
 * 
 * <p>
 * {@link #getRectF} or {@link #getRect} may be useful too.
 * 
 */
public abstract class TempPool<T> {

  private static final Logd LOGD = Logd.get(TempPool.class);

  private static final ThreadLocal<TempPool<RectF>> rectFPool = new ThreadLocal<TempPool<RectF>>() {
    @Override
    protected TempPool<RectF> initialValue() {
      return new TempPool<RectF>(16) {
        @Override
        RectF createInstance() {
          return new RectF();
        }
      };
    }
  };

  private static final ThreadLocal<TempPool<Rect>> rectPool = new ThreadLocal<TempPool<Rect>>() {
    @Override
    protected TempPool<Rect> initialValue() {
      return new TempPool<Rect>(16) {
        @Override
        Rect createInstance() {
          return new Rect();
        }
      };
    }
  };

  private static final ThreadLocal<TempPool<Matrix>> matrixPool = new ThreadLocal<TempPool<Matrix>>() {
    @Override
    protected TempPool<Matrix> initialValue() {
      return new TempPool<Matrix>(16) {
        @Override
        Matrix createInstance() {
          return new Matrix();
        }
      };
    }
  };

  public static RectF getRectF() {
    return rectFPool.get().get();
  }

  public static void release(RectF rectF) {
    rectFPool.get().releaseInstance(rectF);
  }

  public static Rect getRect() {
    return rectPool.get().get();
  }

  public static void release(Rect rect) {
    rectPool.get().releaseInstance(rect);
  }

  public static Matrix getMatrix() {
    return matrixPool.get().get();
  }

  public static void release(Matrix matrix) {
    matrixPool.get().releaseInstance(matrix);
  }

  private final int maxSize;
  private final ArrayList<T> instances;
  /**
   * Counts only instances created by this pool, for this thread and this type, and is never
   * decremented.
   */
  private int creationCount;

  private TempPool(int maxSize) {
    this.maxSize = maxSize;
    this.instances = Lists.newArrayListWithCapacity(maxSize);
  }

  abstract T createInstance();

  /**
   * Last in, first out: takes the most recently released instance. Each miss allocates a new one,
   * and a warning is logged at every 128th creation (the 128th, 256th and so on).
   */
  private final T get() {
    T t;
    int size = instances.size();
    if (size > 0) {
      t = instances.remove(size - 1);
    } else {
      t = createInstance();
      creationCount++;
      if (creationCount % 128 == 0) {
        LOGD.w("Created %s instances of %s", creationCount, t.getClass().getSimpleName());
      }
    }
    return t;
  }

  /**
   * Once 16 instances are held, extra releases are dropped and left to the garbage collector.
   * Nothing checks for duplicates, so releasing the same object twice lets two later get calls
   * return that same object.
   */
  private final void releaseInstance(T instance) {
    if (instances.size() < maxSize) {
      instances.add(instance);
    }
  }
}
