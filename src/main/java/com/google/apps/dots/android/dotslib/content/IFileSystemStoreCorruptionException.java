/*
 * I/O exception that also carries the path of the store file whose header held out-of-range
 * values; open logs that path.
 */
package com.google.apps.dots.android.dotslib.content;

import java.io.IOException;

public class IFileSystemStoreCorruptionException extends IOException {
  public final String storePath;

  public IFileSystemStoreCorruptionException(String storePath, String message) {
    super(message);
    this.storePath = storePath;
  }
}
