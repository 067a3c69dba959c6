/*
 * Builds URL strings for the server API, ads, attachments, share links and the Magazines reader.
 * Most API URLs start from the resolver's API URL plus "/api" (getApiBaseUri) and then add
 * segments or query parameters with android's Uri.Builder. Ad and attachment URLs start from the
 * resolver's other bases. Share URLs prefer ready-made URLs from summaries and otherwise fall back
 * to a "/producer/editions/..." path. The static Magazines methods concatenate onto a fixed base
 * and need no instance.
 */
package com.google.apps.dots.android.dotslib.uri;

import android.net.Uri;
import android.net.Uri.Builder;

import com.google.apps.dots.android.dotslib.content.AppFamilySummaryCache;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Joiner;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.PostSummary;

/**
 * Builds urls for the server APIs and for share links.
 */
public class DotsUris {
  private static final String APP_ID_PARAM = "appId";
  private static final String LANG_PARAM = "lang";
  /**
   * Fixed base used only by the static Magazines methods, so those URLs never follow the resolver.
   */
  private static final String MAGAZINES_URI_BASE = "http://play.google.com/magazines/reader";
  /**
   * Query parameter carrying the last sync time as a decimal long.
   */
  private static final String SYNC_TIME_PARAM = "sync";

  private final AppFamilySummaryCache appFamilySummaryCache;
  /**
   * Queried on every call, so each URL reflects whatever base the resolver returns at that moment.
   */
  private final UrlResolver urlResolver;

  public DotsUris(UrlResolver urlResolver, LocalPreferences prefs,
      AppFamilySummaryCache appFamilySummaryCache) {
    this.urlResolver = urlResolver;
    this.appFamilySummaryCache = appFamilySummaryCache;
  }

  public String getBaseUri() {
    return urlResolver.getApiUrl();
  }

  public String getAdBaseUri() {
    return urlResolver.getAdUrl();
  }

  public String getAttachmentUri() {
    return urlResolver.getAttachmentUrl();
  }

  public String getBlastSyncUri() {
    return getApiBaseUri() + "/v2/sync";
  }

  /**
   * Values are concatenated raw, with no URL encoding, so callers must pass ids and slot types
   * that contain no reserved characters.
   */
  public String getAdUri(
      String appId, String postId, int width, int height, String slotType) {
    return getAdBaseUri() + "/ad/?width=" + width + "&height=" + height
        + "&location=" + slotType + "&appId=" + appId + "&postId=" + postId;
  }

  public String getApiBaseUri() {
    return getBaseUri() + "/api";
  }

  /**
   * The nonce is appended unescaped; for example, "handshake" gives base + "/api/handshake".
   */
  public String getApiUri(String nonce) {
    return getApiBaseUri() + "/" + nonce;
  }

  /**
   * The pairs are appended in argument order by appendQueryParameter, which encodes names and
   * values; for example, ("x", "a", "1 2") gives ".../api/x?a=1%202".
   */
  public String getApiUri(
      String nonce, String param1, String param2) {
    return Uri.parse(getApiUri(nonce)).buildUpon()
        .appendQueryParameter(param1, param2)
        .toString();
  }

  public String getApiUri(String nonce, String param1, String param2,
      String param3, String param4) {
    return Uri.parse(getApiUri(nonce)).buildUpon()
        .appendQueryParameter(param1, param2)
        .appendQueryParameter(param3, param4)
        .toString();
  }

  public String getApiUri(
      String nonce, String param1, String param2, String param3, String param4,
      String param5, String param6) {
    return Uri.parse(getApiUri(nonce)).buildUpon()
        .appendQueryParameter(param1, param2)
        .appendQueryParameter(param3, param4)
        .appendQueryParameter(param5, param6)
        .toString();
  }

  public String getApiUri(String nonce, String param1, String param2,
      String param3, String param4, String param5, String param6, String param7,
      String param8) {
    return Uri.parse(getApiUri(nonce)).buildUpon()
        .appendQueryParameter(param1, param2)
        .appendQueryParameter(param3, param4)
        .appendQueryParameter(param5, param6)
        .appendQueryParameter(param7, param8)
        .toString();
  }

  /**
   * appendPath encodes the segment, unlike the appendEncodedPath calls used elsewhere, which
   * insert text as-is.
   */
  public String getApplicationSummariesUri() {
    Uri appSummariesUri = Uri.parse(getApiBaseUri()).buildUpon()
        .appendPath("appsummary")
        .build();
    return appSummariesUri.toString();
  }

