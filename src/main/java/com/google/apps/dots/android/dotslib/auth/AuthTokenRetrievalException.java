/*
 * IOException reporting a failed auth token fetch, built through create so the underlying cause is
 * kept on every platform level.
 */
package com.google.apps.dots.android.dotslib.auth;

import android.app.ApplicationErrorReport.CrashInfo;
import android.os.Build;

import java.io.IOException;

public class AuthTokenRetrievalException extends IOException {

  public AuthTokenRetrievalException(String detailMessage) {
    super(detailMessage);
  }
  
  private AuthTokenRetrievalException(Throwable e) {
    super(e);
  }

  public static AuthTokenRetrievalException create(Throwable e) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return new AuthTokenRetrievalException(e);
    } else {
      // Below Gingerbread the cause survives only as stack-trace text in the message.
      return new AuthTokenRetrievalException(new CrashInfo(e).stackTrace);
    }
  }
}
