/*
 * Recycles byte arrays so that callers can reuse buffers instead of allocating new ones. acquire
 * hands out the smallest pooled array that is large enough, and allocates a rounded-up array only
 * when none fits. release puts an array back, and purge drops the oldest ones. All pool access and
 * totalSize updates happen under lock, and totalSize tracks the summed lengths of the arrays
 * currently pooled.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;

public class BytePool {

  private final LinkedList<byte[]> pool = Lists.newLinkedList();
  private final Object lock = new Object();
  private final int maxSize;

  private int totalSize = 0;

  public BytePool(int maxSize) {
    this.maxSize = maxSize;
  }

  public BytePool(AndroidUtil util) {
    this(util.scaleForMemoryClass(1024, 10) * 1024);
  }

  // Rounds up to the next multiple of 256 KB so that nearby sizes get the same
  // array size
  private int arraySizeFor(int inp) {
    // Sets the low 18 bits and adds one. For 300000: 299999 | 262143 = 524287, +1 = 524288. For
    // 262144 the result is 262144 itself. For 0 the result is 0.
    return ((inp - 1) | 0x3ffff) + 1;
  }

  public byte[] acquire(int minSize) {
    byte[] result = null;
    synchronized (lock) {
      for (Iterator<byte[]> itr = pool.iterator(); itr.hasNext();) {
        byte[] buf = itr.next();
        if (buf.length >= minSize) {
          // If multiple sufficiently large arrays exist, take the smallest one
          if (result == null || buf.length < result.length) {
            result = buf;
          }
        }
      }
      if (result != null) {
        // LinkedList.remove compares arrays by identity, so this removes exactly the chosen
        // buffer.
        pool.remove(result);
        totalSize -= result.length;
        return result;
      }
    }
    return new byte[arraySizeFor(minSize)];
  }

  public void release(byte[] bytes) {
    synchronized (lock) {
      // New arrays go to the head and trimming takes from the tail, so the least recently released
      // arrays are evicted first. An array larger than maxSize empties the pool, including itself.
      pool.addFirst(bytes);
      totalSize += bytes.length;
      trimToSize(maxSize);
    }
  }

  public void purge() {
    synchronized (lock) {
      trimToSize(totalSize / 2);
    }
  }

  private void trimToSize(int targetSize) {
    while (totalSize > targetSize) {
      byte[] buf = pool.removeLast();
      totalSize -= buf.length;
    }
  }
}
