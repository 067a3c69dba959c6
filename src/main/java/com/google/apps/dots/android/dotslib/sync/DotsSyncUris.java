package com.google.apps.dots.android.dotslib.sync;

import android.content.UriMatcher;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Dots sync URIs and utility methods.
 */
public class DotsSyncUris {
  /**
   * Every sync URI lives under this one path segment of the provider's content authority.
   */
  private static final String PATH = "sync";
  private static final String PARAM_SYNC_PRIORITY = "priority";
  private static final String PARAM_USER_INITIATED = "userInitiated";
  private static final String PARAM_INCLUDE_REQUIRED_IMAGES = "includeImages";
  private static final String PARAM_SKIP_LIBRARY = "skipLibrary";
  private static final String PARAM_PRIMARY_APP_IDS = "primaryAppIds";
  private static final String PARAM_ONE_BY_ONE = "oneByOne";

  /**
   * Built on first use by uriMatcher(), like the cached Uri fields below.
   */
  private static UriMatcher uriMatcher;

  private static Uri syncUri;
  private static Uri fullSyncUri;
  private static Uri cancelSyncUri;
  private static Uri handshakeSyncUri;
  private static Uri librarySyncUri;
  private static Uri analyticsSyncUri;
  private static Uri preferredSectionSyncUri;
  private static Uri savedPostSyncUri;
  private static Uri cleanupSyncUri;

  /**
   * setPriority accepts only values in this range, LOW_PRIORITY to HIGH_PRIORITY inclusive.
   */
  public static final int LOW_PRIORITY = 1;
  public static final int MEDIUM_PRIORITY = 2;
  public static final int HIGH_PRIORITY = 3;

  /**
   * Codes returned by match(); each is registered against a path pattern in uriMatcher().
   */
  public static final int EDITION_CONTENT = 1;
  public static final int EDITION_IMAGES = 2;
  public static final int FULL = 3;
  public static final int LIBRARY = 4;
  public static final int QUERY = 5;
  public static final int RESET = 6;
  public static final int CANCEL = 7;
  public static final int INITIAL_SINGLE_EDITION = 8;
  public static final int TRANSLATION = 9;
  public static final int ANALYTICS = 10;
  public static final int CLEANUP = 11;
  public static final int PREFERRED_SECTIONS = 12;
  public static final int SAVED_POSTS = 13;

  /**
   * Built once from the provider's content URI and reused; every fixed sync URI below extends it.
   */
  private static Uri syncUri() {
    if (syncUri == null) {
      syncUri = DotsContentUris.contentUri().buildUpon().appendEncodedPath(PATH).build();
    }

    return syncUri;
  }

  public static Uri fullSyncUri() {
    if (fullSyncUri == null) {
      fullSyncUri = syncUri().buildUpon().appendEncodedPath("full").build();
    }

    return fullSyncUri;
  }

  public static Uri cancelSyncUri() {
    if (cancelSyncUri == null) {
      cancelSyncUri = syncUri().buildUpon().appendEncodedPath("cancel").build();
    }

    return cancelSyncUri;
  }

  public static Uri handshakeSyncUri() {
    if (handshakeSyncUri == null) {
      handshakeSyncUri = syncUri().buildUpon().appendEncodedPath("handshake").build();
    }

    return handshakeSyncUri;
  }

  public static Uri librarySyncUri() {
    if (librarySyncUri == null) {
      librarySyncUri = syncUri().buildUpon().appendEncodedPath("library").build();
    }

    return librarySyncUri;
  }

  public static Uri analyticsSyncUri() {
    if (analyticsSyncUri == null) {
      analyticsSyncUri = syncUri().buildUpon().appendEncodedPath("analytics").build();
    }

    return analyticsSyncUri;
  }

  public static Uri preferredSectionSyncUri() {
    if (preferredSectionSyncUri == null) {
      preferredSectionSyncUri = syncUri().buildUpon().appendEncodedPath("preferredSections").build();
    }

    return preferredSectionSyncUri;
  }

  public static Uri savedPostSyncUri() {
    if (savedPostSyncUri == null) {
      savedPostSyncUri = syncUri().buildUpon().appendEncodedPath("savedPosts").build();
    }

    return savedPostSyncUri;
  }

  public static Uri cleanupSyncUri() {
    if (cleanupSyncUri == null) {
      cleanupSyncUri = syncUri().buildUpon().appendEncodedPath("cleanup").build();
    }
    return cleanupSyncUri;
  }

  /**
   * Built on every call because the last segment depends on appId; appendEncodedPath inserts it
   * without escaping, so the id must already be URI-safe.
   */
  public static Uri editionContentSyncUri(String appId) {
    return syncUri().buildUpon().appendEncodedPath("edition_content").appendEncodedPath(
            appId).build();
  }

  public static Uri editionImagesSyncUri(String appId) {
    return syncUri().buildUpon().appendEncodedPath("edition_images").appendEncodedPath(
            appId).build();
  }

  public static Uri translationSyncUri(String appId) {
    return syncUri().buildUpon().appendEncodedPath("translation").appendEncodedPath(
            appId).build();
  }

  public static Uri subscribeUri(String familyId) {
    return syncUri().buildUpon().appendEncodedPath("subscribe").appendEncodedPath(
        familyId).build();
  }

