/*
 * Unchecked counterpart of DotsClientException for DotsClient-style APIs; its four constructors
 * pass message and cause straight to RuntimeException, so callers need not declare it.
 */
package com.google.apps.dots.android.app.http;

/**
 * Generic runtime exception for {@link DotsClient} type API's.
 *
 */
public class DotsRuntimeClientException extends RuntimeException {

  public DotsRuntimeClientException() {}

  public DotsRuntimeClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public DotsRuntimeClientException(String detailMessage) {
    super(detailMessage);
  }

  public DotsRuntimeClientException(Throwable throwable) {
    super(throwable);
  }
}
