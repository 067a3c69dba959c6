/*
 * Renders a table-of-contents tile for one section: a title bar with the section name, and
 * optionally a featured image, a "latest" label, a post title and a time string below it. makeTile
 * and the setters only store strings, and updateViews then creates or removes one child view per
 * string. onMeasure picks an ImagePosition from the tile's row count and shape and measures the
 * children, storing that choice in a field that doLayout and onDraw read afterwards. doLayout
 * stacks the children in the space below the title bar, and onDraw draws the background, a divider
 * under the title bar and the shadow.
 */
package com.google.apps.dots.android.app.widget;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * {@link TileViewBase} implementation for a table of contents section. Displays section name and
 * an optional associated image.
 */
public class TocSectionTileView extends TileViewBase {

  /**
   * Child views are built or removed by updateViews, and a null field means that part is not
   * shown; the measure, layout and text-height code all null-check them.
   */
  protected TextView postTitleView;
  protected TextView sectionNameView;
  protected TextView latestView;

  /**
   * Used by getSizeForImage for LEFT images: below this ratio the image box is shortened to keep
   * its shape.
   */
  private static final float ASPECT_RATIO_VERTICAL_THRESHOLD = 0.80f;
  /**
   * Used by onMeasure for tiles of three or more rows: an inset ratio below this puts the image on
   * TOP, otherwise on the LEFT.
   */
  private static final float TILE_ASPECT_RATIO_THRESHOLD = 1.2f;

  protected TextView timeView;
  protected CacheableAttachmentView imageView;
  /**
   * Plain values from the setters; they reach the screen only when updateViews next builds the
   * child views from them.
   */
  protected String sectionName;
  protected String imageId;
  protected String postTitle;
  protected String time;

  public TocSectionTileView(Context context) {
    super(context);
    setDrawTileBackground(true);
  }

  @Override
  public void setTileDefinition(TabloidLayoutDefinition.TileDefinition tileDef) {
    super.setTileDefinition(tileDef);
  }

  public void setSectionName(String value) {
    sectionName = value;
  }

  public void setImageId(String value) {
    imageId = value;
  }

  public void setTime(String value) {
    time = value;
  }

  public void setPostTitle(String value) {
    postTitle = value;
  }

  /**
   * sectionNameView is only created in updateViews, so this must run after it has run at least
   * once.
   */
  public void removeUnreadCount() {
    sectionNameView.setText(sectionName);
  }

  @Override
  protected void updateViews() {
    super.updateViews();

    if (Strings.isNullOrEmpty(sectionName) && sectionNameView != null) {
      removeView(sectionNameView);
      sectionNameView = null;
    }
    if (sectionNameView == null) {
      sectionNameView = new DotsTextView(getContext(), null,
          R.attr.tabloidSectionText, R.style.TabloidSectionText);
      addView(sectionNameView);
    }
    sectionNameView.setText(sectionName);

    // Single-row tiles show the image as a square icon in the title bar.
    if (Strings.isNullOrEmpty(imageId)) {
      if (imageView != null) {
        removeView(imageView);
        imageView = null;
      }
    } else if (imageView == null) {
      imageView = new CacheableAttachmentView(getContext(),
          AttachmentViewCacheManager.CacheName.TOC_TILE);
      imageView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
      addView(imageView);
    }

    // Each optional text follows the same rule: an empty or null string removes and clears its
    // view, and otherwise the view is created once and reused with fresh text.
    if (Strings.isNullOrEmpty(postTitle)) {
      if (postTitleView != null) {
        removeView(postTitleView);
        postTitleView = null;
      }
    } else {
      if (postTitleView == null) {
        postTitleView = new ExpandingTextView(getContext(),
            null, R.attr.tabloidTocPostTitleText, R.style.TabloidTocPostTitleText);
        addView(postTitleView);
      }
      postTitleView.setText(postTitle);
    }

    if (Strings.isNullOrEmpty(time)) {
      if (timeView != null) {
        removeView(timeView);
        timeView = null;
      }
    } else {
      if (timeView == null) {
        timeView = new DotsTextView(getContext(), null,
            R.attr.tabloidTocTimeText, R.style.TabloidTocTimeText);
        timeView.setMaxLines(2);
        addView(timeView);
      }
      timeView.setText(time);
      // The byline color is set on every update, not only at creation.
      timeView.setTextColor(getResources().getColor(R.color.tabloid_tile_byline));
    }

    // Show the "latest" label whenever there is a post title.
    if (postTitleView == null) {
      if (latestView != null) {
        removeView(latestView);
        latestView = null;
      }
    } else if (latestView == null) {
      latestView = new DotsTextView(getContext(),
          null, R.attr.tabloidLatestText, R.style.TabloidLatestText);
      latestView.setText(R.string.latest);
      addView(latestView);
    }

  }

