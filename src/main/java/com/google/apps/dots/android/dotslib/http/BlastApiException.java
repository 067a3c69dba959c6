/*
 * Exception whose message is built from a sync response's result and request context, in the form
 * "BlastApiException{Result=..., Context=...}".
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.common.base.MoreObjects;

public class BlastApiException extends Exception {

  public BlastApiException(SyncResponseData responseData) {
    super(MoreObjects.toStringHelper(BlastApiException.class)
        .add("Result", responseData.getResult())
        .add("Context", responseData.getRequestContext())
        .toString());
  }
}
