/*
 * Immutable holder for an app ID, a section ID and a post ID, set once by the constructor.
 */
package com.google.apps.dots.android.dotslib.provider;

public class PostInfo {
  public final String appId;
  public final String sectionId;
  public final String postId;

  public PostInfo(String appId, String sectionId, String postId) {
    this.appId = appId;
    this.sectionId = sectionId;
    this.postId = postId;
  }
}