  protected Dimensions getTitleBarSize(Dimensions boundsSize) {
    // Height comes only from the padding, e.g. a padding of 10 gives a 24 pixel bar; the width is
    // the given width.
    return new Dimensions(boundsSize.width, (int) (cellPixelPadding * 2.4f));
  }

  protected int getIconMargin() {
    // Five density-independent pixels, e.g. 10 pixels at density 2.
    return (int) (getResources().getDisplayMetrics().density * 5);
  }

  protected enum ImagePosition {
    TOP, LEFT, LEFT_ICON, BAR_ICON
  };

  protected ImagePosition imagePosition;

  /**
   * Sums the measured heights of post title, time and latest label, giving 0 when none exist;
   * doLayout uses it to decide whether the latest label fits above a TOP image's text.
   */
  protected int getAllTextHeight() {
    int iconHeight = 0;
    if (postTitleView != null) {
      iconHeight += postTitleView.getMeasuredHeight();
    }
    if (timeView != null) {
      iconHeight += timeView.getMeasuredHeight();
    }
    if (latestView != null) {
      iconHeight += latestView.getMeasuredHeight();
    }
    return iconHeight;
  }

  protected Dimensions getSizeForImage(Dimensions boundsSize, ImagePosition imagePosition) {
    switch (imagePosition) {
    case BAR_ICON:
      // Square icon sized from the tile height minus a margin on each side, e.g. height 60 and
      // margin 10 give 40 by 40; boundsSize is not used here.
      int s = Math.max(0, tileSize.height - getIconMargin() * 2);
      return new Dimensions(s, s);
    case LEFT_ICON:
      // Square sized to one cell minus padding on both sides, e.g. 100 - 2 * 10 = 80.
      s = Math.max(0, Math.round(cellPixelHeight - cellPixelPadding * 2));
      return new Dimensions(s, s);
    case TOP:
      int w = boundsSize.width;
      // Full width, and 45% of the tile's cell height less one padding, e.g. 3 rows of 100 pixels
      // with padding 10 give 125.
      int h = Math.max(0, Math.round(tileDef.cellHeight * 0.45f * cellPixelHeight - cellPixelPadding));
      return new Dimensions(w, h);
    default:
      // LEFT takes half the tile's cell width less two paddings, e.g. 4 * 0.5 * 100 - 20 = 180,
      // and the full available height.
      w = Math.max(0, Math.round(tileDef.cellWidth * 0.50f * cellPixelWidth - cellPixelPadding * 2));
      Dimensions d = new Dimensions(w, boundsSize.height);
      if (d.getAspectRatio() < ASPECT_RATIO_VERTICAL_THRESHOLD) {
        // If the available space is too vertical, make the container smaller so that the image
        // within
        // keeps its aspect ratio.
        d = new Dimensions(w, Math.round(w / ASPECT_RATIO_VERTICAL_THRESHOLD));
      }
      return d;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // tileSize and insetSize are filled in by the base onMeasure, so the call above must come
    // first.
    Dimensions titleSize = getTitleBarSize(tileSize);
    Dimensions remainingSize = titleSize.safeSubtract(cellPixelPadding, 0);

    if (sectionNameView != null) {
      sectionNameView.measure(
          makeMeasureSpec(remainingSize.width, EXACTLY),
          makeMeasureSpec(remainingSize.height, AT_MOST));
    }

    // The body area is the inset minus the title bar, giving back one padding because the inset
    // already excludes it.
    remainingSize = new Dimensions(insetSize).safeSubtract(0, titleSize.height - cellPixelPadding);
    // The choice is stored in imagePosition, which doLayout and onDraw read, so they rely on a
    // measure pass having run.
    switch (tileDef.cellHeight) {
    case 1:
      imagePosition = ImagePosition.BAR_ICON;
      break;
    case 2:
      imagePosition = ImagePosition.LEFT_ICON;
      break;
    default:
      imagePosition = insetSize.getAspectRatio() < TILE_ASPECT_RATIO_THRESHOLD ? ImagePosition.TOP
          : ImagePosition.LEFT;
    }

    if (imageView != null) {
      Dimensions imageSize = getSizeForImage(remainingSize, imagePosition);
      imageView.measure(makeMeasureSpec(imageSize.width, EXACTLY),
          makeMeasureSpec(imageSize.height, EXACTLY));

      // The image takes width from the text area when it sits on the left and height when it sits
      // on top; a BAR_ICON sits in the title bar and takes nothing.
      switch (imagePosition) {
      case LEFT_ICON:
      case LEFT:
        remainingSize = remainingSize.safeSubtract(imageSize.width + cellPixelPadding, 0);
        break;
      case TOP:
        remainingSize = remainingSize.safeSubtract(0, imageSize.height + cellPixelPadding);
        break;
      default:
        break;
      }
    }

    // Single-row tiles show only the section name and icon, so the other text views are neither
    // measured here nor laid out in doLayout.
    if (imagePosition != ImagePosition.BAR_ICON) {

      if (latestView != null) {
        // The latest label is measured against the whole inset width, not the area left beside the
        // image.
        latestView.measure(
            makeMeasureSpec(insetSize.width, EXACTLY),
            makeMeasureSpec(insetSize.height, AT_MOST));
      }

      if (timeView != null) {
        timeView.measure(
            makeMeasureSpec(remainingSize.width, EXACTLY),
            makeMeasureSpec(remainingSize.height, AT_MOST));
      }

      // For LEFT and TOP the time is placed below the title, so its height is reserved before the
      // title is measured; LEFT_ICON reserves nothing.
      if ((imagePosition == ImagePosition.LEFT || imagePosition == ImagePosition.TOP)
          && timeView != null) {
        remainingSize = remainingSize.safeSubtract(0, timeView.getMeasuredHeight());
      }

      if (imagePosition == ImagePosition.LEFT && latestView != null) {
        remainingSize = remainingSize.safeSubtract(0, latestView.getMeasuredHeight());
      }

      if (postTitleView != null) {
        postTitleView.measure(
            makeMeasureSpec(remainingSize.width, EXACTLY),
            makeMeasureSpec(remainingSize.height, AT_MOST));
      }
    }

  }

  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);

