/*
 * Lays out a media post tile: an image spanning the tile width on top, with an optional media
 * icon, a single-line title and a time line beneath it. onMeasure sizes the icon and title, lets
 * measureByline take more height, and gives the image and its background view the tile width and
 * whatever height remains. doLayout then stacks the text below the background view. showMediaIcon
 * must be called before measuring for the icon to take part.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.EllipsizingTextView;
import com.google.protos.dots.DotsShared;

/**
 * Post Tile of the Media layout
 */
public class CurrentsHomeMediaTileView extends PostTileView {

  /**
   * Created only by showMediaIcon; while it is null, measuring and layout skip it.
   */
  private ImageView mediaIcon;

  public CurrentsHomeMediaTileView(Context context, String appId, String postId) {
    super(context, appId, postId);
  }

  @Override
  protected void setupTitleView() {
    titleView = new EllipsizingTextView(getContext(), null, R.attr.currentsHomeTileTitleText,
        R.style.CurrentsHomeTileTitleText);
    // The title is limited to one line and ends in an ellipsis when cut.
    titleView.setMaxLines(1);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    // Creates the background view only once, so that onMeasure and doLayout have a background view
    // to size and place after updateViews has run.
    if (bgColorImageView == null) {
      bgColorImageView = new View(getContext());
      updateBackgroundView();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Dimensions textSize = new Dimensions(insetSize);
    if (mediaIcon != null) {
      int w;
      int h = w = getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      mediaIcon.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
      // The icon width plus one cell padding comes off the text width; a 32px icon with 8px
      // padding takes 40px.
      textSize = textSize.safeSubtract(cellPixelPadding + w, 0);
    }
    if (titleView != null) {
      titleView.measure(MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, titleView.getMeasuredHeight());
    }
    // measureByline returns the size remaining after the favicon, byline and time views.
    textSize = measureByline(faviconView, bylineView, timeView, textSize);

    // The image gets the full tile width and the leftover height plus half a padding, so it grows
    // into whatever the text does not need.
    if (imageView != null) {
      imageView.measure(
          MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height +  cellPixelPadding / 2, MeasureSpec.EXACTLY));
    }
    if (bgColorImageView != null) {
      bgColorImageView.measure(
          MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height +  cellPixelPadding / 2, MeasureSpec.EXACTLY));
    }
    measuringFinished();
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);
    Rect textRect = new Rect(insetRect);

    if (imageView != null) {
      final int imageLeft = tileRect.left;
      final int imageTop= tileRect.top;
      imageView.layout(imageLeft, imageTop,
          imageLeft + imageView.getMeasuredWidth(),
          imageTop + imageView.getMeasuredHeight());
    }
    if (bgColorImageView != null) {
      int h = bgColorImageView.getMeasuredHeight();
      int left = tileRect.left, top = tileRect.top;
      bgColorImageView.layout(left, top, left + bgColorImageView.getMeasuredWidth(), top + h);
      // Text starts where the background view ends, less half a padding, which cancels the extra
      // half padding added in onMeasure. A 208px view with 16px padding moves the text top down by
      // 200px.
      textRect.top += h - cellPixelPadding / 2;
    }
    if (mediaIcon != null) {
      int h;
      int w = h = getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      int iconLeft = textRect.left;
      // The icon is centred vertically in the text area below the image, and the title and time
      // start one padding to its right.
      int iconTop = textRect.top + (textRect.bottom - textRect.top - h) / 2;
      mediaIcon.layout(iconLeft, iconTop, iconLeft + w, iconTop + h);
      textRect.left = iconLeft + cellPixelPadding + w;
    }
    if (titleView != null) {
      int h = titleView.getMeasuredHeight();
      int titleLeft = textRect.left;
      int titleTop = textRect.top;
      titleView.layout(titleLeft, titleTop, textRect.right, titleTop + h);
      textRect.top += h;
    }

    if (timeView != null) {
      int h = timeView.getMeasuredHeight();
      int timeLeft = textRect.left;
      int timeTop = textRect.top;
      // The time sits directly below the title and shares its left and right edges.
      timeView.layout(timeLeft, timeTop, textRect.right, timeTop + h);
    }
  }

  @Override
  protected void populateTileData(
      Context context, DotsShared.Section section, DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);
    if (postSummary.hasPrimaryImage()) {
      DotsShared.Item.Value.Image imageValue = postSummary.getPrimaryImage();
      setImageId(imageValue.getAttachmentId());
    }
    setTitle(postSummary.getTitle());
    if (postSummary.hasExternalCreated()) {
      setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
    }
  }

  /**
   * Each call adds a new gray video icon as a child and points mediaIcon at it. Call this before
   * the next measure pass so that onMeasure reserves room for the icon.
   */
  public void showMediaIcon() {
    mediaIcon = new ImageView(getContext());
    mediaIcon.setImageResource(R.drawable.video_icon_gray);
    addView(mediaIcon);
  }
}
