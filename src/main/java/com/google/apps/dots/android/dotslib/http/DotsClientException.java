/*
 * Checked exception with the four standard Exception constructors: none, message and cause,
 * message only, and cause only.
 */
package com.google.apps.dots.android.dotslib.http;

public class DotsClientException extends Exception {

  public DotsClientException() {
    super();
  }

  public DotsClientException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public DotsClientException(String detailMessage) {
    super(detailMessage);
  }

  public DotsClientException(Throwable throwable) {
    super(throwable);
  }
}
