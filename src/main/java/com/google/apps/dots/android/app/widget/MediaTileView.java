/*
 * A post tile that fills its tile rectangle with the post's image and overlays a label bar along
 * the bottom. The label carries the title and either a byline or a media icon. Static factories
 * fill the image id, title and byline from a post summary, and the video factory turns the icon
 * on. updateViews creates, updates or removes the label as the title changes, onMeasure sizes both
 * children to the tile, and doLayout places them.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.widget.PostTileView;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * {@link PostTileView} that shows a post's attached image with a title label.
 */
public class MediaTileView extends PostTileView {

  /**
   * Created lazily, and only when there is a title; otherwise null. The measure, layout and
   * highlight code all check for null.
   */
  private RelativeLayout labelView;
  private boolean showMediaIcon;

  public MediaTileView(Context context, String appId, String postId) {
    super(context, appId, postId);
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    // A null or empty title removes any existing label, so no empty bar is drawn.
    if (Strings.isNullOrEmpty(title)) {
      if (labelView != null) {
        removeView(labelView);
        labelView = null;
      }
    } else {
      if (labelView == null) {
        labelView = (RelativeLayout) View.inflate(getContext(), R.layout.media_tile, null);
        // Half the inherited cell padding, applied on the left and right of the label's contents.
        int padding = cellPixelPadding / 2;
        labelView.setPadding(padding, 0, padding, 0);
        addView(labelView);
      }
      TextView titleView = (TextView) labelView.findViewById(R.id.tabloid_media_title);
      titleView.setText(title);
      TextView bylineView = (TextView) labelView.findViewById(R.id.tabloid_media_byline);
      View mediaIconView = labelView.findViewById(R.id.tabloid_media_icon);

      if (showMediaIcon) {
        bylineView.setVisibility(View.GONE);
        mediaIconView.setVisibility(View.VISIBLE);
      } else {
        bylineView.setVisibility(View.VISIBLE);
        bylineView.setText(byline);
        mediaIconView.setVisibility(View.GONE);
      }
      // With no byline line shown, the title is centred vertically in the label and given 3 px of
      // bottom padding.
      if (showMediaIcon || Strings.isNullOrEmpty(byline)) {
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setPadding(0, 0, 0, 3);
      }

    }
  }

  @Override
  public void setHighlighted(boolean value) {
    super.setHighlighted(value);
    if (labelView != null) {
      labelView.setBackgroundColor(
          getResources().getColor(value ? R.color.tabloid_tile_image_label_background_selected
              : R.color.tabloid_tile_image_label_background));
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Re-measures the image to the exact tile size and the label to tile width by the label height
    // dimension, replacing whatever the parent measure gave them.
    if (imageView != null) {
      imageView.measure(MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(tileSize.height, MeasureSpec.EXACTLY));
    }

    if (labelView != null) {
      labelView.measure(MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(
              getResources().getDimensionPixelSize(R.dimen.tabloid_media_label_height),
              MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);

    if (imageView != null) {
      int w = imageView.getMeasuredWidth();
      int h = imageView.getMeasuredHeight();
      imageView.layout(tileRect.left, tileRect.top, tileRect.left + w, tileRect.top + h);
      // The attachment is requested at the laid-out width and height, so the image is transformed
      // to those pixel dimensions.
      imageView.setAttachmentIdPx(imageId, new Transform.Builder().dimensions(w, h).build());
    }

    if (labelView != null) {
      int w = labelView.getMeasuredWidth();
      int h = labelView.getMeasuredHeight();
      // Centres the label horizontally in tileRect and aligns its bottom with the tile's bottom.
      // For a tile spanning 0..300, a 280 px label gets left 10 and a 300 px label gets left 0.
      int l = (tileRect.right + tileRect.left - w) / 2;
      int t = tileRect.bottom - h;
      labelView.layout(l, t, l + w, t + h);
    }
  }

  public static MediaTileView makePhotoTile(Context context, DotsShared.PostSummary postSummary) {
    MediaTileView tile = makeMediaTile(context, postSummary);
    return tile;
  }

  /**
   * Video tiles differ from photo tiles only by showing the media icon in place of the byline.
   */
  public static MediaTileView makeVideoTile(Context context, DotsShared.PostSummary postSummary) {
    MediaTileView tile = makeMediaTile(context, postSummary);
    tile.showMediaIcon(true);
    return tile;
  }

  private static MediaTileView makeMediaTile(Context context, DotsShared.PostSummary postSummary) {
    MediaTileView tile = new MediaTileView(context, postSummary.getAppId(), postSummary.getPostId());
    // Without a primary image, no image id is set.
    if (postSummary.hasPrimaryImage()) {
      tile.setImageId(postSummary.getPrimaryImage().getAttachmentId());
    }
    tile.setTitle(postSummary.getTitle());
    tile.setAuthor(postSummary);
    return tile;
  }

  private void setAuthor(DotsShared.PostSummary postSummary) {
    DotsShared.PostSummary.Author author = postSummary.getAuthor();
    // A null author gives a null byline, which updateViews treats as missing and so centres the
    // title. For social-section posts, the name is wrapped in the shared-by string.
    byline = author == null ? null : author.getName();
    if (byline != null && postSummary.getSectionType() == DotsShared.Section.SectionType.SOCIAL) {
      byline = getResources().getString(R.string.byline_shared_by, byline);
    }
  }

  private void showMediaIcon(boolean value) {
    showMediaIcon = value;
  }
}
