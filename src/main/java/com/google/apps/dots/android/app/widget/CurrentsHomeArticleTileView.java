/*
 * Lays out a home-screen article tile with a title, byline, time line, abstract body, optional
 * image and optional hotness icon, and fills it from a post summary. onMeasure chooses where the
 * image goes by comparing the inset aspect ratio to a threshold, then gives each text view a share
 * of the space still free. doLayout reads the same imagePosition to stack the text views top-down.
 * The body's layout is wrapped in a Runnable that internalShowDelayedViews runs once, fading the
 * body in. Because imagePosition is written in onMeasure and read in doLayout, measuring must come
 * before layout.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.FastHandler;
import com.google.apps.dots.android.app.util.LiveContentUtil;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.protos.dots.DotsShared;

/**
 * Article tileview with article body. Shows the image off to the left or right when the tile's
 * inset area has an aspect ratio of > 1.5, otherwise under the byline.
 */
public class CurrentsHomeArticleTileView extends PostTileView {
  /**
   * Inset aspect ratios strictly above this put the image beside the text. For example, 2.0 gives
   * a side image, while exactly 1.5 gives UNDER_BYLINE.
   */
  private static final float ASPECT_RATIO_SPLIT_THRESHOLD = 1.5f;

  /**
   * NONE is the starting value and stays while there is no image view. For images, layout treats
   * it like UNDER_BYLINE, but the body is still measured and laid out.
   */
  protected enum ImagePosition {
    NONE, LEFT, RIGHT, UNDER_BYLINE
  }

  private Runnable layoutBodyText;
  protected ImagePosition imagePosition = ImagePosition.NONE;
  private final String postId;

  public CurrentsHomeArticleTileView(Context context, String postId) {
    super(context, postId);
    this.postId = postId;
  }

  /**
   * @return position of side images determined by post id for consistency / non-randomness.
   */
  protected ImagePosition getSideImagePosition() {
    // The same post id always lands on the same side. A negative hash gives a remainder of -1,
    // which is not 0, so it falls to LEFT just like an odd positive hash.
    return (postId.hashCode() % 2 == 0)
        ? ImagePosition.RIGHT
        : ImagePosition.LEFT;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The position is only recomputed when an image view exists; otherwise the previous value is
    // kept.
    if (imageView != null) {
      if (insetSize.getAspectRatio() > ASPECT_RATIO_SPLIT_THRESHOLD) {
        imagePosition = getSideImagePosition();
      } else {
        imagePosition = ImagePosition.UNDER_BYLINE;
      }
    }
    // Track the yet-to-be-used size of remaining portion of the tile view.
    Dimensions textSize = new Dimensions(insetSize);
    // Fetched once and used twice: to narrow the title and as the hotness icon's square size.
    int iconSize =
        getResources().getDimensionPixelSize(R.dimen.currents_home_tile_hotness_icon_size);

    if (imagePosition == ImagePosition.RIGHT || imagePosition == ImagePosition.LEFT) {
      // A side image takes half of the full tile width, not of the inset width. For example, tile
      // 400 and inset 360 leave 360 - 200 = 160 for text.
      textSize = textSize.safeSubtract(tileSize.width / 2, 0);
    }

    // Measure order is byline, time, then title. Each view may use at most the height left over,
    // and its measured height is then taken out of that space.
    if (bylineView != null) {
      bylineView.measure(
          MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, bylineView.getMeasuredHeight());
    }
    if (timeView != null) {
      timeView.measure(
          MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, timeView.getMeasuredHeight());
    }
    if (titleView != null) {
      int titleWidth = textSize.width;
      // The hotness icon sits at the tile's top-right corner, so it overlaps the text column
      // unless the image is on the right. In every other case, the title gives up the icon's
      // width.
      if (!ImagePosition.RIGHT.equals(imagePosition) && hotnessView != null) {
        titleWidth -= iconSize;
      }
      titleView.measure(
          MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, titleView.getMeasuredHeight());
    }

    // The body is measured to fill exactly the remaining height. With UNDER_BYLINE it is skipped,
    // so that leftover height goes to the image instead.
    if (bodyView != null && imagePosition != ImagePosition.UNDER_BYLINE) {
      bodyView.measure(
          MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.EXACTLY));
    }
    if (imageView != null) {
      Dimensions imageSize;
      switch (imagePosition) {
        case RIGHT:
        case LEFT:
          // A side image spans half the tile's width and its full height, edge to edge, ignoring
          // the inset.
          imageSize = new Dimensions(tileSize.width / 2, tileSize.height);
          break;
        default: // UNDER_BYLINE, NONE
          // The image fills the full tile width and the leftover text height plus half the
          // padding. For example, 120 remaining with padding 16 gives 128.
          imageSize = new Dimensions(tileSize.width, textSize.height + (cellPixelPadding / 2));
          break;
      }

      imageView.measure(
          MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));

