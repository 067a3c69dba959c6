/*
 * Watches every response for the upgrade header. Once any response carries the value true,
 * ignoring case, a process-wide flag is set and the current response fails. From then on,
 * throwIfUpgradeRequired, which UpgradeVersionRequestInterceptor calls before each API request,
 * fails those requests too.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class UpgradeRequiredResponseInterceptor implements HttpResponseInterceptor {

  public static final String UPGRADE_REQUIRED_HEADER_NAME = "X-Dots-Upgrade-Required";
  /**
   * Static, so it is shared by all instances and all clients; this class only ever sets it to
   * true.
   */
  private static boolean upgradeRequired = false;

  @Override
  public void process(HttpResponse response, HttpContext context) throws IOException {
    String upgradeRequiredValue = HttpUtil.getFirstHeaderValue(response, UPGRADE_REQUIRED_HEADER_NAME);
    if ("true".equalsIgnoreCase(upgradeRequiredValue)) {
      upgradeRequired = true;
      throwIfUpgradeRequired();
    }
  }

  /**
   * Throw if an upgrade is required from a previous response.
   * @throws UpgradeRequiredException
   */
  public static void throwIfUpgradeRequired() throws UpgradeRequiredException {
    if (upgradeRequired) {
      throw new UpgradeRequiredException("Upgrade required");
    }
  }
}
