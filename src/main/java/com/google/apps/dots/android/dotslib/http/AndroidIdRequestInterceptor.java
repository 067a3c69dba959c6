package com.google.apps.dots.android.dotslib.http;

import android.content.Context;

import com.google.android.gsf.Gservices;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Include the Android ID with each request
 *
 */
public class AndroidIdRequestInterceptor implements HttpRequestInterceptor {

  public static final String ANDROID_ID_HEADER_KEY = "X-AndroidId";

  /**
   * Stays null when the ID is 0 or cannot be read; in that case process() adds no header to any
   * request.
   */
  private String androidHexId = null;
  public AndroidIdRequestInterceptor(Context context) {
    try {
      // Read once, so every request from this instance carries the same value, sent in lowercase
      // hex without a leading 0x.
      long androidId = Gservices.getLong(context.getContentResolver(), "android_id", 0L);
      if (androidId != 0L) {
        androidHexId = Long.toHexString(androidId);
      }
    } catch (SecurityException se) {
      // No access to the Android ID; requests go out without the header.
    }
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    if (androidHexId != null) {
      request.addHeader(ANDROID_ID_HEADER_KEY, androidHexId);
    }
  }
}