      // The background view is measured the same as the image so both share bounds. It is used
      // without a null check, so it must exist whenever imageView does.
      bgColorImageView.measure(
          MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
    }
    if (hotnessView != null) {
      hotnessView.measure(
          MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
    }
    // Called only after every child has its measured size.
    measuringFinished();
  }

  @Override
  protected void internalShowDelayedViews() {
    super.internalShowDelayedViews();
    // Runs the deferred body placement at most once per layout pass, then clears it so a later
    // call does not repeat the fade-in.
    if (layoutBodyText != null) {
      layoutBodyText.run();
      layoutBodyText = null;
    }
  }

  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);
    Rect textRect = new Rect(insetRect);
    switch (imagePosition) {
      case RIGHT:
        // RIGHT image means text on the left. The right edge coordinate is halved, so an inset
        // right of 380 becomes 190.
        textRect.right /= 2;
        break;
      case LEFT:
        // LEFT image means text on the right. Left edge 20 with right 380 becomes 20 + 190 = 210.
        textRect.left += textRect.right / 2;
        break;
      default:
        break;
    }

    int textAscenderAdjust = 0;

    // Layout order is title, byline, time, which differs from the measure order. Heights still
    // come from measuring, and each view pushes textRect.top down.
    if (titleView != null) {
      // Each text view is shifted up by a quarter of the title's line height. For example, a line
      // height of 40 moves title, byline and time up 10px, but not the body.
      textAscenderAdjust = (int) (titleView.getLineHeight() * 0.25f);
      int height = titleView.getMeasuredHeight();
      int titleTop = (textRect.top - textAscenderAdjust);
      int titleRight = textRect.right;
      // Mirrors the width rule in onMeasure, using the hotness view's measured width (iconSize).
      if (hotnessView != null && !ImagePosition.RIGHT.equals(imagePosition)) {
        titleRight -= hotnessView.getMeasuredWidth();
      }
      titleView.layout(textRect.left, titleTop, titleRight, titleTop + height);
      textRect.top += height;
    }
    if (bylineView != null) {
      int height = bylineView.getMeasuredHeight();
      int bylineTop = (textRect.top - textAscenderAdjust);
      bylineView.layout(textRect.left, bylineTop,
          textRect.right, bylineTop + height);
      textRect.top += height;
    }
    if (timeView != null) {
      int height = timeView.getMeasuredHeight();
      int timeTop = (textRect.top - textAscenderAdjust);
      timeView.layout(textRect.left, timeTop,
          textRect.right, timeTop + height);
      textRect.top += height;
    }

    // Body bounds are captured now, but placement waits until internalShowDelayedViews runs the
    // Runnable. Setting it to null otherwise keeps a Runnable from an earlier pass from placing a
    // body that should stay hidden.
    if (bodyView != null && imagePosition != ImagePosition.UNDER_BYLINE) {
      final int bodyLeft = textRect.left;
      final int bodyTop = textRect.top;
      final int bodyRight = textRect.right;
      layoutBodyText = new Runnable() {
        @Override
        public void run() {
          // Height is read when the Runnable runs, not when it was created.
          int height = bodyView.getMeasuredHeight();
          AnimationUtil.fadeIn(bodyView, 600, null);
          bodyView.layout(bodyLeft, bodyTop,
              bodyRight, bodyTop + height);
        }
      };
    } else {
      layoutBodyText = null;
    }
    if (imageView != null) {
      int width = imageView.getMeasuredWidth();
      int height = imageView.getMeasuredHeight();
      int imageMarginAdjust;
      switch (imagePosition) {
        case RIGHT:
          // The right-hand image starts at half of the tile's right coordinate and spans the
          // tile's top for its measured height.
          imageMarginAdjust = tileRect.right / 2;
          bgColorImageView.layout(imageMarginAdjust, tileRect.top,
              imageMarginAdjust + width, tileRect.top + height);

          imageView.layout(imageMarginAdjust, tileRect.top,
              imageMarginAdjust + width, tileRect.top + height);
          break;
        case LEFT:
          bgColorImageView.layout(0, tileRect.top,
              width, tileRect.top + height);

          imageView.layout(0, tileRect.top,
              width, tileRect.top + height);
          break;
        default: // UNDER_BYLINE, NONE
          // The image starts half a padding below the last text view, matching the extra half
          // padding added to its measured height.
          imageMarginAdjust = textRect.top + (cellPixelPadding / 2);
          bgColorImageView.layout(tileRect.left, imageMarginAdjust,
              tileRect.left + width, imageMarginAdjust + height);

          imageView.layout(tileRect.left, imageMarginAdjust,
              tileRect.left + width, imageMarginAdjust + height);
          break;
      }
    }

    if (hotnessView != null) {
      int width = hotnessView.getMeasuredWidth();
      int height = hotnessView.getMeasuredHeight();
      // Pinned to the tile's top-right corner, which is why the title is narrowed in the cases
      // that overlap it.
      hotnessView.layout(tileRect.right - width, tileRect.top,
          tileRect.right, tileRect.top + height);
    }
  }

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);
    // An image id is only set when the summary has a primary image.
    if (postSummary.hasPrimaryImage()) {
      DotsShared.Item.Value.Image image = postSummary.getPrimaryImage();
      setImageId(image.getAttachmentId());
    }
    setTitle(postSummary.getTitle());
    // If this is a saved post, get the application for the extra info.
    if (SavedPostCache.isSavedPostSection(section.getSectionId())) {
      // The callback's UI changes are posted through this handler, not applied inside the callback
      // itself.
      final FastHandler handler = new FastHandler();
      PostResultCache.getSingleton().get(postSummary.getPostId(), "SavedPostEditionApp",
          null, new DotsSimpleCallback<DotsShared.PostResult>() {
        @Override
        public void onResult(DotsShared.PostResult postResult) {
          // A null post result leaves the tile as already populated.
          if (postResult != null) {
            final DotsShared.Application application =
                postResult.getPreviewContext().getApplication();
            handler.fastPost(new Runnable() {
              @Override
              public void run() {
                setFaviconId(application.getIconAttachmentId());
                setTime(application.getName());
                // Called after both setters so the refreshed favicon and time take effect
                // together.
                update();
              }
            });
          }
        }
      });
    } else if (LiveContentUtil.isBreakingStory(section.getAppId())) {
      // In breaking-story sections, live-content links show either a trending-time string or a
      // web-content label. Other posts show the relative time only when a created time exists. The
      // author name is used as the byline.
      if (LiveContentUtil.isLiveContentLink(postSummary)) {
        if (postSummary.hasExternalCreated()) {
          setTime(context.getString(R.string.trending_time,
              relDate.relativePastTimeString(postSummary.getExternalCreated())));
        } else {
          setTime(context.getString(R.string.web_content));
        }
      } else if (postSummary.hasExternalCreated()) {
        setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
      }
      if (postSummary.getAuthor() != null) {
        setByline(postSummary.getAuthor().getName());
      }
    } else {
      if (postSummary.hasExternalCreated()) {
        setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
      }
    }
    // The abstract becomes the body for every section kind; onMeasure and doLayout decide whether
    // it is shown.
    setBody(postSummary.getAbstract());
  }
}