  /**
   * A "*" in a pattern matches exactly one path segment, so edition_content/<id> matches but a
   * deeper path does not.
   */
  private static UriMatcher uriMatcher() {
    if (uriMatcher == null) {
      UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
      final String authority = DotsContentUris.contentAuthority();

      matcher.addURI(authority, PATH + "/library", LIBRARY);
      matcher.addURI(authority, PATH + "/singleinitial", INITIAL_SINGLE_EDITION);
      matcher.addURI(authority, PATH + "/edition_content/*", EDITION_CONTENT);
      matcher.addURI(authority, PATH + "/edition_images/*", EDITION_IMAGES);
      matcher.addURI(authority, PATH + "/full", FULL);
      matcher.addURI(authority, PATH + "/library", LIBRARY);
      matcher.addURI(authority, PATH + "/query", QUERY);
      matcher.addURI(authority, PATH + "/reset", RESET);
      matcher.addURI(authority, PATH + "/cancel", CANCEL);
      matcher.addURI(authority, PATH + "/translation/*", TRANSLATION);
      matcher.addURI(authority, PATH + "/analytics", ANALYTICS);
      matcher.addURI(authority, PATH + "/preferredSections", PREFERRED_SECTIONS);
      matcher.addURI(authority, PATH + "/savedPosts", SAVED_POSTS);
      matcher.addURI(authority, PATH + "/cleanup", CLEANUP);

      uriMatcher = matcher;
    }

    return uriMatcher;
  }

  /**
   * Matches a given URI with the registered URIs.
   *
   * @param uri URI to match
   * @return Either {@link UriMatcher#NO_MATCH} indicating no match, or a positive int to identify
   * this URI resource
   */
  public static int match(Uri uri) {
    // Returns UriMatcher.NO_MATCH (-1) for any path not registered in uriMatcher().
    return uriMatcher().match(uri);
  }

  /**
   * Sets the priority on a given URI
   */
  public static Uri setPriority(Uri uri, int priority) {
    // A value outside 1 to 3, for example 4, throws IllegalArgumentException before the URI is
    // touched.
    Preconditions.checkArgument(priority >= LOW_PRIORITY && priority <= HIGH_PRIORITY);

    return UriUtil.markParam(uri, PARAM_SYNC_PRIORITY, Integer.toString(priority));
  }

  /**
   * Marks a sync URI as user-initiated.
   *
   * @param uri Sync URI to mark
   */
  public static Uri markAsUserInitiated(Uri uri) {
    // Uses the shared UriUtil true-flag helpers, the same ones isUserInitiated reads back, so the
    // two must stay paired.
    return UriUtil.markParamTrue(uri, PARAM_USER_INITIATED);
  }

  /**
   * Returns true if a sync should be considered user-initiated.
   *
   * @param uri Sync URI to check
   */
  public static boolean isUserInitiated(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_USER_INITIATED);
  }

  /**
   * Marks a uri as including required images.
   */
  public static Uri markIncludeRequiredImages(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  /**
   * Indicates whether the uri includes required images
   */
  public static boolean includeRequiredImages(Uri uri) {
    return UriUtil.isParamTrue(uri,
        PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  /**
   * Marks a uri as skipping library.
   */
  public static Uri markSkipLibrary(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  /**
   * Indicates whether the uri skips library
   */
  public static boolean isSkipLibrary(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  /**
   * Marks a sync uri as okay to go one at a time.
   */
  public static Uri markOneByOne(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  /**
   * Indicates whether or not this sync is okay to go one at a time.
   */
  public static boolean isOneByOne(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  /**
   * Returns the priority on a given URI or -1 if not set.
   */
  public static int getPriority(Uri uri) {
    // Reads the value written by setPriority.
    String priority = uri.getQueryParameter(PARAM_SYNC_PRIORITY);

    // A missing parameter yields -1, and a non-numeric value makes parseInt throw
    // NumberFormatException.
    return (priority == null) ? -1 : Integer.parseInt(priority);
  }

  /**
   * Returns the app ID for a provided sync URI. Only accepts EDITION_CONTENT and TRANSLATION sync
   * URIs.
   */
  public static String getAppId(Uri syncUri) {
    // For a URI such as sync/edition_content/<id> or sync/translation/<id>, the app id is the last
    // segment; any other match code throws IllegalArgumentException.
    Preconditions.checkArgument((match(syncUri) == EDITION_CONTENT) || (match(syncUri) == TRANSLATION));

    return syncUri.getLastPathSegment();
  }

  public static Uri setPrimaryAppIds(Uri uri, List<String> primaryAppIds) {
    // Ids are joined with an apostrophe, so ["a", "b"] becomes "a'b"; getPrimaryAppIds splits on
    // the same character.
    String joinedAppIds = Joiner.on("'").join(primaryAppIds);
    return UriUtil.markParam(uri, PARAM_PRIMARY_APP_IDS, joinedAppIds);
  }

  public static List<String> getPrimaryAppIds(Uri syncUri) {
    String joinedAppIds = syncUri.getQueryParameter(PARAM_PRIMARY_APP_IDS);
    // Returns null when the parameter is absent, which is distinct from a list.
    return joinedAppIds == null ? null
        : Lists.newArrayList(Splitter.on("'").split(joinedAppIds));
  }
}
