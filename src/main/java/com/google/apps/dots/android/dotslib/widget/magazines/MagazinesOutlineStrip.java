package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Strip of thumbnails shown in outline mode.
 */
public class MagazinesOutlineStrip extends ViewGroup {

  private static final Logd LOGD = Logd.get(MagazinesOutlineStrip.class);

  protected int topHeight;
  protected int screenHeight;
  private static final int FADE_IN_DURATION_MS = 150;
  private static final int FADE_IN_SLOW_LOAD_THRESHOLD_MS = 20;

  // how much space to add to the side of each strip
  protected int margin = -1;

  // left margin (based on margin and position)
  protected int leftMargin;

  // right margin (based on margin and position)
  protected int rightMargin;

  // how many total strips in this mode
  protected int totalStripCount;

  // position of this strip in the total set
  protected int position;

  // the data from the relevant post to use for the contents of this strip
  protected MagazinesOutlineModePostArrayAdapter.MagazinesStripData imageData;

  // map of child views to their layout positions
  protected Map<View, Rect> layoutPositions = Maps.newHashMap();

  protected final MagazinesOutlineModePostArrayAdapter adapter;

  public MagazinesOutlineStrip(Context context, MagazinesOutlineModePostArrayAdapter adapter) {
    super(context);
    this.adapter = adapter;
  }

  /**
   * A reused view keeps the adapter it was created with; the adapter argument is used only for a
   * new view. Children and layout positions are cleared, and position is -1 until
   * setStripPosition.
   */
  public static MagazinesOutlineStrip makeOrReuseView(View reusableView, Context context,
      MagazinesOutlineModePostArrayAdapter adapter) {
    MagazinesOutlineStrip result = (MagazinesOutlineStrip) reusableView;
    if (result == null) {
      result = new MagazinesOutlineStrip(context, adapter);
    }
    result.removeAllViews();
    result.layoutPositions.clear();
    result.position = -1;
    return result;
  }

  /**
   * Set the margin for this view.
   */
  public MagazinesOutlineStrip setMargin(int margin) {
    this.margin = margin;
    return this;
  }

  /**
   * Set the total number of strips in this mode.
   */
  public MagazinesOutlineStrip setTotalStripCount(int count) {
    this.totalStripCount = count;
    return this;
  }

  /**
   * Set the position of this strip in the total set.
   */
  public MagazinesOutlineStrip setStripPosition(int position) {
    this.position = position;
    return this;
  }

  public int getStripPosition() {
    return position;
  }

  /**
   * Set the height of the top controls (to offset the view properly when it auto scrolls to the
   * middle).
   */
  public MagazinesOutlineStrip setTopHeight(int height) {
    this.topHeight = height;
    return this;
  }

  /**
   * Set the height of the screen (used to detect which views are on screen and must be loaded).
   */
  public MagazinesOutlineStrip setScreenHeight(int height) {
    this.screenHeight = height;
    return this;
  }

  /**
   * Set the images that will be used to create the strip.
   */
  public MagazinesOutlineStrip setStripData(
      MagazinesOutlineModePostArrayAdapter.MagazinesStripData stripData) {
    this.imageData = stripData;
    return this;
  }

