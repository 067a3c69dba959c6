/*
 * Builds ClientTime protos by converting through SharedClientTimeUtil against the supplied current
 * time. createLocalTime sets only the local-time field, and createElapsedTime sets only the
 * elapsed-time field.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.protos.dots.DotsShared;

public class ClientTimeUtil {

  public static DotsShared.ClientTime createLocalTime(long elapsedTime, long nowInMillis) {
    return DotsShared.ClientTime.newBuilder().setLocalTime(SharedClientTimeUtil.getLocalTime(elapsedTime, nowInMillis)).build();
  }

  public static DotsShared.ClientTime createElapsedTime(long localTime, long nowInMillis) {
    return DotsShared.ClientTime.newBuilder().setElapsedTime(SharedClientTimeUtil.getElapsedTime(localTime, nowInMillis)).build();
  }

}
