/*
 * An IOException for out-of-space failures. create keeps the throwable as its cause on SDK 9 and
 * later; on older SDKs it puts the CrashInfo stack trace text into the message instead. detect
 * recognises such failures by a substring of the message, and a null exception or null message
 * counts as no match.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.app.ApplicationErrorReport.CrashInfo;
import android.os.Build;

import com.google.common.base.Strings;

import java.io.IOException;

/**
 * Exception indicating that the device has no more space left.
 */
public class NoSpaceLeftException extends IOException {

  public NoSpaceLeftException(String message) {
    super(message);
  }

  // For API level < 9, use CrashInfo.
  @TargetApi(9)
  private NoSpaceLeftException(Throwable cause) {
    super(cause);
  }

  public static NoSpaceLeftException create(Throwable throwable) {
    return Build.VERSION.SDK_INT >= 9 ? new NoSpaceLeftException(throwable)
        : new NoSpaceLeftException(new CrashInfo(throwable).stackTrace);
  }

  public static boolean detect(IOException exception) {
    return exception != null && Strings.nullToEmpty(exception.getMessage()).contains(
        "No space left on device");
  }
}
