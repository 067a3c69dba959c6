/*
 * Converts megabyte counts, at 1,000,000 bytes each, into the byte totals hasCapacity checks.
 */
package com.google.apps.dots.android.app.provider;

public class BlobstoreCapacity {
  public final long persistentByteCount;
  public final long cacheByteCount;
  public BlobstoreCapacity(int persistentM, int cacheM) {
    persistentByteCount = persistentM * 1000 * 1000L;
    cacheByteCount = cacheM * 1000 * 1000L;
  }
}
