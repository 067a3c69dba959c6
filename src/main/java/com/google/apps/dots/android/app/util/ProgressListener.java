/*
 * Callback that receives a running total of bytes processed.
 */
package com.google.apps.dots.android.app.util;

public interface ProgressListener {
  void progressSoFar(long bytesSoFar);
}
