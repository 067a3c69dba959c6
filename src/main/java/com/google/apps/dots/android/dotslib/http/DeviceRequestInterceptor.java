/*
 * Tags Dots API requests with the device kind, the device ID string and the default locale as
 * headers. Requests to other URIs get none of these headers.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Show the Dots API server what device this request is coming from.
 *
 */
public class DeviceRequestInterceptor implements HttpRequestInterceptor {

  private final String deviceIdString;
  private final String device;

  public DeviceRequestInterceptor(AndroidUtil androidUtil) {
    // Chosen once at construction: a tablet category yields the ANDROID_PAD name, and anything
    // else yields ANDROID.
    device = androidUtil.getDeviceCategory().isTablet()
        ? DotsShared.Device.ANDROID_PAD.toString()
        : DotsShared.Device.ANDROID.toString();
    deviceIdString = androidUtil.getDeviceIdString();
  }

  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    HttpUriRequest rawRequest = HttpUtil.unwrapUriRequest(request);
    URI uri = rawRequest.getURI();
    // Same prefix test on the unwrapped original URI as for auth, so only API requests get these
    // headers.
    if (uri.toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      request.addHeader("X-Dots-Device", device);
      request.addHeader("X-Dots-Device-ID", deviceIdString);
      // The locale is read on every request, so a locale change applies at once; Locale.toString
      // gives forms such as "en_US", which go into Accept-Language unchanged.
      String country = Locale.getDefault().toString();
      request.addHeader("Accept-Language", country);
    }
  }
}
