/*
 * Records every byte read through the wrapped stream in a growing array, so that callers can later
 * copy out any range by its offset from the first byte read.
 */
package com.google.apps.dots.android.dotslib.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream that keeps a copy of every byte read through it, so the raw bytes of a message
 * parsed from the stream can be taken back out by offset. Reading more than maxInputSize bytes
 * fails with an IOException.
 */
public class ProtoStream extends InputStream {
  private final InputStream in;
  private final int maxInputSize;
  private byte[] data = new byte[4096];
  private int count;

  public ProtoStream(InputStream in, int maxInputSize) {
    this.in = in;
    this.maxInputSize = maxInputSize;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    // The single-byte read goes through the array read so that it is recorded too. The mask turns
    // byte -1 into 255, so it is not taken for end of stream.
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int n = in.read(buffer, offset, length);
    if (n > 0) {
      // Checked before growing, so data never exceeds maxInputSize; with max 10, count 8 and n 3,
      // the read fails.
      if (n > maxInputSize - count) {
        throw new IOException("Input is larger than " + maxInputSize + " bytes");
      }
      if (count + n > data.length) {
        // Grows to double the size, or to exactly count + n if that is larger, capped at
        // maxInputSize; 4096 bytes holding 4000 plus a 200-byte read gives 8192.
        data = Arrays.copyOf(data, Math.min(maxInputSize, Math.max(data.length * 2, count + n)));
      }
      System.arraycopy(buffer, offset, data, count, n);
      count += n;
    }
    return n;
  }

  /**
   * Returns a copy of the bytes at [start, start + length) of the stream read so far.
   */
  public byte[] getData(int start, int length) {
    if (start < 0 || length < 0 || start + length > count) {
      throw new IndexOutOfBoundsException();
    }
    return Arrays.copyOfRange(data, start, start + length);
  }
}
