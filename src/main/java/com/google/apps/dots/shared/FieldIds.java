/*
 * Names article fields by their string keys in two static sets that are filled when the class is
 * initialized. One set marks fields that are not media. The other marks image fields allowed to be
 * small.
 */
package com.google.apps.dots.shared;

import java.util.HashSet;

public class FieldIds {
  /**
   * Lookups match exact, case-sensitive keys, so "Title" is not a member even though "title" is.
   */
  public static final HashSet<String> NON_MEDIA_FIELDS = new HashSet<String>();
  static {
    NON_MEDIA_FIELDS.add("title");
    NON_MEDIA_FIELDS.add("description");
    NON_MEDIA_FIELDS.add("body");
    NON_MEDIA_FIELDS.add("external_postBody");
    NON_MEDIA_FIELDS.add("external_postTitle");
    NON_MEDIA_FIELDS.add("blogUrl");
    NON_MEDIA_FIELDS.add("dataSourceType");
    NON_MEDIA_FIELDS.add("dataSourceUri");
    NON_MEDIA_FIELDS.add("external_authorThumbnailUrl");
    NON_MEDIA_FIELDS.add("external_authorName");
    NON_MEDIA_FIELDS.add("external_postUrl");
    NON_MEDIA_FIELDS.add("external_postResolvedUrl");
    NON_MEDIA_FIELDS.add("favicon");
    NON_MEDIA_FIELDS.add("kicker");
    NON_MEDIA_FIELDS.add("tags");
    NON_MEDIA_FIELDS.add("longShareUrl");
    NON_MEDIA_FIELDS.add("renderHint");
    NON_MEDIA_FIELDS.add("shortShareUrl");
    NON_MEDIA_FIELDS.add("socialUpdateUrl");
    NON_MEDIA_FIELDS.add("socialService");
    NON_MEDIA_FIELDS.add("socialBody");
    NON_MEDIA_FIELDS.add("socialServiceIcon");
    NON_MEDIA_FIELDS.add("altFormat");
    NON_MEDIA_FIELDS.add("created");
    NON_MEDIA_FIELDS.add("external_created");
    NON_MEDIA_FIELDS.add("external_updated");
  }

  /**
   * Each of its three entries also appears in NON_MEDIA_FIELDS, so this set is a subset of that
   * one.
   */
  public static final HashSet<String> SMALL_IMAGE_WHITELIST = new HashSet<String>();
  static {
    SMALL_IMAGE_WHITELIST.add("external_authorThumbnailUrl");
    SMALL_IMAGE_WHITELIST.add("favicon");
    SMALL_IMAGE_WHITELIST.add("socialServiceIcon");
  }
}
