package com.google.apps.dots.android.app.http;

import java.io.IOException;

/**
 * Exception thrown upon attempt to make an auth'd HTTP request with a null auth token.
 *
 */
public class NoAuthTokenException extends IOException {

  /**
   * An IOException subtype, so AuthRequestInterceptor.process can throw it.
   */
  public NoAuthTokenException() {
    super();
  }

  public NoAuthTokenException(String detailMessage) {
    super(detailMessage);
  }
}
