/*
 * Identifies an icon by either an attachment id or an Android drawable resource id, giving each
 * kind a value identity through equals and hashCode. getAppIconId chooses which icon an app shows,
 * and apply puts the chosen icon onto a CacheableAttachmentView.
 */
package com.google.apps.dots.android.app.widget;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * A pair of attachmentId and resourceId to represent a generic resource-id
 * or an Attachment id which can represent an icon.
 * <p>
 * One of attachmentId and resourceId must be set.
 */
public class IconId {
  public static final IconId RSS_ICON = new IconId(R.drawable.icon_rss);
  public static final IconId SAVED_POST_ICON = new IconId(R.drawable.menu_save_for_later_saved);
  public static final IconId BREAKING_STORY_ICON = new IconId(R.drawable.trending_icon);
  public static final IconId CURRENTS_ICON = new IconId(R.mipmap.ic_launcher_currents);

  public final String attachmentId;
  public final int resourceId;

  /**
   * Checks run in a fixed order: breaking story, then saved-post edition, then a non-empty
   * attachment id, then the BLOGS or WEB category (RSS icon), and otherwise the Currents icon. For
   * example, an empty attachment id with category WEB gives RSS_ICON.
   */
  public static IconId getAppIconId(
      String optAppId, DotsCategory optCategory, String optAppIconAttachmentId) {
    return LiveContentUtil.isBreakingStory(optAppId) ? BREAKING_STORY_ICON
        : SavedPostCache.isSavedPostEdition(optAppId) ? SAVED_POST_ICON
        : !Strings.isNullOrEmpty(optAppIconAttachmentId) ? new IconId(optAppIconAttachmentId)
        : ((optCategory == DotsCategory.BLOGS) || (optCategory == DotsCategory.WEB)) ? RSS_ICON
        : CURRENTS_ICON;
  }

  public IconId(String attachmentId) {
    this.attachmentId = attachmentId;
    // A resourceId of 0 marks the id as attachment-based, and isResourceId relies on this.
    resourceId = 0;
  }

  public IconId(int resourceId) {
    this.resourceId = resourceId;
    attachmentId = null;
  }

  @Override
  public String toString() {
    return attachmentId == null ? Integer.toString(resourceId) : attachmentId;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof IconId) {
      IconId otherId = (IconId) other;
      return this.resourceId == otherId.resourceId &&
          Objects.equal(this.attachmentId, otherId.attachmentId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // This agrees with equals, because equal ids share both fields and so hash the same way.
    return attachmentId == null ? resourceId : attachmentId.hashCode();
  }

  public boolean isResourceId() {
    return resourceId != 0;
  }

  public boolean isAttachmentId() {
    return attachmentId != null;
  }

  public void apply(CacheableAttachmentView iconView, int iconSize) {
    // Clears both the attachment and the background first, so a reused view never keeps the
    // previous icon.
    iconView.setAttachmentIdPx(null, null);
    iconView.setBackgroundResource(0);

    if (isResourceId()) {
      iconView.setBackgroundResource(resourceId);
    } else {
      // The attachment is requested as a square, iconSize pixels on each side.
      iconView.setAttachmentIdPx(attachmentId, iconSize, iconSize, true);
    }
  }
}
