/*
 * Watches for blob store, database and preference I/O on the main thread once enabled. start
 * rejects writes outright by logging a stack and failing a state check. For reads, start records
 * the start time and type, and finish compares them with a 30 ms threshold to report slow reads.
 * start and finish share these fields, so calls must pair on one thread without nesting.
 */
package com.google.apps.dots.android.app.util;

import com.google.common.base.Preconditions;

public class StrictChecker {
  private static final Logd LOGD = Logd.get(StrictChecker.class);

  private static final long TRACE_DUMP_THRESHOLD_NS = 30000000; // 30ms;
  private boolean enabled;
  private long startTime;
  private IOType type;
  private final AndroidUtil androidUtil;

  public StrictChecker(AndroidUtil androidUtil) {
    this.androidUtil = androidUtil;
  }

  public StrictChecker enable() {
    enabled = true;
    return this;
  }

  public void start(IOType type) {
    if (enabled && androidUtil.isMainThread()) {
      if (type.isWrite) {
        LOGD.e("%s operation on the main thread", type);
        dumpStack();
        // checkState(false) always throws IllegalStateException, so a main-thread write never
        // proceeds past start.
        Preconditions.checkState(false);
      } else {
        LOGD.w("%s operation on the main thread", type);
        startTime = System.nanoTime();
        this.type = type;
      }
    }
  }

  public void finish() {
    if (enabled && androidUtil.isMainThread()) {
      long finishTime = System.nanoTime();
      long took = finishTime - startTime;
      if (took > TRACE_DUMP_THRESHOLD_NS) {
        // Nanoseconds divided by 1,000,000 gives whole milliseconds, so 45,000,000 ns logs as 45
        // ms.
        LOGD.w("%s operation took %d ms", type, took / 1000000);
        dumpStack();
      }
    }

  }

  private void dumpStack() {
    LOGD.w(AndroidUtil.getStackTrace(null));
  }

  public enum IOType {
    BLOBSTORE_READ(false), BLOBSTORE_WRITE(true),
    DB_READ(false), DB_WRITE(true),
    PREFS_READ(false), PREFS_WRITE(true);

    public final boolean isWrite;
    private IOType(boolean isWrite) {
      this.isWrite = isWrite;
    }
  }
}
