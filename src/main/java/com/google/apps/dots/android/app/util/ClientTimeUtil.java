/*
 * Wraps SharedClientTimeUtil conversions in ClientTime protos: one builds a message holding only
 * local time from elapsed and wall time, the other only elapsed time from local and wall time.
 */
package com.google.apps.dots.android.app.util;

import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.protos.dots.DotsShared.ClientTime;

public class ClientTimeUtil {
  public static ClientTime createLocalTime(long elapsedTime, long wallTime) {
    return ClientTime.newBuilder()
        .setLocalTime(SharedClientTimeUtil.getLocalTime(elapsedTime, wallTime))
        .build();
  }

  public static ClientTime createElapsedTime(long localTime, long wallTime) {
    return ClientTime.newBuilder()
        .setElapsedTime(SharedClientTimeUtil.getElapsedTime(localTime, wallTime))
        .build();
  }
}
