/*
 * Holds display text and flags for a post. They are filled from the post proto's article features
 * and from items whose field id matches one of five known names, while width, height and numPages
 * are left for callers to set. Unmatched items are ignored, and a field with no matching item
 * keeps its empty-string default.
 */
package com.google.apps.dots.android.app.widget.magazines;

import com.google.apps.dots.android.app.util.Logd;
import com.google.protos.dots.DotsShared;

/**
 * Container for Post metadata.
 */
public class PostTextMetadata {

  private static final Logd LOGD = Logd.get(PostTextMetadata.class);

  public int width;
  public int height;
  public int numPages;
  public String kicker = "";
  public String title = "";
  public String author = "";
  public String description = "";
  public String tags = "";
  public boolean hasVideo = false;
  public boolean hasSlideshow = false;

  public PostTextMetadata() {}

  public PostTextMetadata(DotsShared.Post post) {
    if (post.hasArticleFeatures()) {
      hasVideo = post.getArticleFeatures().getHasVideo();
      hasSlideshow = post.getArticleFeatures().getHasSlideshow();
    }
    // When several items share a field id, the last one wins.
    for (DotsShared.Item item : post.getItemList()) {
      String fieldId = item.getFieldId();
      if ("title".equals(fieldId)) {
        this.title = getItemTextValue(item);
      } else if ("external_authorName".equals(fieldId)) {
        this.author = getItemTextValue(item);
      } else if ("kicker".equals(fieldId)) {
        this.kicker = getItemTextValue(item);
      } else if ("tags".equals(fieldId)) {
        this.tags = getItemTextValue(item);
      } else if ("description".equals(fieldId)) {
        this.description = getItemTextValue(item);
      }
    }
  }
  
  private String getItemTextValue(DotsShared.Item item) {
    // Reads only the item's first value, so the item must have at least one value.
    return item.getValue(0).getText().getValue();
  }
  @Override
  public String toString() {
    return String.format("kicker=%s title=%s author=%s description=%s tags=%s numpages=%d hasVideo=%b hasSlideshow=%b",
        kicker,
        title,
        author,
        description,
        tags,
        numPages,
        hasVideo,
        hasSlideshow);
  }

}
