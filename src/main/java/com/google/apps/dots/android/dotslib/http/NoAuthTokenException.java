package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

/**
 * Occurs when no auth token could be retrieved.
 *
 */
public class NoAuthTokenException extends IOException {

  /**
   * Extends IOException so interceptors can throw it from process(), which declares IOException.
   */
  public NoAuthTokenException() {
    super();
  }

  public NoAuthTokenException(String detailMessage) {
    super(detailMessage);
  }
}
