/*
 * Names a byte range of a file by path, start offset and length, and turns it into an
 * AssetFileDescriptor so that readers see only that range.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A run of bytes inside a file on disk: the file's path, where the run starts and how long it is.
 */
public class FileRegion {
  public final String path;
  public final long offset;
  public final long length;

  public FileRegion(String path, long offset, long length) {
    this.path = path;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Opens the file read-only and describes just this region of it.
   */
  public AssetFileDescriptor makeAssetFileDescriptor() throws FileNotFoundException {
    // Throws FileNotFoundException when the path cannot be opened; closing the returned descriptor
    // closes the file.
    ParcelFileDescriptor pfd =
        ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    return new AssetFileDescriptor(pfd, offset, length);
  }

  @Override
  public String toString() {
    // For example, "/data/x [100, +20]" for 20 bytes starting at offset 100.
    return path + " [" + offset + ", +" + length + "]";
  }
}
