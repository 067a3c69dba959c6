/*
 * Maps content URIs under the configured authority to integer codes that DotsContentProvider
 * dispatches on. The matcher is built on the first call to match and reads
 * DotsContentUris.contentAuthority(), so DotsContentUris.init must run before any URI is matched;
 * after that the built matcher is reused. Paths with no registered pattern return
 * UriMatcher.NO_MATCH (-1).
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Constants used in our ContentProviders.
 */
public class DotsContract {

  /**
   * URI types for {@link android.content.UriMatcher}s. Order does not matter.
   */
  static final int ANALYTICS_EVENT_ITEM = 1;
  static final int ALL_ANALYTICS_EVENTS = 2;
  static final int ALL_APP_FAMILIES = 3;
  static final int ALL_EDITIONS = 4;
  static final int ALL_POSTS = 5;
  static final int ALL_SUBSCRIPTIONS = 6;
  static final int ALL_BREAKING_STORY_SUBSCRIPTIONS = 7;
  static final int APP_FAMILY_ITEM = 8;
  static final int APPLICATION_POSTS = 9;
  static final int EDITION_ITEM = 10;
  static final int ATTACHMENT = 11;
  static final int ATTACHMENT_TRANSFORM = 12;
  static final int POST_ITEM = 13;
  static final int SECTION_POSTS = 14;
  static final int SQL = 15;
  static final int SUBSCRIPTION_ITEM = 16;
  static final int BREAKING_STORY_SUBSCRIPTION_ITEM = 17;
  static final int SYNCED_FILE = 18;
  static final int CONTENT_STATE = 19;
  /**
   * Codes 20 through 25 have no pattern registered in uriMatcher(), so match never returns them.
   */
  static final int BLOB_IDS = 20;
  static final int BLOB = 21;
  static final int LIMITED_ATTACHMENT = 22;
  static final int LIMITED_ATTACHMENT_TRANSFORM = 23;
  static final int WEBDATA_BY_APP_SECTION_POST_FIELD_IDS = 24;
  static final int WEBDATA_BY_APP_SECTION_IDS = 25;

  private static UriMatcher uriMatcher;

  private static UriMatcher uriMatcher() {
    // Built once and cached; the authority in effect at that first call is the one every later
    // match uses.
    if (uriMatcher == null) {
      UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
      String authority = DotsContentUris.contentAuthority();
      matcher.addURI(authority, "analytics_events/*", ANALYTICS_EVENT_ITEM);
      matcher.addURI(authority, "analytics_events", ALL_ANALYTICS_EVENTS);
      matcher.addURI(authority, "appFamily", ALL_APP_FAMILIES);
      matcher.addURI(authority, "appFamily/*", APP_FAMILY_ITEM);
      // The bare attachment path and a single-segment attachment id both map to ATTACHMENT, while
      // a second segment selects ATTACHMENT_TRANSFORM.
      matcher.addURI(authority, "attachment/", ATTACHMENT);
      matcher.addURI(authority, "attachment/*", ATTACHMENT);
      matcher.addURI(authority, "attachment/*/*", ATTACHMENT_TRANSFORM);
      matcher.addURI(authority, "breaking_story_subscriptions/*", BREAKING_STORY_SUBSCRIPTION_ITEM);
      matcher.addURI(authority, "breaking_story_subscriptions", ALL_BREAKING_STORY_SUBSCRIPTIONS);
      matcher.addURI(authority, "content_state", CONTENT_STATE);
      matcher.addURI(authority, "edition", ALL_EDITIONS);
      matcher.addURI(authority, "edition/*", EDITION_ITEM);
      // Patterns with different segment counts cannot collide. "posts" gives ALL_POSTS (5),
      // "posts/abc" gives POST_ITEM (13), and "posts/section/s1" gives SECTION_POSTS (14).
      matcher.addURI(authority, "posts/application/*", APPLICATION_POSTS);
      matcher.addURI(authority, "posts/section/*", SECTION_POSTS);
      matcher.addURI(authority, "posts/*", POST_ITEM);
      matcher.addURI(authority, "posts", ALL_POSTS);
      // Path text is compared exactly, so only the upper-case "SQL" segment matches.
      matcher.addURI(authority, "SQL/*", SQL);
      matcher.addURI(authority, "subscriptions/*", SUBSCRIPTION_ITEM);
      matcher.addURI(authority, "subscriptions", ALL_SUBSCRIPTIONS);
      matcher.addURI(authority, "synced/*", SYNCED_FILE);
      // The field is assigned only after every pattern is added, so a cached matcher is always
      // complete.
      uriMatcher = matcher;
    }
    return uriMatcher;
  }

  public static int match(Uri uri) {
    return uriMatcher().match(uri);
  }
}
