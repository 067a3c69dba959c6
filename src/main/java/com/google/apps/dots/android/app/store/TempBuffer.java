/*
 * Gives each thread its own scratch byte array through a ThreadLocal, and each thread's array is
 * memoized by MemoizingAutoReleaseSupplier with the given timeout. Every array has the length from
 * getSize, which is computed once from baseSize and maxScale scaled for the device memory class.
 */
package com.google.apps.dots.android.app.store;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.MemoizingAutoReleaseSupplier;
import com.google.common.base.Supplier;

public class TempBuffer implements Supplier<byte[]> {

  /**
   * -1 means the size has not been computed yet; the first getSize call fills it in.
   */
  private int size = -1;
  private final int baseSize;
  private final int maxScale;
  private final ThreadLocal<MemoizingAutoReleaseSupplier<byte[]>> buffer;

  public TempBuffer(final int baseSize, int maxScale, final int timeoutMs) {
    this.baseSize = baseSize;
    this.maxScale = maxScale;
    buffer = new ThreadLocal<MemoizingAutoReleaseSupplier<byte[]>>() {
      @Override
      protected MemoizingAutoReleaseSupplier<byte[]> initialValue() {
        return new MemoizingAutoReleaseSupplier<byte[]>(new Supplier<byte[]>() {
          @Override
          public byte[] get() {
            // The length is read when a thread's array is created, so every thread's array gets
            // the same cached size.
            return new byte[getSize()];
          }
        }, timeoutMs);
      }
    };
  }

  public int getSize() {
    if (size == -1) {
      size = DotsDepend.util().scaleForMemoryClass(
          baseSize, maxScale);
    }
    return size;
  }

  @Override
  public byte[] get() {
    return buffer.get().get();
  }
}
