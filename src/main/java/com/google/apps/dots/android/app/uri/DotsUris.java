/*
 * Builds the URL strings the app uses to reach its server API, attachment and ad hosts, share
 * links and magazines reader links. Instance methods start from hosts supplied by UrlResolver and
 * build up layered paths: the base URL, then /api, then a specific endpoint. The sync variants add
 * a "sync" query parameter holding a millisecond timestamp. The static magazines methods use a
 * fixed base and need no instance. With an API base of B, getSubscriptionsSyncUri(5) yields
 * B/api/subscriptions?sync=5.
 */
package com.google.apps.dots.android.app.uri;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AttachmentUtil;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.Translation;
import com.google.common.base.Joiner;
import com.google.protos.dots.DotsShared;

public class DotsUris {
  private final UrlResolver urlResolver;

  private static final String APP_ID_PARAM = "appId";
  /**
   * This is the query key under which every sync-variant method passes the client's last sync time
   * in milliseconds.
   */
  private static final String SYNC_TIME_PARAM = "sync";
  private static final String LANG_PARAM = "lang";
  /**
   * This is a fixed base for the static magazines reader links, so those links do not depend on
   * UrlResolver.
   */
  private static final String MAGAZINES_URI_BASE = "http://play.google.com/magazines/reader";

  private final AndroidUtil util;

  public DotsUris(UrlResolver urlResolver, AndroidUtil util, LocalPreferences prefs) {
    this.urlResolver = urlResolver;
    this.util = util;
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

  /**
   * With an API base of B, this returns B/api/v2/sync.
   */
  public String getBlastSyncUri() {
    return getApiBaseUri() + "/v2/sync";
  }

  /**
   * Values are joined by plain concatenation without encoding, so callers must pass URL-safe text.
   * For example, width 300 and height 250 give <ad base>/ad/?width=300&height=250&location=...
   */
  public String getAdUri(String appId, String postId, int widthPixels, int heightPixels,
      String location) {
    return getAdBaseUri() + "/ad/?width=" + widthPixels + "&height=" + heightPixels
        + "&location=" + location + "&appId=" + appId + "&postId=" + postId;
  }

  public String getApiBaseUri() {
    return getBaseUri() + "/api";
  }

  /**
   * The path is joined as given, without encoding. For example, "handshake" becomes
   * B/api/handshake.
   */
  public String getApiUri(String path) {
    return getApiBaseUri() + "/" + path;
  }

  /**
   * The query overloads parse the endpoint and then use appendQueryParameter, which
   * percent-encodes each key and value and keeps them in argument order.
   */
  public String getApiUri(String path, String key, String value) {
    return Uri.parse(getApiUri(path)).buildUpon()
        .appendQueryParameter(key, value)
        .toString();
  }

  public String getApiUri(String path, String key1, String value1, String key2, String value2) {
    return Uri.parse(getApiUri(path)).buildUpon()
        .appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2)
        .toString();
  }

