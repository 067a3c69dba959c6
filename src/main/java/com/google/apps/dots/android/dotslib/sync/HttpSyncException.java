/*
 * Sync failure that carries an optional HTTP status code. The request/response constructors build
 * the message from the caller's text, followed by a "Request:" section with the request line and
 * headers and a "Response" section with the status code and headers. Authorization headers are
 * left out of both sections. The status is null when the response or its status line is missing.
 */
package com.google.apps.dots.android.dotslib.sync;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * SyncException representing an Http error.
 */
public class HttpSyncException extends SyncException {

  /**
   * Boxed so that it can be null when no status line was available.
   */
  private final Integer responseStatus;

  public HttpSyncException(String message, HttpUriRequest request, HttpResponse response) {
    // Calls request.getRequestLine() without a null check, so the request must be non-null; the
    // response may be null.
    this(message + " " + toVerboseString(request, response), getStatusCode(response));
  }

  public HttpSyncException(String message, HttpUriRequest request, HttpResponse response, Throwable t) {
    this(message + " " + toVerboseString(request, response), t, getStatusCode(response));
  }

  public HttpSyncException(String detailMessage, Throwable throwable, Integer responseStatus) {
    super(detailMessage, throwable);
    this.responseStatus = responseStatus;
  }

  public HttpSyncException(Throwable throwable, Integer responseStatus) {
    super(throwable);
    this.responseStatus = responseStatus;
  }

  public HttpSyncException(String detailMessage, Integer responseStatus) {
    super(detailMessage);
    this.responseStatus = responseStatus;
  }

  public Integer getResponseStatus() {
    return responseStatus;
  }

  /**
   * Typed as HttpMessage so requests and responses share it. A null message yields "", and each
   * header becomes one "Name: value\n" line.
   */
  private static String getHeaders(HttpMessage request) {
    StringBuilder sb = new StringBuilder();
    if (request != null) {
      Header[] headers = request.getAllHeaders();
      for (Header h : headers) {
        String name = h.getName();
        // Exclude the Authorization header from exception messages
        if (!"Authorization".equals(name)) {
          sb.append(name + ": " + h.getValue() + "\n");
        }
      }
    }
    return sb.toString();
  }

  private static String toVerboseString(HttpUriRequest request) {
    return request.getRequestLine().toString() + "\n" + getHeaders(request);
  }

  private static Integer getStatusCode(HttpResponse response) {
    // For example, a response whose status line says 404 gives 404, while a null response, or one
    // without a status line, gives null.
    return (response != null && response.getStatusLine() != null)
        ? response.getStatusLine().getStatusCode() : null;
  }

  private static String toVerboseString(HttpResponse response) {
    StringBuilder responseSb = new StringBuilder();
    Integer statusCode = getStatusCode(response);
    responseSb.append("Status Code: ");
    // A null status prints "Status Code: unknown" rather than failing.
    responseSb.append((statusCode == null ? "unknown" : Integer.toString(statusCode)) + "\n");
    responseSb.append(getHeaders(response));
    return responseSb.toString();
  }

  /**
   * Produces "Request:\n<request line>\n<headers>\nResponse\nStatus Code: 200\n<headers>" when the
   * status is 200.
   */
  private static String toVerboseString(HttpUriRequest request, HttpResponse response) {
    StringBuilder sb = new StringBuilder();
    sb.append("Request:\n");
    sb.append(toVerboseString(request));
    sb.append("\nResponse\n");
    sb.append(toVerboseString(response));
    return sb.toString();
  }
}
