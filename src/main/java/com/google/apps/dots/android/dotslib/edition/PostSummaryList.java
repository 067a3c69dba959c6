/*
 * Serves post summary data from a fixed in-memory list of ExtendedContentValues rows, each keyed
 * by column names plus the "_postSummary", "_appDesign" and "_section" object keys.
 * convertPostSummary builds such rows from protos. Every position accessor first checks the
 * position and returns null or false when it is out of range.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * An in-memory, simple implementation of {@link PostSummaryCollection}.
 */
public class PostSummaryList implements PostSummaryCollection {
  /**
   * Held by reference as passed to the constructor, so later changes to the caller's list show
   * through here.
   */
  private final List<ExtendedContentValues> results;

  /**
   * Converts a PostSummary to an ExtendedContentValues for use with PostSummaryList.
   */
  public static ExtendedContentValues convertPostSummary(DotsShared.PostSummary summary,
      DotsShared.ApplicationDesign appDesign, DotsShared.Section section) {
    ExtendedContentValues values = new ExtendedContentValues();
    values.put(Columns.POST_ID_COLUMN.name, summary.getPostId());
    // The proto objects are stored under the same underscore keys the getters below read back.
    values.put("_postSummary", summary);
    values.put("_appDesign", appDesign);
    values.put("_section", section);

    // Converted rows are always unread and not featurable, so isPostRead and isFeaturable return
    // false for them.
    values.put(Columns.IS_READ_COLUMN.name, 0);
    values.put(Columns.FEATURED_COLUMN.name, 0);
    values.put(Columns.RENDERING_HINT_COLUMN.name, summary.getRenderingHint());
    values.put(Columns.POST_TITLE_COLUMN.name, summary.getTitle());
    DotsShared.Item.Value.Image image = summary.getPrimaryImage();
    // The primary image id column is set only when there is an image, and getPrimaryImageId then
    // yields null.
    if (image != null) {
      values.put(Columns.PRIMARY_IMAGE_ID_COLUMN.name, image.getAttachmentId());
    }
    return values;
  }

  public PostSummaryList(List<ExtendedContentValues> results) {
    this.results = results;
  }

  @Override
  public void close() {
    // Intentional no-op
  }

  @Override
  public int getCount() {
    return results.size();
  }

  /**
   * Valid positions are 0 through size - 1; every accessor uses this check.
   */
  public boolean isPositionValid(int position) {
    return position >= 0 && position < results.size();
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues values = results.get(position);
    // A null element stored in the list throws NullPointerException here instead of being
    // returned.
    Preconditions.checkNotNull(values);
    return values;
  }

  @Override
  public String getPostId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return results.get(position).getAsString(Columns.POST_ID_COLUMN.name);
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (DotsShared.PostSummary) results.get(position).get("_postSummary");
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (DotsShared.ApplicationDesign) results.get(position).get("_appDesign");
  }

  @Override
  public DotsShared.Section getSection(int position) {
    // Out-of-range positions give null.
    if (!isPositionValid(position)) {
      return null;
    }
    return (DotsShared.Section) results.get(position).get("_section");
  }

  @Override
  public boolean isPostRead(int position) {
    // The row must hold an integer read value; any value above 0 counts as read.
    return isPositionValid(position)
      ? results.get(position).getAsInteger(Columns.IS_READ_COLUMN.name) > 0 : false;
  }

  @Override
  public boolean isFeaturable(int position) {
    // Only a featured value of exactly 1 counts as featurable.
    return isPositionValid(position)
        && results.get(position).getAsInteger(Columns.FEATURED_COLUMN.name) == 1;
  }

  @Override
  public String getRenderHint(int position) {
    // The stored value is cast to String, so it must be a String or absent.
    return !isPositionValid(position)
        ? null : (String) results.get(position).get(Columns.RENDERING_HINT_COLUMN.name);
  }

  @Override
  public String getPrimaryImageId(int position) {
    return !isPositionValid(position)
        ? null : (String) results.get(position).get(Columns.PRIMARY_IMAGE_ID_COLUMN.name);
  }

  @Override
  public String getTitle(int position) {
    return !isPositionValid(position)
        ? null : (String) results.get(position).get(Columns.POST_TITLE_COLUMN.name);
  }
}