    Dimensions titleBarSize = getTitleBarSize(Dimensions.fromRect(tileRect));

    Rect r = new Rect(insetRect);
    // Position the section name; the rect only grows when the text overflows it.
    if (sectionNameView != null) {
      int textHeight = sectionNameView.getMeasuredHeight();
      r.inset(0, Math.min(0, (r.height() - textHeight) / 2));
      if (imagePosition == ImagePosition.BAR_ICON && imageView != null) {
        r.right -= imageView.getMeasuredWidth() - cellPixelPadding;
      }
      // Single-row tiles center the name vertically in the whole tile with a left padding,
      // replacing the rect computed above.
      if (tileDef.cellHeight == 1) {
        r = new Rect(tileRect);
        r.left += cellPixelPadding;
        r.top += (r.height() - textHeight) / 2;
      } else {
        alignTextViewAscendersTop(r, sectionNameView);
      }

      sectionNameView.layout(r.left, r.top, r.right, r.top +
          textHeight);
    }

    r = new Rect(insetRect);
    // Body content starts half a padding above the divider line that onDraw draws at the title bar
    // height.
    r.top += titleBarSize.height - cellPixelPadding / 2;

    if (imageView != null) {
      int w = imageView.getMeasuredWidth();
      int h = imageView.getMeasuredHeight();
      int l = r.left;
      int t = r.top;
      switch (imagePosition) {
      case LEFT_ICON:
        // A LEFT_ICON is centered vertically in the body area; other positions start at its
        // top-left corner.
        t += (r.height() - h) / 2;
        break;
      default:
        break;
      }
      Rect imageRect = new Rect(l, t, l + w, t + h);
      switch (imagePosition) {
      case BAR_ICON:
        int margin = getIconMargin();
        // The bar icon is pinned to the tile's top-right corner by the icon margin, and its height
        // reuses the measured width so it stays square.
        imageRect.right = tileRect.right - margin;
        imageRect.top = tileRect.top + margin;
        imageRect.left = imageRect.right - w;
        imageRect.bottom = imageRect.top + w;
        break;
      case LEFT_ICON:
        // Text for LEFT and LEFT_ICON starts to the right of the image, and for TOP below it.
        r.left += cellPixelPadding + w;
        break;
      case LEFT:
        r.left += cellPixelPadding + w;
        break;
      case TOP:
        r.top += h;
        break;
      default:
      }

      imageView.layout(
          imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
      // The attachment is requested at the measured size, so the image is only fetched once layout
      // knows its dimensions.
      Transform transform = new Transform.Builder().dimensions(w, h).build();
      imageView.setAttachmentId(imageId, transform);
    }

    if (imagePosition != ImagePosition.BAR_ICON) {

      TextView beforeTitleView = null, afterTitleView = null;

      switch (imagePosition) {
      case LEFT:
        alignTextViewAscendersTop(r, latestView);
        beforeTitleView = latestView;
        afterTitleView = timeView;
        break;
      case TOP:
        // On TOP tiles the latest label is laid out only when all the text fits in the remaining
        // height, after which the text is pushed down 5 pixels.
        if (getAllTextHeight() < r.height()) {
          beforeTitleView = latestView;
          r.top += 5;
        }
        afterTitleView = timeView;
        break;
      // LEFT_ICON tiles lay out only the post title; the time and latest views are left without a
      // layout.
      case LEFT_ICON:
        break;
      default:
        beforeTitleView = timeView;
      }

      if (beforeTitleView != null) {
        int h = beforeTitleView.getMeasuredHeight();
        beforeTitleView.layout(r.left, r.top, r.right, r.top + h);
        r.top += h;
      }

      if (postTitleView != null) {
        int h = postTitleView.getMeasuredHeight();
        postTitleView.layout(r.left, r.top, r.right, r.top + h);
        // Leaves a gap of a quarter line below the title, e.g. 10 pixels for a 40 pixel line
        // height.
        r.top += h + (postTitleView.getLineHeight() / 4);
      }

      if (afterTitleView != null) {
        int h = afterTitleView.getMeasuredHeight();
        afterTitleView.layout(r.left, r.top, r.right, r.top + h);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawTileBackground(canvas);

    Paint p = new Paint();
    Dimensions titleBarSize = getTitleBarSize(Dimensions.fromRect(tileRect));
    // Single-row tiles get no divider because they have no body below the title bar.
    if (imagePosition != ImagePosition.BAR_ICON) {
      p.setColor(getResources().getColor(R.color.divider));
      int y = tileRect.top + titleBarSize.height;
      canvas.drawLine(insetRect.left, y, insetRect.right, y, p);
    }

    // Drawn after the background and divider so the shadow sits on top of both.
    drawShadow(canvas);

  }

  /**
   * Returns an instance of a TocSectionTileView for rendering.
   *
   * @param context Context for building views.
   * @param section The section used for populating tile text.
   * @param featuredPost The post shown in this tile. The primary image of this post is shown in
   *        the tile. Can be null if there is no such post.
   * @param mostRecentPostTime the timestamp used for the date text.
   * @param relDate object for generating the date text.
   * @return The TocSectionTileView object with fields populated based upon the given parameters.
   */
  public static TocSectionTileView makeTile(
      Context context,
      DotsShared.Section section,
      DotsShared.PostSummary featuredPost,
      long mostRecentPostTime,
      RelDate relDate) {

    TocSectionTileView tile = new TocSectionTileView(context);
    // A null featuredPost leaves the tile showing only the section name, with no image, title,
    // time or latest label.
    tile.setSectionName(section.getName());

    if (featuredPost != null)  {
      if (featuredPost.hasPrimaryImage()) {
        tile.setImageId(featuredPost.getPrimaryImage().getAttachmentId());
      }
      // The title of the featured post is used in the tile.
      tile.setPostTitle(featuredPost.getTitle());
      // The time text comes from mostRecentPostTime, not from the featured post itself.
      tile.setTime(relDate.relativePastTimeString(mostRecentPostTime));
    }
    return tile;
  }
}
