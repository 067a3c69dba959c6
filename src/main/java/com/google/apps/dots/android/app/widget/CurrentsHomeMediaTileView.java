/*
 * Lays out a media tile with a full-width image across the top. Below it sit an optional media
 * icon on the left and, beside the icon, a one-line title over the time line. onMeasure sizes the
 * icon, the title and the byline group first, and the image gets whatever height is left. doLayout
 * places the image at the tile's top and moves the content area down past it. The icon only takes
 * part once showMediaIcon has added it.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.protos.dots.DotsShared;

/**
 * A PostTileView for showing media content. Consists of an image, an optional media icon, a title
 * and a time view.
 */
public class CurrentsHomeMediaTileView extends PostTileView {
  private ImageView mediaIcon;

  public CurrentsHomeMediaTileView(Context context, String postId) {
    super(context, postId);
  }

  @Override
  protected void setupTitleView() {
    // Replaces the inherited title view with a single-line title that is cut off with an ellipsis
    // at the end.
    titleView = new EllipsizingTextView(getContext(), null, R.attr.currentsHomeTileTitleText,
        R.style.CurrentsHomeTileTitleText);
    titleView.setMaxLines(1);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Dimensions textSize = new Dimensions(insetSize);
    if (mediaIcon != null) {
      final int mediaIconSize = getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      mediaIcon.measure(
          MeasureSpec.makeMeasureSpec(mediaIconSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(mediaIconSize, MeasureSpec.EXACTLY));
      // The icon and one padding are reserved from the text width. For example, inset 300, padding
      // 16 and icon 48 leave 236.
      textSize = textSize.safeSubtract(cellPixelPadding + mediaIconSize, 0);
    }
    if (titleView != null) {
      titleView.measure(MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, titleView.getMeasuredHeight());
    }
    // The favicon, byline and time views are measured through measureByline, and the dimensions it
    // returns become the space still free.
    textSize = measureByline(faviconView, bylineView, timeView, textSize);
    if (imageView != null) {
      // The image fills the tile width and the leftover height plus half the padding; the
      // background view gets the same size.
      imageView.measure(
          MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height + (cellPixelPadding / 2), MeasureSpec.EXACTLY));
      bgColorImageView.measure(
          MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height + (cellPixelPadding / 2), MeasureSpec.EXACTLY));
    }
    measuringFinished();
  }

  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);
    Rect contentRect = new Rect(insetRect);
    if (imageView != null) {
      int width = imageView.getMeasuredWidth();
      int height = imageView.getMeasuredHeight();
      imageView.layout(tileRect.left, tileRect.top,
          tileRect.left + width, tileRect.top + height);
      bgColorImageView.layout(tileRect.left, tileRect.top,
          tileRect.left + width, tileRect.top + height);
      // Moving down by the image height minus half the padding puts content at inset top plus the
      // leftover height measured earlier.
      contentRect.top += height - (cellPixelPadding / 2);
    }
    if (mediaIcon != null) {
      final int mediaIconSize = getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      // The icon is centred vertically in the area below the image. For example, top 200, bottom
      // 300 and icon 48 give iconTop 226.
      int iconTop = contentRect.top + (contentRect.bottom - contentRect.top - mediaIconSize) / 2;
      mediaIcon.layout(contentRect.left, iconTop,
          contentRect.left + mediaIconSize, iconTop + mediaIconSize);
      // The text starts after the icon and one padding, matching the width taken off in onMeasure.
      contentRect.left += cellPixelPadding + mediaIconSize;
    }

    if (titleView != null) {
      int height = titleView.getMeasuredHeight();
      titleView.layout(contentRect.left, contentRect.top,
          contentRect.right, contentRect.top + height);
      contentRect.top += height;
    }
    // The time view sits directly under the title, at the same left edge.
    if (timeView != null) {
      int height = timeView.getMeasuredHeight();
      timeView.layout(contentRect.left, contentRect.top,
          contentRect.right, contentRect.top + height);
    }
  }

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);
    if (postSummary.hasPrimaryImage()) {
      DotsShared.Item.Value.Image image = postSummary.getPrimaryImage();
      setImageId(image.getAttachmentId());
    }
    setTitle(postSummary.getTitle());
    if (postSummary.hasExternalCreated()) {
      setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
    }
  }

  /**
   * Each call creates and adds a new icon view, and mediaIcon refers to the latest one.
   */
  public void showMediaIcon() {
    mediaIcon = new ImageView(getContext());
    mediaIcon.setImageResource(R.drawable.video_icon_gray);
    addView(mediaIcon);
  }
}
