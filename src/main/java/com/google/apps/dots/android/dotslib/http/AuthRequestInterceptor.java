/*
 * Attaches a GoogleLogin auth token to requests whose URI starts with the Dots API URL, and leaves
 * all other requests untouched, without fetching a token for them. API requests also get a
 * checkHttpAuthResponseCode flag in the HttpContext. When no token is available,
 * NoAuthTokenException, an IOException, aborts the request instead of letting it go out
 * unauthenticated.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.auth.AuthTokenRetrievalException;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the auth token to requests for the Dots API.
 *
 */
public class AuthRequestInterceptor implements HttpRequestInterceptor {

  public static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  private final AuthHelper authHelper;


  public AuthRequestInterceptor(final AuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public void process(HttpRequest request, HttpContext context)
      throws AuthTokenRetrievalException, NoAuthTokenException {
    HttpUriRequest rawRequest = HttpUtil.unwrapUriRequest(request);

    URI uri = rawRequest.getURI();

    if (uri.toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      context.setAttribute("checkHttpAuthResponseCode", true);

      String authToken = authHelper.getAuthToken();

      if (authToken != null) {
        request.addHeader(AUTHORIZATION_HEADER_KEY, "GoogleLogin auth=" + authToken);
      } else {
        throw new NoAuthTokenException();
      }
    }
  }
}
