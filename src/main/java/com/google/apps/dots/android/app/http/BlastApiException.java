/*
 * Checked exception whose message is built from a sync response's result and request context,
 * formatted by Guava's toStringHelper as BlastApiException{Result=..., Context=...}.
 */
package com.google.apps.dots.android.app.http;

import com.google.common.base.Objects;

public class BlastApiException extends Exception {
  public BlastApiException(SyncResponseData syncResponse) {
    super(Objects.toStringHelper(BlastApiException.class)
        .add("Result", syncResponse.getResult())
        .add("Context", syncResponse.getRequestContext())
        .toString());
  }
}
