/*
 * Base for the tiles of a grid: a transparent ViewGroup that splits its measured area into a tile
 * band, a 2-pixel shadow strip along the bottom and an inner rectangle inset by the cell padding,
 * then paints the band (normal or highlighted) and the strip. Subclasses fill in the hooks:
 * updateViews, doLayout, populateTileData and hasAllDataBeenMeasured. Touches highlight the tile
 * after the tap timeout and click it after a short extra delay, unless a scroll cancels the
 * gesture. The static factory picks a media, social or article subclass from the render hint, the
 * section type and the display style. It then fills the tile at once from a given summary, or
 * later from PostSummaryCache. Paints and color filters are static, so they are built once and
 * shared by every tile.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.AsyncHelperCallback;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ColorHelper;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.MotionHelper;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.shared.TabloidLayoutDefinition.TileDefinition;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

@SuppressWarnings("deprecation")
public abstract class TileViewBase extends ViewGroup {

  /**
   * Matrix for making the photos grayscale
   */
  private static final float DIM_SATURATION = 0f;
  private static final float DIM_CONTRAST = 0f;
  private static final int HIGHLIGHT_MIN_DURATION_MS = 50;
  /**
   * Read from ViewConfiguration when the class is initialized; it is reused as the delay before
   * highlighting and as part of the delay before clicking.
   */
  private static final int HIGHLIGHT_DELAY_MS = ViewConfiguration.getTapTimeout();

  /**
   * Built lazily by their getters and shared across all instances; the blue filter takes its color
   * from the resources of whichever tile asks first.
   */
  private static ColorFilter dimmedColorFilter;
  private static ColorFilter blueColorFilter;
  protected TileDefinition tileDef;
  protected Dimensions tileSize;
  protected Dimensions insetSize;
  protected Rect tileRect;
  protected Rect insetRect;
  /**
   * Five pixels until setCellPixelPadding is called; it is used on each side, so it shrinks the
   * inset area by twice this in each dimension.
   */
  protected int cellPixelPadding = 5;
  protected boolean isDimmed;
  protected boolean loadImagesEvenIfDetached;
  protected Dimensions outerSize;
  protected Rect outerRect;
  /**
   * Taken off the bottom of the outer area for tileSize, tileRect and the shadow band in onDraw.
   */
  private static final int DROP_SHADOW_PIXEL_HEIGHT = 2;
  protected float cellPixelWidth;
  protected float cellPixelHeight;
  private static Paint tileBackgroundColor;
  private static Paint tileBackgroundHighlightedColor;
  private static Paint tileShadowColor;
  /**
   * Set when a scroll is detected and cleared on each ACTION_DOWN; the posted highlight and click
   * runnables read it when they run, not when they are posted.
   */
  private boolean cancelClick = false;
  private boolean highlighted = false;
  /**
   * Makes onLayout rebuild the rects even when the bounds did not change; update() sets it.
   */
  protected boolean layoutIsDirty = true;
  private MotionHelper motionHelper;

  /**
   * @return true if the tile is actually dimmed.
   */
  public boolean isDimmed() {
    return isDimmed;
  }

  /**
   * Calls onDimmedChanged only on a real change, so repeating the same value costs nothing.
   */
  protected void setDimmed(boolean newValue) {
    if (isDimmed != newValue) {
      isDimmed = newValue;
      onDimmedChanged();
    }
  }

  protected void onDimmedChanged() {
  }

  protected ColorFilter getDimmedColorFilter() {
    if (dimmedColorFilter == null) {
      ColorMatrix saturationMatrix = new ColorMatrix();
      saturationMatrix.setSaturation(DIM_SATURATION);
      // With contrast 0 the scale is 1 and the translate is (-.5 * 1 + .5) * 255 = 0, so the
      // contrast matrix is the identity. Only the zero-saturation grayscale has any effect.
      float scale = DIM_CONTRAST + 1.f;
      float translate = (-.5f * scale + .5f) * 255.f;
      ColorMatrix contrastMatrix = new ColorMatrix(new float[] {scale, 0, 0, 0, translate, 0, scale,
          0, 0, translate, 0, 0, scale, 0, translate, 0, 0, 0, 1, 0});
      ColorMatrix combinedMatrix = new ColorMatrix();
      // setConcat(a, b) applies b first, so the saturation change runs before the contrast step.
      combinedMatrix.setConcat(contrastMatrix, saturationMatrix);
      dimmedColorFilter = new ColorMatrixColorFilter(combinedMatrix);
    }
    return dimmedColorFilter;
  }

  /**
   * Derived from the highlight color through ColorHelper and cached statically, so a resource
   * change after the first call is not picked up.
   */
  protected ColorFilter getBlueColorFilter() {
    if (blueColorFilter == null) {
      blueColorFilter =
          ColorHelper.getColorFilter(getResources().getColor(
              R.color.currents_home_tile_highlight_color));
    }
    return blueColorFilter;
  }

  @Override
  public boolean isOpaque() {
    // The constructor sets a transparent background, and onDraw paints only rectangles, so views
    // behind the tile must still be drawn.
    return false;
  }

  public void setTileDefinition(TileDefinition tileDef) {
    this.tileDef = tileDef;
  }

  public void setCellPixelSize(float cellPixelWidth, float cellPixelHeight) {
    this.cellPixelWidth = cellPixelWidth;
    this.cellPixelHeight = cellPixelHeight;

  }

  public void setCellPixelPadding(int cellPixelPadding) {
    this.cellPixelPadding = cellPixelPadding;
  }

  /**
   * Redraws only on change; onDraw picks the background paint from this flag.
   */
  public void setHighlighted(boolean highlighted) {
    if (this.highlighted != highlighted) {
      this.highlighted = highlighted;
      invalidate();
    }
  }

  public boolean getHighlighted() {
    return highlighted;
  }

  protected void updateViews() {}

  /** Whether or not the {@link #onMeasure}, {@link #onLayout}, and {@link #onDraw} calls
   * if overridden, can only effectively be run once all data has been populated. */
  protected boolean hasAllDataBeenMeasured() {
    return true;
  }

  /**
   * Called after the whole table has been laid out, so that things that are expensive
   * to perform (like background requests) are delayed.
   */
  public void showDelayedViews() {}

  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    this.loadImagesEvenIfDetached = loadImagesEvenIfDetached;
  }

  /**
   * Subclass views are refreshed first. The dirty flag then makes the coming onLayout recompute
   * the rects even if the bounds are the same.
   */
  public void update() {
    updateViews();
    layoutIsDirty = true;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // TODO: implement reasonable measures for wrap_content
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    outerSize = new Dimensions(width, height);
    tileSize = outerSize.safeSubtract(0, DROP_SHADOW_PIXEL_HEIGHT);
    insetSize = tileSize.safeSubtract(2 * cellPixelPadding, 2 * cellPixelPadding);
    setMeasuredDimension(width, height);
  }

  /**
   * Extra padding per size that will be used between images and textviews
   */
  protected int getExtraTextPadding() {
    // Integer division: a padding of 5 gives 2.
    return cellPixelPadding / 2;
  }

  protected void doLayout(int l, int t, int r, int b) {
    // extend in subclasses
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The rects are relative to the view's own origin. Example: r - l = 200, b - t = 150, padding
    // 5 gives outerRect (0,0,200,150), tileRect bottom 148 and insetRect (5,5,195,143). doLayout
    // still receives the parent-relative l, t, r, b.
    if (changed || layoutIsDirty) {
      layoutIsDirty = false;
      // layout width and height are not necessarily equal to measurements.
      outerRect = new Rect(0, 0, r - l, b - t);
      tileRect = new Rect(outerRect);
      tileRect.bottom -= DROP_SHADOW_PIXEL_HEIGHT;
      insetRect = new Rect(tileRect);
      insetRect.inset(cellPixelPadding, cellPixelPadding);
      doLayout(l, t, r, b);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Uses outerSize from onMeasure rather than outerRect, so the tile must be measured before it
    // draws. The band is drawn down to height - 2 and the shadow fills the last 2 pixels.
    int insetBottom = outerSize.height - DROP_SHADOW_PIXEL_HEIGHT;
    Paint bgCol = getHighlighted() ? tileBackgroundHighlightedColor : tileBackgroundColor;
    canvas.drawRect(0, 0, outerSize.width, insetBottom, bgCol);
    canvas.drawRect(0, insetBottom, outerSize.width, outerSize.height, tileShadowColor);
  }

  public TileViewBase(Context context) {
    super(context);
    motionHelper = new MotionHelper(context);
  
    // All three paints are created together on the first construction, so checking one of them
    // guards all three.
    if (tileBackgroundColor == null) {
      tileBackgroundColor = new Paint();
      tileBackgroundColor.setColor(getResources().getColor(R.color.tabloid_tile_background));
      tileBackgroundHighlightedColor = new Paint();
      tileBackgroundHighlightedColor.setColor(
          getResources().getColor(R.color.currents_home_tile_highlight_color));
      tileShadowColor = new Paint();
      tileShadowColor.setColor(getResources().getColor(R.color.tabloid_tile_background_shadow));
    }
    setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // A non-clickable tile declines the whole gesture and never highlights.
    if (!isClickable()) {
      return false;
    }
    motionHelper.onStartTouchEvent(event);
    // Once a scroll is seen the highlight is dropped and cancelClick stops both pending runnables
    // from highlighting or clicking. Returning false ends this view's part in the gesture.
    if (motionHelper.getDidScrollX(event) || motionHelper.getDidScrollY(event)) {
      setHighlighted(false);
      cancelClick = true;
      motionHelper.onEndTouchEvent(event);
      return false;
    }
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // We must render the highlighted frame for at least HIGHLIGHT_MIN_DURATION_MS.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          setHighlighted(false);
          if (!cancelClick) {
            performClick();
          }
        }
      }, HIGHLIGHT_DELAY_MS + HIGHLIGHT_MIN_DURATION_MS);
      // Suspend any future action until the motion events are done.
      event.setAction(MotionEvent.ACTION_CANCEL);
    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!cancelClick) {
            setHighlighted(true);
          }
        }
      }, HIGHLIGHT_DELAY_MS);
      // Reset after posting the highlight runnable; the runnable runs later, so it sees the
      // cleared flag.
      cancelClick = false;
    }
    motionHelper.onEndTouchEvent(event);
    return true;
  }

  protected int getDimensionPixelSize(int resourceId) {
    return getContext().getResources().getDimensionPixelSize(resourceId);
  }

  /**
   * Returns availableSize with the tallest of the present views' heights removed. Example: favicon
   * 16, source 20, time 18 takes 20 off the height. Null views are skipped and add no height.
   */
  protected Dimensions measureByline(CacheableAttachmentView profileImageView, TextView sourceTextView,
      TextView timeTextView, Dimensions availableSize) {
    int contributedHeight = 0;
    if (profileImageView != null) {
      // Measure Favicon
      int fsize = getContext().getResources().getDimensionPixelSize((R.dimen.favicon_size));
      profileImageView.measure(fsize, fsize);
      contributedHeight = profileImageView.getMeasuredHeight();
    }
    if (sourceTextView != null) {
      // Measure Source
      sourceTextView.measure(MeasureSpec.makeMeasureSpec(availableSize.width,
          MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableSize.height,
          MeasureSpec.AT_MOST));
      contributedHeight = Math.max(contributedHeight, sourceTextView.getMeasuredHeight());
    }
    if (timeTextView != null) {
      // Measure Time
      timeTextView.measure(MeasureSpec.makeMeasureSpec(availableSize.width,
          MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableSize.height,
          MeasureSpec.AT_MOST));
      contributedHeight = Math.max(contributedHeight, timeTextView.getMeasuredHeight());
    }
    Dimensions remaining = availableSize.safeSubtract(0, contributedHeight);
    return remaining;
  }

  /**
   * Lays the byline out as one row at the top of textRect and returns textRect with its top moved
   * down by that row. The row height comes from the source and time heights only; the favicon is
   * stretched to it. Example: textRect left 0, favicon 16, source width 100 puts the source at
   * left 21 and the time at left 121.
   */
  protected Rect layoutByline(CacheableAttachmentView profileImageView, TextView sourceTextView,
      TextView timeTextView, Rect textRect) {
    // Divide remaining space into rows
    Rect remainderRect = new Rect(textRect);
    Rect timeRect = new Rect(textRect);
    int timeHeight = 0;
    int sourceHeight = 0;
    if (sourceTextView != null) {
      sourceHeight = Math.max(sourceTextView.getMeasuredHeight(), sourceHeight);
    }
    if (timeTextView != null) {
      timeHeight = Math.max(timeTextView.getMeasuredHeight(), timeHeight);
    }
    int bylineHeight = Math.max(timeHeight, sourceHeight);

    // Layout Favicon
    if (profileImageView != null) {
      int fsize = getContext().getResources().getDimensionPixelSize((R.dimen.favicon_size));
      profileImageView.layout(textRect.left, textRect.top, textRect.left + fsize, textRect.top
          + bylineHeight);
      timeRect.left += fsize + 5;
    }

    // Layout Profile Text
    if (sourceTextView != null) {
      int h = sourceTextView.getMeasuredHeight();
      int w = sourceTextView.getMeasuredWidth();
      sourceTextView.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.top + h);
      // The source is laid out to the right edge, but the time starts after its measured width.
      timeRect.left += w;
    }

    // Layout Time
    if (canTextViewBeLaidOut(timeTextView, timeRect)) {
      int h = timeTextView.getMeasuredHeight();
      timeTextView.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.top + h);
    }

    remainderRect.top += bylineHeight;
    return remainderRect;
  }

  /**
   * Returns whether the {@link TextView} will be able to layout inside a
   * {@link Rect}. It must be unclipped both by view dimensions and by the
   * {@link TextView}.
   */
  protected boolean canTextViewBeLaidOut(TextView view, Rect rect) {
    if (view == null) {
      return false;
    }
    if (view.getLineCount() == 1 && view.getLineHeight() > rect.height()) {
      return false;
    }
    return view.getMeasuredWidth() <= rect.width()
        && view.getMeasuredHeight() <= rect.height();
  }

  /**
   * Returns a TileViewBase for a post. Also considers media-ness. Without a given summary the
   * TileViewBase will be populated asynchronously.
   */
  public static TileViewBase generateHomeTile(Context context, RelDate relDate,
      AndroidUtil util, Section postSection, String postId, PostSummary summary,
      ExtendedContentValues localInfo, boolean isTopLevel, String renderHint,
      String primaryImageId, String title, AsyncHelper async) {
    // localInfo is read without a null check, so callers must pass one. Extended content values
    // are set only for top-level tiles, and any positive IS_POPULAR value marks the tile hot.
    final PostTileView tile = generateHomeTile(context, relDate, util, postSection, postId,
        renderHint, primaryImageId, title);
    if (isTopLevel) {
      tile.setExtendedContentValues(localInfo);
    }
    Integer isPopular = localInfo.getAsInteger(Columns.IS_POPULAR_COLUMN.name);
    if (isPopular != null) {
      tile.setHotness(isPopular > 0);
    }

    if (summary != null) {
      populateTile(tile, context, postSection, relDate, summary);
    } else {
      // Without a summary the tile is returned empty and filled when the cache posts a result. A
      // null result leaves it unfilled.
      PostSummaryCache.getSingleton().get(postId, postSection.getAppId(), async,
          new AsyncHelperCallback<PostSummary>(async) {
            @Override
            public void onResultPosted(PostSummary postSummary) {
              if (postSummary != null) {
                populateTile(tile, context, postSection, relDate, postSummary);
                tile.update();
                // For subclasses whose sizes depend on the loaded data, onMeasure is rerun with
                // the current measured width and height passed as the specs.
                if (!tile.hasAllDataBeenMeasured()) {
                  // Force measuring to capture data
                  tile.onMeasure(tile.getMeasuredWidth(), tile.getMeasuredHeight());
                }
              }
            }
          });
    }
    return tile;
  }

  private static PostTileView generateHomeTile(Context context, RelDate relDate,
      AndroidUtil util, Section postSection, String postId, 
      String tileType, String imageId, String title) {
    // The checks run in order, and the first match wins. A video hint or VIDEOS style gives a
    // media tile with its icon. A SOCIAL section or PHOTOS style with an image gives a media tile
    // without the icon. A social hint or SOCIAL section gives a SocialTileView, which gets no
    // title. Anything else becomes an article tile.
    DisplayStyle displayStyle = postSection.getDisplayOptions().getDisplayStyle();
    PostTileView tile;
    if ("video".equals(tileType) || displayStyle == DisplayStyle.VIDEOS) {
      CurrentsHomeMediaTileView mediaTile = new CurrentsHomeMediaTileView(context, postId);
      tile = mediaTile;
      mediaTile.showMediaIcon();
      mediaTile.setTitle(title);
      if (!Strings.isNullOrEmpty(imageId)) {
        // Set only together with a non-empty image id, so tiles without an image get no
        // placeholder time.
        mediaTile.setTime(" "); // Blank time placeholder.
        mediaTile.setImageId(imageId);
      }
    } else if ((postSection.getType() == DotsShared.Section.SectionType.SOCIAL ||
          displayStyle == DotsShared.Section.DisplayOptions.DisplayStyle.PHOTOS)
        && !Strings.isNullOrEmpty(imageId)) {
      CurrentsHomeMediaTileView mediaTile = new CurrentsHomeMediaTileView(context, postId);
      tile = mediaTile;
      mediaTile.setTitle(title);
      if (!Strings.isNullOrEmpty(imageId)) {
        mediaTile.setTime(" "); // Blank time placeholder.
        mediaTile.setImageId(imageId);
      }
    } else if ("social".equals(tileType) || postSection.getType() == DotsShared.Section.SectionType.SOCIAL) {
      tile = new SocialTileView(context, postId);
    } else {
      CurrentsHomeArticleTileView articleTile = new CurrentsHomeArticleTileView(context, postId);
      tile = articleTile;
      articleTile.setTitle(title);
      if (!Strings.isNullOrEmpty(imageId)) {
        articleTile.setTime(" "); // Blank time placeholder.
        articleTile.setImageId(imageId);
      }
    }
    return tile;
  }

  /**
   * Routes to the instance hook, which does nothing by default.
   */
  private static void populateTile(TileViewBase tile, Context context, Section postSection,
      RelDate relDate, PostSummary postSummary) {
    tile.populateTileData(context, postSection, postSummary, relDate);
  }

  protected void populateTileData(Context context, Section postSection, PostSummary postSummary,
      RelDate relDate) {
    // extending classes can customize here.
  }
}
