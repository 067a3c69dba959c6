/*
 * Tags API-bound requests with the device category, device id and current locale; requests to
 * other URLs get no extra headers.
 */
package com.google.apps.dots.android.app.http;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class DeviceRequestInterceptor implements HttpRequestInterceptor {

  private final String device;
  private final String deviceIdString;

  public DeviceRequestInterceptor(AndroidUtil androidUtil) {
    // The tablet check is resolved once at construction and sent as ANDROID_PAD, with any other
    // category sent as ANDROID.
    this.device = androidUtil.getDeviceCategory().isTablet()
        ? DotsShared.Device.ANDROID_PAD.toString()
        : DotsShared.Device.ANDROID.toString();
    this.deviceIdString = androidUtil.getDeviceIdString();
  }

  @Override
  public void process(HttpRequest request, HttpContext context)
      throws HttpException, IOException {
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    // The API-prefix check uses the original, pre-redirect URI.
    if (uriRequest.getURI().toString()
        .startsWith(DotsDepend.getInstance(UrlResolver.class).getApiUrl())) {
      request.addHeader("X-Dots-Device", device);
      request.addHeader("X-Dots-Device-ID", deviceIdString);

      // Send the device's current locale as the preferred language.
      String countryCode = Locale.getDefault().toString();
      // The default locale is read on every request, so a locale change takes effect without a new
      // interceptor; Locale.toString gives forms such as en_US, with an underscore.
      request.addHeader("Accept-Language", countryCode);
    }
  }
}
