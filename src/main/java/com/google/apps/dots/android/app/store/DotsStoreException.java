/*
 * A checked exception for store failures, such as an attachment that cannot be found or a
 * transform string that cannot be parsed.
 */
package com.google.apps.dots.android.app.store;

public class DotsStoreException extends Exception {

  public DotsStoreException() {}

  public DotsStoreException(String detailMessage,
      Throwable throwable) {
    super(detailMessage, throwable);
  }

  public DotsStoreException(String detailMessage) {
    super(detailMessage);
  }

  public DotsStoreException(Throwable throwable) {
    super(throwable);
  }
}
