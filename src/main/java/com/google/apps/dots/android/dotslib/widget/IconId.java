/*
 * Identifies an icon by either a drawable resource id or an attachment id, never both, since each
 * constructor sets the other field to 0 or null. getAppIconId picks one by a fixed priority,
 * equals and hashCode let instances be compared with the shared constants, and apply shows the
 * icon on a view.
 */
package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * An IconId identifies an icon either by a drawable resource id or by an attachment id.
 */
public class IconId {

  public static final IconId RSS_ICON = new IconId(R.drawable.icon_rss);
  public static final IconId SAVED_POST_ICON = new IconId(R.drawable.menu_save_for_later_saved);
  public static final IconId BREAKING_STORY_ICON = new IconId(R.drawable.trending_icon);
  public static final IconId CURRENTS_ICON = new IconId(R.mipmap.ic_launcher_currents);

  public final int resourceId;
  /**
   * The attachment id, if any.
   */
  public final String attachmentId;

  /**
   * Returns an IconId that matches the specified parameters.
   */
  public static IconId getAppIconId(String optAppId, DotsCategory optCategory,
      String optAppIconAttachmentId) {
    // Checks run in order and the first match wins: breaking story, then saved-post edition, then
    // a non-empty attachment id, then the blog and web categories for RSS, else the launcher icon.
    // For example, a blog with an attachment id gets its attachment icon rather than RSS.
    return LiveContentUtil.isBreakingStory(optAppId) ? BREAKING_STORY_ICON :
        SavedPostCache.isSavedPostEdition(optAppId) ? SAVED_POST_ICON :
        !Strings.isNullOrEmpty(optAppIconAttachmentId) ? new IconId(optAppIconAttachmentId) :
        (optCategory == DotsCategory.BLOGS || optCategory == DotsCategory.WEB) ? RSS_ICON :
        CURRENTS_ICON;
  }

  public IconId(String attachmentId) {
    this.attachmentId = attachmentId;
    this.resourceId = 0;
  }

  public IconId(int resourceId) {
    this.resourceId = resourceId;
    this.attachmentId = null;
  }

  @Override
  public String toString() {
    return attachmentId == null ? Integer.toString(resourceId) : attachmentId;
  }

  @Override
  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj instanceof IconId) {
      IconId that = (IconId) obj;
      eq = this.resourceId == that.resourceId && Objects.equal(this.attachmentId, that.attachmentId);
    }
    return eq;
  }

  @Override
  public int hashCode() {
    // Agrees with equals, because equal instances share both fields and so get the same hash.
    return (attachmentId == null) ? resourceId : attachmentId.hashCode();
  }

  public boolean isResourceId() {
    return resourceId != 0;
  }

  public boolean isAttachmentId() {
    return attachmentId != null;
  }

  public void apply(CacheableAttachmentView iconView, int targetWidthHeightPx) {
    // Both the attachment and the background are cleared first, so a reused view does not keep the
    // previous icon.
    iconView.setAttachmentIdPx(null, null);
    iconView.setBackgroundResource(0);
    if (isResourceId()) {
      iconView.setBackgroundResource(resourceId);
    } else {
      iconView.setAttachmentIdPx(attachmentId, targetWidthHeightPx, targetWidthHeightPx, true);
    }
  }
}
