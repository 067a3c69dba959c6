/*
 * IOException raised by the upgrade interceptors once the server has flagged that this client must
 * be upgraded.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

public class UpgradeRequiredException extends IOException {
  public UpgradeRequiredException(String message) {
    super(message);
  }
}
