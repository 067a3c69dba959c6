package com.google.apps.dots.android.app.http;

import java.io.IOException;

/**
 * The server rejected the auth token.
 *
 */
public class DotsHttpAuthException extends IOException {
  /**
   * An IOException subtype, so HTTP response interceptors can throw it from process.
   */
  public DotsHttpAuthException(String message) {
    super(message);
  }
}
