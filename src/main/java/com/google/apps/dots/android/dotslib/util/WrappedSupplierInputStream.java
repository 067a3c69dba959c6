/*
 * Opens the stream supplied by a Supplier the first time a read is made, then passes every read to
 * that stream. The supplier is called at most once. available and skip return 0, and close does
 * nothing, until a read has obtained the source.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@code Supplier<InputStream>} with a single InputStream.
 */
public class WrappedSupplierInputStream extends InputStream {
  private final Supplier<InputStream> supplier;
  private InputStream is;
  private boolean triedToGet;

  public WrappedSupplierInputStream(Supplier<InputStream> supplier) {
    this.supplier = supplier;
  }

  /**
   * If get() throws, triedToGet is already true and is stays null, so every later read fails with
   * the "Supplier returned null" IOException instead of calling the supplier again.
   */
  private InputStream tryGetSource() throws IOException {
    try {
      if (!triedToGet) {
        triedToGet = true;
        is = supplier.get();
      }
    } catch (Throwable t) {
      throw new IOException(t);
    }
    if (is == null) {
      throw new IOException("Supplier returned null.");
    }
    return is;
  }

  @Override
  public int read() throws IOException {
    return tryGetSource().read();
  }

  @Override
  public int available() throws IOException {
    return (is != null) ? is.available() : 0;
  }

  @Override
  public void close() throws IOException {
    if (is != null) {
      is.close();
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return tryGetSource().read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return tryGetSource().read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    return (is != null) ? is.skip(n) : 0;
  }

}
