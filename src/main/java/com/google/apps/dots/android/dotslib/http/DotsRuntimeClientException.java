/*
 * Unchecked counterpart of DotsClientException with the same four constructors, so it can be
 * thrown without being declared.
 */
package com.google.apps.dots.android.dotslib.http;

public class DotsRuntimeClientException extends RuntimeException {

  public DotsRuntimeClientException() {
    super();
  }

  public DotsRuntimeClientException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public DotsRuntimeClientException(String detailMessage) {
    super(detailMessage);
  }

  public DotsRuntimeClientException(Throwable throwable) {
    super(throwable);
  }
}
