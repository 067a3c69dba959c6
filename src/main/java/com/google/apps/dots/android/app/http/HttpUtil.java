/*
 * Static helpers for Apache HttpClient requests and responses; the private constructor keeps the
 * class from being instantiated.
 */
package com.google.apps.dots.android.app.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;

public class HttpUtil {
  private HttpUtil() {

  }

  /**
   * If the request is a {@link RequestWrapper}, unwraps it and returns the original, non-redirected
   * {@link HttpUriRequest}.
   */
  public static HttpUriRequest unwrapUriRequest(HttpRequest request) {
    HttpRequest r = request;
    // Loops because wrappers can be nested; each step follows getOriginal until a non-wrapper
    // remains, which must be an HttpUriRequest or a RuntimeException is thrown.
    while (r instanceof RequestWrapper) {
      r = ((RequestWrapper) r).getOriginal();
    }
    if (r instanceof HttpUriRequest) {
      return (HttpUriRequest) r;
    }
    throw new RuntimeException("Unexpected request type: " + r.toString());
  }

  public static String getFirstHeaderValue(HttpResponse response, String headerName) {
    Header h = response.getFirstHeader(headerName);
    // Returns null when the header is absent.
    return h == null ? null : h.getValue();
  }
}
