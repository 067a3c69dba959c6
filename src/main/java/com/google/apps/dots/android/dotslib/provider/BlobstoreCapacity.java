/*
 * Holds byte budgets for persistent and cache blob storage, converted from decimal megabytes.
 */
package com.google.apps.dots.android.dotslib.provider;

public class BlobstoreCapacity {
  public final long persistentByteCount;

  public final long cacheByteCount;

  public BlobstoreCapacity(int persistentMegs, int cacheMegs) {
    persistentByteCount = persistentMegs * 1000 * 1000L;
    cacheByteCount = cacheMegs * 1000 * 1000L;
  }
}
