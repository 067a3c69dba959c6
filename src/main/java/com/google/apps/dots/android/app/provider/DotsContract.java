/*
 * Maps content URIs under the provider authority to integer type codes, using a UriMatcher filled
 * once at class load; DotsContentProvider switches on these codes to pick handlers and MIME types.
 * Each "*" stands for exactly one path segment, so item URIs carry a single id segment.
 */
package com.google.apps.dots.android.app.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * URI matching and other useful constants for URIs in the content provider.
 */
public class DotsContract {

  public static final String AUTHORITY = DotsContentUris.CONTENT_AUTHORITY;
  public static final Uri CONTENT_URI = DotsContentUris.CONTENT_URI;
  /**
   * Codes must be distinct and non-negative, because a negative result is read as no match.
   */
  static final int ALL_APP_FAMILIES = 3;
  static final int APP_FAMILY_ITEM = 8;
  static final int ALL_EDITIONS = 4;
  static final int EDITION_ITEM = 10;
  static final int APPLICATION_POSTS = 9;
  static final int ALL_POSTS = 5;
  static final int POST_ITEM = 13;
  static final int SYNCED_FILE = 18;
  static final int SQL = 15;
  static final int SECTION_POSTS = 14;

  static final int ALL_SUBSCRIPTIONS = 6;
  static final int SUBSCRIPTION_ITEM = 16;
  static final int ALL_BREAKING_STORY_SUBSCRIPTIONS = 7;
  static final int BREAKING_STORY_SUBSCRIPTION_ITEM = 17;

  static final int ALL_ANALYTICS_EVENTS = 2;
  static final int ANALYTICS_EVENT_ITEM = 1;

  static final int ATTACHMENT = 11;
  static final int ATTACHMENT_TRANSFORM = 12;

  static final int LIMITED_ATTACHMENT = 22;
  static final int LIMITED_ATTACHMENT_TRANSFORM = 23;

  static final int BLOB_IDS = 20;
  static final int BLOB = 21;

  static final int CONTENT_STATE = 19;

  /**
   * Built with NO_MATCH, so match() returns -1 for any URI not registered below.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    uriMatcher.addURI(AUTHORITY, "appFamily", ALL_APP_FAMILIES);
    uriMatcher.addURI(AUTHORITY, "appFamily/*", APP_FAMILY_ITEM);
    uriMatcher.addURI(AUTHORITY, "edition", ALL_EDITIONS);
    uriMatcher.addURI(AUTHORITY, "edition/*", EDITION_ITEM);
    uriMatcher.addURI(AUTHORITY, "posts/application/*", APPLICATION_POSTS);
    uriMatcher.addURI(AUTHORITY, "posts", ALL_POSTS);
    uriMatcher.addURI(AUTHORITY, "posts/section/*", SECTION_POSTS);
    uriMatcher.addURI(AUTHORITY, "posts/*", POST_ITEM);
    uriMatcher.addURI(AUTHORITY, "subscriptions", ALL_SUBSCRIPTIONS);
    uriMatcher.addURI(AUTHORITY, "subscriptions/*", SUBSCRIPTION_ITEM);
    uriMatcher.addURI(AUTHORITY, "breaking_story_subscriptions", ALL_BREAKING_STORY_SUBSCRIPTIONS);
    uriMatcher.addURI(AUTHORITY, "breaking_story_subscriptions/*", BREAKING_STORY_SUBSCRIPTION_ITEM);

    uriMatcher.addURI(AUTHORITY, "analytics_events", ALL_ANALYTICS_EVENTS);
    uriMatcher.addURI(AUTHORITY, "analytics_events/*", ANALYTICS_EVENT_ITEM);

    // Both forms map to ATTACHMENT; a second segment after the id selects ATTACHMENT_TRANSFORM
    // instead.
    uriMatcher.addURI(AUTHORITY, "attachment/", ATTACHMENT);
    uriMatcher.addURI(AUTHORITY, "attachment/*", ATTACHMENT);
    uriMatcher.addURI(AUTHORITY, "attachment/*/*", ATTACHMENT_TRANSFORM);

    // Path text is compared exactly, so "SQL" must be upper case in the URI.
    uriMatcher.addURI(AUTHORITY, "SQL/*", SQL);
    uriMatcher.addURI(AUTHORITY, "synced/*", SYNCED_FILE);

    uriMatcher.addURI(AUTHORITY, "content_state", CONTENT_STATE);

  }

  public static int match(Uri url) {
    return uriMatcher.match(url);
  }
}