  public String getApiUri(String path, String key1, String value1, String key2, String value2,
      String key3,
      String value3) {
    return Uri.parse(getApiUri(path)).buildUpon()
        .appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2)
        .appendQueryParameter(key3, value3)
        .toString();
  }

  public String getApiUri(String path, String key1, String value1, String key2, String value2,
      String key3,
      String value3,
      String key4, String value4) {
    return Uri.parse(getApiUri(path)).buildUpon()
        .appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2)
        .appendQueryParameter(key3, value3)
        .appendQueryParameter(key4, value4)
        .toString();
  }

  public String getApplicationSummariesUri() {
    // appendPath encodes the segment, unlike the appendEncodedPath calls elsewhere, which insert
    // their argument verbatim.
    Uri uri = Uri.parse(getApiBaseUri()).buildUpon()
        .appendPath("appsummary").build();
    return uri.toString();
  }

  /**
   * The appId is inserted with appendEncodedPath, so it must already be encoded; a '/' inside it
   * would create an extra path segment.
   */
  public String getApplicationSummaryUri(String appId, Translation translation) {
    Uri uri = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("appsummary").appendEncodedPath(appId)
        .build();
    return uri.toString();
  }

  public String getApplicationDesignUri(String appId, Translation translation) {
    Uri uri = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("app").appendEncodedPath(appId)
        .build();
    return uri.toString();
  }

  @Deprecated
  public String getAppShareUrl(DotsShared.Application application, boolean allowShortUrl) {
    return getAppShareUrl(
        application.getAppFamilyId(),
        application.getName(),
        allowShortUrl);
  }

  @Deprecated
  public String getAppShareUrl(String appFamilyId, String appName, boolean allowShortUrl) {
    DotsShared.AppFamilySummary appFamilySummary =
        AppFamilySummaryCache.getSingleton().get(appFamilyId);
    return getAppShareUrl(appFamilyId, appFamilySummary, appName, allowShortUrl);
  }

  /**
   * The URL is chosen in order of precedence: the short share URL only when allowShortUrl is set
   * and the summary has one, then the summary's long URL, and otherwise a built path. With a null
   * summary, family F and name N, the result is <base>/producer/editions/F/<slug of N>.
   */
  public String getAppShareUrl(String appFamilyId,
      DotsShared.AppFamilySummary appFamilySummary,
      String appName,
      boolean allowShortUrl) {
    String url;
    if (appFamilySummary != null && allowShortUrl && appFamilySummary.hasShortShareUrl()) {
      url = appFamilySummary.getShortShareUrl();
    } else if (appFamilySummary != null && appFamilySummary.hasLongShareUrl()) {
      url = appFamilySummary.getLongShareUrl();
    } else {
      String path = Joiner.on("/").join(
          "",
          "producer",
          "editions",
          appFamilyId,
          StringUtil.slugAndEncode(appName));
      // Prepends base URL
      Uri uri = Uri.parse(getBaseUri()).buildUpon()
          .path(path)
          .build();
      url = uri.toString();
    }
    return url;
  }

  /**
   * The server share URL is used only when short URLs are allowed and the summary has one.
   * Otherwise the path extends the app form with the post id and a slug of the post title, giving
   * /producer/editions/F/<app slug>/<postId>/<title slug>.
   */
  public String getPostShareUrl(DotsShared.Application app, DotsShared.PostSummary postSummary,
      boolean allowShortUrl) {
    String url;
    if (!allowShortUrl || !postSummary.hasShareUrl()) {
      String path = Joiner.on("/").join(
          "",
          "producer",
          "editions",
          app.getAppFamilyId(),
          StringUtil.slugAndEncode(app.getName()),
          postSummary.getPostId(),
          StringUtil.slugAndEncode(postSummary.getTitle()));
      // Prepends base URL
      Uri uri = Uri.parse(getBaseUri()).buildUpon()
          .path(path)
          .build();
      url = uri.toString();
    } else {
      url = postSummary.getShareUrl();
    }
    return url;
  }

  public String getSubscriptionsUri() {
    Uri uri = Uri.parse(getApiBaseUri()).buildUpon()
        .appendEncodedPath("subscriptions")
        .build();
    return uri.toString();
  }

  /**
   * This builds on getSubscriptionsUri, giving B/api/subscriptions?sync=<syncMs>.
   */
  public String getSubscriptionsSyncUri(long syncMs) {
    Uri uri = Uri.parse(getSubscriptionsUri()).buildUpon()
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(syncMs))
        .build();
    return uri.toString();
  }

  public String getSubscriptionUri(String appId) {
    Uri uri = Uri.parse(getApiBaseUri()).buildUpon()
        .appendEncodedPath("subscriptions")
        .appendEncodedPath(appId)
        .build();
    return uri.toString();
  }

  /**
   * preview=true is added only when doPreRender is set. Without it, the result is just
   * B/api/posts/<postId>.
   */
  public String getPostUri(String postId, Translation translation, boolean doPreRender) {
    Uri.Builder uriBuilder =
        withTranslation(Uri.parse(getApiBaseUri()).buildUpon(),
            translation)
                .appendEncodedPath("posts")
                .appendEncodedPath(postId);
    if (doPreRender) {
      uriBuilder.appendQueryParameter("preview", Boolean.toString(true));
    }
    return uriBuilder.toString();
  }

  public String getPostsUri(Translation translation) {
    Uri uri = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("posts")
        .build();
    return uri.toString();
  }

  /**
   * The query parameters are added in this order: appId, then sync. For example,
   * B/api/posts?appId=A&sync=7.
   */
  public String getPostSummariesSyncUri(String appId, Translation translation, long syncMs) {
    Uri uri = Uri.parse(getPostsUri(translation)).buildUpon()
        .appendQueryParameter(APP_ID_PARAM, appId)
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(syncMs))
        .build();
    return uri.toString();
  }

  public String getBookmarkUri() {
    Uri uri = Uri.parse(getApiBaseUri()).buildUpon()
        .appendEncodedPath("bookmark")
        .build();
    return uri.toString();
  }

  public String getBookmarkSyncUri(long syncMs) {
    Uri uri = Uri.parse(getBookmarkUri()).buildUpon()
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(syncMs))
        .build();
    return uri.toString();
  }

  /**
   * A null transform is replaced by the preferred one for this attachment. The result is
   * <attachment base>/<attachmentId>/<transform.toString()>, with both segments inserted
   * unencoded.
   */
  public String getAttachmentUri(String attachmentId, Transform transform) {
    if (transform == null) {
      // No transform given, so ask for the preferred one.
      transform = AttachmentUtil.getPreferredTransform(attachmentId, true);
    }

    Uri.Builder builder = Uri.parse(getAttachmentUri()).buildUpon()
        .appendEncodedPath(attachmentId)
        .appendEncodedPath(transform.toString());
    return builder.build().toString();
  }

  public String getAnalyticsEventsUri() {
    return getApiUri("logAnalyticsEvents");
  }

  public String getHandshakeUri() {
    return getApiUri("handshake");
  }

  /**
   * The Context comes from the injected AndroidUtil, not from this class.
   */
  public Context getContext() {
    return util.getContext();
  }

  // The translation is currently not added to the uri.
  @SuppressWarnings("unused")
  private Uri.Builder withTranslation(Uri.Builder builder, Translation translation) {
    return builder;
  }

  public String getMagazinesLibraryManagementUrl() {
    return Uri.parse(getBaseUri()).buildUpon()
        .appendEncodedPath("app")
        .appendEncodedPath("magazines_library")
        .build().toString();
  }

  /**
   * A null family id gives the carousel root; otherwise the id is added as one more path segment.
   */
  public static String getMagazinesHomeCarouselUri(String appFamilyId) {
    if (appFamilyId == null) {
      return MAGAZINES_URI_BASE + "/home/carousel";
    } else {
      return MAGAZINES_URI_BASE + "/home/carousel/" + appFamilyId;
    }
  }

  public static String getMagazinesHomeTitleUri() {
    return MAGAZINES_URI_BASE + "/home/titles";
  }

  /**
   * The id is joined by plain concatenation, with no encoding or null check.
   */
  public static String getMagazinesHomeIssuesUri(String appFamilyId) {
    return MAGAZINES_URI_BASE + "/home/issues/" + appFamilyId;
  }

  public static String getMagazinesIssueUri(String appId) {
    return MAGAZINES_URI_BASE + "/issue/" + appId;
  }
}
