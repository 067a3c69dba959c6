/*
 * Builds the app's HttpClient. Two provider methods fix the order of the request and response
 * interceptors, with the gzip ones last in each list. provideHttpClient applies timeouts, a
 * per-route connection cap, the user agent, schemes, retries and a redirect host check, then
 * registers the interceptors in list order. A thread-safe connection manager lets the network
 * threads share one client.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the {@link HttpClient} with connection limits, a user agent and the interceptors that
 * deal with things like auth, device info and gzip.
 *
 */
public class HttpModule {
  /**
   * Eleven placeholders, filled by getUserAgent in order: app name and version, Android release,
   * language-country, device category, model, build ID, density as an integer, then package name
   * and version code.
   */
  private static final String USER_AGENT_TEMPLATE = "%s/%s (Linux; U; Android %s; %s-%s; %s/%s Build/%s; Density/%d; gzip) %s/%s";

  public List<HttpRequestInterceptor> provideRequestInterceptors(AuthRequestInterceptor auth,
      DeviceRequestInterceptor device, UpgradeVersionRequestInterceptor upgradeVersion,
      AndroidIdRequestInterceptor androidId, CountryOverrideRequestInterceptor countryOverride) {
    return ImmutableList.<HttpRequestInterceptor>of(
        auth, device, upgradeVersion, androidId, countryOverride, new GzipInterceptors.Request());
  }

  public List<HttpResponseInterceptor> provideResponseInterceptors(AuthResponseInterceptor auth,
      UpgradeRequiredResponseInterceptor upgrade) {
    return ImmutableList.<HttpResponseInterceptor>of(
        auth, upgrade, new GzipInterceptors.Response());
  }

  private String getUserAgent(Context context) {
    Locale defaultLocale = Locale.getDefault();
    String appName = context.getResources().getString(R.string.user_agent);
    PackageManager pm = context.getPackageManager();
    PackageInfo pi;
    try {
      // Looks up this app's own package; a failure is rethrown unchecked, so building the user
      // agent never falls back silently.
      pi = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
    AndroidUtil androidUtil = DotsDepend.util();
    // The enum constant's name is lowercased for the agent string.
    String deviceCategory = androidUtil.getDeviceCategory().name().toLowerCase();
    // For an en_US locale the segment reads "en-us"; the language falls back to "en" and the
    // country to "" only when they are null.
    String userAgent = String.format(USER_AGENT_TEMPLATE,
        appName, pi.versionName, Build.VERSION.RELEASE,
        defaultLocale.getLanguage() != null ? defaultLocale.getLanguage().toLowerCase() : "en",
        defaultLocale.getCountry() != null ? defaultLocale.getCountry().toLowerCase() : "",
        deviceCategory,
        Build.MODEL,
        Build.ID,
        androidUtil.getDensityDpi(),
        context.getPackageName(),
        pi.versionCode
    );
    return userAgent;
  }

  public HttpClient provideHttpClient(Context context,
      List<HttpRequestInterceptor> requestInterceptors,
      List<HttpResponseInterceptor> responseInterceptors) {
    // 1. configure connection params
    HttpParams connParams = new BasicHttpParams();
    // Stale checking tests pooled connections before reuse; the connect timeout is 5 s, the socket
    // read timeout 10 s, and socket buffers are 32 * 1024 = 32768 bytes.
    HttpConnectionParams.setStaleCheckingEnabled(connParams, true);
    HttpConnectionParams.setConnectionTimeout(connParams, 5 * 1000);
    HttpConnectionParams.setSoTimeout(connParams, 10 * 1000);
    HttpConnectionParams.setSocketBufferSize(connParams, 32 * 1024);

    HttpClientParams.setRedirecting(connParams, false);

    // getMaxForRoute is asked each time, so the cap always equals the current
    // DotsAsyncTask.networkThreadCount() and each network thread can hold its own connection to
    // one host.
    ConnManagerParams.setMaxConnectionsPerRoute(
        connParams, new ConnPerRoute() {
          @Override
          public int getMaxForRoute(HttpRoute route) {
            return DotsAsyncTask.networkThreadCount();
          }
        });

    // Computed once per client, so later locale or density changes do not reach the header.
    HttpProtocolParams.setUserAgent(connParams, getUserAgent(context));

    // 2. register schemes
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme(
        "http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme(
        "https", SSLSocketFactory.getSocketFactory(), 443));

    // 3. create client
    ClientConnectionManager cm = new ThreadSafeClientConnManager(connParams, schemeRegistry);
    DefaultHttpClient client = new DefaultHttpClient(cm, connParams);

    // 4. add interceptors
    for (HttpRequestInterceptor requestInterceptor : requestInterceptors) {
      // Interceptors run in the order added, which is the list order from the provider methods.
      client.addRequestInterceptor(requestInterceptor);
    }
    for (HttpResponseInterceptor responseInterceptor : responseInterceptors) {
      client.addResponseInterceptor(responseInterceptor);
    }
    // Retries a failed request up to three times, including requests that were already fully sent.
    client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

    // 5. Don't allow redirects off the google.com domain.
    client.setRedirectHandler(new DefaultRedirectHandler() {
      @Override
      public URI getLocationURI(HttpResponse response, HttpContext context)
          throws ProtocolException {
        // The parent resolves the Location header, relative values included, before the host is
        // checked.
        URI locationUri = super.getLocationURI(response, context);

        String host = locationUri.getHost();

        // This host is refused outright even though it would pass the domain test below.
        if ("sorry.google.com".equalsIgnoreCase(host)) {
          throw new ProtocolException("Redirected to rate limiting page");
        } else if (!host.equals("google.com") && !host.endsWith(".google.com")) {
          throw new ProtocolException("Redirected to unexpected host: " + host);
        }

        return locationUri;
      }
    });

    return client;
  }
}
