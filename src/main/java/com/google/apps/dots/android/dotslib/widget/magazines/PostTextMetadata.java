/*
 * Copies a post's display text and media flags out of a DotsShared.Post protobuf into public
 * fields. The constructor reads the three media flags from the article features when present. It
 * then copies the text of each item whose field id matches one of five known ids. Strings default
 * to empty and flags to false.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.protos.dots.DotsShared;

import java.util.Locale;

/** Class represnting text metadata for a post. */
public class PostTextMetadata {
  public String kicker = "";
  public String title = "";
  public String author = "";
  public String description = "";
  public String tags = "";
  public boolean hasVideo = false;
  public boolean hasSlideshow = false;
  public boolean hasAudio = false;

  public PostTextMetadata() {

  }

  public PostTextMetadata(DotsShared.Post post) {
    if (post.hasArticleFeatures()) {
      hasVideo = post.getArticleFeatures().getHasVideo();
      hasSlideshow = post.getArticleFeatures().getHasSlideshow();
      hasAudio = post.getArticleFeatures().getHasAudio();
    }
    // When several items share a field id, the last one wins; items with other ids are skipped.
    for (DotsShared.Item item : post.getItemList()) {
      String fieldId = item.getFieldId();
      if ("title".equals(fieldId)) {
        title = getItemTextValue(item);
      } else if ("external_authorName".equals(fieldId)) {
        author = getItemTextValue(item);
      } else if ("kicker".equals(fieldId)) {
        kicker = getItemTextValue(item);
      } else if ("tags".equals(fieldId)) {
        tags = getItemTextValue(item);
      } else if ("description".equals(fieldId)) {
        description = getItemTextValue(item);
      }
    }
  }

  private String getItemTextValue(DotsShared.Item item) {
    // Reads only the first value of the item, so each matched item must carry at least one value.
    return item.getValue(0).getText().getValue();
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "kicker=%s title=%s author=%s description=%s tags=%s " +
        "hasVideo=%b hasSlideshow=%b", kicker, title, author, description, tags, hasVideo,
        hasSlideshow);
  }
}
