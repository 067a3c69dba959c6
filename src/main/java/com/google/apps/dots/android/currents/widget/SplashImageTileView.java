/*
 * Shows one attachment image filling a tile. updateViews creates or drops a
 * CacheableAttachmentView depending on whether imageId is set, onMeasure sizes that child to the
 * tile and scales its drawable to the tile width, and doLayout places it over outerRect. The id is
 * handed to the child only in showDelayedViews, so loading waits until the owner calls that.
 * Calling setImageId alone does not create the child; updateViews has to run afterwards.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.common.base.Strings;

/**
 * A tile for an image.
 */
public class SplashImageTileView extends TileViewBase {

  /**
   * Null or empty means the tile has no image child at all.
   */
  protected String imageId;
  protected CacheableAttachmentView imageView;

  public SplashImageTileView(Context context) {
    super(context);
  }

  /**
   * Only stores the id; neither the child view nor the loaded image changes until updateViews and
   * showDelayedViews run.
   */
  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  @Override
  public void showDelayedViews() {
    setImageIdOnImageView();
  }

  private void setImageIdOnImageView() {
    // If showDelayedViews runs before updateViews has created the child, or with no id, this does
    // nothing.
    if (imageView != null && !Strings.isNullOrEmpty(imageId)) {
      imageView.setAttachmentIdPx(imageId, DotsDepend.util().getDefaultTransform());
    }
  }

  @Override
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    // The base class keeps the flag so that a child created later in updateViews picks it up; an
    // existing child is updated here directly.
    super.setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    if (imageView != null) {
      imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    }
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    // Clearing the id removes the child, so the null checks elsewhere in this class cover the
    // no-image case.
    if (Strings.isNullOrEmpty(imageId)) {
      if (imageView != null) {
        removeView(imageView);
        imageView = null;
      }
    } else {
      // The child is created once and reused on later updates, so a changed id is loaded into the
      // same view.
      if (imageView == null) {
        imageView = new CacheableAttachmentView(getContext(),
            AttachmentViewCacheManager.CacheName.POST_TILE);
        imageView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
        imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
        addView(imageView);
      }
      // MATRIX is the scale type under which ImageView applies setImageMatrix, which onMeasure
      // relies on.
      imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (imageView != null) {
      // Set the image matrix to stretch to fill a tile (if needed).
      final Runnable scale = new Runnable() {
        @Override
        public void run() {
          if (imageView.getDrawable() == null
              || imageView.getDrawable().getIntrinsicWidth() <= 0) {
            return; // can't scale fill without knowing the original width of the image
          }
          final int imageWidth = imageView.getDrawable().getIntrinsicWidth();
          Matrix imageMatrix = new Matrix();
          // Uniform scale from width only: a 600-pixel-wide drawable in a 300-pixel tile gives 0.5
          // on both axes, so the aspect ratio is kept and any extra height is clipped by the view
          // bounds.
          final float scale = (float) tileSize.width / (float) imageWidth;
          imageMatrix.setScale(scale, scale);
          imageView.setImageMatrix(imageMatrix);
        }
      };
      // Before the image arrives there is no width to scale from, so the same Runnable is deferred
      // until the image is set.
      if (imageView.getDrawable() != null) {
        scale.run();
      } else {
        imageView.setRunWhenImageSet(scale);
      }
      // The child always takes exactly the tile size, whatever its content.
      imageView.measure(MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(tileSize.height, MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);
    if (imageView != null) {
      imageView.layout(outerRect.left, outerRect.top, outerRect.right, outerRect.bottom);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Intentionally draws nothing.
  }

  /**
   * resourceName becomes the image id; the caller still has to trigger updateViews and
   * showDelayedViews before anything loads.
   */
  public static SplashImageTileView makeTile(Context context, String resourceName) {
    SplashImageTileView tile = new SplashImageTileView(context);
    tile.setImageId(resourceName);
    return tile;
  }

}