  /**
   * Create the strip after all required configuration data has been updated.
   */
  public void build() {
    final Rect backgroundRectangle = new Rect();

    // Make background.
    DotsSpace bkg = new DotsSpace(getContext());
    bkg.setBackgroundColor(getResources()
        .getColor(R.color.magazines_outline_mode_strip_background));
    addView(bkg);
    // The map holds this Rect, so values filled in below are what onLayout uses.
    layoutPositions.put(bkg, backgroundRectangle);

    // Apply appropriate left/right margins.
    leftMargin = position == 0 ? 0 : margin / 2;
    rightMargin = position == totalStripCount - 1 ? 0 : margin / 2;

    int numThumbnails = imageData.images.size();

    if (numThumbnails == 0) {
      LOGD.w("There are no thumbnails in the strip at position %d", position);
      // Offset by the height of the top controls.
      scrollTo(0, -topHeight);
      // Only the background fills this view.
      backgroundRectangle.top = 0;
      backgroundRectangle.left = leftMargin;
      backgroundRectangle.right = imageData.dimensions.width + leftMargin;
      backgroundRectangle.bottom = imageData.dimensions.height;
      bkg.setDimensions(imageData.dimensions.width, imageData.dimensions.height);
    } else {
      // pageFraction is clamped to [0, 1] so scrolledToChild stays a valid index. With 5
      // thumbnails and 0.6, round(4 * 0.6) gives 2.
      final float pageFraction = Math.min(Math.max(imageData.pageFraction, 0f), 1f);
      final int scrolledToChild = Math.round((numThumbnails - 1) * pageFraction);

      // Compute layout positions
      Map<Integer, Rect> imageIdx2layoutPositionsMap = Maps.newHashMap();
      // Thumbnails are stacked vertically at leftMargin, each starting where the previous one
      // ended.
      int lastViewBottom = 0;
      for (int i = 0; i < numThumbnails; i++) {
        DotsShared.Item.Value.Image image = imageData.images.get(i);
        imageIdx2layoutPositionsMap.put(i,
            new Rect(leftMargin, lastViewBottom, leftMargin + image.getWidth(), lastViewBottom
                + image.getHeight()));
        lastViewBottom += image.getHeight();
      }

      // Scroll to 'top' of active thumbnail
      int scrollY = imageIdx2layoutPositionsMap.get(scrolledToChild).top - topHeight;
      scrollTo(0, scrollY);

      // Load images in their original form, purgeable.
      Transform tx = Transform.ORIGINAL;
      tx = new Transform.Builder(tx).purgeable(true).purgeable(true).build();

      // Add each view.
      for (int i = 0; i < imageData.images.size(); i++) {
        DotsShared.Item.Value.Image image = imageData.images.get(i);
        Rect imageRectangle = imageIdx2layoutPositionsMap.get(i);
        // Only images overlapping [scrollY, scrollY + screenHeight] are added; an image touching
        // an edge still loads. Skipped images get no child and no layout entry.
        if (imageRectangle.bottom < scrollY || imageRectangle.top > scrollY + screenHeight) {
          // This view is offscreen and should not be loaded.
          continue;
        }
        String attachmentId = image.getAttachmentId();
        CacheableAttachmentView cacheableAttachmentView =
            new CacheableAttachmentView(getContext(),
                AttachmentViewCacheManager.CacheName.SCRUBBER);
        configureFadeIn(cacheableAttachmentView);
        cacheableAttachmentView.setAttachmentIdPx(attachmentId, tx);
        layoutPositions.put(cacheableAttachmentView, imageRectangle);

        // The background grows to cover only the loaded images. Starting from an empty Rect, the
        // first union takes that image's bounds.
        backgroundRectangle.union(imageRectangle);
        addView(cacheableAttachmentView);
      }
      bkg.setDimensions(backgroundRectangle.width(), backgroundRectangle.height());
    }
  }

  /**
   * Tells the Adapter to open the requested post.
   */
  public void onSingleTapConfirmed() {
    adapter.onItemClick(position);
  }

  private void configureFadeIn(DotsImageView view) {
    // Fades in over 150 ms, using a 20 ms threshold to decide what counts as a slow load.
    view.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
    view.setFadeInDuration(FADE_IN_DURATION_MS);
    view.setFadeInSlowLoadThreshold(FADE_IN_SLOW_LOAD_THRESHOLD_MS);
  }

  // layout-related code

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // Every child needs an entry in layoutPositions or this throws; build adds one for each
      // addView.
      Rect r = layoutPositions.get(child);
      child.layout(r.left, r.top, r.right, r.bottom);

    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    // Width is the strip content plus both margins. Height is whatever size the parent offers.
    setMeasuredDimension(
        imageData.dimensions.width + leftMargin + rightMargin,
        MeasureSpec.getSize(heightMeasureSpec));
  }
}
