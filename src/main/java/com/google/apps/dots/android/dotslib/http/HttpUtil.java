package com.google.apps.dots.android.dotslib.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;

/**
 * Utilities for handling Http requests and responses.
 *
 */
public class HttpUtil {
  private HttpUtil() {}

  /**
   * Finds the original {@link HttpUriRequest} that was sent with this request. This is needed when
   * dealing with interceptors that may have wrapped the original request in various
   * {@link RequestWrapper}s.
   */
  public static HttpUriRequest unwrapUriRequest(HttpRequest request) {
    // Follows getOriginal() through any depth of nested wrappers.
    while (request instanceof RequestWrapper) {
      request = ((RequestWrapper) request).getOriginal();
    }
    if (!(request instanceof HttpUriRequest)) {
      // Unchecked, so interceptors calling this do not declare it and it propagates out of the
      // request.
      throw new RuntimeException("Unexpected request type: " + request.toString());
    }
    return (HttpUriRequest) request;
  }

  /**
   * A null safe way to get the first of header values.
   */
  public static String getFirstHeaderValue(HttpResponse response, String headerName) {
    Header h = response.getFirstHeader(headerName);
    // Null when the header is absent. With repeated headers, only the first value is returned.
    return h == null ? null : h.getValue();
  }
}
