/*
 * A sync failure that carries an optional HTTP status code. When it is built from a request and a
 * response, the message is extended with the request line, the response status and the headers of
 * both, leaving out any header named exactly "Authorization". The status is null when no response
 * or status line is available.
 */
package com.google.apps.dots.android.app.sync;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpSyncException extends SyncException {

  /**
   * The status is null when it is unknown, which is why this is an Integer rather than an int.
   */
  private final Integer responseStatus;

  public HttpSyncException(String msg, HttpUriRequest request, HttpResponse response) {
    // The request must not be null, because its request line is read. The response may be null,
    // giving an "unknown" status and no response headers.
    this(msg + " " + toVerboseString(request, response), getStatusCode(response));
  }

  public HttpSyncException(String msg, HttpUriRequest request, HttpResponse response,
      Throwable cause) {
    this(msg + " " + toVerboseString(request, response), cause, getStatusCode(response));
  }

  public HttpSyncException(String msg, Throwable cause, Integer responseStatus) {
    super(msg, cause);
    this.responseStatus = responseStatus;
  }

  public HttpSyncException(Throwable cause, Integer responseStatus) {
    super(cause);
    this.responseStatus = responseStatus;
  }

  public HttpSyncException(String msg, Integer responseStatus) {
    super(msg);
    this.responseStatus = responseStatus;
  }

  public Integer getResponseStatus() {
    return responseStatus;
  }

  private static String getHeaders(HttpMessage msg) {
    StringBuilder sb = new StringBuilder();
    if (msg != null) {
      for (Header h : msg.getAllHeaders()) {
        String hn = h.getName();
        // strip auth header from debug output for security
        if (!"Authorization".equals(hn)) {
          // Each header is written on its own line as "name: value".
          sb.append(hn).append(": ").append(h.getValue()).append("\n");
        }
      }
    }
    return sb.toString();
  }

  private static String toVerboseString(HttpUriRequest request) {
    return request.getRequestLine().toString() + "\n" + getHeaders(request);
  }

  private static Integer getStatusCode(HttpResponse response) {
    // This returns null instead of failing when there is no response or no status line; both the
    // stored status and the verbose text depend on that.
    return response == null || response.getStatusLine() == null ? null
        : response.getStatusLine().getStatusCode();
  }

  private static String toVerboseString(HttpResponse response) {
    StringBuilder sb = new StringBuilder();
    sb.append("Status Code: ");
    Integer statusCode = getStatusCode(response);
    // A missing status is shown as "unknown" rather than "null".
    sb.append((statusCode == null ? "unknown" : Integer.toString(statusCode)) + "\n");
    sb.append(getHeaders(response));
    return sb.toString();
  }

  private static String toVerboseString(HttpUriRequest request, HttpResponse response) {
    // The output has the form "Request:\n<request line>\n<headers>\nResponse\nStatus Code:
    // 404\n<headers>".
    return "Request:\n" + toVerboseString(request) + "\nResponse\n" + toVerboseString(response);
  }
}
