/*
 * Lays out a home-screen article tile. onMeasure picks where the post image goes from the tile's
 * aspect ratio, then sizes the byline, time, title, body, image and the hotness and recommended
 * icons from the space left over. doLayout places them using that same imagePosition. The body is
 * not placed during layout: doLayout stores a Runnable that internalShowDelayedViews later runs
 * once to position and fade it in. populateTileData fills the title, image, body, time and byline
 * from a PostSummary, and for saved-post sections it fetches the source application asynchronously
 * before updating the tile.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.protos.dots.DotsShared;

/**
 * {@link PostTileView} for Homescreen Article layouts.
 */
public class CurrentsHomeArticleTileView extends PostTileView {

  /**
   * Compared with nonActionInsetSize.getAspectRatio() in onMeasure: ratios strictly above it put
   * the image beside the text, and ratios equal to or below it put the image under the byline.
   */
  private static final float ASPECT_RATIO_SPLIT_THRESHOLD = 1.5f;
  /**
   * Pending body layout that doLayout builds and internalShowDelayedViews consumes and then
   * clears; it is null when there is no body to place or the image sits under the byline.
   */
  private Runnable layoutBodyText;

  /**
   * onMeasure and doLayout both switch on this value, so they must agree on what each position
   * means.
   */
  protected enum ImagePosition {
    NONE, // no image.
    LEFT,
    RIGHT,
    UNDER_BYLINE
  }

  /**
   * Changed only in onMeasure and only when imageView is present; otherwise it keeps its previous
   * value, starting at NONE.
   */
  protected ImagePosition imagePosition = ImagePosition.NONE;

  public CurrentsHomeArticleTileView(Context context, String appId, String postId) {
    super(context, appId, postId);
  }

