/*
 * For requests whose URI begins with the API base URL, first fails with UpgradeRequiredException
 * if an earlier response demanded an upgrade, and otherwise adds the app's upgrade version, read
 * from resources once, as a request header. All other requests pass through unchanged.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class UpgradeVersionRequestInterceptor implements HttpRequestInterceptor {

  public static final String UPGRADE_VERSION_HEADER_NAME = "X-Dots-Upgrade-Version";
  private final String upgradeVersion;

  public UpgradeVersionRequestInterceptor(Context context) {
    upgradeVersion = context.getString(R.string.upgrade_version);
  }

  @Override
  public void process(HttpRequest request, HttpContext context) throws IOException {
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    // Plain prefix match on the full URI string; with UrlResolver in custom mode the attachment
    // URL extends the API URL, so attachment requests match too.
    if (uriRequest.getURI().toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      UpgradeRequiredResponseInterceptor.throwIfUpgradeRequired();
      request.addHeader(UPGRADE_VERSION_HEADER_NAME, upgradeVersion);
    }
  }
}