  /**
   * appSummaryId is inserted as-is, so it must already be escaped.
   */
  public String getApplicationSummaryUri(
      String appSummaryId, Translation translation) {
    Builder builder = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation);
    return builder
        .appendEncodedPath("appsummary")
        .appendEncodedPath(appSummaryId)
        .build().toString();
  }

  public String getApplicationDesignUri(
      String appSummaryId, Translation translation) {
    Builder builder = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation);
    return builder
        .appendEncodedPath("app")
        .appendEncodedPath(appSummaryId)
        .build().toString();
  }

  /**
   * Passes the application's family id and name into the cache-backed overload.
   */
  @Deprecated
  public String getAppShareUrl(Application application, boolean shortUrl) {
    String appFamilyId = application.getAppFamilyId();
    String name = application.getName();
    return getAppShareUrl(appFamilyId, name, shortUrl);
  }

  /**
   * Generates an Application share url from its parameters, using the app family summary from
   * the cache if it is there. Modules should use {@link
   * #getAppShareUrl(java.lang.String, com.google.protos.dots.DotsShared.AppFamilySummary,
   * java.lang.String, boolean)} for any app which has an
   * {@link com.google.protos.dots.DotsShared.AppFamilySummary}.
   */
  @Deprecated public String getAppShareUrl(
      String appFamilyId, String appName, boolean useShortUrl) {
    AppFamilySummary appFamilySummary = appFamilySummaryCache.get(appFamilyId);
    return getAppShareUrl(appFamilyId, appFamilySummary, appName, useShortUrl);
  }

  /**
   * Generates an Application share url from its parameters. Falls back to a url built from the
   * app family id and name if the summary has no share url.
   */
  public String getAppShareUrl(
      String appFamilyId, AppFamilySummary appFamilySummary, String appName, boolean useShortUrl) {
    // The short URL is used only when asked for and present; otherwise the long URL; a null
    // summary or one with neither URL falls through to the built path.
    if (appFamilySummary != null && useShortUrl && appFamilySummary.hasShortShareUrl()) {
      return appFamilySummary.getShortShareUrl();
    } else if (appFamilySummary != null && appFamilySummary.hasLongShareUrl()) {
      return appFamilySummary.getLongShareUrl();
    } else {
      // The leading empty string makes the joined path start with "/", for example
      // "/producer/editions/<familyId>/<slug of name>".
      StringBuilder path = new StringBuilder(Joiner.on("/").join("", "producer", "editions",
          appFamilyId, StringUtil.slugAndEncode(appName)));
      // path() replaces any path the base URL has, keeping only its scheme and authority.
      Builder builder = Uri.parse(getBaseUri()).buildUpon().path(path.toString());
      return builder.build().toString();
    }
  }

  /**
   * The post's share URL is used only for short links; otherwise the path extends the app fallback
   * with the post id and slugged title.
   */
  public String getPostShareUrl(Application application, PostSummary postSummary, boolean shortUrl) {
    if (shortUrl && postSummary.hasShareUrl()) {
      return postSummary.getShareUrl();
    } else {
      StringBuilder path = new StringBuilder(Joiner.on("/").join("", "producer", "editions",
          application.getAppFamilyId(), StringUtil.slugAndEncode(application.getName()),
          postSummary.getPostId(), StringUtil.slugAndEncode(postSummary.getTitle())));
      Builder builder = Uri.parse(getBaseUri()).buildUpon().path(path.toString());
      return builder.build().toString();
    }
  }

  public String getSubscriptionsUri() {
    Builder builder = Uri.parse(getApiBaseUri()).buildUpon();
    return builder.appendEncodedPath("subscriptions").build().toString();
  }

  /**
   * Example: lastSyncTime 1234 gives ".../api/subscriptions?sync=1234".
   */
  public String getSubscriptionsSyncUri(long lastSyncTime) {
    Builder builder = Uri.parse(getSubscriptionsUri()).buildUpon();
    builder.appendQueryParameter(SYNC_TIME_PARAM, Long.toString(lastSyncTime));
    return builder.build().toString();
  }

  /**
   * subscriptionId is inserted unescaped.
   */
  public String getSubscriptionUri(String subscriptionId) {
    Builder builder = Uri.parse(getApiBaseUri()).buildUpon();
    return builder.appendEncodedPath("subscriptions")
        .appendEncodedPath(subscriptionId)
        .build().toString();
  }

  public String getPostUri(String postId, Translation translation, boolean allowPreview) {
    Builder builder = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation);

    builder.appendEncodedPath("posts")
        .appendEncodedPath(postId);
    // preview=true is added only when allowPreview is set; otherwise there is no preview parameter
    // at all.
    if (allowPreview) {
      builder.appendQueryParameter("preview", Boolean.toString(true));
    }

    return builder.toString();
  }

  public String getPostsUri(Translation translation) {
    Builder builder = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation);
    return builder.appendEncodedPath("posts").build().toString();
  }

  /**
   * Example: appId "a" and time 5 give ".../api/posts?appId=a&sync=5".
   */
  public String getPostSummariesSyncUri(String appId, Translation translation, long lastSyncTime) {
    Builder builder = Uri.parse(getPostsUri(translation)).buildUpon();
    builder.appendQueryParameter(APP_ID_PARAM, appId);
    builder.appendQueryParameter(SYNC_TIME_PARAM, Long.toString(lastSyncTime));
    return builder.build().toString();
  }

  public String getBookmarkUri() {
    Builder builder = Uri.parse(getApiBaseUri()).buildUpon();
    return builder.appendEncodedPath("bookmark").build().toString();
  }

  /**
   * Same sync parameter as the other sync URLs, added after the "bookmark" segment.
   */
  public String getBookmarkSyncUri(long lastSyncTime) {
    Builder builder = Uri.parse(getBookmarkUri()).buildUpon();
    builder.appendQueryParameter(SYNC_TIME_PARAM, Long.toString(lastSyncTime));
    return builder.build().toString();
  }

  /**
   * Returns a Uri for a particular attachment, using the given {@link Transform}.
   *
   * If a null value is passed, then the preferred {@link Transform} from
   * {@link AttachmentUtil#getPreferredTransform} is used.
   */
  public String getAttachmentUri(
      String attachmentId, Transform transform) {
    // A null transform is replaced by the preferred one; the transform's toString becomes the
    // final, unescaped path segment after the attachment id.
    transform = (transform == null) ? AttachmentUtil.getPreferredTransform(attachmentId, true) : transform;
    Builder builder = Uri.parse(getAttachmentUri()).buildUpon();
    builder.appendEncodedPath(attachmentId)
        .appendEncodedPath(transform.toString());
    return builder.build().toString();
  }

  /**
   * Goes through getApiUri, so the result is base + "/api/logAnalyticsEvents".
   */
  public String getAnalyticsEventsUri() {
    return getApiUri("logAnalyticsEvents");
  }

  public String getHandshakeUri() {
    return getApiUri("handshake");
  }

  /**
   * Translations are not applied yet; the builder is returned unchanged.
   */
  private Builder withTranslation(Builder builder, Translation translation) {
    return builder;
  }

  /**
   * Built on the base URI rather than the API base, so there is no "/api" segment.
   */
  public String getMagazinesLibraryManagementUrl() {
    return Uri.parse(getBaseUri()).buildUpon()
        .appendEncodedPath("app")
        .appendEncodedPath("magazines_library")
        .build()
        .toString();
  }

  /**
   * Returns URI for the carousel on the Magazines home screen.
   *
   * <p>If an appId is given, the URI is for the carousel specific to that app id; if appId is
   * null, it is for the general home carousel.
   */
  public static String getMagazinesHomeCarouselUri(String appId) {
    // A non-null appId is appended raw as one more path segment.
    return appId == null ? MAGAZINES_URI_BASE + "/home/carousel"
        : MAGAZINES_URI_BASE + "/home/carousel/" + appId;
  }

  public static String getMagazinesHomeTitleUri() {
    return MAGAZINES_URI_BASE + "/home/titles";
  }

  /**
   * appFamilyId is concatenated without encoding.
   */
  public static String getMagazinesHomeIssuesUri(String appFamilyId) {
    return MAGAZINES_URI_BASE + "/home/issues/" + appFamilyId;
  }

  /**
   * appId is concatenated without encoding.
   */
  public static String getMagazinesIssueUri(String appId) {
    return MAGAZINES_URI_BASE + "/issue/" + appId;
  }

}