  /**
   * Chooses a side from the parity of the post id's hash: even goes RIGHT, and odd goes LEFT,
   * including negative odd hashes, where % 2 yields -1. A given post therefore always lands on the
   * same side.
   */
  protected ImagePosition getSideImagePosition() {
    return (postId.hashCode() % 2) == 0 ? ImagePosition.RIGHT : ImagePosition.LEFT;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (imageView != null) {
      if (nonActionInsetSize.getAspectRatio() > ASPECT_RATIO_SPLIT_THRESHOLD) {
        imagePosition = getSideImagePosition();
      } else {
        imagePosition = ImagePosition.UNDER_BYLINE;
      }
    }
    Dimensions textSize = new Dimensions(nonActionInsetSize);
    int hotnessIconSize = getResources().getDimensionPixelSize(
        R.dimen.currents_home_tile_hotness_icon_size);
    int recommendedIconSize = getResources().getDimensionPixelSize(R.dimen.currents_home_tile_recommended_icon_size);

    // A side image takes half of the full tile width out of the text width; safeSubtract is used
    // for each reduction so the running size shrinks step by step.
    if (imagePosition == ImagePosition.RIGHT || imagePosition == ImagePosition.LEFT) {
      textSize = textSize.safeSubtract(nonActionTileSize.width / 2, 0);
    }
    // Byline, time and title each get the current width exactly and at most the remaining height,
    // and their measured heights are subtracted so the next view sees only what is left. The order
    // of these subtractions does not change the final remainder, which the body or the
    // under-byline image then uses.
    if (bylineView != null) {
      bylineView.measure(MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, bylineView.getMeasuredHeight());
    }
    if (timeView != null) {
      timeView.measure(MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, timeView.getMeasuredHeight());
    }

    if (titleView != null) {
      int width = textSize.width;
      // The hotness and recommended icons sit at the top-right corner, so the title gives up their
      // width unless the image fills the right half. For example, a 300px text width with both
      // icons at 24px leaves 252px.
      if (!ImagePosition.RIGHT.equals(imagePosition) && hotnessView != null) {
        width -= hotnessIconSize;
      }
      if (!ImagePosition.RIGHT.equals(imagePosition) && recommendedView != null) {
        width -= recommendedIconSize;
      }
      titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.AT_MOST));
      textSize = textSize.safeSubtract(0, titleView.getMeasuredHeight());
    }

    // The body fills exactly the height that is left, except in UNDER_BYLINE mode, where that
    // space goes to the image and the body is neither measured nor laid out.
    if (bodyView != null  && imagePosition != ImagePosition.UNDER_BYLINE) {
      bodyView.measure(MeasureSpec.makeMeasureSpec(textSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(textSize.height, MeasureSpec.EXACTLY));
    }

    if (imageView != null) {
      Dimensions imageSize;
      // Side images take half the full tile width and its full height; otherwise the image spans
      // the tile width and gets the leftover text height plus half the cell padding. The
      // background view gets the same size so it sits directly behind the image.
      switch (imagePosition) {
        case LEFT:
        case RIGHT:
          imageSize = new Dimensions(nonActionTileSize.width / 2, nonActionTileSize.height);
          break;
        default:
          imageSize = new Dimensions(nonActionTileSize.width, textSize.height +  cellPixelPadding / 2);
          break;
      }
      imageView.measure(MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
      bgColorImageView.measure(
          MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
    }
    if (hotnessView != null) {
      hotnessView.measure(
          MeasureSpec.makeMeasureSpec(hotnessIconSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(hotnessIconSize, MeasureSpec.EXACTLY));
    }
    if (recommendedView != null) {
      recommendedView.measure(
          MeasureSpec.makeMeasureSpec(recommendedIconSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(recommendedIconSize, MeasureSpec.EXACTLY));
    }
    // Called last, after every child has its measured size.
    measuringFinished();
  }

  @Override
  protected void internalShowDelayedViews() {
    super.internalShowDelayedViews();
    // Runs the body layout stored by the last doLayout exactly once and drops it, so later calls
    // do nothing until doLayout builds a new one.
    if (layoutBodyText != null) {
      layoutBodyText.run();
      layoutBodyText = null;
    }
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);
    Rect textRect = new Rect(nonActionInsetRect);
    // LEFT moves the text start to half of the rect's right edge, and RIGHT halves the right edge.
    // For example, a right edge of 400 gives text from 200 onward for LEFT and up to 200 for
    // RIGHT.
    switch (imagePosition) {
      case LEFT:
        textRect.left += textRect.right / 2;
        break;
      case RIGHT:
        textRect.right /= 2;
        break;
      default:
    }

    int verticalLayoutPullback = 0;
    if (titleView != null) {
      // Each text view is raised by a quarter of the title's line height (40px lines give 10px),
      // while textRect.top still advances by the full measured height. Without a title the
      // pullback stays 0.
      verticalLayoutPullback = (int) (titleView.getLineHeight() * 0.25f);
      int height = titleView.getMeasuredHeight();
      int top = textRect.top - verticalLayoutPullback;
      int right = textRect.right;
      // Only one icon width comes off the title's right edge here: the hotness icon's when
      // present, otherwise the recommended icon's.
      if (hotnessView != null && !ImagePosition.RIGHT.equals(imagePosition)) {
        right -= hotnessView.getMeasuredWidth();
      } else if (recommendedView != null && !ImagePosition.RIGHT.equals(imagePosition)) {
        right -= recommendedView.getMeasuredWidth();
      }
      titleView.layout(textRect.left, top, right,
          top + height);
      textRect.top += height;
    }
    if (bylineView != null) {
      int h = bylineView.getMeasuredHeight();
      int top = textRect.top - verticalLayoutPullback;
      bylineView.layout(textRect.left, top, textRect.right, top + h);
      textRect.top += h;
    }
    if (timeView != null) {
      int h = timeView.getMeasuredHeight();
      int top = textRect.top - verticalLayoutPullback;
      timeView.layout(textRect.left, top, textRect.right, top + h);
      textRect.top += h;
    }

    if (bodyView != null  && imagePosition != ImagePosition.UNDER_BYLINE) {
      // The body text is laid out and faded in once the delayed views are shown.
      final int bodyLeft = textRect.left;
      final int bodyTop = textRect.top;
      final int bodyRight = textRect.right;

      layoutBodyText = new Runnable () {
        @Override
        public void run() {
          int h = bodyView.getMeasuredHeight();
          AnimationUtil.fadeIn(bodyView, 600, null);
          bodyView.layout(bodyLeft, bodyTop, bodyRight, bodyTop + h);
        }
      };
    } else {
      // Clearing here stops a body layout from an earlier pass from running with stale
      // coordinates.
      layoutBodyText = null;
    }

    if (imageView != null) {
      int w = imageView.getMeasuredWidth();
      int h = imageView.getMeasuredHeight();
      int imageLeft, imageTop;
      // Side images start at the tile rect's top, at x 0 for LEFT or at half the tile rect's right
      // edge for RIGHT. The under-byline image starts half a cell padding below the last text
      // view.
      switch (imagePosition) {
        case LEFT:
          imageLeft = imageTop = 0;
          bgColorImageView.layout(imageLeft, imageTop + nonActionTileRect.top, imageLeft + w,
              imageTop + nonActionTileRect.top + h);
          imageView.layout(imageLeft, imageTop + nonActionTileRect.top, imageLeft + w,
              imageTop + nonActionTileRect.top + h);
          break;
        case RIGHT:
          imageLeft = nonActionTileRect.right / 2;
          imageTop = 0;
          bgColorImageView.layout(imageLeft, imageTop + nonActionTileRect.top, imageLeft + w,
              imageTop + nonActionTileRect.top + h);
          imageView.layout(imageLeft, imageTop + nonActionTileRect.top, imageLeft + w,
              imageTop + nonActionTileRect.top + h);
          break;
        default:
          imageLeft = nonActionTileRect.left;
          imageTop = textRect.top + (cellPixelPadding / 2);
          bgColorImageView.layout(imageLeft, imageTop, imageLeft + w, imageTop + h);
          imageView.layout(imageLeft, imageTop, imageLeft + w, imageTop + h);
      }
    }
    // Both icons are anchored to the same top-right corner of the tile rect, so when both exist
    // they occupy the same spot.
    if (hotnessView != null) {
      int h,w;
      w = hotnessView.getMeasuredWidth();
      h = hotnessView.getMeasuredHeight();
      hotnessView.layout(nonActionTileRect.right - w, nonActionTileRect.top,
          nonActionTileRect.right, nonActionTileRect.top + h);
    }
    if (recommendedView != null) {
      int h,w;
      w = recommendedView.getMeasuredWidth();
      h = recommendedView.getMeasuredHeight();
      recommendedView.layout(nonActionTileRect.right - w, nonActionTileRect.top,
          nonActionTileRect.right, nonActionTileRect.top + h);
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
    // For saved posts the time line shows the source application's name instead of a date. The
    // lookup result arrives through a callback and is passed to a FastHandler created here before
    // the views are touched, then update() refreshes the tile. A null result leaves the time and
    // favicon unset.
    if (SavedPostCache.isSavedPostSection(section.getSectionId())) {
      // Look up the source application via the post result cache.
      final FastHandler handler = new FastHandler();
      DotsDepend.postResultCache().get(postSummary.getPostId(),
          "SavedPostEditionApp", null,
          new DotsSimpleCallback<DotsShared.PostResult>() {
            @Override
            public void onResult(final DotsShared.PostResult postResult) {
              if (postResult != null) {
                final DotsShared.Application app = postResult.getPreviewContext().getApplication();
                handler.fastPost(new Runnable() {
                  @Override
                  public void run() {
                    setFaviconId(app.getIconAttachmentId());
                    setTime(app.getName());
                    update();
                  }
                });
              }
            }
          });
    } else if (LiveContentUtil.isBreakingStory(section.getAppId())) {
      // Breaking-story sections label live web links with a trending time, or with a generic
      // web-content string when no creation time exists. Other posts show only the relative time.
      // All breaking-story posts also get the author's name as byline when an author is present.
      if (LiveContentUtil.isLiveContentLink(postSummary)) {
        if (postSummary.hasExternalCreated()) {
          setTime(context.getString(R.string.trending_time,
              relDate.relativePastTimeString(postSummary.getExternalCreated())));
        } else {
          setTime(context.getString(R.string.web_content));
        }
      } else {
        if (postSummary.hasExternalCreated()) {
          setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
        }
      }
      if (postSummary.getAuthor() != null) {
        setByline(postSummary.getAuthor().getName());
      }
    } else {
      if (postSummary.hasExternalCreated()) {
        setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
      }
    }
    // Set for every section; doLayout does not place it when the image is under the byline.
    setBody(postSummary.getAbstract());
  }
}
