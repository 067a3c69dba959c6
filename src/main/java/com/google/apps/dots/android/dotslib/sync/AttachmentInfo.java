package com.google.apps.dots.android.dotslib.sync;

/**
 * Holds the app id, attachment id and transform string of an attachment.
 */
public class AttachmentInfo {
  /**
   * The values are set once in the constructor and never checked, so nulls are kept as given.
   */
  public final String appId;
  public final String attachmentId;
  public final String transformString;

  public AttachmentInfo(String appId, String attachmentId, String transformString) {
    this.appId = appId;
    this.attachmentId = attachmentId;
    this.transformString = transformString;
  }
}
