/*
 * Caps reads from a wrapped stream at a fixed byte count, tracking consumed bytes in pos; every
 * read path returns -1 once the limit is reached. Closing drains the remaining bytes up to the
 * limit from the wrapped stream instead of closing it, so later readers of that stream start just
 * past this window.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that limits what is read on the underlying stream.
 */
public class LimitedInputStream extends InputStream {
  private final InputStream is;
  private final int limit;
  /**
   * Bytes consumed so far, starting at zero; read() counts one even when the wrapped stream is
   * already at its end.
   */
  private int pos;
  
  public LimitedInputStream(InputStream wrappedStream, int limit) {
    Preconditions.checkArgument(limit >= 0);
    this.is = wrappedStream;
    this.limit = limit;
  }

  @Override
  public boolean markSupported() {
    return false;
  }
  
  @Override
  public int read() throws IOException {
    if (pos >= limit) {
      return -1;
    }
    pos++;
    return is.read();
  }
  
  @Override
  public int read(byte[] b) throws IOException {
    int amountRead;
    if (pos >= limit) {
      return -1;
    } else {
      if (pos + b.length > limit) {
        // Clamps to what is left of the window: with limit 10, pos 7 and an 8-byte buffer, at most
        // 3 bytes are read.
        amountRead = read(b, 0, limit - pos);
      } else {
        amountRead = is.read(b);
        if (amountRead > 0) {
          pos += amountRead;
        }
      }
    }
    return amountRead;
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int amountRead;
    if (pos >= limit) {
      return -1;
    } else {
      if (pos + len > limit) {
        amountRead = read(b, off, limit - pos);
      } else {
        amountRead = is.read(b, off, len);
        if (amountRead > 0) {
          pos += amountRead;
        }
      }
    }
    return amountRead;
  }
  
  @Override
  public void reset() throws IOException {
    throw new IOException("reset not supported");
  }
  
  @Override
  public void close() throws IOException {
    // A zero-byte skip is treated as a failure so this loop cannot spin forever.
    while (pos < limit) {
      long amountSkipped = is.skip(limit - pos);
      if (amountSkipped == 0) {
        throw new IOException("Unable to skip, connection probably dead");
      }
      pos += amountSkipped;
    }
  }
  
  @Override
  public long skip(long n) throws IOException {
    long skipAmount = pos + n > limit ? limit - pos : n;
    long amountSkipped = is.skip(skipAmount);
    pos += amountSkipped;
    return amountSkipped;
  }
}
