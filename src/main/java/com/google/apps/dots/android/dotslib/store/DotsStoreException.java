/*
 * Checked exception for store failures, such as an attachment missing while online or a transform
 * string whose numbers fail to parse.
 */
package com.google.apps.dots.android.dotslib.store;

public class DotsStoreException extends Exception {

  public DotsStoreException() {}

  public DotsStoreException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public DotsStoreException(String detailMessage) {
    super(detailMessage);
  }

  public DotsStoreException(Throwable throwable) {
    super(throwable);
  }
}
