/*
 * An IOException raised when an auth token cannot be obtained. create wraps the cause on
 * Gingerbread and later, because the IOException cause constructor exists only there. On older
 * releases the cause's stack trace, taken from CrashInfo, becomes the message.
 */
package com.google.apps.dots.android.app.auth;

import android.os.Build;

import com.google.apps.dots.android.app.feedback.CrashInfo;

import java.io.IOException;

public class AuthTokenRetrievalException extends IOException {
  public AuthTokenRetrievalException(String detailMessage) {
    super(detailMessage);
  }

  private AuthTokenRetrievalException(Throwable cause) {
    super(cause);
  }

  public static AuthTokenRetrievalException create(Throwable cause) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return new AuthTokenRetrievalException(cause);
    } else {
      CrashInfo crashInfo = new CrashInfo(cause);
      return new AuthTokenRetrievalException(crashInfo.stackTrace);
    }
  }
}
