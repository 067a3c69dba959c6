/*
 * Adds an X-CountryOverride header to every request, whatever its host, when local preferences
 * hold a country override.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.common.base.Strings;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Shows Dots Api server the country the request should treat this device as being in.
 *
 */
public class CountryOverrideRequestInterceptor implements HttpRequestInterceptor {

  public static final String COUNTRY_OVERRIDE_HEADER_KEY = "X-CountryOverride";
  private final String countryOverride;

  public CountryOverrideRequestInterceptor(LocalPreferences localPreferences) {
    // The override is read only once, here, so a later preference change applies only to
    // interceptors built afterwards.
    countryOverride = localPreferences.getCountryOverride();
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    // Null and empty both mean no override, so no header is added.
    if (!Strings.isNullOrEmpty(countryOverride)) {
      request.addHeader(COUNTRY_OVERRIDE_HEADER_KEY, countryOverride);
    }
  }
}
