package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Preconditions;

/** Class for general strict mode checks */
public class StrictChecker {
  private static final Logd LOGD = Logd.get(StrictChecker.class);

  public enum IOType {
    BLOBSTORE_READ(false), BLOBSTORE_WRITE(true),
    DB_READ(false), DB_WRITE(true),
    PREFS_READ(false), PREFS_WRITE(true);

    public final boolean isWrite;

    private IOType(boolean isWrite){
      this.isWrite = isWrite;
    }
  }

  /**
   * 30,000,000 ns is 30 ms.
   */
  private static final long TRACE_DUMP_THRESHOLD_NS = 30 * 1000 * 1000;

  private final AndroidUtil util;

  private boolean enabled;

  // To avoid simultaneity issues by making this not static, this class should be instantiated
  // anew for every sequential IO operation.
  private long startTime;
  private IOType type;

  public StrictChecker(AndroidUtil util) {
    this.util = util;
  }

  public StrictChecker enable() {
    enabled = true;
    return this;
  }

  public void start(IOType type) {
    // A no-op unless enable() was called and the call is on the main thread.
    if (enabled && util.isMainThread()) {
      // We always make disk writes on the main thread fatal. Reads will log.
      if (!type.isWrite) {
        LOGD.w("%s operation on the main thread", type);
        startTime = System.nanoTime();
        this.type = type;
      } else {
        LOGD.e("%s operation on the main thread", type);
        dumpStack();
        // checkState(false) always throws IllegalStateException, making main-thread writes fatal
        // once enabled.
        Preconditions.checkState(false);
      }
    }
  }

  public void finish() {
    if (enabled && util.isMainThread()) {
      long endTime = System.nanoTime();
      // Pairs with the start call on this same instance, which is why one instance serves one
      // operation.
      long diff = endTime - startTime;
      if (diff > TRACE_DUMP_THRESHOLD_NS) {
        // Nanoseconds divided by 1,000,000 give ms, e.g. 45,000,000 ns logs 45.
        LOGD.w("%s operation took %d ms", type, diff / (1000 * 1000));
        dumpStack();
      }
    }
  }

  private void dumpStack() {
    LOGD.w(AndroidUtil.getStackTrace(null));
  }
}
