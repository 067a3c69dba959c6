package com.google.apps.dots.android.dotslib.provider;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Preconditions;

/**
 * Static holder for the provider authorities. init must run before any accessor or any
 * DotsContract.match call.
 */
public class DotsContentUris {
  private static String contentAuthority;
  private static String exportedContentAuthority;
  private static Uri contentUri;
  private static boolean initialized = false;

  /**
   * To be called exactly once before any calls to {@link #contentUri()}, {@link #contentAuthority()}, or
   * {@link #exportedContentAuthority()} may take place.
   *
   * @param contentAuthority Base content authority.
   */
  public static void init(String contentAuthority) {
    // A second init fails checkState, so the authority cannot change once URIs have been built
    // from it.
    Preconditions.checkState(!initialized);
    DotsContentUris.contentAuthority = contentAuthority;
    DotsContentUris.contentUri = Uri.parse("content://" + contentAuthority);
    // For example, a base authority "com.example.app" gives "com.example.app.exported".
    DotsContentUris.exportedContentAuthority = contentAuthority + ".exported";
    initialized = true;
  }

  /**
   * Each accessor throws IllegalStateException if init has not run yet.
   */
  public static String contentAuthority() {
    Preconditions.checkState(initialized);
    return contentAuthority;
  }

  public static String exportedContentAuthority() {
    Preconditions.checkState(initialized);
    return exportedContentAuthority;
  }

  public static Uri contentUri() {
    Preconditions.checkState(initialized);
    return contentUri;
  }

  /* Convenience uris and methods. */
  public static final Uri analyticsLogEvents() {
    return DatabaseConstants.AnalyticsEvents.contentUri();
  }

  public static final Uri appFamilies() {
    return DatabaseConstants.AppFamilies.contentUri();
  }

  public static final Uri applicationPosts() {
    return DatabaseConstants.Posts.applicationPostsContentUri();
  }

  public static final Uri sectionPosts() {
    return DatabaseConstants.Posts.sectionPostsContentUri();
  }

  public static final Uri posts() {
    return DatabaseConstants.Posts.contentUri();
  }

  public static final Uri contentState() {
    return DatabaseConstants.ContentState.contentUri();
  }

  public static final Uri editions() {
    return DatabaseConstants.Editions.contentUri();
  }

  public static final Uri subscriptions() {
    return DatabaseConstants.Subscriptions.contentUri();
  }

  public static final Uri breakingStorySubscriptions() {
    return DatabaseConstants.BreakingStorySubscriptions.contentUri();
  }

  /**
   * Returns a URI that can be used to access an attachment (image, video, etc.) from the local
   * cache.
   */
  public static Uri getAttachmentUri(String attachmentId) {
    String contentUri = "content://" + exportedContentAuthority() + "/attachment/" + attachmentId;
    return Uri.parse(contentUri);
  }

  /**
   * The {@link #PARAM_UPSERT} URI query parameter is used to allow insertion of rows into
   * {@link android.content.ContentProvider}s where applicable by specifying that a provided row
   * values should be used to update an existing row when any unique column constraints are
   * violated.
   */
  private static final String PARAM_UPSERT = "upsert";

  /**
   * Sets the "upsert" query parameter; isUpsert reads the same parameter back.
   */
  public static Uri markAsUpsert(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_UPSERT);
  }

  public static boolean isUpsert(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_UPSERT);
  }
}
