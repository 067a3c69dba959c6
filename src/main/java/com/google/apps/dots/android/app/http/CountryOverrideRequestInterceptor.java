/*
 * Adds an X-CountryOverride header to every request, with no URL check, when the local preferences
 * hold a country override.
 */
package com.google.apps.dots.android.app.http;

import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.common.base.Strings;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class CountryOverrideRequestInterceptor implements HttpRequestInterceptor {
  
  public static final String COUNTRY_OVERRIDE_HEADER_KEY = "X-CountryOverride";
  
  private final String countryOverride;
  
  public CountryOverrideRequestInterceptor(LocalPreferences prefs) {
    // The override is read once here, so a preference changed later is not seen by this instance.
    countryOverride = prefs.getCountryOverride();
  }
  

  public void process(HttpRequest request, HttpContext context)  {
    // A null or empty override sends no header.
    if (!Strings.isNullOrEmpty(countryOverride)) {
      request.addHeader(COUNTRY_OVERRIDE_HEADER_KEY, countryOverride);
    }
  }

}
