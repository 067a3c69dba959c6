/*
 * IOException subtype with a single detail-message constructor, so it fits IOException throws
 * clauses.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

public class DotsHttpAuthException extends IOException {

  public DotsHttpAuthException(String detail) {
    super(detail);
  }

}
