/*
 * Fails responses to requests flagged in the HttpContext when the server answers 401, discarding
 * the cached token first; unflagged requests and other status codes pass through unchanged.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.auth.AuthHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor to detect rejected auth tokens, invalidate them and throw an exception.
 *
 */
public class AuthResponseInterceptor implements HttpResponseInterceptor {

  static final String CHECK_HTTP_AUTH_RESPONSE_CODE = "checkHttpAuthResponseCode";
  private final AuthHelper authHelper;

  public AuthResponseInterceptor(AuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public void process(HttpResponse response, HttpContext context) throws IOException {
    // Only the attribute's presence matters, not its value.
    if (context.getAttribute(CHECK_HTTP_AUTH_RESPONSE_CODE) != null) {
      StatusLine statusLine = response.getStatusLine();
      if (statusLine != null) {
        if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
          // The token is invalidated before the throw, so the rejected token is dropped even
          // though the request then fails with DotsHttpAuthException, an IOException.
          authHelper.invalidateToken();
          throw new DotsHttpAuthException("invalid token");
        }
      }
    }
  }

}
