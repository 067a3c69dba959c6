/*
 * Works out the provider authority once at class load, from an optional config.properties resource
 * with a fixed default, and exposes the base URI, the per-table URIs and helpers for attachment
 * URIs and the upsert query flag. A missing resource, an empty id or a read error leaves the
 * default authority in place.
 */
package com.google.apps.dots.android.app.provider;

import android.net.Uri;
import android.util.Log;

import com.google.apps.dots.android.app.util.UriUtil;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Public collection of these Uris for other clients to generate content provider URIs against.
 */
public class DotsContentUris {

  public static final String CONTENT_AUTHORITY;
  public static final Uri CONTENT_URI;
   static {
     // The default stays in force when the resource is absent, its id is empty, or loading throws.
     String authority = "com.google.android.apps.currents";
     Uri uri = Uri.parse("content://" + authority);
     try {
       InputStream propStream = DotsContentUris.class.getResourceAsStream("/assets/config.properties");
       if (propStream != null) {
         Properties prop = new Properties();
         prop.load(propStream);
         String configId = prop.getProperty("id");
         if (!Strings.isNullOrEmpty(configId)) {
           // For example, id "test" yields "com.google.android.apps.test", while id "foo" yields
           // "com.google.android.apps.currents.foo"; the check is by substring, so "mytest" takes
           // the first form.
           authority = (configId.contains("magazines") || configId.contains("currentsV2") ||
               configId.contains("test")) ? "com.google.android." + "apps." + configId
               : "com.google.android.apps.currents" + "." + configId;
           uri = Uri.parse("content://" + authority);
         }
         // Logged whenever the resource loads, including when the id is empty and the default is
         // kept.
         Log.i("DotsContentUris", uri.toString());
       } else {
         Log.e("DotsContentUris", "unable to load config file", null);
       }
     } catch (IOException e) {
       Log.e("DotsContentUris", "unable to load config file", e);
     }
     CONTENT_AUTHORITY = authority;
     CONTENT_URI = uri;
   }

  public static final Uri APP_FAMILIES;

  public static final Uri EDITIONS;

  public static final Uri POSTS;

  public static final Uri APPLICATION_POSTS;
  public static final Uri SECTION_POSTS;

  public static final Uri SUBSCRIPTIONS;
  public static final Uri BREAKING_STORY_SUBSCRIPTIONS;

  public static final Uri ANALYTICS_LOG_EVENTS;

  public static final Uri CONTENT_STATE;

  /**
   * Static fields initialise in text order, so this reads the authority already set by the block
   * above.
   */
  public static final String EXPORTED_CONTENT_AUTHORITY = CONTENT_AUTHORITY + ".exported";

  private static final String PARAM_UPSERT = "upsert";

  public static Uri getAttachmentUri(String attachmentId) {
    String path = "content://" + EXPORTED_CONTENT_AUTHORITY + "/attachment/" + attachmentId;
    return Uri.parse(path);
  }

  /**
   * Marks a URI so handlers can test it with isUpsert; both use the same query parameter name.
   */
  public static Uri markAsUpsert(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_UPSERT);
  }

  public static boolean isUpsert(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_UPSERT);
  }

  static {
    // These come from DatabaseConstants, whose URIs are expected to sit under the authority chosen
    // above.
    APP_FAMILIES = DatabaseConstants.AppFamilies.CONTENT_URI;
    EDITIONS = DatabaseConstants.Editions.CONTENT_URI;
    POSTS = DatabaseConstants.Posts.CONTENT_URI;
    APPLICATION_POSTS = DatabaseConstants.Posts.APPLICATION_POSTS_CONTENT_URI;
    SECTION_POSTS = DatabaseConstants.Posts.SECTION_POSTS_CONTENT_URI;
    SUBSCRIPTIONS = DatabaseConstants.Subscriptions.CONTENT_URI;
    BREAKING_STORY_SUBSCRIPTIONS = DatabaseConstants.BreakingStorySubscriptions.CONTENT_URI;

    ANALYTICS_LOG_EVENTS = DatabaseConstants.AnalyticsEvents.CONTENT_URI;

    CONTENT_STATE = DatabaseConstants.ContentState.CONTENT_URI;
  }
}
