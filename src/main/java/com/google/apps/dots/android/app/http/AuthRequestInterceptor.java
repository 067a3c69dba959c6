/*
 * Adds a GoogleLogin Authorization header to requests aimed at the API URL and flags them in the
 * HttpContext so a response interceptor checks their status code. Requests to other URLs pass
 * through untouched.
 */
package com.google.apps.dots.android.app.http;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.auth.AuthHelper;
import com.google.apps.dots.android.app.auth.AuthTokenRetrievalException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class AuthRequestInterceptor implements HttpRequestInterceptor {
  public static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  private final AuthHelper authHelper;

  public AuthRequestInterceptor(AuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public void process(HttpRequest request, HttpContext context) throws AuthTokenRetrievalException,
      NoAuthTokenException {
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    // The prefix check uses the unwrapped, pre-redirect URI, so a redirected request is judged by
    // where it started; unwrapUriRequest throws if the request isn't an HttpUriRequest.
    if (uriRequest.getURI().toString()
        .startsWith(DotsDepend.getInstance(UrlResolver.class).getApiUrl())) {
      // Mark that this is an auth request and needs its response code checked.
      context.setAttribute(AuthResponseInterceptor.CHECK_HTTP_AUTH_RESPONSE_CODE, true);
      String token = authHelper.getAuthToken();
      if (token == null) {
        // A missing token aborts the request instead of sending it unauthenticated.
        throw new NoAuthTokenException();
      }
      request.addHeader(AUTHORIZATION_HEADER_KEY, "GoogleLogin auth=" + token);
    }
  }
}
