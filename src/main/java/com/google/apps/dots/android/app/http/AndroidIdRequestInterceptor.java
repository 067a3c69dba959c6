package com.google.apps.dots.android.app.http;

import android.content.Context;

import com.google.android.gsf.Gservices;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP interceptor for populating a hex-encoded Android ID header on requests.
 *
 */
public class AndroidIdRequestInterceptor implements HttpRequestInterceptor {
  public static final String ANDROID_ID_HEADER_KEY = "X-AndroidId";

  private String androidHexId;

  public AndroidIdRequestInterceptor(Context context) {
    long androidId = 0;
    try {
      androidId = Gservices.getLong(context.getContentResolver(), "android_id", 0);
    } catch (SecurityException e) {
      // Without access to the id no header is sent.
    }

    // Zero is both the default and the value kept after a SecurityException. It means no id, so
    // androidHexId stays null and no header is ever added.
    if (androidId != 0) {
      // Unpadded lowercase hex, for example 255 becomes "ff".
      androidHexId = Long.toHexString(androidId);
    }
  }

  public void process(HttpRequest request, HttpContext context) {
    // If we have an androidHexId add it to the request.
    if (androidHexId != null) {
      request.addHeader(ANDROID_ID_HEADER_KEY, androidHexId);
    }
  }
}
