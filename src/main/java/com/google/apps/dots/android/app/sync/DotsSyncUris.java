package com.google.apps.dots.android.app.sync;

import android.content.UriMatcher;
import android.net.Uri;

import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.util.UriUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Utility class for creating consistent sync URIs. Data sync Uris are in the form
 * content://authority/sync/<type>. The priority of a sync can be optionally appended as a query
 * parameter.
 */
public class DotsSyncUris {
  /**
   * Codes returned by match. Unregistered URIs such as HANDSHAKE_SYNC_URI or subscribeUri return
   * UriMatcher.NO_MATCH (-1).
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
   * Valid range for setPriority is LOW_PRIORITY through HIGH_PRIORITY.
   */
  public static final int LOW_PRIORITY = 1;
  public static final int MEDIUM_PRIORITY = 2;
  public static final int HIGH_PRIORITY = 3;

  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  private static final String AUTHORITY = DotsContentUris.CONTENT_AUTHORITY;

  private static final String PATH = "sync";

  private static final String PARAM_SYNC_PRIORITY = "priority";
  private static final String PARAM_USER_INITIATED = "userInitiated";
  private static final String PARAM_INCLUDE_REQUIRED_IMAGES = "includeImages";
  private static final String PARAM_SKIP_LIBRARY = "skipLibrary";
  private static final String PARAM_PRIMARY_APP_IDS = "primaryAppIds";
  private static final String PARAM_ONE_BY_ONE = "oneByOne";

  private static final Uri SYNC_URI =
      DotsContentUris.CONTENT_URI.buildUpon().appendEncodedPath(PATH).build();
  public static final Uri FULL_SYNC_URI = SYNC_URI.buildUpon().appendEncodedPath("full").build();
  public static final Uri CANCEL_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("cancel").build();
  public static final Uri HANDSHAKE_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("handshake").build();
  public static final Uri INITIAL_SINGLE_EDITION_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("singleinitial").build();
  public static final Uri LIBRARY_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("library").build();
  public static final Uri ANALYTICS_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("analytics").build();
  public static final Uri PREFERRED_SECTIONS_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("preferredSections").build();
  public static final Uri SAVED_POSTS_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("savedPosts").build();
  public static final Uri CLEANUP_SYNC_URI =
      SYNC_URI.buildUpon().appendEncodedPath("cleanup").build();

  static {
    uriMatcher.addURI(AUTHORITY, PATH + "/library", LIBRARY);
    uriMatcher.addURI(AUTHORITY, PATH + "/singleinitial", INITIAL_SINGLE_EDITION);
    // "*" matches exactly one segment, so an app id containing "/" yields a URI that does not
    // match.
    uriMatcher.addURI(AUTHORITY, PATH + "/edition_content/*", EDITION_CONTENT);
    uriMatcher.addURI(AUTHORITY, PATH + "/edition_images/*", EDITION_IMAGES);
    uriMatcher.addURI(AUTHORITY, PATH + "/full", FULL);
    uriMatcher.addURI(AUTHORITY, PATH + "/library", LIBRARY);
    uriMatcher.addURI(AUTHORITY, PATH + "/query", QUERY);
    uriMatcher.addURI(AUTHORITY, PATH + "/reset", RESET);
    uriMatcher.addURI(AUTHORITY, PATH + "/cancel", CANCEL);
    uriMatcher.addURI(AUTHORITY, PATH + "/translation/*", TRANSLATION);
    uriMatcher.addURI(AUTHORITY, PATH + "/analytics", ANALYTICS);
    uriMatcher.addURI(AUTHORITY, PATH + "/preferredSections", PREFERRED_SECTIONS);
    uriMatcher.addURI(AUTHORITY, PATH + "/savedPosts", SAVED_POSTS);
    uriMatcher.addURI(AUTHORITY, PATH + "/cleanup", CLEANUP);
  }

  public static int match(Uri uri) {
    return uriMatcher.match(uri);
  }

  public static Uri setPriority(Uri uri, int priority) {
    // Values outside 1..3 throw IllegalArgumentException.
    Preconditions.checkArgument(priority >= LOW_PRIORITY && priority <= HIGH_PRIORITY);
    return UriUtil.markParam(uri, PARAM_SYNC_PRIORITY, Integer.toString(priority));
  }

  /** Marks the uri as user initiated. */
  public static Uri markAsUserInitiated(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_USER_INITIATED);
  }

  /** Checks if the uri is marked as user initiated. */
  public static boolean isUserInitiated(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_USER_INITIATED);
  }

  /** Marks the uri as to include required images. */
  public static Uri markIncludeRequiredImages(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  /** Checks if the uri is marked as include required images. */
  public static boolean includeRequiredImages(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  /** Marks the uri as skipping the library sync. */
  public static Uri markSkipLibrary(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  /** Checks if the uri is marked as skipping the library sync. */
  public static boolean isSkipLibrary(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  /** Marks the uri as running the update of each subscribed app one-by-one. **/
  public static Uri markOneByOne(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  /** Checks if the uri is marked as running the update of each subscribed app one-by-one. */
  public static boolean isOneByOne(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  /** Pulls the priority code from the URI. If no priority is set -1 is returned. */
  public static int getPriority(Uri uri) {
    String param = uri.getQueryParameter(PARAM_SYNC_PRIORITY);
    // A non-numeric value throws NumberFormatException instead of returning -1.
    return param == null ? -1 : Integer.parseInt(param);
  }

  /** For the sync uris that represent a single app, get the single app id. */
  public static String getAppId(Uri syncUri) {
    // EDITION_IMAGES URIs also end in an app id, but they are rejected here.
    Preconditions.checkArgument((match(syncUri) == EDITION_CONTENT || match(syncUri) == TRANSLATION));
    return syncUri.getLastPathSegment();
  }

  /** Set the primary app ids parameter.*/
  public static Uri setPrimaryAppIds(Uri uri, List<String> primaryAppIds) {
    // Ids are joined with an apostrophe, so an id containing one splits apart when read back. For
    // example, ["a", "b"] becomes "a'b".
    String idString = Joiner.on("'").join(primaryAppIds);
    return UriUtil.markParam(uri, PARAM_PRIMARY_APP_IDS, idString);
  }

  /** Returns the primary app ids parameter.*/
  public static List<String> getPrimaryAppIds(Uri syncUri) {
    String idString = syncUri.getQueryParameter(PARAM_PRIMARY_APP_IDS);
    if (idString == null) {
      // A null result means the parameter is absent. An empty list that was set comes back as a
      // list holding one empty string, not as an empty list.
      return null;
    }
    return Lists.newArrayList(Splitter.on("'").split(idString));
  }

  // Convenience methods for returning specific sync Uris.

  public static Uri editionContentSyncUri(String appId) {
    // appendEncodedPath does not escape appId, so reserved characters in it change the URI's
    // structure.
    return SYNC_URI.buildUpon().appendEncodedPath("edition_content").appendEncodedPath(appId)
        .build();
  }

  public static Uri editionImagesSyncUri(String appId) {
    return SYNC_URI.buildUpon().appendEncodedPath("edition_images").appendEncodedPath(appId)
        .build();
  }

  public static Uri translationSyncUri(String appId) {
    return SYNC_URI.buildUpon().appendEncodedPath("translation").appendEncodedPath(appId).build();
  }

  public static Uri subscribeUri(String appFamilyId) {
    return SYNC_URI.buildUpon().appendEncodedPath("subscribe").appendEncodedPath(appFamilyId)
        .build();
  }
}
