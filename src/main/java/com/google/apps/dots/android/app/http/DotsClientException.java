/*
 * Checked exception for DotsClient failures; its four constructors mirror Exception's and pass
 * message and cause straight to the superclass.
 */
package com.google.apps.dots.android.app.http;

/**
 * Generic exception for {@link DotsClient}.
 *
 */
public class DotsClientException extends Exception {

  public DotsClientException() {}

  public DotsClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public DotsClientException(String detailMessage) {
    super(detailMessage);
  }

  public DotsClientException(Throwable throwable) {
    super(throwable);
  }
}
